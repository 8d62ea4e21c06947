/*
 * Serves files from the asset folder sounds through a read-only content provider. Only
 * openAssetFile does work, using the URI's last path segment as the file name. The query, type,
 * insert, delete and update entries do nothing and return null or 0.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

// ----------------------------------------------------------
// SoundAssetProvider: content://<package>.soundasset/sounds/<name> reads the asset sounds/<name>
// ----------------------------------------------------------
public class SoundAssetProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		// There is nothing to set up; returning true tells the system the provider loaded.
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		try
		{
			// Only the last segment counts, so a URI ending in x/y reads sounds/y; openFd works
			// only for assets that are stored uncompressed.
			return getContext().getAssets().openFd("sounds/" + uri.getLastPathSegment());
		}
		catch (IOException e)
		{
			// The URI is added to the message so that the failure names the request.
			throw new FileNotFoundException(uri + ": " + e.getMessage());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
