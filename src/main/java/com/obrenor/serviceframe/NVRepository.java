/*
 * An ordered Vector of NameValuePair objects that carries a protocol version, which is applied to
 * its pairs when their sizes are summed.
 */
package com.obrenor.serviceframe;

import java.io.IOException;
import java.util.Vector;

/**
 * 按顺序保存{@link NameValuePair}的集合，序列化长度按集合的协议版本计算。
 */
public class NVRepository extends Vector<NameValuePair> {

	private static final long serialVersionUID = 1L;

	private int version;

	public NVRepository(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * 所有数据对按当前版本序列化后的字节数
	 */
	public int getSize() throws IOException {
		int n = 0;
		for (NameValuePair nvp : this) {
			// Overwrites each pair's own version before it is measured.
			nvp.setVersion(version);
			n += nvp.getSize();
		}
		return n;
	}

	/**
	 * 名称为name的所有数据对，未找到时为空集合
	 */
	public NVRepository find(String name) {
		NVRepository found = new NVRepository(version);
		for (NameValuePair nvp : this) {
			// Case-sensitive match; the result holds the same pair objects, not copies.
			if (nvp.getName().equals(name)) {
				found.add(nvp);
			}
		}
		return found;
	}
}
