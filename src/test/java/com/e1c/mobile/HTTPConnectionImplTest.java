package com.e1c.mobile;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionImplTest
{
	/**
	 * The eight-byte server challenge put into the NTLM type 2 message and mixed into the expected
	 * proof in ntlmValid.
	 */
	private static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private InetAddress local;
	private String url;
	/**
	 * Every server socket a test opens, closed in tearDown so the serving threads leave their
	 * loops.
	 */
	private final List<ServerSocket> servers = new ArrayList<>();
	/**
	 * Copy-on-write because server threads append while the test thread reads and compares.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Target of the /r redirect; the TLS test points it at the HTTPS server to check a change of
	 * protocol.
	 */
	private String location = "/after";

	@Before
	public void setUp() throws Exception
	{
		Robolectric.buildActivity(App.class).setup().get();
		local = InetAddress.getByName("127.0.0.1");
		// Port 0 takes any free port and a backlog of 50 lets connections queue; url has no path,
		// so send appends one.
		url = "http://127.0.0.1:" + start(new ServerSocket(0, 50, local)).getLocalPort();
	}

	@After
	public void tearDown() throws IOException
	{
		for (ServerSocket server : servers)
			server.close();
	}

	@Test
	public void getAndPostReachEngine() throws Exception
	{
		List<String> get = send("/", "GET", c -> c.addRequestHeader("X-In", "v"));
		// The X-In header is echoed back as the middle field, so "GET / v []" proves it reached
		// the server.
		assertTrue(get.toString(), get.containsAll(Arrays.asList("NativeResultStatus 5 200", "NativeAddResponseHeader 5 X-Test: 1", result("GET / v []"))));
		assertTrue(send("/", "POST", c -> c.setBody("data".getBytes())).contains(result("POST / null [data]")));
		NativeFileInputStream in = new NativeFileInputStream(file("file").getPath());
		// The temporary file holds the four bytes "file", matching the length passed with the
		// stream.
		assertTrue(send("/", "POST", c -> c.setBodyFromFile(in, 4)).contains(result("POST / null [file]")));
	}

	@Test
	public void redirectFollowedOnlyWhenAllowed()
	{
		assertTrue(send("/r", "GET", c -> c.setRedirectsNum(1)).contains(result("GET /after null []")));
		// With no redirects allowed, the 302 from /r is reported to the engine as it is.
		assertTrue(send("/r", "GET", c -> c.setRedirectsNum(0)).contains("NativeResultStatus 5 302"));
	}

	@Test
	public void basicChosenFromChallengeSendsBodyAgain() throws Exception
	{
		NativeFileInputStream in = new NativeFileInputStream(file("file").getPath());
		List<String> bytes = send("/basic", "POST", c -> { c.setAuth(1, 0, "user", "pw"); c.setBody("data".getBytes()); });
		List<String> fromFile = send("/basic", "POST", c -> { c.setAuth(1, 0, "user", "pw"); c.setBodyFromFile(in, 4); });
		for (List<String> lines : Arrays.asList(bytes, fromFile))
			assertTrue(lines.toString(), lines.containsAll(Arrays.asList("NativeSetEffectiveAuth 5 1", "NativeResultStatus 5 200")));
		// Each body reaches /basic twice: first without credentials, answered 401 with a Basic
		// challenge, then with the Authorization header, so the body, whether bytes or a file
		// stream, must be sent anew.
		assertEquals(Arrays.asList("/basic data", "/basic data", "/basic file", "/basic file"), requests);
	}

	@Test
	public void ntlmHandshakeProvesPassword()
	{
		// Auth value 8 must end as the effective method; respond answers no header with a bare
		// NTLM challenge, a type 1 message with a type 2 challenge, and checks the type 3 message
		// with ntlmValid.
		List<String> lines = send("/ntlm", "GET", c -> c.setAuth(8, 0, "user", "pw"));
		assertTrue(lines.toString(), lines.containsAll(Arrays.asList("NativeSetEffectiveAuth 5 8", "NativeResultStatus 5 200")));
		// The wrong password fails the HMAC check, so the server answers 403 and that status
		// reaches the engine.
		assertTrue(send("/ntlm", "GET", c -> c.setAuth(8, 0, "user", "bad")).contains("NativeResultStatus 5 403"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void tlsRefusesUnknownCertificateUnlessOffOrTrusted() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=127.0.0.1");
		certGenerator.setSerialNumber(BigInteger.ONE);
		certGenerator.setIssuerDN(name);
		certGenerator.setSubjectDN(name);
		certGenerator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		certGenerator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		certGenerator.setPublicKey(pair.getPublic());
		certGenerator.setSignatureAlgorithm("SHA256withECDSA");
		certGenerator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		X509Certificate cert = certGenerator.generate(pair.getPrivate());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("k", pair.getPrivate(), "p".toCharArray(), new Certificate[] { cert });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "p".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source leave the JSSE defaults; only the server side
		// needs the key.
		context.init(keyManagers.getKeyManagers(), null, null);
		String https = "https://127.0.0.1:" + start(context.getServerSocketFactory().createServerSocket(0, 50, local)).getLocalPort() + "/";

		List<String> refused = send(https, "GET", c -> {}, true, null);
		// With verification on and no extra certificates, the unknown certificate yields a single
		// NativeError line with code 90 and no status line.
		assertTrue(refused.toString(), refused.get(0).startsWith("NativeError 5 90 ") && refused.size() == 1);
		assertTrue(send(https, "GET", c -> {}, false, null).contains("NativeResultStatus 5 200"));
		// Passing the certificate's DER encoding as trusted makes the same server acceptable with
		// verification on.
		assertTrue(send(https, "GET", c -> {}, true, new byte[][] { cert.getEncoded() }).contains("NativeResultStatus 5 200"));
		location = https; // a redirect to another protocol is followed here, not by HttpURLConnection
		assertTrue(send(url + "/r", "GET", c -> c.setRedirectsNum(1), false, null).contains("NativeResultStatus 5 200"));
	}

	@Test
	public void unreachableAndStalledServersGiveCodes() throws Exception
	{
		// Binding and then closing a socket gives a local port with no listener.
		ServerSocket closed = new ServerSocket(0, 1, local);
		closed.close();
		assertTrue(send("http://127.0.0.1:" + closed.getLocalPort(), "GET", c -> {}, true, null).get(0).startsWith("NativeError 5 7 "));
		// This socket is never accepted, so no reply ever comes and the 300 ms timeout ends the
		// request with code 28.
		ServerSocket stalled = new ServerSocket(0, 1, local);
		servers.add(stalled);
		assertTrue(send("http://127.0.0.1:" + stalled.getLocalPort(), "GET", c -> c.setTimeout(300), true, null).get(0).startsWith("NativeError 5 28 "));
	}

	@Test
	public void stalledDownloadDoesNotHoldUpOtherRequests() throws Exception
	{
		ServerSocket stalled = new ServerSocket(0, 1, local);
		servers.add(stalled);
		// Id 6 keeps this connection's engine lines apart from the id 5 lines checked below.
		HTTPConnectionImpl slow = HTTPConnectionImpl.create(6, "http://127.0.0.1:" + stalled.getLocalPort(), "GET");
		slow.setTimeout(10000);
		Thread download = new Thread(() -> slow.sendRequest(null, null, true, null));
		download.start();
		// the body stops after two of its nine bytes, while the download reads it
		Socket accepted = stalled.accept();
		accepted.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nab".getBytes());
		// Gives the download thread time to start reading the body before the second request
		// begins.
		Thread.sleep(300);
		long start = System.currentTimeMillis();
		assertTrue(send("/", "GET", c -> {}).contains(result("GET / null []")));
		// The second request must finish well within the download's 10 s timeout, showing it does
		// not wait behind the stalled one.
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Closing cuts the body short, which ends the download so join returns.
		accepted.close();
		download.join();
	}

	@Test
	public void clearCookiesLeavesNone()
	{
		send("/login", "GET", c -> {});
		// The sid cookie set by /login comes back in the Cookie header, which the echo puts in the
		// middle field.
		assertTrue(send("/", "GET", c -> {}).contains(result("GET / sid=abc123 []")));
		HTTPConnectionImpl.clearCookies();
		assertTrue(send("/", "GET", c -> {}).contains(result("GET / null []")));
	}

	private List<String> send(String path, String method, Consumer<HTTPConnectionImpl> setup)
	{
		return send(url + path, method, setup, true, null);
	}

	/**
	 * EngineLog takes over System.out only inside the try, so the returned lines belong to this
	 * request; closing puts the stream back and reprints what was caught.
	 */
	private static List<String> send(String address, String method, Consumer<HTTPConnectionImpl> setup, boolean verify, byte[][] certificates)
	{
		try (EngineLog log = new EngineLog())
		{
			HTTPConnectionImpl connection = HTTPConnectionImpl.create(5, address, method);
			setup.accept(connection);
			connection.sendRequest(null, null, verify, certificates);
			return log.lines();
		}
	}

	private static String result(String text)
	{
		// Prefixes the text's length; for example "GET / v []" has 10 characters and gives
		// "NativeWriteResult 5 10 GET / v []".
		return "NativeWriteResult 5 " + text.length() + " " + text;
	}

	private static File file(String text) throws IOException
	{
		// Writes the text with the default charset into a new temp file whose path feeds
		// NativeFileInputStream.
		File file = File.createTempFile("body", null);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	// serves one request a connection, on a thread, until the socket closes
	private ServerSocket start(ServerSocket server)
	{
		// Registered first, so tearDown closes it even when a test fails before using it.
		servers.add(server);
		new Thread(() -> {
			// Closing the socket makes accept throw, the empty catch swallows it and the loop test
			// then ends the thread; failed TLS handshakes and malformed requests are dropped the
			// same way.
			while (!server.isClosed())
			{
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					// request[0] is the method and request[1] the path; of the headers only
					// Content-Length, Authorization, X-In and Cookie are kept, the last two
					// sharing one slot.
					String[] request = line(in).split(" ");
					String header, auth = null, custom = null;
					int length = 0;
					while (!(header = line(in)).isEmpty())
					{
						String key = header.substring(0, header.indexOf(':')).toLowerCase(), value = header.substring(header.indexOf(':') + 1).trim();
						if (key.equals("content-length"))
							length = Integer.parseInt(value);
						else if (key.equals("authorization"))
							auth = value;
						else if (key.equals("x-in") || key.equals("cookie"))
							custom = value;
					}
					// Reads exactly Content-Length bytes; with no such header the body is empty.
					String body = new String(in.readNBytes(length));
					String[] reply = respond(request[0], request[1], auth, custom, body);
					// reply[0] carries the status line plus any extra headers; Content-Length uses
					// the string length, which equals the byte count for these ASCII replies, and
					// the socket closes after each reply, one request per connection.
					socket.getOutputStream().write(("HTTP/1.1 " + reply[0] + "\r\nContent-Length: " + reply[1].length() + "\r\nConnection: close\r\n\r\n" + reply[1]).getBytes());
				}
				catch (Exception ignored)
				{
				}
			}
		}).start();
		return server;
	}

	private String[] respond(String method, String path, String auth, String in, String body) throws Exception
	{
		if (path.equals("/login"))
			return new String[] { "200 OK\r\nSet-Cookie: sid=abc123; Path=/", "" };
		if (path.equals("/r"))
			return new String[] { "302 Found\r\nLocation: " + location, "" };
		if (path.equals("/basic"))
		{
			requests.add(path + " " + body);
			// Only the exact expected Basic header passes; anything else, including none, gets the
			// 401 challenge that makes the client retry.
			return "Basic dXNlcjpwdw==".equals(auth) ? new String[] { "200 OK", "" } : new String[] { "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"t\"", "" };
		}
		if (path.equals("/ntlm"))
		{
			// Without an Authorization header a zeroed nine-byte array makes message[8] 0, which
			// earns a bare NTLM challenge; substring(5) drops the "NTLM " scheme before decoding.
			byte[] message = auth == null ? new byte[9] : Base64.getDecoder().decode(auth.substring(5));
			// Byte 8 holds the message type: 3 is the final answer checked by ntlmValid, and 1
			// gets the type 2 challenge.
			if (message[8] == 3)
				return new String[] { ntlmValid(message) ? "200 OK" : "403 Forbidden", "" };
			return new String[] { "401 Unauthorized\r\nWWW-Authenticate: NTLM" + (message[8] == 1 ? " " + ntlmChallenge() : ""), "" };
		}
		// The echo body is "method path header [body]", with null when neither X-In nor Cookie was
		// sent.
		return new String[] { "200 OK\r\nX-Test: 1", method + " " + path + " " + in + " [" + body + "]" };
	}

	private static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads one byte at a time up to '\n', dropping '\r', so both CRLF and bare LF lines work;
		// end of stream before a newline throws.
		for (int c; (c = in.read()) != '\n'; )
		{
			if (c == -1)
				throw new IOException();
			if (c != '\r')
				bytes.write(c);
		}
		return bytes.toString();
	}

	// type 2 message: the challenge, the domain DOM and a timestamp in the target info
	private static String ntlmChallenge()
	{
		// 48 header bytes plus 26 bytes of target info: a pair with id 2 holding "DOM" in UTF-16LE
		// (6 bytes), a pair with id 7 holding an 8-byte timestamp of 1, and a 4-byte zero
		// terminator, so 4+6+4+8+4 = 26.
		ByteBuffer b = ByteBuffer.allocate(74).order(ByteOrder.LITTLE_ENDIAN);
		// The target info fields give length 26 twice and offset 48, right after this fixed
		// header.
		b.put("NTLMSSP\0".getBytes()).putInt(2).putLong(0).putInt(0x00808201).put(CHALLENGE).putLong(0).putShort((short)26).putShort((short)26).putInt(48);
		b.putShort((short)2).putShort((short)6).put("DOM".getBytes(UTF_16LE)).putShort((short)7).putShort((short)8).putLong(1).putInt(0);
		return Base64.getEncoder().encodeToString(b.array());
	}

	// NTLMv2: HMAC-MD5 over the challenge and the client's blob, keyed by the hash of user "user" on DOM with password "pw";
	// the blob's time (100 ns units since 1601) within a minute of now
	private static boolean ntlmValid(byte[] message) throws Exception
	{
		ByteBuffer b = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		// The NT response's offset is read at byte 24 and its length at byte 20; its first 16
		// bytes are the client's proof and the rest is the blob.
		byte[] nt = Arrays.copyOfRange(message, b.getInt(24), b.getInt(24) + b.getShort(20));
		byte[] password = "pw".getBytes(UTF_16LE), hash = new byte[16];
		MD4Digest md4 = new MD4Digest();
		md4.update(password, 0, password.length);
		md4.doFinal(hash, 0);
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(hash, "HmacMD5"));
		// The second key is HMAC-MD5 of "USERDOM", the user upper-cased then the domain, under the
		// MD4 password hash; it then signs the challenge followed by the blob.
		mac.init(new SecretKeySpec(mac.doFinal("USERDOM".getBytes(UTF_16LE)), "HmacMD5"));
		mac.update(CHALLENGE);
		mac.update(nt, 16, nt.length - 16);
		// The blob's timestamp sits 8 bytes past the proof; dividing by 10000 turns 100 ns units
		// into milliseconds, and subtracting 11644473600000 moves it onto the epoch of
		// System.currentTimeMillis.
		return Arrays.equals(mac.doFinal(), Arrays.copyOf(nt, 16)) && Math.abs(b.getLong(b.getInt(24) + 24) / 10000 - 11644473600000L - System.currentTimeMillis()) < 60000;
	}
}
