/*
 * Lists the hardware address of each network interface as upper-case hex byte pairs joined by
 * hyphens. Interfaces that report no address are skipped.
 */
package com.obrenor.base.util;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 本机网络信息
 */
public class NetworkInfo {

	/**
	 * 获取本机各网卡的MAC地址，形如 00-1A-2B-3C-4D-5E
	 */
	public static List<String> getMacAddress() throws IOException {
		List<String> list = new ArrayList<String>();
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		// getNetworkInterfaces may return null when no interfaces are found, and the result is
		// then an empty list.
		while (nis != null && nis.hasMoreElements()) {
			byte[] mac = nis.nextElement().getHardwareAddress();
			if (mac == null || mac.length == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// Masking with 0xff turns a byte of -1 into 255, which prints as FF.
				sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i] & 0xff));
			}
			list.add(sb.toString());
		}
		return list;
	}
}
