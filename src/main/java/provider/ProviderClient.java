package provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import fs.FileItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.dornezo.zarchiver.ZApp;

/**
 * Links to the content providers of storage plug-ins. A plug-in item's account is the authority of
 * its plug-in's provider, and the item's path the path of its content URI. Calls get the account
 * and URI as extras "_account" and "_uri", and answer "_ret" 0 on success.
 */
public final class ProviderClient
{
	/** Query columns: name, id, size, 1 for a folder, time in ms. */
	public static final String[] PROJECTION = {"_name", "_id", "_size", "_dir", "_modified"};
	/** PROJECTION and the path of the folder holding the hit. */
	public static final String[] SEARCH_PROJECTION = {"_name", "_id", "_size", "_dir", "_modified", "_parent"};

	/** The plug-ins the app reached, and whether each was installed when last looked at. */
	private static final HashMap<String, Boolean> plugins = new HashMap<>();

	/** The link to the item's plug-in; null when the plug-in is not installed. */
	public static ContentProviderClient acquireClient(FileItem item)
	{
		final ContentProviderClient client = ZApp.getResolver().acquireContentProviderClient(item.account);
		synchronized (plugins)
		{
			plugins.put(item.account, client != null);
		}
		return client;
	}

	/** Whether a plug-in the app reached was installed or removed since the last look. */
	public static boolean hasChanges()
	{
		boolean changed = false;
		synchronized (plugins)
		{
			for (Map.Entry<String, Boolean> plugin : plugins.entrySet())
			{
				final ContentProviderClient client = ZApp.getResolver().acquireContentProviderClient(plugin.getKey());
				changed |= (client != null) != plugin.setValue(client != null);
				if (client != null)
					releaseClient(client);
			}
		}
		return changed;
	}

	public static Uri getUri(FileItem item)
	{
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(item.account).path(item.path).build();
	}

	/** The plug-in's text of its last failure, null when none. */
	public static String getLastError(FileItem item)
	{
		final Bundle ret = call(item, "error", new Bundle());
		return ret == null ? null : ret.getString("_error");
	}

	/** The plug-in's capability bits, 0 when unknown; 512: its files open as seekable descriptors. */
	public static int getCapabilities(FileItem item)
	{
		final Bundle ret = call(item, "caps", new Bundle());
		return ret == null ? 0 : ret.getInt("_caps");
	}

	/** Copies or moves src to dst, both on src's plug-in. */
	public static boolean copyOrMove(FileItem src, FileItem dst, boolean move)
	{
		final Bundle extras = new Bundle();
		extras.putParcelable("_dst", getUri(dst));
		final Bundle ret = call(src, move ? "move" : "copy", extras);
		return ret != null && ret.getInt("_ret") == 0;
	}

	/** The plug-in's answer to method, null when it cannot be asked. */
	private static Bundle call(FileItem item, String method, Bundle extras)
	{
		final ContentProviderClient client = acquireClient(item);
		if (client == null)
			return null;
		try
		{
			extras.putString("_account", item.account);
			extras.putParcelable("_uri", getUri(item));
			return client.call(method, null, extras);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			releaseClient(client);
		}
	}

	/** The error the plug-in closed its end of pfd with, null when none. */
	public static String getErrorMessage(ParcelFileDescriptor pfd)
	{
		try
		{
			pfd.checkError();
			return null;
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
	}

	public static void releaseClient(ContentProviderClient client)
	{
		client.release();
	}

	public static final class RemoteFileInfo
	{
		public String name;
		public String id;
		public boolean isDirectory;
		public long lastModified;
		public long size;
	}

	/** Space a plug-in reports, in bytes. */
	public static final class RemoteDiskInfo
	{
		public final String fsType;
		public final long used;
		public final long free;

		public RemoteDiskInfo(String fsType, long used, long free)
		{
			this.fsType = fsType;
			this.used = used;
			this.free = free;
		}
	}
}
