/*
 * Tests PrintToolsImpl print jobs sent over TCP to a socket server on loopback, and over a
 * Robolectric Bluetooth socket, by decoding what arrives. listen records every byte the server
 * gets and answers each ~HS with the next scripted status reply, while runJob drives the start,
 * image, new page and end sequence, each step expected to return 0. The last argument of
 * connectToPrinter picks the output: 0 gives PCL raster rows checked after PackBits decoding, and
 * 1 gives a ZPL graphic checked by checkZpl. Error codes for no connection, paper out and
 * Bluetooth off are checked as well.
 */
package com.e1c.mobile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintToolsImplTest {
	private static final String MAC = "00:11:22:33:44:55";
	private App app;
	private BluetoothAdapter adapter;
	/**
	 * Port of the server opened by the last listen, passed to connectToPrinter.
	 */
	private int port;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(App.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/** A ~HS reply (three lines, 82 bytes) with the paper-out flag at 5. */
	private static String status(char paperOut) {
		return "\002030," + paperOut + ",0,1245,000,0,0,0,000,0,0,0\003\r\n\002001,0,0,0,0,0,0,0,00000000,1,000\003\r\n\0021234,0\003\r\n";
	}

	/** A printer on 127.0.0.1: answers each ~HS with the next reply, returns all it got. */
	private Future<String> listen(String... replies) throws IOException {
		// Backlog 1 and a single accept: one connection per listen.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		return Executors.newSingleThreadExecutor().submit(() -> {
			try (server; Socket s = server.accept()) {
				StringBuilder got = new StringBuilder();
				// Each byte is widened to a char from 0 to 255, so the collected string maps one
				// to one onto the bytes sent; after the n-th "~HS" reply n is written, and the
				// loop ends when the client closes, which completes the Future.
				for (int b, n = 0; (b = s.getInputStream().read()) >= 0;)
					if (got.append((char) b).toString().endsWith("~HS"))
						s.getOutputStream().write(replies[n++].getBytes(ISO_8859_1));
				return got.toString();
			}
		});
	}

	private static Bitmap bitmap(int w, int h, boolean colour) {
		int[] px = new int[w * h];
		// Without colour, pixels cycle black, white, transparent; with colour, row 0 alternates 16
		// white and 8 black pixels, and on later rows the first 64 columns are white and the rest
		// take red, green and blue from bits 0, 1 and 2 of the index i.
		for (int i = 0; i < w * h; i++)
			px[i] = !colour ? new int[] {0xFF000000, 0xFFFFFFFF, 0}[i % 3] : i < w ? (i % 24 < 16 ? 0xFFFFFFFF : 0xFF000000)
					: i % w < 64 ? 0xFFFFFFFF : 0xFF000000 | (i & 1) * 0xFF0000 | (i >> 1 & 1) * 0xFF00 | (i >> 2 & 1) * 0xFF;
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	private static void runJob(Bitmap bitmap) {
		assertEquals(0, PrintToolsImpl.startPrinting());
		assertEquals(0, PrintToolsImpl.sendImageToPrinter(bitmap));
		assertEquals(0, PrintToolsImpl.newPage());
		assertEquals(0, PrintToolsImpl.endPrinting());
	}

	@Test
	public void pclJobDeliversResetPaperRowsFormFeedAndEnd() throws Exception {
		Future<String> printer = listen();
		Bitmap bitmap = bitmap(2400, 2, true);
		// A 2400-pixel-wide, 2-row colour image, so each decoded row must be 2400 / 8 = 300 bytes.
		assertTrue(PrintToolsImpl.connectToPrinter("127.0.0.1", "", 1000, port, PaperSizeEnum.LETTER.getCode(), 0));
		runJob(bitmap);
		String out = printer.get();
		assertTrue(out.startsWith("\033%-12345X\033E\033&l2A"));
		assertTrue(out.endsWith("\f\033*rC\033%-12345X\033E"));
		Matcher m = Pattern.compile("\033\\*b(\\d+)[VW]").matcher(out);
		int planes = 0;
		// Scanning starts after the "\033*b2M" sequence; each "\033*b<n>V" or "W" is followed by n
		// data bytes, and pos jumps past them to find the next.
		for (int pos = out.indexOf("\033*b2M"); m.find(pos); planes++) {
			pos = m.end() + Integer.parseInt(m.group(1));
			StringBuilder row = new StringBuilder();
			for (int i = m.end(); i < pos;) { // PackBits
				// A signed count: 0 to 127 copies the next n+1 bytes, -1 to -127 repeats the next
				// byte 1-n times, and -128 is skipped.
				int n = (byte) out.charAt(i++);
				if (n >= 0)
					row.append(out, i, i += n + 1);
				else if (n != -128)
					row.append(String.valueOf(out.charAt(i++)).repeat(1 - n));
			}
			assertEquals(300, row.length());
			// Each image row comes as three planes: shift 16 for red, 8 for green, 0 for blue, so
			// plane 4 is row 1 green; a set bit means that channel is 0xFF.
			int y = planes / 3, shift = 16 - planes % 3 * 8;
			for (int x = 0; x < 2400; x++)
				assertEquals((bitmap.getPixel(x, y) >> shift & 0xFF) == 0xFF, (row.charAt(x / 8) >> 7 - x % 8 & 1) == 1);
		}
		// Two rows of three planes each.
		assertEquals(6, planes);
	}

	private static void checkZpl(String out, Bitmap bitmap) {
		Matcher m = Pattern.compile("~DGRIMAGE1.GRF,(\\d+),(\\d+),([0-9A-F]*)\n").matcher(out);
		assertTrue(m.find());
		// 10 pixels need 2 bytes a row, so 2 rows make 4 bytes in all.
		assertEquals("4", m.group(1));
		assertEquals("2", m.group(2));
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 10; x++)
				assertEquals(bitmap.getPixel(x, y) == 0xFF000000,
						(Integer.parseInt(m.group(3).substring(y * 4 + x / 8 * 2, y * 4 + x / 8 * 2 + 2), 16) >> 7 - x % 8 & 1) == 1);
		// The ^XG reference to the graphic must come after its download.
		assertTrue(out.indexOf("^XGRIMAGE1.GRF,1,1^FS") > m.end());
		// A status query opens and closes the job, which is why listen is given two replies.
		assertTrue(out.startsWith("~HS") && out.endsWith("~HS"));
	}

	@Test
	public void zplJobExchangesStatusAndDeliversGraphicAndLabel() throws Exception {
		Future<String> printer = listen(status('0'), status('0'));
		Bitmap bitmap = bitmap(10, 2, false);
		assertTrue(PrintToolsImpl.connectToPrinter("127.0.0.1", "", 1000, port, 0, 1));
		runJob(bitmap);
		checkZpl(printer.get(), bitmap);
	}

	@Test
	public void zplPaperOutAtEndOfJobGives5() throws Exception {
		Future<String> printer = listen(status('0'), status('1'));
		assertTrue(PrintToolsImpl.connectToPrinter("127.0.0.1", "", 1000, port, 0, 1));
		assertEquals(0, PrintToolsImpl.startPrinting());
		// The second reply has the paper-out flag set, so endPrinting returns 5.
		assertEquals(5, PrintToolsImpl.endPrinting());
		assertEquals(0, PrintToolsImpl.disconnectLastConnection());
		// Disconnecting closes the socket, which ends the listener's loop so the Future completes.
		assertTrue(printer.get().endsWith("~HS"));
	}

	@Test
	public void zplJobOverBluetooth() throws Exception {
		BluetoothSocket socket = adapter.getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Both status replies are queued in the socket's input before connecting, since nothing
		// else answers during the job.
		shadowOf(socket).getInputStreamFeeder().write((status('0') + status('0')).getBytes(ISO_8859_1));
		Bitmap bitmap = bitmap(10, 2, false);
		// For a Bluetooth address the port argument is 0; the same ZPL job is then read back from
		// the socket's output sink.
		assertTrue(PrintToolsImpl.connectToPrinter(MAC, "", 1000, 0, 0, 1));
		runJob(bitmap);
		checkZpl(new String(shadowOf(socket).getOutputStreamSink().readNBytes(shadowOf(socket).getOutputStreamSink().available()), ISO_8859_1), bitmap);
	}

	@Test
	public void startPrintingWithoutConnectionGives4() throws IOException {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// Nothing listens on the closed socket's port, so the connect fails and startPrinting
		// returns 4; the same holds below with Bluetooth off.
		assertFalse(PrintToolsImpl.connectToPrinter("127.0.0.1", "", 1000, closed.getLocalPort(), 0, 0));
		assertEquals(4, PrintToolsImpl.startPrinting());
		shadowOf(adapter).setEnabled(false);
		assertFalse(PrintToolsImpl.connectToPrinter(MAC, "", 1000, 0, 0, 1));
		assertEquals(4, PrintToolsImpl.startPrinting());
	}

	@Test
	public void searchHandsPairedAndFoundDevicesToEngine() {
		BluetoothDevice paired = adapter.getRemoteDevice(MAC), found = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(paired).setName("Paired");
		shadowOf(found).setName("Found");
		shadowOf(adapter).setBondedDevices(Set.of(paired));
		try (EngineLog log = new EngineLog()) {
			// The bonded device is reported first, and discovery must be running once the call
			// returns.
			assertEquals(0, PrintToolsImpl.startSearchingPrinters(1000));
			assertTrue(adapter.isDiscovering());
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertFalse(adapter.isDiscovering());
			// This broadcast arrives after discovery has stopped and adds no third line.
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("[NativeOnPrinterFound Paired " + MAC + ", NativeOnPrinterFound Found 00:11:22:33:44:66]",
					log.lines().toString());
		}
	}

	@Test
	public void searchFailsWhenBluetoothIsOff() {
		shadowOf(adapter).setEnabled(false);
		// With the adapter off the search returns 6.
		assertEquals(6, PrintToolsImpl.startSearchingPrinters(1000));
	}
}
