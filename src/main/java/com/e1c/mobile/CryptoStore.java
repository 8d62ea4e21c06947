/*
 * Keeps one process-wide key store of the platform default type, loaded lazily from "crypto.store"
 * in the data directory and written back by save only after an import or delete has set the shared
 * dirty flag. Instances carry only an alias prefix: every entry they add is named prefix + ":" +
 * the lowercase hex SHA-1 of the certificate's encoded bytes, and every lookup filters aliases by
 * that prefix, so several prefixes share the one store. Instance methods use the cached store
 * directly, so create (which loads it) must have returned non-null first. Imports accept a bare
 * X.509 certificate or a PKCS#12 container whose first key entry is copied in.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore
{
	/**
	 * Shared by all instances. It is null until getKeyStore loads it, and clearKeyStore resets it
	 * to null so the next getKeyStore reloads from the file.
	 */
	private static KeyStore keyStore = null;
	/**
	 * Set by the import and delete methods and cleared by save. It is static like the store, so
	 * one save writes changes made through every prefix.
	 */
	private static boolean dirty = false;
	private String aliasPrefix;

	public CryptoStore( String aliasPrefix )
	{
		this.aliasPrefix = aliasPrefix;
	}

	/**
	 * Returns the cached store, loading it on the first call or after clearKeyStore. The store is
	 * assigned only after a successful load, so a failed load is never cached; the method prints
	 * the error, returns null, and the next call tries again.
	 */
	public static KeyStore getKeyStore( String storePassword )
	{
		if( keyStore == null )
		{
			try
			{
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				loadStoreFile(ks, storePassword );
				keyStore = ks;
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		return keyStore;
	}

	/**
	 * Emits two lowercase hex characters per byte, high nibble first. For byte 0xA5: (0xA5 & 0xf0)
	 * >> 4 = 10 gives 'a', and 0xA5 & 0x0f = 5 gives '5', so the result is "a5". Masking before
	 * the shift discards the sign bits of negative bytes. Empty input gives "".
	 */
	private static String toHex( byte[] buf )
	{
		char[] HEX = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		StringBuffer res = new StringBuffer( buf.length * 2 );
		for( int i = 0; i < buf.length; ++i )
		{
			res.append(HEX[( buf[i] & 0xf0 ) >> 4 ]);
			res.append(HEX[ buf[i] & 0x0f ]);
		}
		return res.toString();
	}

	/**
	 * Loads the container into an in-memory PKCS12 store with the password. It returns the first
	 * alias, in enumeration order, that is a key entry, or null when none is. A null password
	 * fails at toCharArray.
	 */
	private KeyStore.Entry loadPkcs12Entry( byte[] pkcs12, String password ) throws IOException, KeyStoreException, NoSuchAlgorithmException, java.security.UnrecoverableEntryException, CertificateException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(pkcs12);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load( bis, password.toCharArray() );
		Enumeration<String> e = ks.aliases();
		KeyStore.Entry result = null;
		while (e.hasMoreElements())
		{
			String alias = e.nextElement();
			if(ks.isKeyEntry(alias))
			{
				result = ks.getEntry( alias, null );
				break;
			}
		}
		return result;
	}

	/**
	 * Decodes one X.509 certificate from the bytes, using the given provider's factory when one is
	 * passed and the default lookup otherwise. Errors from closing the stream are ignored.
	 */
	public static X509Certificate parseCertificate(byte[] cert, Provider prov) throws CertificateException
	{
		InputStream is = null;
		try {
			CertificateFactory certFact;

			if (prov != null)
				certFact = CertificateFactory.getInstance("X.509", prov);
			else
				certFact = CertificateFactory.getInstance("X.509");

			is = new ByteArrayInputStream(cert);
			return (X509Certificate) certFact.generateCertificate(is);
		}
		finally
		{
			if (is != null) 
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * A missing file gives an empty, initialised store. A file that ends early (EOFException) also
	 * falls back to an empty store. Other load errors, such as a wrong password, propagate to
	 * getKeyStore, which then returns null.
	 */
	private static void loadStoreFile( KeyStore store, String storePassword ) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		File file = new File(Utils.getDataDirectory(), "crypto.store");
		FileInputStream fileInputStream = null;

		try
		{
			if (!file.exists()) {
				store.load(null, null);
			} else {
				fileInputStream = new FileInputStream(file);

				try
				{
					store.load(fileInputStream, storePassword.toCharArray());
				}
				catch (EOFException e2)
				{
					store.load(null, null);
				}
			}
		}
		finally
		{
			if (fileInputStream != null) 
			{
				try
				{
					fileInputStream.close();
				}
				catch (IOException e3)
				{
				}
			}
		}
	}

	/**
	 * Returns 40 hex characters. The same function names entries and matches them, so thumbprints
	 * passed to findByThumbprint must also be SHA-1 digests to match.
	 */
	private static String thumbprint( byte[] certificate ) throws NoSuchAlgorithmException
	{
		MessageDigest sha1 = MessageDigest.getInstance( "SHA-1" );
		sha1.update( certificate );
		byte[] digest = sha1.digest();
		return toHex( digest );
	}

	/**
	 * For example, prefix "p" and a certificate whose digest is "3f…" give "p:3f…". Identical
	 * certificate bytes always map to the same alias, which is how imports detect duplicates.
	 */
	private String aliasFor( byte[] certificate ) throws NoSuchAlgorithmException
	{
		return aliasPrefix + ":" + thumbprint( certificate );
	}

	/**
	 * Returns null when the store could not be loaded. The password matters only for the first
	 * load; once the store is cached, later calls ignore it.
	 */
	@Keep
	public static CryptoStore create( String aliasPrefix, String storePassword )
	{
		CryptoStore result = null;
		KeyStore ks = getKeyStore( storePassword );
		if( ks != null )
		{
			result = new CryptoStore( aliasPrefix );
		}
		return result;
	}

	/**
	 * Drops the cached store without saving. While the cache is null, save does nothing, so
	 * unsaved changes are lost unless save runs first.
	 */
	public static void clearKeyStore()
	{
		keyStore = null;
	}

	/**
	 * Does nothing unless there are changes and the store is loaded. A non-empty store overwrites
	 * the file under the given password; an empty store deletes the file, so the next load takes
	 * the missing-file path. dirty is cleared after the attempt whether or not writing succeeded.
	 */
	@Keep
	public static void save( String password )
	{
		if( dirty && keyStore != null )
		{
			File storeFile = new File( Utils.getDataDirectory(), "crypto.store" );
			FileOutputStream out = null;
			try
			{
				if(keyStore.size() > 0)
				{
					if( !storeFile.exists() )
					{
						storeFile.createNewFile();
					}
					out = new FileOutputStream( storeFile );
					keyStore.store(out, password.toCharArray());
				}
				else
				{
					storeFile.delete();
				}
			}
			catch( KeyStoreException e )
			{
				e.printStackTrace();
			}
			catch( NoSuchAlgorithmException e )
			{
				e.printStackTrace();
			}
			catch( CertificateException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				if( out != null )
				{
					try
					{
						out.close();
					}
					catch( IOException e )
					{
					}
				}
			}

			dirty = false;
		}
	}

	/**
	 * Works without the key store. The algorithm name is digestOid + "WITH" + signatureOid; for
	 * parts "SHA256" and "RSA" this gives "SHA256WITHRSA". The certificate's public key verifies
	 * the signature. Any exception, including an unknown algorithm or a bad certificate, yields
	 * false.
	 */
	@Keep
	public static boolean vs( String digestOid, String signatureOid,
	byte[] certificate, byte[] contentParts, byte[] signedAttrs, byte[] signature, CryptoProvider cryptoProvider )
	{
		Utils.logDebug( "CryptoStore.verifySignature( " + digestOid + ", " + signatureOid + " )" );

		boolean result;

		try
		{
			Provider prov = null;
			if (cryptoProvider != null)
				 prov = cryptoProvider.provider;

			X509Certificate cert = parseCertificate(certificate, prov);

			String algorithm = digestOid + "WITH" + signatureOid;
			Signature sig;

			if (prov != null)
				sig = Signature.getInstance( algorithm, prov );
			else
				sig = Signature.getInstance( algorithm );

			Utils.logDebug( "algorithm = " + algorithm );
			sig.initVerify( cert.getPublicKey() );
			// Only one buffer is verified: signedAttrs when given, otherwise contentParts.
			sig.update( signedAttrs != null ? signedAttrs : contentParts );
			result = sig.verify( signature );
			Utils.logDebug( "sig.verify(signature) = " + result );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Picks the first alias that carries this instance's prefix and ends with the certificate's
	 * thumbprint, and reads its key with an empty password. It returns a Signature of algorithm
	 * hashID initialised for signing. The result is null when no key matches or the algorithm is
	 * unknown; other key store errors propagate.
	 */
	@Keep
	public Signature createSignatureByCertificate( byte[] certificate, String hashID, CryptoProvider cryptoProvider )
	throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, java.security.UnrecoverableKeyException
	{
		PrivateKey pk = null;
		Signature sig = null;
		String thumb = thumbprint( certificate );
		Enumeration<String> e = keyStore.aliases();
		while( e.hasMoreElements() )
		{
			String alias = e.nextElement();
			if( alias.startsWith( aliasPrefix + ":" ) && alias.endsWith( thumb ) )
			{
				// For a certificate-only alias getKey returns null, which leaves pk null and the
				// method returns null.
				pk = (PrivateKey)keyStore.getKey( alias, "".toCharArray() );
				break;
			}
		}

		try
		{
			if( pk != null )
			{
				if (cryptoProvider != null && cryptoProvider.provider != null)
					sig = Signature.getInstance( hashID, cryptoProvider.provider );
				else
					sig = Signature.getInstance( hashID );

				sig.initSign( pk );
			}
		}
		catch( NoSuchAlgorithmException e1 )
		{
			e1.printStackTrace();
		}

		return sig;
	}

	/**
	 * Removes whatever entry sits at this certificate's alias, whether a certificate or a key
	 * entry, and returns false when there is none.
	 */
	@Keep
	public boolean deleteCertificate( byte[] certificate )
	throws KeyStoreException, NoSuchAlgorithmException, java.security.UnrecoverableEntryException
	{
		boolean result;
		try
		{
			String alias = aliasFor( certificate );
			if( keyStore.getEntry( alias, null ) != null )
			{
				keyStore.deleteEntry( alias );
				dirty = true;
				result = true;
			}
			else
			{
				result = false;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// Precise rethrow: e can only be one of the declared checked types or an unchecked
			// exception, so the throws clause covers it.
			throw e;
		}

		return result;
	}

	/**
	 * Decodes the container only to recover its certificate and alias, and deletes that alias only
	 * if it holds a key. A container with no key entry leaves pke null; the resulting exception is
	 * printed and rethrown.
	 */
	@Keep
	public boolean deleteCryptoKeysContainer( byte[] container, String password )
	throws IOException, KeyStoreException, NoSuchAlgorithmException, java.security.UnrecoverableEntryException, CertificateException
	{
		boolean result;
		try
		{
			KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)loadPkcs12Entry( container, password );
			byte[] certificate = pke.getCertificate().getEncoded();
			String alias = aliasFor( certificate );
			if (keyStore.getEntry( alias, null ) != null && keyStore.isKeyEntry( alias ))
			{
				keyStore.deleteEntry( alias );
				dirty = true;
				result = true;
			}
			else
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Returns the encoded certificates of this prefix's key entries and stores the matching alias
	 * list in keyEntries[0], in the same order. Index i of the result is therefore the index
	 * getKeyByAlias expects. On error it returns null and does not set keyEntries[0].
	 */
	@Keep
	public byte[][] findAllWithPrivateKey( Object[] keyEntries )
	{
		byte[][] result = null;
		try
		{
			Enumeration<String> e = keyStore.aliases();
			ArrayList<byte[]> certs = new ArrayList<byte[]>();
			ArrayList<String> aliases = new ArrayList<String>();

			while( e.hasMoreElements() )
			{
				String alias = e.nextElement();
				if(alias.startsWith( aliasPrefix + ":" ) && keyStore.isKeyEntry(alias))
				{
					certs.add(((X509Certificate)keyStore.getCertificate( alias )).getEncoded());
					aliases.add(alias);
				}
			}

			result = new byte[certs.size()][];
			certs.toArray(result);

			keyEntries[0] = aliases;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the serial as big-endian two's complement: {0x00, 0x80} is 128, but {0x80} is -128.
	 * Empty input throws NumberFormatException, which is not caught here. A non-empty issuer must
	 * appear as a substring of the issuer name. The result is an empty array when nothing matches
	 * and null on a store error.
	 */
	@Keep
	public byte[][] findBySerialNumber( byte[] serialNumber, String issuer )
	{
		byte[][] result = null;
		boolean useIssuer = issuer != null && issuer.length() > 0;
		try
		{
			BigInteger serial = new BigInteger( serialNumber );
			Enumeration<String> e = keyStore.aliases();
			ArrayList<byte[]> certs = new ArrayList<byte[]>();
			while( e.hasMoreElements() )
			{
				String alias = e.nextElement();
				if( alias.startsWith( aliasPrefix + ":" ) )
				{
					X509Certificate cert = (X509Certificate)keyStore.getCertificate( alias );
					if(cert != null )
					{
						if(cert.getSerialNumber().equals(serial))
						{
							if(!useIssuer || cert.getIssuerDN().getName().contains(issuer))
							{
								certs.add(cert.getEncoded());
							}
						}
					}
				}
			}
			result = new byte[certs.size()][];
			certs.toArray(result);
		}
		catch( KeyStoreException e )
		{
			e.printStackTrace();
		}
		catch( CertificateEncodingException e )
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Substring match on the subject name; an empty subject matches every certificate under the
	 * prefix.
	 */
	@Keep
	public byte[][] findBySubject( String subject )
	{
		byte[][] result = null;
		try
		{
			Enumeration<String> e = keyStore.aliases();
			ArrayList<byte[]> certs = new ArrayList<byte[]>();
			while( e.hasMoreElements() )
			{
				String alias = e.nextElement();
				if( alias.startsWith( aliasPrefix + ":" ) )
				{
					X509Certificate cert = (X509Certificate)keyStore.getCertificate( alias );
					if(cert != null )
					{
						if(cert.getSubjectDN().getName().contains(subject))
						{
							certs.add(cert.getEncoded());
						}
					}
				}
			}
			result = new byte[certs.size()][];
			certs.toArray(result);
		}
		catch( KeyStoreException e )
		{
			e.printStackTrace();
		}
		catch( CertificateEncodingException e )
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Hex-encodes the given digest and returns the first certificate whose alias ends with it, or
	 * null.
	 */
	@Keep
	public byte[] findByThumbprint( byte[] thumbprintBytes )
	{
		byte[] result = null;
		try
		{
			String thumbprint = toHex(thumbprintBytes);
			Enumeration<String> e = keyStore.aliases();
			while( e.hasMoreElements() )
			{
				String alias = e.nextElement();
				if( alias.startsWith( aliasPrefix + ":" ) && alias.endsWith( thumbprint ) )
				{
					Certificate cert = keyStore.getCertificate( alias );
					result = cert.getEncoded();
					break;
				}
			}
		}
		catch( KeyStoreException e )
		{
			e.printStackTrace();
		}
		catch( CertificateEncodingException e )
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns a flat array of pairs: the encoded certificate, then a marker that is an empty array
	 * for a key entry and null for a certificate-only entry. Two certificates give length 4.
	 */
	@Keep
	public byte[][] getCertificates()
	{
		byte[][] result = null;
		try
		{
			Enumeration<String> e = keyStore.aliases();
			ArrayList<byte[]> certs = new ArrayList<byte[]>();
			while( e.hasMoreElements() )
			{
				String alias = e.nextElement();
				if( alias.startsWith( aliasPrefix + ":" ) )
				{
					Certificate cert = keyStore.getCertificate( alias );
					if( cert != null )
					{
						certs.add(cert.getEncoded());
						certs.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
					}
				}
			}

			result = new byte[certs.size()][];
			certs.toArray(result);
		}
		catch( KeyStoreException e )
		{
			e.printStackTrace();
		}
		catch( CertificateEncodingException e )
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Uses the alias list that findAllWithPrivateKey left in keyEntries[0]. A bad index or a
	 * missing list throws before the try, while key store errors only yield null.
	 */
	@Keep
	Object getKeyByAlias( Object[] keyEntries, int index )
	{
		String alias = ((ArrayList<String>)keyEntries[0]).get(index);
		PrivateKey key = null;
		try {
			key = (PrivateKey)keyStore.getKey(alias, "".toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Adds a certificate entry if the alias is free. It returns false if the same certificate is
	 * already stored, as a certificate or as a key.
	 */
	@Keep
	public boolean importCertificate( byte[] certificate )
	throws KeyStoreException, NoSuchAlgorithmException, java.security.UnrecoverableEntryException, CertificateException
	{
		boolean result;
		try
		{
			X509Certificate x509c = parseCertificate( certificate, keyStore.getProvider() );
			String alias = aliasFor( certificate );
			if(keyStore.getEntry(alias, null) == null)
			{
				keyStore.setCertificateEntry( alias, x509c );
				dirty = true;
				result = true;
			}
			else
			{
				result = false;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Stores the container's key entry under its certificate's alias with a null-password
	 * protection. The read paths fetch keys with an empty password. A duplicate alias gives false.
	 */
	@Keep
	public boolean importCryptoKeysContainer( byte[] container, String password )
	throws IOException, KeyStoreException, NoSuchAlgorithmException, java.security.UnrecoverableEntryException, CertificateException
	{
		boolean result;
		try
		{
			KeyStore.Entry entry = loadPkcs12Entry( container, password );
			KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)entry;
			byte[] certificate = pke.getCertificate().getEncoded();
			String alias = aliasFor( certificate );
			if(keyStore.getEntry(alias, null) == null)
			{
				keyStore.setEntry( alias, entry, new KeyStore.PasswordProtection( null ) );
				dirty = true;
				result = true;
			}
			else
			{
				result = false;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw e;
		}

		return result;
	}
}
