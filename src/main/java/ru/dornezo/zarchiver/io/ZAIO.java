package ru.dornezo.zarchiver.io;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

import ru.dornezo.zarchiver.ZApp;

/**
 * Read access to content URIs other apps hand over. The app names such a URI by the path
 * "/uri/&lt;encoded uri&gt;/&lt;display name&gt;".
 */
public final class ZAIO
{
	private static final String PREFIX = "/uri/";

	/** The path naming uri, null when the provider gives it no name. */
	public static String resolveUri(Uri uri)
	{
		String name = null;
		try (Cursor c = ZApp.getResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null))
		{
			if (c != null && c.moveToFirst())
				name = c.getString(0);
		}
		if (name == null)
			name = uri.getLastPathSegment();
		return name == null ? null : PREFIX + Uri.encode(uri.toString()) + "/" + name;
	}

	/** The URI a path from resolveUri names. */
	public static Uri toUri(String path)
	{
		final int end = path.indexOf('/', PREFIX.length());
		return Uri.parse(Uri.decode(path.substring(PREFIX.length(), end < 0 ? path.length() : end)));
	}

	/** The size the provider gives, -1 when it gives none. */
	public static long getSize(Uri uri)
	{
		try (Cursor c = ZApp.getResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null))
		{
			return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		}
	}

	public static ParcelFileDescriptor openDescriptor(Uri uri, String mode) throws FileNotFoundException
	{
		return ZApp.getResolver().openFileDescriptor(uri, mode);
	}
}
