/*
 * Runs one client-and-server round trip through the host interfaces only. Both providers are
 * created by class name and the client signs with the USBKey. The server then converts the
 * exported certificate, verifies it and the signature, seals the data to that certificate and
 * opens it with a keystore key.
 */
package com.obrenor.test;

import com.dornemex.eas.base.security.provider.app.imp.PKIServerExtProvider;
import com.dornemex.eas.base.security.provider.client.IPKIClientExt2Provider;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * 模拟宿主：按类名加载客户端和服务端提供者，经宿主接口完成一次签名、验证和数字信封。
 * <p>
 * 参数：USBKey口令 解密用的密钥库文件（.pfx或JKS） 密钥库口令 [JKS中的密钥别名]
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		IPKIClientExt2Provider client = (IPKIClientExt2Provider) Class
				.forName("com.obrenor.pki.rsa.obreNorClientProvider").newInstance();
		PKIServerExtProvider server = (PKIServerExtProvider) Class
				.forName("com.obrenor.pki.rsa.obreNorRSAAPI").newInstance();

		System.out.println("key present: " + client.isUsbKeyExistent());
		// args[0] is the USBKey PIN; args[1] and args[2] are also required, so fewer than three
		// arguments throw ArrayIndexOutOfBoundsException.
		System.out.println("PIN checked: " + client.checkPasswd(args[0].getBytes()));
		String keyID = client.GetKeyID();
		byte[] userID = client.getUserID();
		System.out.println("key ID: " + keyID);
		System.out.println("user ID: " + new String(userID, "UTF-8"));
		byte[] certificate = client.exportCertificate();
		byte[] data = "host example".getBytes("UTF-8");
		// Passing the key's own ID and user ID makes the client's checks in sign hold.
		byte[] signature = client.sign(data, keyID, userID);
		System.out.println("signed: " + signature.length + " bytes");

		Certificate cert = server.transCert(certificate);
		System.out.println("certificate: " + ((X509Certificate) cert).getSubjectX500Principal());
		System.out.println("verifyCert: " + server.verifyCert(cert));
		System.out.println("verify: " + server.verify(data, signature, cert));
		byte[] envelope = server.MessageEncrypt(cert, data);
		// No alias is passed when only three arguments are given.
		byte[] opened = server.MessageDecrypt(args[1], args[2], args.length > 3 ? args[3] : null, envelope);
		System.out.println("decrypted: " + (opened == null ? null : new String(opened, "UTF-8")));
	}
}
