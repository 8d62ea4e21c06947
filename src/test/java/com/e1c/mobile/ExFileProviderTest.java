/*
 * Exercises ExFileProvider end to end through the app's ContentResolver on a Robolectric-built
 * App. A file written under the app's files directory is turned into a content URI, then queried,
 * read, overwritten, typed and deleted through that URI, and a URI for a file that was never
 * written is refused.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExFileProviderTest {
	static final String BASE = "content://com.e1c.mobile.fileprovider/";
	App app;
	ContentResolver cr;

	@Before
	public void start() {
		app = Robolectric.buildActivity(App.class).setup().get();
		cr = app.getContentResolver();
	}

	/**
	 * Creates the directory if needed and writes the five bytes of "hello", which is why the query
	 * below expects a _size of 5.
	 */
	File write(File dir, String name) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) {
			w.write("hello");
		}
		return f;
	}

	Uri share(File f) {
		return ExFileProvider.getUriForFile(app, f.getPath());
	}

	String read(Uri u) throws IOException {
		try (InputStream in = cr.openInputStream(u)) {
			return new String(in.readAllBytes());
		}
	}

	void put(Uri u, String mode, String text) throws IOException {
		try (OutputStream out = cr.openOutputStream(u, mode)) {
			out.write(text.getBytes());
		}
	}

	@Test
	public void sharesAFileThroughTheResolver() throws Exception {
		File f = write(app.getFilesDir(), "a.txt");
		Uri u = share(f);
		assertEquals(BASE + "files/a.txt", u.toString());
		try (Cursor c = cr.query(u, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("a.txt", c.getString(c.getColumnIndexOrThrow("_display_name")));
			assertEquals(5, c.getLong(c.getColumnIndexOrThrow("_size")));
		}
		assertEquals("hello", read(u));
		// Mode "w" replaces the content, so the next read sees only "bye".
		put(u, "w", "bye");
		assertEquals("bye", read(u));
		assertEquals("text/plain", cr.getType(u));
		assertEquals(1, cr.delete(u, null, null));
		assertFalse(f.exists());
		// A name with '#' must still round-trip through the URI to the same file.
		assertEquals("hello", read(share(write(app.getFilesDir(), "b#1.txt"))));
		// The URI points into the shared directory but at a file that was never written, and
		// getType on it throws instead of answering.
		assertThrows(SecurityException.class, () -> cr.getType(Uri.parse(BASE + "files/x")));
	}
}
