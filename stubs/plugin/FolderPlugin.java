/*
 * Stand-in for a plug-in app of the app's own plug-in protocol (another app, which cannot be had
 * here): a content provider serving one folder, the URI path being the path below it. The launcher
 * and the tests register it under an authority of their choice.
 */
package plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** A plug-in serving the folder root: the URI path is the path below it. */
public class FolderPlugin extends ContentProvider
{
	public static File root;
	private String error;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		final File f = new File(root, uri.getPath());
		final MatrixCursor c = new MatrixCursor(projection);
		final File[] files = "get=list".equals(selection) ? f.listFiles() : f.exists() ? new File[]{f} : new File[0];
		for (File e : files)
			c.addRow(new Object[]{e.getName(), "id-" + e.getName(), e.length(), e.isDirectory() ? 1 : 0, e.lastModified()});
		return c;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		final Bundle ret = new Bundle();
		ret.putString("_error", error);
		return ret;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		try
		{
			return ParcelFileDescriptor.open(new File(root, uri.getPath()), mode.startsWith("w")
					? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
					: "rw".equals(mode) ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (FileNotFoundException e)
		{
			error = uri.getPath() + ": not found";
			throw e;
		}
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
	public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
