/*
 * Tests CryptoStore's password-protected store of certificates and keys with material made in
 * setUp: a 1024-bit RSA pair, a self-signed certificate for it and a PKCS#12 container holding
 * both under the password pw. One test imports, saves, reloads with right and wrong passwords,
 * searches by thumbprint, subject, serial and private key, then deletes. The other signs with the
 * imported key and checks that CryptoStore.vs accepts the signature and rejects changed data or a
 * flipped bit.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoStoreTest {
	private KeyPair kp;
	private byte[] der, p12;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(App.class).setup();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		kp = g.generateKeyPair();
		// Serial 6 marks the key's certificate apart from the plain one, which has serial 5.
		X509Certificate key = cert("CN=Key,O=Org", 6);
		der = key.getEncoded();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), "pw".toCharArray(), new Certificate[] {key});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pw".toCharArray());
		p12 = out.toByteArray();
		// So each test starts from an empty store.
		CryptoStore.clearKeyStore();
	}

	private X509Certificate cert(String dn, long serial) throws Exception {
		X509V1CertificateGenerator g = new X509V1CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(serial));
		g.setIssuerDN(new X500Principal(dn));
		g.setSubjectDN(new X500Principal(dn));
		g.setNotBefore(new Date(0));
		// Validity from the epoch to 4000000000000 ms after it covers any time the tests run.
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
		// After save and clear, opening with a wrong password gives null.
		assertNull(CryptoStore.create("p", "wrong"));
		store = CryptoStore.create("p", "secret");

		byte[][] all = store.getCertificates();
		// Two slots per certificate: the one after the plain certificate is null, the one after
		// the container's certificate an empty array.
		assertEquals(4, all.length);
		// The order of the two certificates is not fixed, so i is 0 when the plain one comes first
		// and 2 otherwise.
		int i = Arrays.equals(a, all[0]) ? 0 : 2;
		assertArrayEquals(a, all[i]);
		assertNull(all[i + 1]);
		assertArrayEquals(der, all[2 - i]);
		assertEquals(0, all[3 - i].length);
		// Found by the SHA-1 digest of its encoding.
		assertArrayEquals(a, store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(a)));
		assertArrayEquals(der, store.findBySubject("Key")[0]);
		// Serial 5 as a single byte, with Org as the issuer part.
		assertArrayEquals(a, store.findBySerialNumber(new byte[] {5}, "Org")[0]);
		// findAllWithPrivateKey fills this array, and getKeyByAlias later reads it.
		Object[] entries = new Object[1];
		assertArrayEquals(der, store.findAllWithPrivateKey(entries)[0]);
		// Under the name q there are no keys, though the password is the same.
		assertEquals(0, CryptoStore.create("q", "secret").findAllWithPrivateKey(new Object[1]).length);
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
		// Flipping one bit of the signature must make verification fail.
		s[9] ^= 1;
		assertFalse(CryptoStore.vs("SHA256", "RSA", der, data, null, s, null));
	}
}
