package com.obrenor.base;

import cn.seltezo.security.sm.SM2KeyFactory;

import com.obrenor.TestPki;
import com.obrenor.base.dao.DbConnection;
import com.obrenor.base.service.ServerKeyStore;
import com.obrenor.cvm.CVM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Puts ServerConfParser and ServerKeyStore into known states and writes test files.
 */
public final class ServerTestSupport {

	private ServerTestSupport() {
	}

	/** The state before any load: nothing cached, no server key store. */
	public static void resetParser() throws Exception {
		set(ServerConfParser.class, "initflag", false);
		set(ServerConfParser.class, "serverConfig", new ServerConfig());
		set(ServerKeyStore.class, "service", null);
	}

	/**
	 * The state a passed licence check leaves: CVM configured from cvmXml, the config holding the
	 * plaintext key store settings, ServerKeyStore built from it, and later loads returning it.
	 */
	public static ServerConfig passedCheck(File cvmXml, File store, String type, String alias, String filepwd,
			String keypass, File encodecertpath) throws Exception {
		// getInstance runs first so its setup happens before the fields below are overwritten; its
		// result is not needed.
		ServerConfParser.getInstance();
		CVM.config(cvmXml.getPath());
		ServerConfig config = new ServerConfig();
		config.setSigncertpath(store.getPath());
		config.setSigncerttype(type);
		config.setSignkeyalias(alias);
		config.setSignfilepwd(filepwd);
		config.setSignkeypass(keypass);
		config.setEncodecertpath(encodecertpath.getPath());
		set(ServerConfParser.class, "serverConfig", config);
		set(ServerConfParser.class, "initflag", true);
		set(ServerKeyStore.class, "service", null);
		// service was cleared just above, so the singleton is built from this config.
		ServerKeyStore.getInstance(config);
		return config;
	}

	/** An SM2 key pair in TopSM's key classes, as SM2 key stores and certificates hold them. */
	public static KeyPair sm2KeyPair() throws Exception {
		// BC generates the pair; translateKey converts both halves into the SM2 key classes.
		KeyPair bc = TestPki.sm2KeyPair();
		return new KeyPair((PublicKey) SM2KeyFactory.INSTANCE.translateKey(bc.getPublic()),
				(PrivateKey) SM2KeyFactory.INSTANCE.translateKey(bc.getPrivate()));
	}

	/** Switches the RA database mode; DbConnection rebuilds its pools on next use. */
	public static void useDbmodel(String model) throws Exception {
		((ServerConfig) field(ServerConfParser.class, "serverConfig").get(null)).setDbmodel(model);
		set(DbConnection.class, "instance", null);
	}

	/**
	 * Writes cvm.xml in dir for the given CAs, each with its CRL file revoking the given serials.
	 */
	public static File cvmXml(File dir, KeyPair[] cas, X509Certificate[] caCerts, BigInteger... revoked)
			throws Exception {
		// Files are named ca0.cer, ca0.crl and so on, relative to dir, where cvm.xml sits. cas and
		// caCerts pair up by index and must be the same length. Every CRL revokes the same serials
		// and has its next update in 30 days.
		StringBuilder xml = new StringBuilder("<CVM>");
		for (int i = 0; i < cas.length; i++) {
			writeBytes(new File(dir, "ca" + i + ".cer"), caCerts[i].getEncoded());
			writeBytes(new File(dir, "ca" + i + ".crl"), TestPki.crl(caCerts[i], cas[i].getPrivate(), 30, revoked).getEncoded());
			xml.append("<CA><CACertFile>ca" + i + ".cer</CACertFile><CRLFile>ca" + i + ".crl</CRLFile></CA>");
		}
		// Encoded in the default charset, which is enough while the names are ASCII.
		return writeBytes(new File(dir, "cvm.xml"), xml.append("</CVM>").toString().getBytes());
	}

	public static File writeBytes(File f, byte[] data) throws Exception {
		// f must have a parent path; for a bare file name getParentFile() returns null.
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		// A null target means only static fields can be set.
		field(c, name).set(null, value);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// Needed to reach private static fields.
		f.setAccessible(true);
		return f;
	}

	public static File write(File f, String... lines) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		// ISO-8859-1 matches what Properties.load(InputStream) decodes.
		return writeBytes(f, sb.toString().getBytes("ISO-8859-1"));
	}

	public static Properties load(File f) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	/** A key store file of the given type ("JKS" or "PKCS12") holding one key entry. */
	public static File keyStore(File f, String type, String alias, PrivateKey key, String storepwd, String keypwd,
			X509Certificate... chain) throws Exception {
		// Uses the default provider for the type, not BC as TestPki.pkcs12 does, and lets the key
		// password differ from the store password.
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(null, null);
		ks.setKeyEntry(alias, key, keypwd.toCharArray(), chain);
		OutputStream out = new FileOutputStream(f);
		ks.store(out, storepwd.toCharArray());
		out.close();
		return f;
	}
}
