/*
 * Checks ContentFileStat's walk over the rows of a media content URI against Robolectric's media
 * store. An empty table gives the URI with '/.' appended. Rows then come back in insertion order
 * as URI/id with data path, size, dates and thumbnail, and null past the last row. Also covered:
 * the values after close, a single-row URI and an unknown authority.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {
	static final String IMG = Utils.sImageLibPath;

	/** A row inserted into the device's media store; its id. */
	static String insert(String name, long size, long modified) {
		ContentValues v = new ContentValues();
		v.put("_display_name", name);
		v.put("_size", size);
		v.put("date_modified", modified);
		return App.sActivity.getContentResolver().insert(Uri.parse(IMG), v).getLastPathSegment();
	}

	@Test
	public void readsTheRowsOfAMediaUri() {
		Robolectric.buildActivity(App.class).setup();
		// Before any row exists, getFirst gives the URI plus '/.' rather than null.
		assertEquals(IMG + "/.", ContentFileStat.open(IMG).getFirst());
		String a = insert("a.png", 10, 200), b = insert("b.png", 20, 400);
		Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
		ContentFileStat s = ContentFileStat.open(IMG);
		assertEquals(IMG + "/" + a, s.getFirst());
		assertTrue(s.getData().matches(".*/Pictures/a.*\\.png"));
		assertEquals(10, s.getSize());
		assertTrue(s.getCreatedDate() > 0);
		assertEquals(200, s.getModifiedDate());
		assertSame(thumbnail, s.getThumbnail());
		// getNext moves the current row, so the accessors now answer for b, such as its date 400.
		assertEquals(IMG + "/" + b, s.getNext());
		assertEquals(400, s.getModifiedDate());
		assertNull(s.getNext());
		s.close();
		// After close the accessors give null and 0.
		assertNull(s.getData());
		assertEquals(0, s.getSize());
		// A URI naming a single row is not walked: getFirst gives null.
		assertNull(ContentFileStat.open(IMG + "/" + a).getFirst());
		// No provider answers this authority, so open itself returns null.
		assertNull(ContentFileStat.open("content://nobody/n"));
	}
}
