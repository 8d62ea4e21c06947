/*
 * Runs one HTTP or HTTPS request for the native object whose pointer it holds, and hands the
 * status, headers and body back through native callbacks. Native code calls create, then
 * configures the instance with setAuth, setBody or setBodyFromFile, addRequestHeader,
 * setRedirectsNum and setTimeout, and then calls sendRequest. sendRequest repeats a cycle on fresh
 * connections: apply settings and the auth header, install cached TLS settings, write the body,
 * then reopen on a 401 challenge or a 301/302 redirect. After that it reports the final response
 * and disconnects, so any later sendRequest finds connection null and does nothing. NTLM and
 * Negotiate messages are packed by hand as little-endian fields, and MD4 is computed in native
 * code.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPConnectionImpl
{
	/**
	 * Guards buffer, which reopen, readResponse and writeBody each use as their 10000-byte copy
	 * buffer.
	 */
	private final Object bufferLock = new Object();
	private byte[] buffer = new byte[10000];
	/**
	 * Shared by every instance; it accepts every host name and is installed only when certificate
	 * verification is off.
	 */
	private static HostnameVerifier allowAllVerifier = new SlackHostnameVerifier();
	/**
	 * Maps a digest of the TLS inputs to built socket settings; getSslSettings drops entries
	 * unused for 30 minutes.
	 */
	private static Map<String, SslSettings> sslCache = new HashMap<>();

	private HttpURLConnection connection;
	private InputStream body;
	private String method;
	/**
	 * Handle passed to every native callback so results reach the native object that called
	 * create.
	 */
	private long nativePtr;
	/**
	 * Flat list of alternating key and value; applyRequestSettings reads it two entries at a time.
	 */
	private List<String> requestHeaders = new ArrayList<String>(10);
	/**
	 * Zero stops redirect following, a positive value counts down once per hop, and a negative
	 * value is never decremented, so it allows any number of hops.
	 */
	private int redirectsLeft;
	/**
	 * Bitmask of schemes the caller allows; handleAuthChallenge matches 0x1 to Basic, 0x48 to NTLM
	 * and 0x84 to Negotiate.
	 */
	private int serverAuthFlags;
	/**
	 * Chosen scheme bits; 0 means none is chosen yet and the server's WWW-Authenticate headers
	 * decide.
	 */
	private int authScheme;
	private String username, password;
	/**
	 * Zero or negative selects the 300000 ms default for both connect and read timeouts.
	 */
	private int timeoutMs;

	// NTLM target info attributes, indexed by attribute id
	static class AuthAttributes
	{
		/**
		 * Slot index equals attribute id 0..10; read never fills slot 0 because id 0 ends the
		 * list.
		 */
		private Object[] values = new Object[11];
		/**
		 * Returns 0 for an unset id, so copying an absent attribute 7 yields 0 rather than
		 * failing.
		 */
		long getLong(int id) { return values[id] == null ? 0 : (Long)values[id]; }
		String getString(int id) { return (String)values[id]; }
		void setLong(int id, long value) { values[id] = value; }
		void setString(int id, String value) { values[id] = value; }

		byte[] toBytes() throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			write(bytes);
			return bytes.toByteArray();
		}

		/**
		 * Consumes id and length pairs until id 0; payloads of ids without a case are read and
		 * dropped, and readShort throws IOException if the stream ends before the terminator.
		 */
		void read(InputStream stream) throws IOException
		{
			while (true)
			{
				int id = readShort(stream);
				if (id == 0)
					return;
				int size = readShort(stream);
				byte[] bytes = new byte[size];
				stream.read(bytes);
				switch (id)
				{
					case 3:
					case 2:
					case 1:
					case 4:
					case 5:
					case 9:
						// Text attributes are UTF-16LE, two bytes per character.
						values[id] = new String(bytes, "UTF-16LE");
						break;
					case 6:
						{
							ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
							values[id] = byteBuffer.getInt();
							break;
						}
					case 7:
						{
							ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
							values[id] = byteBuffer.getLong();
							break;
						}
					case 8:
					case 10:
						values[id] = bytes;
						break;
				}
			}
		}

		/**
		 * Emits each set slot in id order as a 2-byte id, a 2-byte length and the payload, and
		 * ends with four zero bytes, which read sees as id 0. For example, "AB" in slot 2 is
		 * written as 02 00 04 00 41 00 42 00.
		 */
		void write(OutputStream stream) throws IOException
		{
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] == null)
					continue;
				writeShort(stream, i);
				byte[] bytes = null;
				switch (i)
				{
					case 3:
					case 2:
					case 1:
					case 4:
					case 5:
					case 9:
						bytes = ((String)values[i]).getBytes("UTF-16LE");
						writeShort(stream, bytes.length);
						break;
					case 6:
						writeShort(stream, 4);
						// The value was already written here, so continue skips the shared
						// stream.write below.
						writeInt(stream, (int)values[i]);
						continue;
					case 7:
						writeShort(stream, 8);
						writeLong(stream, (long)values[i]);
						continue;
					case 8:
					case 10:
						writeShort(stream, ((byte[])values[i]).length);
						bytes = (byte[])values[i];
						break;
					default:
						continue;
				}
				stream.write(bytes);
			}
			writeInt(stream, 0);
		}

	}

	/**
	 * Parsed server challenge: the 8 bytes kept in timestamp and the attribute list are reused by
	 * buildAuthMessage.
	 */
	static class AuthMessage
	{
		long timestamp;
		AuthAttributes attributes = new AuthAttributes();
		String targetName;

		/**
		 * Rejects input whose signature constant or message type 2 does not match with
		 * IOException. It reads the target name through its length and offset fields and the
		 * flags, keeps the next 8 bytes in timestamp, and skips 8 more. When flag 0x00800000 is
		 * set, it reads an attribute length, max length and offset, then parses attributes from
		 * that offset to the end of the array. When flag 0x02000000 is set, it skips another 8
		 * bytes.
		 */
		AuthMessage(byte[] bytes) throws IOException
		{
			InputStream stream = new ByteArrayInputStream(bytes);
			long signature = readLong(stream);
			int messageType = readInt(stream);
			if (signature != 0x005053534d4c544eL || messageType != 2)
				throw new IOException();
			int targetNameLen = readShort(stream);
			readShort(stream);
			int targetNameOffset = readInt(stream);
			if (targetNameLen > 0)
				targetName = new String(bytes, targetNameOffset, targetNameLen, "UTF-16LE");
			int flags = readInt(stream);
			timestamp = readLong(stream);
			readLong(stream);
			int attributesOffset = 0;
			if ((flags & 0x00800000) != 0)
			{
				readShort(stream);
				readShort(stream);
				attributesOffset = readInt(stream);
			}
			if ((flags & 0x02000000) != 0)
				readLong(stream);
			if ((flags & 0x00800000) != 0)
				attributes.read(new ByteArrayInputStream(bytes, attributesOffset, bytes.length - attributesOffset));
		}
	}

	/**
	 * Failures from URL parsing or opening go to onError instead of being thrown, so connection
	 * stays null and sendRequest and most setters then do nothing.
	 */
	private HTTPConnectionImpl(long aNativePtr, String address, String aMethod)
	{
		Utils.R("HTTPConnectionImpl( " + address + ", " + aMethod + " )");
		nativePtr = aNativePtr;
		try
		{
			method = aMethod;
			openConnection(address);
		}
		catch (Exception e)
		{
			onError(e);
		}
	}

	/**
	 * Reads the current response to the end and closes it, disconnects, and opens newAddress. It
	 * does not apply method, headers, auth or TLS; the next pass of the loop in sendRequest does
	 * that on the new connection. The body must support reset, because writeBody already consumed
	 * it and it has to be sent again.
	 */
	private void reopen(String newAddress) throws IOException
	{
		int responseCode = connection.getResponseCode();
		InputStream stream = null;
		try
		{
			try
			{
				stream = connection.getInputStream();
			}
			catch (IOException e)
			{
				// For a 2xx response that fails to open, nothing is drained; for other codes the
				// error stream is drained instead.
				if (responseCode < 200 || responseCode >= 300)
					stream = connection.getErrorStream();
			}
			if (stream != null)
			{
				synchronized (bufferLock)
				{
					while (stream.read(buffer) != -1);
				}
			}
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
		disconnect();
		openConnection(newAddress);
		if (body != null)
		{
			connection.setDoOutput(true);
			body.reset();
			// available after reset gives the full remaining length, so fixed-length mode matches
			// what writeBody will send.
			long bodyLen = body.available();
			setContentLength(bodyLen);
		}
	}

	private void addResponseHeader(String h)
	{
		NativeAddResponseHeader(nativePtr, h);
	}

	/**
	 * Each value of a repeated header becomes its own "Key: value" line for native code.
	 */
	private void addResponseHeaders()
	{
		Map<String, List<String>> headers = connection.getHeaderFields();
		if (headers.size() > 0)
		{
			for (String key : headers.keySet())
			{
				List<String> values = headers.get(key);
				for (String value : values)
					addResponseHeader(key + ": " + value);
			}
		}
	}

	private void setContentLength(long value)
	{
		// Bodies under 1024 bytes are left in the connection's default mode instead of
		// fixed-length streaming.
		if (value < 1024)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			try
			{
				// The long overload is called by reflection from KitKat on, and any failure is
				// ignored, which leaves the default mode in place.
				HttpURLConnection.class.getMethod("setFixedLengthStreamingMode", long.class).invoke(connection, value);
			}
			catch (Throwable ignored)
			{
			}
		}
		else
			connection.setFixedLengthStreamingMode((int)value);
	}

	/**
	 * Streams the body to native code in chunks of up to 10000 bytes and stops early when
	 * NativeWriteResult returns false.
	 */
	private void readResponse(int responseCode) throws IOException
	{
		InputStream stream = null;
		try
		{
			try
			{
				stream = connection.getInputStream();
			}
			catch (IOException e)
			{
				// A 2xx response whose input stream fails is an error, while other codes are
				// expected to fail here and fall back to the error stream.
				if (responseCode >= 200 && responseCode < 300)
					throw e;
				stream = connection.getErrorStream();
			}
			if (stream != null)
			{
				int count;
				synchronized (bufferLock)
				{
					while ((count = stream.read(buffer)) != -1)
					{
						if (!NativeWriteResult(nativePtr, buffer, count))
						 break;
					}
				}
			}
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	private void disconnect()
	{
		if (connection != null)
		{
			connection.disconnect();
			// Clearing the field makes a second disconnect, and a later sendRequest, do nothing.
			connection = null;
		}
	}

	private void applySsl(byte[] storeData, String storePassword, boolean isVerificationEnabled, byte[][] certificates) throws IOException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
	{
		// Plain HTTP connections ignore all TLS arguments.
		if (connection instanceof HttpsURLConnection)
		{
			HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
			SslSettings sslSettings = getSslSettings(storeData, storePassword, isVerificationEnabled, certificates);
			// A verifier is present only when verification is disabled; otherwise the connection
			// keeps its default verifier.
			if (sslSettings.hostnameVerifier != null)
				httpsConnection.setHostnameVerifier(sslSettings.hostnameVerifier);
			httpsConnection.setSSLSocketFactory(sslSettings.socketFactory);
		}
	}

	/**
	 * Builds settings on a cache miss, then stamps lastUsed and evicts every entry idle longer
	 * than 1000*60*30 = 1800000 ms. The entry just stamped has an age of 0, so it always survives
	 * the sweep.
	 */
	private static SslSettings getSslSettings(byte[] storeData, String storePassword, boolean isVerificationEnabled, byte[][] certificates) throws
			IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
	{
		String cacheKey = cacheKey(storeData, storePassword, isVerificationEnabled, certificates);
		SslSettings sslSettings = sslCache.get(cacheKey);
		if (sslSettings == null)
		{
			sslCache.put(cacheKey, sslSettings = createSslSettings(storeData, storePassword, isVerificationEnabled, certificates));
		}
		long now = sslSettings.lastUsed = System.currentTimeMillis();
		Iterator<Map.Entry<String, SslSettings>> iterator = sslCache.entrySet().iterator();
		while (iterator.hasNext())
		{
			if (now - iterator.next().getValue().lastUsed > 1000 * 60 * 30)
				iterator.remove();
		}
		return sslSettings;
	}

	/**
	 * Builds the client key store and trust store. The key store is tried in the platform default
	 * type first and reloaded as PKCS12 after any failure. Each supplied certificate goes into a
	 * fresh trust store, and into the key store if there is one, under aliases a0, a1 and so on.
	 * Supplying certificates forces verification on. A null trust store makes TrustManagerFactory
	 * use the platform's default trusted roots.
	 */
	private static SslSettings createSslSettings(byte[] storeData, String storePassword, boolean isVerificationEnabled, byte[][] certificates) throws
			IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
	{
		KeyStore keyStore = null;
		if (storeData != null)
		{
			try
			{
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(new ByteArrayInputStream(storeData), storePassword != null ? storePassword.toCharArray() : null);
			}
			catch (Exception ignored)
			{
				keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(new ByteArrayInputStream(storeData), storePassword != null ? storePassword.toCharArray() : null);
			}
		}
		KeyStore trustStore = null;
		if (certificates != null)
		{
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			for (int i = 0; i < certificates.length; i++)
			{
				X509Certificate cert = parseCertificate(certificates[i], trustStore.getProvider());
				trustStore.setCertificateEntry("a" + i, cert);
				if (keyStore != null)
					keyStore.setCertificateEntry("a" + i, cert);
			}
			isVerificationEnabled = true;
		}
		SslSettings sslSettings = new SslSettings();
		if (!isVerificationEnabled)
			sslSettings.hostnameVerifier = allowAllVerifier;
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// With a key store but no password, an empty password is used to unlock keys; without a
		// key store, the factory falls back to its defaults.
		keyManagerFactory.init(keyStore, keyStore != null ? (storePassword != null ? storePassword : "").toCharArray() : null);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		// When verification is off, only the first X509TrustManager is wrapped.
		if (!isVerificationEnabled)
		{
			for (int i = 0; i < trustManagers.length; i++)
			{
				if (trustManagers[i] instanceof X509TrustManager)
				{
					trustManagers[i] = new TrustManagerWrapper((X509TrustManager)trustManagers[i]);
					break;
				}
			}
		}
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
		sslSettings.socketFactory = sslContext.getSocketFactory();
		return sslSettings;
	}

	/**
	 * MD5 over the store bytes, the UTF-8 password, one flag byte and every non-null certificate,
	 * Base64-encoded, so identical inputs reuse one cached SSLContext.
	 */
	private static String cacheKey(byte[] storeData, String storePassword, boolean isVerificationEnabled, byte[][] certificates) throws NoSuchAlgorithmException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			if (storeData != null)
				digest.update(storeData);
			if (storePassword != null)
				digest.update(storePassword.getBytes("UTF-8"));
			digest.update((byte)(isVerificationEnabled ? 1 : 0));
			if (certificates != null)
			{
				for (byte[] x : certificates)
				{
					if (x != null)
						digest.update(x);
				}
			}
			return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * Uses the trust store's provider when there is one, so the certificate objects come from the
	 * same provider as the store.
	 */
	private static X509Certificate parseCertificate(byte[] data, Provider provider) throws CertificateException
	{
		InputStream stream = null;
		try
		{
			CertificateFactory factory;
			if (provider != null)
				factory = CertificateFactory.getInstance("X.509", provider);
			else
				factory = CertificateFactory.getInstance("X.509");
			stream = new ByteArrayInputStream(data);
			return (X509Certificate)factory.generateCertificate(stream);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Builds the response message to a parsed challenge. A fresh random 8-byte client challenge
	 * goes into both the NT and LM responses.
	 */
	private byte[] buildAuthMessage(AuthMessage challenge) throws IOException, InvalidKeyException, NoSuchAlgorithmException
	{
		SecureRandom random = new SecureRandom();
		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);
		String domain = challenge.attributes.getString(2);
		String user = username;
		int slashIndex = username.indexOf('\\');
		if (slashIndex != -1)
		{
			domain = user.substring(0, slashIndex).toUpperCase();
			user = user.substring(slashIndex + 1);
		}
		else
		{
			int atIndex = username.lastIndexOf('@');
			if (atIndex != -1)
			{
				domain = user.substring(atIndex + 1).toUpperCase();
				user = user.substring(0, atIndex);
			}
		}
		byte[] passwordHash = new byte[16];
		// The native MD4 of the UTF-16LE password keys an HMAC-MD5 over the uppercased user plus
		// the domain. That second hash is then the key for both responses below.
		NativeCalcMD4(password.getBytes("UTF-16LE"), passwordHash);
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(passwordHash, mac.getAlgorithm()));
		byte[] passwordHash2 = mac.doFinal((user.toUpperCase() + domain).getBytes("UTF-16LE"));
		mac.init(new SecretKeySpec(passwordHash2, mac.getAlgorithm()));
		// Adds a fixed offset in milliseconds, then multiplies by 10000 to get 100-nanosecond
		// units.
		long responseTimestamp = ((System.currentTimeMillis() + 11644473600000L) * 10000);

		// Only attributes 1 to 5 and 7 are echoed back; any others the server sent are dropped.
		AuthAttributes responseAttrs = new AuthAttributes();
		responseAttrs.setString(3, challenge.attributes.getString(3));
		responseAttrs.setString(4, challenge.attributes.getString(4));
		responseAttrs.setString(1, challenge.attributes.getString(1));
		responseAttrs.setString(2, challenge.attributes.getString(2));
		responseAttrs.setString(5, challenge.attributes.getString(5));
		responseAttrs.setLong(7, challenge.attributes.getLong(7));
		byte[] responseAttrsBytes = responseAttrs.toBytes();

		// Integer values pack to 4 bytes and Long values to 8, so this blob starts 01 01 00 00 00
		// 00 00 00, followed by the 8-byte timestamp, the client challenge, 4 zero bytes, the
		// attributes and 4 more zero bytes.
		byte[] responseToChallenge = packFields(0x101, 0, responseTimestamp, clientChallenge, 0, responseAttrsBytes, 0);
		byte[] hash1 = mac.doFinal(packFields(challenge.timestamp, responseToChallenge));
		byte[] ntChallengeResponse = packFields(hash1, responseToChallenge);
		// The MAC keeps the same key after reset, so the second response uses the same key as the
		// first.
		mac.reset();
		byte[] hash2 = mac.doFinal(packFields(challenge.timestamp, clientChallenge));
		byte[] lmChallengeResponse = packFields(hash2, clientChallenge);

		byte[] domainBytes = domain.getBytes("UTF-16LE");
		byte[] userBytes = user.getBytes("UTF-16LE");
		byte[] workstationBytes = "WORKSTATION".getBytes("UTF-16LE");

		// The header is 64 bytes: signature 8, type 4, five 8-byte descriptors (2-byte length,
		// 2-byte max length, 4-byte offset), an 8-byte zero field and 4 flag bytes. So payloads
		// start at 64; a 24-byte LM response at 64 puts the NT response at 88.
		return packFields(0x005053534d4c544eL, 3,
				(short)lmChallengeResponse.length, (short)lmChallengeResponse.length, 64,
				(short)ntChallengeResponse.length, (short)ntChallengeResponse.length, 64 + lmChallengeResponse.length,
				(short)domainBytes.length, (short)domainBytes.length, 64 + lmChallengeResponse.length + ntChallengeResponse.length,
				(short)userBytes.length, (short)userBytes.length, 64 + lmChallengeResponse.length + ntChallengeResponse.length + domainBytes.length,
				(short)workstationBytes.length, (short)workstationBytes.length, 64 + lmChallengeResponse.length + ntChallengeResponse.length + domainBytes.length + userBytes.length,
				0L, 0x00088205, lmChallengeResponse, ntChallengeResponse, domainBytes, userBytes, workstationBytes);
	}

	/**
	 * Adds nothing without a username or a chosen scheme. For NTLM or Negotiate, authState[0]
	 * selects the step: null sends the initial message, and a parsed AuthMessage sends the
	 * response. Any failure is printed and the request goes out without the header.
	 */
	private void setAuthHeader(Object[] authState)
	{
		if (username == null || username.isEmpty() || authScheme == 0)
			return;
		String passwordStr = password != null ? password : "";
		if (authScheme == 1)
		{
			// getBytes without a charset uses the platform default encoding for the credentials.
			connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + passwordStr).getBytes(), Base64.NO_WRAP));
		}
		else if ((authScheme & 0xcc) != 0)
		{
			// Any Negotiate bit in 0x84 selects the Negotiate header name, although the same NTLM
			// messages are sent under it.
			String authName = (authScheme & 0x84) != 0 ? "Negotiate" : "NTLM";
			try
			{
				String data = Base64.encodeToString(authState[0] == null ? buildInitialMessage() : buildAuthMessage((AuthMessage)authState[0]), Base64.NO_WRAP);
				connection.addRequestProperty("Authorization", authName + " " + data);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static byte[] buildInitialMessage()
	{
		// 32 bytes: signature, type 1, 4 flag bytes and two 8-byte zero descriptors.
		return packFields(0x005053534d4c544eL, 1, 0x88207, 0L, 0L);
	}

	private void writeBody() throws IOException
	{
		// Skipped when no body is set or output was never enabled on this connection.
		if (body == null || !connection.getDoOutput())
			return;
		OutputStream stream = null;
		try
		{
			stream = connection.getOutputStream();
			synchronized (bufferLock)
			{
				int count;
				while ((count = body.read(buffer)) != -1)
					stream.write(buffer, 0, count);
				stream.flush();
			}
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Returns true when the connection was reopened and the caller should send again. Only a 401
	 * with at least one allowed scheme is handled.
	 */
	private boolean handleAuthChallenge(Object[] authState) throws IOException
	{
		if (connection.getResponseCode() != 401 || serverAuthFlags == 0)
			return false;
		boolean schemeJustChosen = false;
		if (authScheme == 0)
		{
			// choose auth scheme
			List<String> authHeaders = connection.getHeaderFields().get("WWW-Authenticate");
			// The first header whose first word names an allowed scheme wins. For example, with
			// flags 0x49 and headers "Negotiate", "NTLM abc", Negotiate is skipped because 0x49 &
			// 0x84 is 0, and NTLM gives authScheme 0x48.
			for (String header : authHeaders)
			{
				int spaceIndex = header.indexOf(' ');
				if (spaceIndex >= 0)
					header = header.substring(0, spaceIndex);
				if (header.equals("Negotiate") && (serverAuthFlags & 0x84) != 0)
				{
					authScheme = serverAuthFlags & 0x84;
				}
				else if (header.equals("NTLM") && (serverAuthFlags & 0x48) != 0)
				{
					authScheme = serverAuthFlags & 0x48;
				}
				else if (header.equals("Basic") && (serverAuthFlags & 0x1) != 0)
				{
					authScheme = 1;
				}
				else
					continue;
				schemeJustChosen = true;
				NativeSetEffectiveAuth(nativePtr, authScheme);
				break;
			}
		}
		if (authScheme != 0 && username != null && !username.isEmpty())
		{
			// try authorize
			if (authScheme == 1)
			{
				// Basic is retried once, and only when the scheme was just picked from this 401.
				// authState[0] is set to this as a marker, so a second 401 ends the loop.
				if (schemeJustChosen && authState[0] == null)
				{
					reopen(connection.getURL().toString());
					authState[0] = this;
					return true;
				}
				authState[0] = this;
				return false;
			}
			else if (schemeJustChosen)
			{
				// The connection that got this 401 carried no auth header, so the retry sends the
				// initial message.
				reopen(connection.getURL().toString());
				return true;
			}
			else
			{
				// Reads the challenge from the first WWW-Authenticate value; a value with no space
				// has no data, and handling stops there.
				String ntlmHeader = connection.getHeaderField("WWW-Authenticate");
				int spaceIndex = ntlmHeader.indexOf(' ');
				if (spaceIndex == -1)
					return false;
				byte[] challengeData = Base64.decode(ntlmHeader.substring(spaceIndex + 1), Base64.DEFAULT);
				authState[0] = new AuthMessage(challengeData);
				reopen(connection.getURL().toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows only 301 and 302 with a non-empty Location, counting hops through redirectsLeft.
	 */
	private boolean followRedirect() throws IOException
	{
		if (redirectsLeft == 0)
			return false;
		int responseCode = connection.getResponseCode();
		if (responseCode == 301 || responseCode == 302)
		{
			String newLocation = connection.getHeaderField("Location");
			if (newLocation == null || newLocation.length() <= 0)
				return false;
			reopen(newLocation);
			if (redirectsLeft > 0)
				redirectsLeft--;
			return true;
		}
		return false;
	}

	/**
	 * Runs on every new connection, because reopen creates one and the settings belong to each
	 * connection.
	 */
	private void applyRequestSettings() throws ProtocolException
	{
		connection.setRequestMethod(method);
		connection.setConnectTimeout(timeoutMs > 0 ? timeoutMs : 300000);
		connection.setReadTimeout(timeoutMs > 0 ? timeoutMs : 300000);
		// API levels 14 to 18 inclusive get an explicit Connection: Close header.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			connection.setRequestProperty("Connection", "Close");
		if (requestHeaders.size() > 0)
		{
			for (int i = 0; i < requestHeaders.size(); i += 2)
				connection.addRequestProperty(requestHeaders.get(i), requestHeaders.get(i + 1));
		}
	}

	static int readInt(InputStream stream) throws IOException
	{
		// Little-endian: the first two bytes are the low half.
		return readShort(stream) | (readShort(stream) << 16);
	}

	static void writeInt(OutputStream stream, int value) throws IOException
	{
		writeShort(stream, value & 0xffff);
		writeShort(stream, (value >> 16) & 0xffff);
	}

	static long readLong(InputStream stream) throws IOException
	{
		// The low int is masked so its sign bits do not spill into the high word. For example,
		// bytes 01 00 00 00 FF FF FF FF give 0xFFFFFFFF00000001.
		return ((long)readInt(stream)) & 0xffffffffL | ((long)readInt(stream) << 32);
	}

	static void writeLong(OutputStream stream, long value) throws IOException
	{
		writeInt(stream, (int)(value & 0xffffffffL));
		writeInt(stream, (int)((value >> 32) & 0xffffffffL));
	}

	static int readShort(InputStream stream) throws IOException
	{
		int b1 = stream.read();
		int b2 = stream.read();
		// A short read at the end of the stream is an error rather than a zero value.
		if (b1 == -1 || b2 == -1)
			throw new IOException();
		return b1 | (b2 << 8);
	}

	static void writeShort(OutputStream stream, int value) throws IOException
	{
		// The low byte is written first, and bits above 16 are dropped.
		stream.write(value & 0xff);
		stream.write((value >> 8) & 0xff);
	}

	/**
	 * Packs values in order according to their runtime type: byte[] raw, Short 2 bytes, Integer 4,
	 * Long 8 and String as UTF-16LE. Any other type throws RuntimeException. A literal's suffix
	 * therefore sets its width, so 0L takes 8 bytes and 0 takes 4.
	 */
	private static byte[] packFields(Object... values)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try
		{
			for (Object value : values)
			{
				if (value instanceof byte[])
					stream.write((byte[])value);
				else if (value instanceof Short)
					writeShort(stream, (short)value);
				else if (value instanceof Integer)
					writeInt(stream, (int)value);
				else if (value instanceof Long)
					writeLong(stream, (long)value);
				else if (value instanceof String)
					writeString(stream, (String)value);
				else
					throw new RuntimeException();
			}
			stream.close();
		}
		catch (IOException ignored)
		{
		}
		return stream.toByteArray();
	}

	private static void writeString(OutputStream stream, String value) throws IOException
	{
		stream.write(value.getBytes("UTF-16LE"));
	}

	@Keep
	public static HTTPConnectionImpl create(long aNativePtr, String address, String aMethod)
	{
		return new HTTPConnectionImpl(aNativePtr, address, aMethod);
	}

	/**
	 * Pairs are stored and reapplied to every connection, including those opened for redirects and
	 * auth retries.
	 */
	@Keep
	public void addRequestHeader(String key, String value)
	{
		requestHeaders.add(key);
		requestHeaders.add(value);
	}

	/**
	 * Turns off caching and automatic redirects, so followRedirect and handleAuthChallenge see 3xx
	 * and 401 responses. setDefaultUseCaches also changes the default for later URLConnections in
	 * the process.
	 */
	public void openConnection(String address) throws IOException
	{
		URL url = new URL(address);
		connection = (HttpURLConnection)(url.openConnection());
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(true);
	}

	private void notifyResultStatus(int respCode)
	{
		NativeResultStatus(nativePtr, respCode);
	}

	/**
	 * The outer loop follows redirects and the inner loop repeats auth challenges, with a fresh
	 * authState for each redirect hop. applySsl runs on every pass because each pass may use a new
	 * connection, and the cache keeps that cheap. Any exception goes to onError, and the
	 * connection is always disconnected.
	 */
	@Keep
	public void sendRequest(byte[] sslStoreData, String sslStorePassword, boolean sslCertificateVerificationEnabled, byte[][] sslCertificates)
	{
		if (connection != null)
		{
			try
			{
				while (true)
				{
					Object[] authState = new Object[1];
					while (true)
					{
						applyRequestSettings();
						setAuthHeader(authState);
						applySsl(sslStoreData, sslStorePassword, sslCertificateVerificationEnabled, sslCertificates);
						writeBody();
						if (handleAuthChallenge(authState))
							continue;
						break;
					}
					if (followRedirect())
						continue;
					break;
				}
				int respCode = connection.getResponseCode();
				notifyResultStatus(respCode);
				addResponseHeaders();
				readResponse(respCode);
			}
			catch (Exception e)
			{
				onError(e);
			}
			finally
			{
				disconnect();
			}
		}
	}

	static native void NativeError(long aNativePtr, String aDescription, int aCode);

	/**
	 * Uses the first non-null of the localized message, the message and toString, and passes 28
	 * for InterruptedIOException (which includes socket timeouts), 7 for ConnectException and 90
	 * otherwise.
	 */
	private void onError(Exception e)
	{
		Utils.S(this + ".onError( " + e + " )");
		String desc = e.getLocalizedMessage();
		if (desc == null)
			desc = e.getMessage();
		if (desc == null)
			desc = e.toString();
		NativeError(nativePtr, desc, e instanceof InterruptedIOException ? 28 : e instanceof ConnectException ? 7 : 90);
	}

	static native void NativeResultStatus(long aNativePtr, int aStatus);

	static native void NativeAddResponseHeader(long aNativePtr, String aValue);

	static native boolean NativeWriteResult(long aNativePtr, byte[] aBuf, int aBytesCount);

	static native void NativeCalcMD4(byte[] dataToHash, byte[] outResult);

	static native void NativeSetEffectiveAuth(long aNativePtr, int aEffectiveAuth);

	/**
	 * From API 22 on, the newer removeAllCookies and flush are called by reflection, and their
	 * failures are ignored. If CookieManager.getInstance throws, cookies are left untouched. Older
	 * versions clear all cookies and session cookies through CookieSyncManager and then sync.
	 */
	@Keep
	public static void clearCookies()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			CookieManager cookieManager;
			try
			{
				cookieManager = CookieManager.getInstance();
			}
			catch (Throwable e)
			{
				return;
			}
			try
			{
				CookieManager.class.getMethod("removeAllCookies", ValueCallback.class)
						.invoke(cookieManager, new ValueCallback<Boolean>()
				{
					@Override
					public void onReceiveValue(Boolean aBoolean)
					{
					}
				});
				CookieManager.class.getMethod("flush").invoke(cookieManager);
			}
			catch (Exception ignored)
			{
			}
		}
		else
		{
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(App.sActivity);
			cookieSyncManager.startSync();
			CookieManager cookieManager;
			try
			{
				cookieManager = CookieManager.getInstance();
			}
			catch (Throwable e)
			{
				return;
			}
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
	}

	/**
	 * A nonzero effectiveAuth sends that scheme on the first request; zero leaves the choice to
	 * the server's 401 headers.
	 */
	@Keep
	public void setAuth(int authSchemes, int effectiveAuth, String name, String password)
	{
		serverAuthFlags = authSchemes;
		authScheme = effectiveAuth;
		username = name;
		this.password = password;
	}

	/**
	 * Ignored when the body is null or the connection failed to open.
	 */
	@Keep
	public void setBody(byte[] body)
	{
		if (connection == null || body == null)
			return;
		this.body = new ByteArrayInputStream(body);
		connection.setDoOutput(true);
		setContentLength(body.length);
	}

	/**
	 * The stream must support reset and available, because reopen resends it; bodyLen sets the
	 * fixed streaming length.
	 */
	@Keep
	public void setBodyFromFile(NativeFileInputStream stream, long bodyLen)
	{
		if (connection == null)
			return;
		this.body = stream;
		connection.setDoOutput(true);
		setContentLength(bodyLen);
	}

	/**
	 * Only the current connection gets this automatic-follow setting; connections made later by
	 * openConnection have it off, and followRedirect counts hops with redirectsLeft.
	 */
	@Keep
	public void setRedirectsNum(int redirectsNum)
	{
		if (connection == null)
			return;
		connection.setInstanceFollowRedirects(redirectsNum != 0);
		redirectsLeft = redirectsNum;
	}

	/**
	 * Read by applyRequestSettings on each new connection, so it can be set at any time before
	 * sendRequest.
	 */
	@Keep
	public void setTimeout(int timeout)
	{
		this.timeoutMs = timeout;
	}

	/**
	 * Accepts every host name; used only through allowAllVerifier when verification is disabled.
	 */
	@SuppressLint("BadHostnameVerifier")
	private static class SlackHostnameVerifier implements HostnameVerifier
	{
		@Override
		@SuppressLint("BadHostnameVerifier")
		public boolean verify(String s, SSLSession sslSession)
		{
			return true;
		}
	}

	/**
	 * One cached TLS configuration; lastUsed drives eviction in getSslSettings.
	 */
	private static class SslSettings
	{
		SSLSocketFactory socketFactory;
		long lastUsed;
		HostnameVerifier hostnameVerifier;
	}
}
