package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {
	/** A media-store-like provider: the rows below, and a PNG file per id for thumbnails. */
	public static class Rows extends ContentProvider {
		static String[] cols;
		static Object[][] rows;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(cols);
			for (Object[] r : rows)
				c.addRow(r);
			return c;
		}
		public String getType(Uri u) { return "image/png"; }
		public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static final String IMG = Utils.sImageLibPath;

	@Before
	public void start() {
		Robolectric.buildActivity(App.class).setup();
		Robolectric.setupContentProvider(Rows.class, "media");
		Robolectric.setupContentProvider(Rows.class, "docs");
		Rows.cols = new String[] { "_id", "_data", "_size", "date_added", "date_modified" };
		Rows.rows = new Object[][] { { 1, "/sd/a.png", 10, 100, 200 }, { 2, "/sd/b.mp4", 20, 300, 400 } };
	}

	@Test
	public void readsTheRowsOfAMediaUri() throws Exception {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(new File(App.sActivity.getCacheDir(), "1"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentFileStat s = ContentFileStat.open(IMG);
		assertEquals(IMG + "/1", s.getFirst());
		assertEquals("/sd/a.png", s.getData());
		assertEquals(10, s.getSize());
		assertEquals(100, s.getCreatedDate());
		assertEquals(200, s.getModifiedDate());
		assertEquals(Color.GREEN, s.getThumbnail().getPixel(0, 0));
		assertEquals(IMG + "/2", s.getNext());
		assertEquals(400, s.getModifiedDate());
		assertNull(s.getNext());
		s.close();
		assertNull(s.getData());
		assertEquals(0, s.getSize());
	}

	@Test
	public void handlesSingleEmptyAndPlainUris() {
		ContentFileStat s = ContentFileStat.open(IMG + "/1");
		assertNull(s.getFirst());
		s.close();
		Rows.rows = new Object[0][];
		s = ContentFileStat.open(IMG);
		assertEquals(IMG + "/.", s.getFirst());
		assertNull(s.getData());
		Rows.cols = new String[] { "_display_name", "_size", "other" };
		Rows.rows = new Object[][] { { "n.txt", 5, "x" } };
		s = ContentFileStat.open("content://docs/n");
		assertNull(s.getFirst());
		assertEquals("n.txt", s.getData());
		assertEquals(5, s.getSize());
		assertEquals(0, s.getCreatedDate() + s.getModifiedDate());
		assertNull(s.getThumbnail());
		s.close();
		assertNull(ContentFileStat.open("content://nobody/n"));
	}
}
