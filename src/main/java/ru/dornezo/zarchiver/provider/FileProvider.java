package ru.dornezo.zarchiver.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import common.ArchiveUtils;

import java.io.File;
import java.io.FileNotFoundException;

/** Lets other apps read the device files the app hands them; a file's URI holds its path. */
public final class FileProvider extends ContentProvider
{
	private static final String AUTHORITY = "ru.dornezo.zarchiver.external";

	public static Uri getUriForPath(String path)
	{
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path(path).build();
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/** The name and size of the file. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		final File file = new File(uri.getPath());
		final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		cursor.newRow().add(OpenableColumns.DISPLAY_NAME, file.getName()).add(OpenableColumns.SIZE, file.length());
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ArchiveUtils.getExtension(uri.getPath()));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
