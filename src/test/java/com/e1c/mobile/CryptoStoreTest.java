package com.e1c.mobile;

import static org.junit.Assert.*;

import androidplatform.security.PlatformProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoStoreTest {
	private static final String TYPE = Security.getProperty("keystore.type");
	private File file;
	private KeyPair kp;
	private byte[] der, p12;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(App.class).setup();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		kp = g.generateKeyPair();
		X509Certificate key = cert("CN=Key,O=Org", 6);
		der = key.getEncoded();
		// made with the JDK's own PKCS12 before BouncyCastle comes first
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), "pw".toCharArray(), new Certificate[] {key});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pw".toCharArray());
		p12 = out.toByteArray();
		// as Android has it: BouncyCastle first, BKS the default key store
		Security.insertProviderAt(new PlatformProvider(), 1);
		Security.setProperty("keystore.type", "BKS");
		CryptoStore.clearKeyStore();
		file = new File(Utils.getDataDirectory(), "crypto.store");
	}

	@After
	public void tearDown() {
		Security.removeProvider(PlatformProvider.NAME);
		Security.setProperty("keystore.type", TYPE);
	}

	private X509Certificate cert(String dn, long serial) throws Exception {
		X509V1CertificateGenerator g = new X509V1CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(serial));
		g.setIssuerDN(new X500Principal(dn));
		g.setSubjectDN(new X500Principal(dn));
		g.setNotBefore(new Date(0));
		g.setNotAfter(new Date(4000000000000L));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		return g.generate(kp.getPrivate());
	}

	@Test
	public void storeImportsFindsSavesLoadsAndDeletes() throws Exception {
		byte[] a = cert("CN=Alpha,O=Org", 5).getEncoded();
		CryptoStore store = CryptoStore.create("p", "secret");
		assertTrue(store.importCertificate(a));
		assertTrue(store.importCryptoKeysContainer(p12, "pw"));
		CryptoStore.save("secret");
		CryptoStore.clearKeyStore();
		store = CryptoStore.create("p", "secret");

		byte[][] all = store.getCertificates();
		assertEquals(4, all.length);
		int i = Arrays.equals(a, all[0]) ? 0 : 2;
		assertArrayEquals(a, all[i]);
		assertNull(all[i + 1]);
		assertArrayEquals(der, all[2 - i]);
		assertEquals(0, all[3 - i].length);
		assertArrayEquals(a, store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(a)));
		assertArrayEquals(der, store.findBySubject("Key")[0]);
		assertArrayEquals(a, store.findBySerialNumber(new byte[] {5}, "Org")[0]);
		Object[] entries = new Object[1];
		assertArrayEquals(der, store.findAllWithPrivateKey(entries)[0]);
		assertArrayEquals(kp.getPrivate().getEncoded(), ((PrivateKey) store.getKeyByAlias(entries, 0)).getEncoded());

		assertTrue(store.deleteCertificate(a));
		assertTrue(store.deleteCryptoKeysContainer(p12, "pw"));
		assertEquals(0, store.getCertificates().length);
	}

	@Test
	public void signatureOfImportedKeyVerifies() throws Exception {
		byte[] data = "content".getBytes();
		CryptoStore store = CryptoStore.create("p", "secret");
		store.importCryptoKeysContainer(p12, "pw");
		Signature sig = store.createSignatureByCertificate(der, "SHA256withRSA", null);
		sig.update(data);
		byte[] s = sig.sign();
		assertTrue(CryptoStore.vs("SHA256", "RSA", der, data, null, s, null));
		assertFalse(CryptoStore.vs("SHA256", "RSA", der, "changed".getBytes(), null, s, null));
		s[9] ^= 1;
		assertFalse(CryptoStore.vs("SHA256", "RSA", der, data, null, s, null));
	}

	@Test
	public void givenProviderAndSignedAttributesAreUsed() throws Exception {
		byte[] attrs = "attributes".getBytes();
		CryptoStore store = CryptoStore.create("p", "secret");
		store.importCryptoKeysContainer(p12, "pw");
		CryptoProvider bc = new CryptoProvider(new BouncyCastleProvider());
		Signature sig = store.createSignatureByCertificate(der, "SHA256withRSA", bc);
		assertSame(bc.provider, sig.getProvider());
		sig.update(attrs);
		byte[] s = sig.sign();
		// the signed attributes are verified, not the content
		assertTrue(CryptoStore.vs("SHA256", "RSA", der, "content".getBytes(), attrs, s, bc));
		// SUN parses certificates but has no RSA signatures
		assertFalse(CryptoStore.vs("SHA256", "RSA", der, null, attrs, s, new CryptoProvider(Security.getProvider("SUN"))));
	}

	@Test
	public void duplicatesRefusedAndAbsentEntriesNotDeleted() throws Exception {
		CryptoStore store = CryptoStore.create("p", "secret");
		assertFalse(store.deleteCertificate(der));
		assertTrue(store.importCertificate(der));
		assertFalse(store.importCertificate(der));
		assertFalse(store.importCryptoKeysContainer(p12, "pw"));
		// a certificate entry is not a key container
		assertFalse(store.deleteCryptoKeysContainer(p12, "pw"));
		assertTrue(store.deleteCertificate(der));
		assertTrue(store.importCryptoKeysContainer(p12, "pw"));
		assertFalse(store.importCryptoKeysContainer(p12, "pw"));
		assertFalse(store.importCertificate(der));
	}

	@Test
	public void prefixesAndIssuerFilter() throws Exception {
		byte[] serial = {6};
		CryptoStore a = CryptoStore.create("a", "secret"), b = CryptoStore.create("b", "secret");
		assertTrue(a.importCryptoKeysContainer(p12, "pw"));
		assertEquals(0, b.getCertificates().length);
		assertNull(b.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(der)));
		assertEquals(0, b.findBySubject("").length);
		assertEquals(0, b.findBySerialNumber(serial, null).length);
		assertNull(b.createSignatureByCertificate(der, "SHA256withRSA", null));
		assertTrue(b.importCertificate(der));
		assertEquals(2, a.getCertificates().length);
		assertEquals(1, a.findBySerialNumber(serial, "Org").length);
		assertEquals(0, a.findBySerialNumber(serial, "Other").length);
	}

	@Test
	public void storeFileEdges() throws Exception {
		file.createNewFile();
		CryptoStore store = CryptoStore.create("p", "secret");
		assertNotNull(store); // an empty file is an empty store
		store.importCertificate(der);
		CryptoStore.save("secret");
		assertTrue(file.length() > 0);
		CryptoStore.clearKeyStore();
		assertNull(CryptoStore.create("p", "wrong"));
		store = CryptoStore.create("p", "secret");
		assertTrue(store.deleteCertificate(der));
		CryptoStore.save("secret");
		assertFalse(file.exists());
		CryptoStore.clearKeyStore();
		assertEquals(0, CryptoStore.create("p", "secret").getCertificates().length);
	}
}
