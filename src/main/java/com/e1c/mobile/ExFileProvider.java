/*
 * Serves only files that getUriForFile has registered. That method maps paths under the app's
 * files directory, its cache directory, or (from API 24, when set) the exchange directory to
 * content URIs with authority packageName + ".fileprovider" and a first segment of "files",
 * "cache" or "docs". It records each URI-to-file pair in a shared synchronized map. Every provider
 * callback resolves URIs only through that map, so an unregistered URI raises SecurityException.
 * attachInfo insists that the provider is not exported and grants URI permissions, and inserts and
 * updates are refused.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExFileProvider extends ContentProvider
{
	private static final String[] DEFAULT_PROJECTION = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
	/**
	 * Written by getUriForFile and read by the callbacks. No shown code removes entries, so a URI
	 * stays resolvable for the life of the process.
	 */
	private static Map<Uri, File> pathMap = Collections.synchronizedMap(new HashMap<Uri, File>());

	/**
	 * No path is ever derived from the URI text itself.
	 */
	private File getFileForUri( Uri uri )
	{
		File f = pathMap.get(uri);
		if (f != null)
			return f;

		throw new SecurityException( "Resolved path jumped beyond configured area" );
	}

	/**
	 * Keeps the first size entries; size must not exceed source length.
	 */
	private static String[] truncateStrings( String[] source, int size )
	{
		String[] result = new String[ size ];
		System.arraycopy( source, 0, result, 0, size );
		return result;
	}

	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and "noext"
	 * gives null.
	 */
	static String getFileExtension( File f )
	{
		String ret = null;
		if( f != null )
		{
			String fileName = f.getName();
			int dotPos = fileName.lastIndexOf( '.' );
			if( 0 <= dotPos )
			{
				ret = fileName.substring( dotPos + 1 );
			}
		}

		return ret;
	}

	private static Object[] copyOf( Object[] original, int newLength )
	{
		Object[] copy = new Object[newLength];
		System.arraycopy(original, 0, copy, 0, newLength);
		return copy;
    }

	public static Uri getUriForFile( Context context, String filePath )
	{
		Uri result = Uri.parse(filePath);

		String scheme = "";
		if(result.isAbsolute())
		{
			scheme = result.getScheme();
			String lowerScheme =  scheme.toLowerCase(Locale.ROOT);
			if(!scheme.equals(lowerScheme))
			{
				scheme = lowerScheme;
				result = result.buildUpon().scheme(scheme).build();
			}
		}

		if("file".compareToIgnoreCase(scheme) == 0 || filePath.startsWith("/"))
		{
			if(result.isAbsolute())
				filePath = result.getPath();

			String provider = context.getPackageName() + ".fileprovider";
			File file = null;
			String virtualPath = null;

			try
			{
				String externalPaths[] = new String[] {
					context.getFilesDir().getCanonicalPath(),
					context.getCacheDir().getCanonicalPath(),
					Utils.getExchangeDirectory()
				};

				file = new File(filePath);
				String canonicalPath = file.getCanonicalPath();

				if (canonicalPath.startsWith(externalPaths[0]))
				{
					virtualPath = "files" + canonicalPath.substring(externalPaths[0].length());
				}
				else if (canonicalPath.startsWith(externalPaths[1]))
				{
					virtualPath = "cache" + canonicalPath.substring(externalPaths[1].length());
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && externalPaths[2] != null && canonicalPath.startsWith(externalPaths[2]))
				{
					virtualPath = "docs" + canonicalPath.substring(externalPaths[2].length());
				}
			}
			catch (IOException e)
			{
				throw new IllegalArgumentException( "Failed to resolve canonical path for " + filePath );
			}

			if (virtualPath != null)
			{
				result = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(provider)
							.encodedPath(virtualPath).build();
				// Registration is what later lets the callbacks open this URI.
				pathMap.put(result, file);
			}
			else if (file.isFile() || file.isDirectory())
			{
				result = Uri.fromFile(file);
			}
		}

		return result;
    }

	/**
	 * Rejects configurations that would expose the map's files to any caller without granted
	 * permissions.
	 */
	public void attachInfo( Context context, ProviderInfo info)
	{
		super.attachInfo( context, info );

		if( info.exported )
		{
			throw new SecurityException( "Provider must not be exported" );
		}
		if( !info.grantUriPermissions )
		{
			throw new SecurityException( "Provider must grant uri permissions" );
		}
	}

	public int delete( Uri intentUri, String selection, String[] selectionArgs )
	{
		// Returns 1 when the file was removed and 0 otherwise.
		return getFileForUri( intentUri ).delete() ? 1 : 0;
	}

	/**
	 * The MIME type comes from the extension, for example "pdf" via MimeTypeMap. No extension or
	 * an unknown one falls back to application/octet-stream.
	 */
	public String getType( Uri intentUri )
	{
		String mimeType = null;
		String extension = getFileExtension(getFileForUri(intentUri));
		if( extension != null )
		{
			String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
			if( mimeTypeFromExtension != null )
			{
				mimeType = mimeTypeFromExtension;
			}
		}

		if( mimeType == null )
		{
			mimeType = "application/octet-stream";
		}

		return mimeType;
	}

	public Uri insert( Uri intentUri, ContentValues values )
	{
		throw new UnsupportedOperationException( "No external inserts" );
	}

	public boolean onCreate()
	{
		return true;
	}

	/**
	 * "w" and "wt" both truncate; "rw" creates the file without truncating it.
	 */
	public ParcelFileDescriptor openFile( Uri intentUri, String modeString )
	throws FileNotFoundException
	{
		File file = getFileForUri( intentUri );

		int mode;
		if( "r".equals( modeString ) )
		{
			mode = ParcelFileDescriptor.MODE_READ_ONLY;
		}
		else if( ( "w".equals( modeString ) ) || ( "wt".equals( modeString ) ) )
		{
			mode =	ParcelFileDescriptor.MODE_WRITE_ONLY |
					ParcelFileDescriptor.MODE_CREATE |
					ParcelFileDescriptor.MODE_TRUNCATE;
		}
		else if( "wa".equals( modeString ) )
		{
			mode =	ParcelFileDescriptor.MODE_WRITE_ONLY |
					ParcelFileDescriptor.MODE_CREATE |
					ParcelFileDescriptor.MODE_APPEND;
		}
		else if( "rw".equals( modeString ) )
		{
			mode =	ParcelFileDescriptor.MODE_READ_WRITE |
				   ParcelFileDescriptor.MODE_CREATE;
		}
		else if( "rwt".equals( modeString ) )
		{
			mode =	ParcelFileDescriptor.MODE_READ_WRITE |
					ParcelFileDescriptor.MODE_CREATE |
					ParcelFileDescriptor.MODE_TRUNCATE;
		}
		else
		{
			throw new IllegalArgumentException( "Invalid mode: " + modeString );
		}

		return ParcelFileDescriptor.open( file, mode );
	}

	/**
	 * Only display name and size are answered; other requested columns are dropped. The projection
	 * {SIZE, "other", DISPLAY_NAME} gives columns {SIZE, DISPLAY_NAME} with i = 2, in one row.
	 */
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		File file = getFileForUri( uri );

		if( projection == null )
		{
			projection = DEFAULT_PROJECTION;
		}

		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		int i = 0;

		for( String col : projection )
		{
			if( OpenableColumns.DISPLAY_NAME.equals(col) )
			{
				cols[i] = OpenableColumns.DISPLAY_NAME;
				values[i++] = file.getName();
			}
			else if( OpenableColumns.SIZE.equals(col) )
			{
				cols[i] = OpenableColumns.SIZE;
				values[i++] = file.length();
			}
		}

		// Trims the unused trailing slots left by skipped columns.
		cols = truncateStrings( cols, i );
		values = ExFileProvider.copyOf( values, i );

		MatrixCursor cursor = new MatrixCursor( cols, 1 );
		cursor.addRow( values );
		return cursor;
	}

	public int update( Uri intentUri, ContentValues values, String selection, String[] selectionArgs )
	{
		throw new UnsupportedOperationException( "No external updates" );
	}
}
