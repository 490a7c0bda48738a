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

import app.util.FileAccessUtils;

import common.ArchiveUtils;

import crypto.KeystoreCipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.dornezo.zarchiver.ZApp;

/**
 * Lets other apps read and write the device files the app hands them. A file's URI holds its path
 * sealed with the key store key, the run's session id and a stamp, as FileAccessUtils.resolveToken
 * reads it.
 */
public final class FileProvider extends ContentProvider
{
	private static final String AUTHORITY = "ru.dornezo.zarchiver.external";

	public static Uri getUriForPath(String path)
	{
		final KeystoreCipher cipher = new KeystoreCipher(ZApp.getContext());
		final String stamp = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH).format(new Date());
		final String token = "DP" + cipher.encrypt(stamp + cipher.encrypt(path, KeystoreCipher.buildIv(stamp)), KeystoreCipher.buildIv(ZApp.sessionId));
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(token).build();
	}

	/** The path the URI's token seals; null for an altered, foreign or expired token. */
	private String resolve(Uri uri)
	{
		try
		{
			return FileAccessUtils.resolveToken(getContext(), ZApp.sessionId, uri.getLastPathSegment());
		}
		catch (Exception e)
		{
			// An expired stamp, or a token that does not decode or decrypt.
			return null;
		}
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
		final String path = resolve(uri);
		if (path == null)
			return null;
		final File file = new File(path);
		final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		cursor.newRow().add(OpenableColumns.DISPLAY_NAME, file.getName()).add(OpenableColumns.SIZE, file.length());
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		final String path = resolve(uri);
		if (path == null)
			return null;
		final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ArchiveUtils.getExtension(path));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		final String path = resolve(uri);
		if (path == null)
			throw new FileNotFoundException("No access to " + uri);
		return ParcelFileDescriptor.open(new File(path), FileAccessUtils.parseOpenMode(mode));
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
