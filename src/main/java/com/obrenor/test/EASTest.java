/*
 * JUnit tests that drive a hardware key, a server-side signer and a sign/encode helper, and print
 * results to the console instead of asserting on them. Before each test, log4j is configured from
 * a properties file and two system properties are set to the same root folder. testEASClient
 * checks that the key is present, reads its user ID and key ID, exports the certificate, checks
 * the PIN and signs. It then passes the plaintext, the signature and the parsed certificate to
 * obreNorRSAAPI for verification. The key-based methods share pin and plaintext, and n sets how
 * many passes testEASClient makes.
 */
package com.obrenor.test;

import com.obrenor.base.ISecurityConsts;
import com.obrenor.obm.obreNorObm;
import com.obrenor.pki.rsa.obreNorRSAAPI;
import com.obrenor.pki.rsa.obreNorUsbKey;
import com.obrenor.pki.rsa.server.obreNorServerSignVerify;
import com.obrenor.util.Base64c;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class EASTest{
	/**
	 * Passed to checkPasswd; like plaintext's bytes, it is encoded with the platform default
	 * charset.
	 */
	private byte[] pin = "12345678".getBytes();
	private String plaintext = "12345678";
	/**
	 * Pass count for testEASClient; 1 gives a single pass and 0 skips the loop body entirely.
	 */
	int n = 1;
	
	@Before
	public void beforeTest(){
		 // Runs before every test, so logging and both root properties are in place before any
		 // library object is constructed.
		 PropertyConfigurator.configure("C:\\Users\\demo_user\\Desktop\\project\\change\\iTrus-kingdee-eas-20150610\\server\\properties\\itrusservercfg\\serverlog4j.properties");
		 System.setProperty("easclient.root", "C:\\Users\\demo_user\\Desktop\\project\\change\\iTrus-kingdee-eas-20150610");
		 System.setProperty("EAS_HOME", "C:\\Users\\demo_user\\Desktop\\project\\change\\iTrus-kingdee-eas-20150610");	
	}
	
	@Test
	public void testServerSign(){
		   try {
			// Each of the first two decode calls is wrapped so that a thrown exception is printed
			// and the test continues; the third decode call below is unwrapped, so an exception
			// from it fails the test.
			byte[] bytes = Base64c.decode("_aa@a--*-1;23");
			System.out.println(new String(bytes));
		} catch (Exception e) {
			System.out.println("aa1;23");
			e.printStackTrace();
		}
		   try {
		    Base64c.decode("中文");
		} catch (Exception e) {
			System.out.println("中文");
			e.printStackTrace();
		}
		   Base64c.decode("aaa123");
		 
		// Signs and verifies with the same instance; the verify result is only printed, so false
		// does not fail the test.
		obreNorServerSignVerify issv = new obreNorServerSignVerify();
	   
		  byte[] signature = issv.sign("1234".getBytes());
		  System.out.println(issv.verify("1234".getBytes(), signature));
	}
	
	public void test() throws Exception{
		obreNorUsbKey uk = new obreNorUsbKey();
		   System.out.println(uk.isUsbKeyExistent());
		   System.out.println(uk.checkPasswd(pin));
		   byte[] certByte = uk.exportCertificate();
		   
		   String signature = Base64c.encode(uk.sign(plaintext.getBytes()));
		   System.out.println(signature);
		   
		   obreNorRSAAPI serv = new obreNorRSAAPI();
		   X509Certificate cert = serv.getX509CertificateFormBytes(certByte);
		   for(int i=0;i<100;i++){
			   long t1 = System.currentTimeMillis();
			   int certRet = serv.verifyCert(cert);
			   // The signature is decoded from Base64 inside the loop, so every timing also
			   // includes that decode.
			   int  flag = serv.verify(plaintext.getBytes(), Base64c.decode(signature), cert);
			   long t2 = System.currentTimeMillis();
			   System.out.println(""+certRet +"    " + flag +"    "+(t2-t1));
		   }
	}
	@Test
	public void testEASClient() throws Exception {
		for (int i = 0; i < n; i++) {
			obreNorUsbKey uk = new obreNorUsbKey();
			String ret = null;
			boolean ret2 = false;
			// These empty defaults are what reach the verification step when no key is found,
			// because that step runs outside the presence check.
			byte[] uid = new byte[0];
			String serialNumber = "";
			byte[] certbuf = new byte[0];
			byte[] signature = new byte[0];

			ret = uk.isUsbKeyExistent();
			System.out.println("isUsbKeyExistent:[" + ret + "]");
			// A null string from isUsbKeyExistent is treated as no key present.
			if (ret != null) {

				uid = uk.getUserID();
				System.out.println("uid[" + new String(uid) + "]");

				serialNumber = uk.GetKeyID();
				System.out.println("serialNumber[" + serialNumber + "]");

				certbuf = uk.exportCertificate();
				System.out.println("certbuf[" + Base64c.encode(certbuf) + "]");

				ret2 = uk.checkPasswd(pin);
				System.out.println("checkPasswd:[" + ret2 + "]");

				// A rejected PIN returns from the whole method, so any remaining passes are
				// skipped and JUnit still reports success.
				if (ret2 == false) {
					System.out.println("pin error ");
					return;
				}
				signature = uk.sign(plaintext.getBytes());
				System.out.println("signature lenth:[" + signature.length + "]");
				System.out.println("signature:[" + Base64c.encode(signature)
						+ "]");
			}
			obreNorRSAAPI server = new obreNorRSAAPI();
			// Calls getCertFromDer, so certbuf must be raw DER and not Base64.
			int vret2 = server.verify(plaintext.getBytes(), signature,
					getCertFromDer(certbuf));
			// Only prints whether the code equals SIGNATURE_VALID; a mismatch does not fail the
			// test.
			System.out.println("verify:" + (vret2 == ISecurityConsts.SIGNATURE_VALID));
		}

	}
	/**
	 * Decodes the Base64 text to DER bytes and delegates parsing to getCertFromDer.
	 */
	private X509Certificate getCertFromB64(String certBase64)
			throws CertificateException, NoSuchProviderException {
		return getCertFromDer(Base64c.decode(certBase64));
	}

	private X509Certificate getCertFromDer(byte[] certBuf) throws CertificateException, NoSuchProviderException {
		        // getInstance throws NoSuchProviderException unless a provider named BC is
		        // registered in the JVM.
		        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509" , "BC");
			return (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(certBuf));
		}
	
	/**
	 * Skipped by JUnit. It signs and verifies an XML string, then encodes it and decodes the
	 * result back, printing each value; the Chinese labels mark the encrypted and decrypted
	 * output.
	 */
	@Ignore
	@Test
	public void testObm() throws Exception{
		String plaintext ="<?xml#version=\"1.0\"#encoding=\"GB2312\"?><data#bank=\"tokenbank\"#dealtype=\"online\"#filetype=\"xml\"#func=\"token\"#roottag=\"input\"#type=\"\"#version=\"nctoken\"><row#newpackageid=\"130425092024008\"></row></data>";
		obreNorObm obm = new obreNorObm();
		 try
         {
		 String signature = obm.sign(plaintext);
         boolean result = obm.verify(plaintext, signature);
         System.out.println("Verify:"+(( result )? "OK" : "Fail" ));
         System.out.println("plaintext:"+plaintext);
         System.out.println("signature:"+signature);
       
         

         String cryStr=obm.encode(plaintext);
         System.out.println("加密结果："+cryStr);
       
     

         String dcryStr=obm.decode(cryStr);
         System.out.println("解密成功"+dcryStr);
         }catch(SecurityException e)
         {
         // SecurityException must be caught before the general handler: it is a subclass of
         // Exception, so placing it after that handler would make it unreachable and fail
         // compilation.
         e.printStackTrace();

         }catch(Exception anyException)
         {
         anyException.printStackTrace();

         }
		
	}
	
}
