/*
 * Wraps one content-resolver query on a URI string and lets callers walk the returned rows and
 * read each row's ID, path, size, dates and thumbnail. open runs the query and caches the column
 * indexes. getFirst and getNext move the cursor and return child URIs built from the row ID; the
 * other getters read the row the cursor is on. Columns that are absent keep index -1, and most
 * getters then return 0 or null.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Keep;

class ContentFileStat {
	
	Uri uri;
	String path;
	Cursor cursor;
	int idColumn;
	int displayNameColumn;
	int dataColumn;
	int sizeColumn;
	int dateAddedColumn;
	int dateModifiedColumn;
	long id;
	
	/**
	 * Returns null when the query gives no cursor, so callers must check the result before using
	 * it.
	 */
	@Keep
	public static ContentFileStat open(String path)
	{
		ContentFileStat stat = new ContentFileStat();
		
		stat.path = path;
		stat.uri = Uri.parse(path);
		stat.cursor = App.sActivity.getContentResolver().query(stat.uri, null, null, null, null);
		
		if(stat.cursor != null)
		{
			stat.idColumn = stat.cursor.getColumnIndex(MediaStore.MediaColumns._ID);
			stat.displayNameColumn = stat.cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			stat.dataColumn = stat.cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			stat.sizeColumn = stat.cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			stat.dateAddedColumn = stat.cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
			stat.dateModifiedColumn = stat.cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
		}
		else
		{
			stat = null;
		}
		
		return stat;
	}
	
	@Keep
	public void close()
	{
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
	}
	
	@Keep
	public long getCreatedDate() {
		return cursor != null && dateAddedColumn != -1 ? cursor.getLong(dateAddedColumn) : 0;
	}
	
	@Keep
	public String getData()
	{
		String result = null;
		
		if(cursor != null)
		{
			if(dataColumn != -1)
			{
				result = cursor.getString(dataColumn);
			}
			else if(displayNameColumn != -1)
			{
				result = cursor.getString(displayNameColumn);
			}
		}
		
		return result;
	}
	
	@Keep
	public String getFirst() {
		if(cursor != null) {
			Uri result = null;
			if(cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					if(idColumn != -1) {
						id = cursor.getLong(idColumn);
						String id_str = Long.toString(id);
						if(uri.getLastPathSegment().compareTo(id_str) != 0)
							result = Uri.withAppendedPath(uri, id_str);
					}
				}
			}
			else {
				close();
				result = Uri.withAppendedPath(uri, ".");
			}
			return result != null ? result.toString() : null;
		}
		return null;
	}
	
	@Keep
	public long getModifiedDate() {
		return cursor != null && dateModifiedColumn != -1 ? cursor.getLong(dateModifiedColumn) : 0;
	}
	
	@Keep
	public String getNext() {
		if((cursor != null) && (cursor.moveToNext())) {
			if(idColumn != -1) {
				id = cursor.getLong(idColumn);
				String id_str = Long.toString(id);
				if(uri.getLastPathSegment().compareTo(id_str) != 0)
					return Uri.withAppendedPath(uri, id_str).toString();
			}
		}
		return null;
	}
		
	@Keep
	public long getSize() {
		return cursor != null ? cursor.getLong(sizeColumn) : 0;
	}
	
	@Keep
	public Bitmap getThumbnail() {
		Bitmap result = null;
		
		if(path.startsWith(Utils.sImageLibPath))
		{
			result = MediaStore.Images.Thumbnails.getThumbnail(App.sActivity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		else if(path.startsWith(Utils.sVideoLibPath))
		{
			result = MediaStore.Video.Thumbnails.getThumbnail(App.sActivity.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		}
		
		return result;
	}
}
