package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import common.ArchiveUtils;

import ru.dornezo.zarchiver.ZApp;

import storage.ProviderUtils;

/** Device paths behind content URIs. */
public final class DocumentPaths
{
	/**
	 * The device path of a file URI, of a document on a storage volume, or of content whose provider
	 * tells its path in "_data"; null when none is known. A null context stands for the app's.
	 */
	public static String getRealPath(Context context, Uri uri)
	{
		if (context == null)
			context = ZApp.getContext();
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && DocumentsContract.isDocumentUri(context, uri))
		{
			final String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
			final ProviderUtils.VolumeInfo volume = ProviderUtils.findVolume(id[0]);
			return volume == null || id.length < 2 ? null : ArchiveUtils.joinPath(volume.rootPath, id[1]);
		}
		try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null))
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
		catch (RuntimeException e)
		{
			// A provider without the column
			return null;
		}
	}
}
