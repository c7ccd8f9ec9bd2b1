/*
 * Builds a software PKCS#11 token for obreNorUsbKey to find, then drives both the key class and
 * the PKCS#11 binding against it. The static block empties the token directory, rewrites the file
 * named by SOFTHSM2_CONF and removes the library link, so no key exists until plugKey links the
 * library, initialises a token with a user PIN and imports an RSA key and certificate. Tests run
 * in name order and share the static module, slot, key pair and certificate: t1 must see the key
 * missing before plugging it, and putCert swaps the certificate for later tests.
 */
package com.obrenor.pki.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.seltezo.security.pkcs11.jna.CK_ATTRIBUTE;
import cn.seltezo.security.pkcs11.jna.CK_C_INITIALIZE_ARGS;
import cn.seltezo.security.pkcs11.jna.CK_MECHANISM;
import cn.seltezo.security.pkcs11.jna.PKCS11;
import cn.seltezo.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.TestPki;
import com.obrenor.base.CAConstant;
import com.obrenor.base.ClientConfParser;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The USB key is a SoftHSM2 token made here: the library is linked into %SystemRoot%/system32
 * (SystemRoot and SOFTHSM2_CONF are set by surefire), and p11config.xml is the sample in
 * src/main/config.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObreNorUsbKeyTest {
	private static final String LIB = "libsofthsm2.so";
	private static final char[] PIN = "123456".toCharArray();
	private static final byte[] ID = { 0x11, 0x22, 0x33 };
	private static final String UID = "u-1001";
	private static final byte[] TEXT = "pay 100 to Li Si".getBytes();
	/**
	 * Package-visible so other tests here can reuse them; plugKey sets both, and putCert replaces
	 * cert.
	 */
	static KeyPair keys;
	private static PKCS11 p11;
	private static long slot;
	static X509Certificate cert;
	/**
	 * Held in a static field so the mutex callbacks stay reachable for as long as the native
	 * module may call them.
	 */
	private static CK_C_INITIALIZE_ARGS mutexes;

	static {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("easclient.root", new File("src/main").getAbsolutePath());
		try {
			File conf = new File(System.getenv("SOFTHSM2_CONF"));
			File tokens = new File(conf.getParentFile(), "tokens");
			// listFiles is null when the token directory does not exist; each entry is treated as
			// a token folder, emptied, then deleted.
			for (File f : tokens.listFiles() == null ? new File[0] : tokens.listFiles()) {
				for (File g : f.listFiles()) {
					g.delete();
				}
				f.delete();
			}
			tokens.mkdirs();
			// With the link gone, no library is present until plugKey runs, which t1 relies on to
			// find no key.
			new File(CAConstant.WINDOWS_SYSTEM32, LIB).delete();
			new File(CAConstant.WINDOWS_SYSTEM32).mkdirs();
			FileOutputStream out = new FileOutputStream(conf);
			// The configuration keeps tokens as plain files under the directory just emptied.
			out.write(("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n")
					.getBytes());
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Plugs in the key: links SoftHSM2 into system32, makes a token with a PIN and an RSA key. */
	static void plugKey() throws Exception {
		// A second call returns at once, so every test here and in the other classes can call it
		// in any order within one JVM.
		if (p11 != null) {
			return;
		}
		Files.createSymbolicLink(new File(CAConstant.WINDOWS_SYSTEM32, LIB).toPath(),
				Paths.get("/usr/lib/softhsm/libsofthsm2.so"));
		p11 = PKCS11.getInstance(CAConstant.WINDOWS_SYSTEM32 + File.separator + LIB, null, "C_GetFunctionList",
				null, false);
		// The token is initialised with the PIN 87654321 and the label usbkey; the slot list is
		// then read again, and its first entry is the slot every later session opens.
		p11.C_InitToken(p11.C_GetSlotList(true)[0], "87654321".toCharArray(), "usbkey".toCharArray());
		slot = p11.C_GetSlotList(true)[0];
		long s = p11.C_OpenSession(slot, 6L, null, null);
		// Logs in with the PIN given to C_InitToken, sets the user PIN to 123456, then logs out
		// and back in with 123456 before creating the key.
		p11.C_Login(s, 0L, "87654321".toCharArray());
		p11.C_InitPIN(s, PIN);
		p11.C_Logout(s);
		p11.C_Login(s, 1L, PIN);
		keys = TestPki.rsaKeyPair();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) keys.getPrivate();
		// Imports the generated RSA private key by value: the attributes carry ID, plus the
		// modulus, both exponents, both primes, both prime exponents and the CRT coefficient taken
		// from the Java key, so the token signs with the key the tests verify against.
		p11.C_CreateObject(s, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(0L, 3L), new CK_ATTRIBUTE(0x100L, 0L),
				new CK_ATTRIBUTE(1L, true), new CK_ATTRIBUTE(2L, true), new CK_ATTRIBUTE(0x108L, true),
				new CK_ATTRIBUTE(0x102L, ID), new CK_ATTRIBUTE(0x120L, k.getModulus()),
				new CK_ATTRIBUTE(0x122L, k.getPublicExponent()), new CK_ATTRIBUTE(0x123L, k.getPrivateExponent()),
				new CK_ATTRIBUTE(0x124L, k.getPrimeP()), new CK_ATTRIBUTE(0x125L, k.getPrimeQ()),
				new CK_ATTRIBUTE(0x126L, k.getPrimeExponentP()), new CK_ATTRIBUTE(0x127L, k.getPrimeExponentQ()),
				new CK_ATTRIBUTE(0x128L, k.getCrtCoefficient()) });
		p11.C_CloseSession(s);
		// The first certificate ends 365 days from now.
		putCert(365);
	}

	/** Replaces the token's certificate by one for the key, with OU=UID, ending in the given days. */
	private static void putCert(double days) throws Exception {
		putCert("CN=Zhang San,OU=UID:" + UID + ",O=Obrenor", days);
	}

	private static void putCert(String dn, double days) throws Exception {
		long s = p11.C_OpenSession(slot, 6L, null, null);
		try {
			p11.C_Login(s, 1L, PIN);
		} catch (PKCS11Exception e) {
			// logged in already through the key under test
		}
		// Destroys up to ten objects that match the same class template used for the new
		// certificate below, so repeated calls do not pile up such objects.
		p11.C_FindObjectsInit(s, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(0L, 1L) });
		long[] old = p11.C_FindObjects(s, 10);
		p11.C_FindObjectsFinal(s);
		for (long h : old) {
			p11.C_DestroyObject(s, h);
		}
		// The serial 0a1b2c3d4e is what t2 reads back as the key ID 0A1B2C3D4E; the certificate is
		// signed with the token's own private key.
		cert = TestPki.cert(dn, keys.getPublic(), null,
				keys.getPrivate(), new BigInteger("0a1b2c3d4e", 16), -1, days);
		// The certificate object carries the same ID as the private key, the subject's encoded
		// name and the certificate's DER encoding.
		p11.C_CreateObject(s, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(0L, 1L), new CK_ATTRIBUTE(0x80L, 0L),
				new CK_ATTRIBUTE(1L, true), new CK_ATTRIBUTE(2L, false), new CK_ATTRIBUTE(0x102L, ID),
				new CK_ATTRIBUTE(0x101L, cert.getSubjectX500Principal().getEncoded()),
				new CK_ATTRIBUTE(17L, cert.getEncoded()) });
		p11.C_CloseSession(s);
	}

	/** A new key object, found and logged in with the PIN. */
	private static obreNorUsbKey loggedIn() {
		obreNorUsbKey key = new obreNorUsbKey();
		// Each call makes a fresh object, so the key sees whichever certificate putCert last
		// wrote.
		assertTrue(key.checkPasswd("123456".getBytes()));
		return key;
	}

	@Test
	public void t1FindKeyAndCheckPin() throws Exception {
		obreNorUsbKey key = new obreNorUsbKey();
		// This object is made before the library is linked, and the same object must then find the
		// key once plugKey has run.
		assertNull(key.isUsbKeyExistent());
		plugKey();
		assertEquals("SoftHSM", key.isUsbKeyExistent());
		assertFalse(key.checkPasswd("000000".getBytes()));
		// A wrong PIN returns false, and a right PIN given afterwards still logs in.
		assertTrue(key.checkPasswd("123456".getBytes()));
		assertTrue(key.hasLoginOn());
	}

	@Test
	public void t2CertificateUidAndKeyId() throws Exception {
		plugKey();
		obreNorUsbKey key = new obreNorUsbKey();
		assertEquals("SoftHSM", key.isUsbKeyExistent());
		// The exported certificate must be byte-equal to the one putCert wrote, and the user ID is
		// the text after UID: in the OU.
		assertArrayEquals(cert.getEncoded(), key.exportCertificate());
		assertEquals(UID, new String(key.getUserID(), "UTF-8"));
		assertEquals("0A1B2C3D4E", key.GetKeyID());
	}

	@Test
	public void t3SignAndVerify() throws Exception {
		plugKey();
		obreNorUsbKey key = loggedIn();
		byte[] sig = key.sign(TEXT);
		assertEquals(201, key.verify(TEXT, sig));
		assertEquals(204, key.verify("pay 900 to Li Si".getBytes(), sig));
		// a certificate past its end, even by two hours, refuses to sign; one ending within 30 days
		// signs after a warning
		putCert(-2.0 / 24);
		// A refused signature shows up as null from sign, not as an exception.
		assertNull(loggedIn().sign(TEXT));
		putCert(10);
		key = loggedIn();
		assertEquals(201, key.verify(TEXT, key.sign(TEXT)));
	}

	@Test
	public void t4ConfParserMainPrintsProviders() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// stdout is swapped for a buffer while main runs, restored in finally even if main throws,
		// and the captured text is then echoed.
		System.setOut(new PrintStream(out, true));
		try {
			ClientConfParser.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		System.out.print(out);
		// The expected text maps the provider key to its name, as in the sample configuration
		// under easclient.root.
		assertTrue(out.toString().contains("{SoftHSM2=SoftHSM}"));
	}

	/** C_SetPIN changes the user PIN: the new PIN logs in. */
	@Test
	public void t5ChangedPinLogsIn() throws Exception {
		plugKey();
		long s = p11.C_OpenSession(slot, 6L, null, null);
		try {
			// Any login left from earlier tests is dropped first; logout throws when nothing is
			// logged in, and that is ignored.
			p11.C_Logout(s);
		} catch (PKCS11Exception e) {
			// not logged in
		}
		p11.C_SetPIN(s, PIN, "654321".toCharArray());
		p11.C_Login(s, 1L, "654321".toCharArray());
		// The PIN is set back to 123456 so that later tests and loggedIn can still log in.
		p11.C_SetPIN(s, "654321".toCharArray(), PIN);
		p11.C_CloseSession(s);
	}

	@Test
	public void t5NoCertificateWithUid() throws Exception {
		plugKey();
		// Puts in a certificate whose subject has no OU=UID part; the token keeps it for the tests
		// that follow.
		putCert("CN=Zhang San,O=Obrenor", 365);
		obreNorUsbKey key = new obreNorUsbKey();
		assertEquals("SoftHSM", key.isUsbKeyExistent());
		assertNull(key.GetKeyID());
		assertNull(key.exportCertificate());
		assertNull(key.getUserID());
		// Without such a certificate the key ID, certificate and user ID are all expected to be
		// null, and verify returns 304 for a 256-byte signature.
		assertEquals(304, key.verify(TEXT, new byte[256]));
	}

	/** AES in parts: input and output at native addresses (CBC), and all the plaintext at the end (GCM). */
	@Test
	public void t6CipherInParts() throws Exception {
		plugKey();
		long s = p11.C_OpenSession(slot, 6L, null, null);
		// A secret key object created in this session, used for both the CBC and the GCM runs
		// below.
		long key = p11.C_CreateObject(s, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(0L, 4L), new CK_ATTRIBUTE(0x100L, 0x1FL),
				new CK_ATTRIBUTE(1L, false), new CK_ATTRIBUTE(2L, false), new CK_ATTRIBUTE(0x104L, true),
				new CK_ATTRIBUTE(0x105L, true), new CK_ATTRIBUTE(0x11L, new byte[16]) });
		byte[] text = new byte[5000];
		Arrays.fill(text, (byte) 'a');
		// 5000 bytes pad to 5008 under CBC_PAD (313 blocks of 16), so 5016 leaves spare room for
		// the ciphertext and 5008 holds the decrypted text.
		Memory in = new Memory(5000), enc = new Memory(5016), dec = new Memory(5008);
		in.write(0, text, 0, text.length);
		CK_MECHANISM cbc = new CK_MECHANISM(0x1085L, new byte[16]); // CKM_AES_CBC_PAD
		p11.C_EncryptInit(s, cbc, key);
		// The 8 bytes past the last whole block cannot be encrypted until the final call, which
		// writes starting at offset n.
		int n = p11.C_EncryptUpdate(s, Pointer.nativeValue(in), null, 0, 5000, Pointer.nativeValue(enc), null, 0, 5016);
		try {
			// A final call with zero room must fail with buffer-too-small and leave the operation
			// open, so the call below can repeat it with room.
			p11.C_EncryptFinal(s, Pointer.nativeValue(enc), null, n, 0);
			fail("the last block does not fit");
		} catch (PKCS11Exception e) {
			assertEquals(336L, e.getErrorCode()); // CKR_BUFFER_TOO_SMALL
		}
		n += p11.C_EncryptFinal(s, Pointer.nativeValue(enc), null, n, 5016 - n);
		p11.C_DecryptInit(s, cbc, key);
		// Update and final counts are added the same way here; the padding is stripped, so m ends
		// at 5000.
		int m = p11.C_DecryptUpdate(s, Pointer.nativeValue(enc), null, 0, n, Pointer.nativeValue(dec), null, 0, 5008);
		m += p11.C_DecryptFinal(s, Pointer.nativeValue(dec), null, m, 5008 - m);
		assertArrayEquals(text, dec.getByteArray(0, m));

		// CK_GCM_PARAMS is six native words: IV pointer, IV length, IV bits, AAD pointer, AAD
		// length and tag bits. clear leaves the AAD fields zero; the IV is 12 bytes (96 bits) and
		// the tag 128 bits.
		Memory iv = new Memory(12), gcmParams = new Memory(6 * NativeLong.SIZE); // CK_GCM_PARAMS
		iv.clear();
		gcmParams.clear();
		gcmParams.setPointer(0, iv);
		gcmParams.setNativeLong(NativeLong.SIZE, new NativeLong(12));
		gcmParams.setNativeLong(2 * NativeLong.SIZE, new NativeLong(96));
		gcmParams.setNativeLong(5 * NativeLong.SIZE, new NativeLong(128));
		CK_MECHANISM gcm = new CK_MECHANISM(0x1087L); // CKM_AES_GCM
		gcm.pParameter = gcmParams;
		gcm.ulParameterLen = new NativeLong(gcmParams.size());
		// The GCM output is the 5000 text bytes plus a 16-byte tag, 5016 in all.
		byte[] sealed = new byte[5016], opened = new byte[5016];
		p11.C_EncryptInit(s, gcm, key);
		n = p11.C_Encrypt(s, text, 0, 5000, sealed, 0, 5016);
		p11.C_DecryptInit(s, gcm, key);
		// Here 0 is passed as the native address and the Java arrays carry the data; both counts
		// are added, since either call may return the plaintext.
		m = p11.C_DecryptUpdate(s, 0, sealed, 0, n, 0, opened, 0, 5016);
		m += p11.C_DecryptFinal(s, 0, opened, m, 5016 - m);
		assertArrayEquals(text, Arrays.copyOf(opened, m));
		p11.C_CloseSession(s);
	}

	/** Runs last: the module is initialized again, with the application's mutex functions. */
	@Test
	public void t7InitializeWithMutexFunctions() throws Exception {
		plugKey();
		// Finalising first lets the module be initialised again, this time with the mutex
		// arguments.
		p11.C_Finalize(null);
		final List<Object> created = new ArrayList<Object>(), unlocked = new ArrayList<Object>();
		mutexes = new CK_C_INITIALIZE_ARGS();
		mutexes.CreateMutex = pp -> {
			// Each new mutex is a distinct nonzero handle (1, 2 and so on); lock and unlock never
			// dereference it, so a counter is enough.
			Pointer m = new Pointer(created.size() + 1);
			created.add(m);
			pp.setValue(m);
			return new NativeLong(0);
		};
		mutexes.DestroyMutex = m -> new NativeLong(0);
		mutexes.LockMutex = m -> new NativeLong(0);
		mutexes.UnlockMutex = m -> {
			unlocked.add(m);
			return new NativeLong(0);
		};
		// Loaded straight from the library path this time, not through the system32 link.
		PKCS11 again = PKCS11.getInstance("/usr/lib/softhsm/libsofthsm2.so", null, "C_GetFunctionList", mutexes, false);
		try {
			again.C_CloseSession(again.C_OpenSession(again.C_GetSlotList(true)[0], 6L, null, null));
		} finally {
			again.C_Finalize(null);
		}
		// Opening and closing one session must unlock at least one mutex, and only mutexes that
		// CreateMutex handed out.
		assertFalse(unlocked.isEmpty());
		assertTrue(created.containsAll(unlocked));
	}
}
