package storage;

import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import common.ArchiveUtils;

import java.util.ArrayList;

import ru.dornezo.zarchiver.ZApp;

import settings.Settings;

/** The storage volumes of the device and the document-tree grants the app holds on them. */
public final class ProviderUtils
{
	/** Document trees came with Lollipop; before it no document is written through them. */
	public static final boolean safDisabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

	/** A storage volume: its folder, and its id in the documents provider. */
	public static final class VolumeInfo
	{
		public final String rootPath;
		public final String id;
		/** 4: a removable volume, whose files the app writes through its document tree. */
		public final int flags;

		public VolumeInfo(String rootPath, String id, int flags)
		{
			this.rootPath = rootPath;
			this.id = id;
			this.flags = flags;
		}

		/** The volume's id in the documents provider. */
		public String getRoot()
		{
			return id;
		}

		/** The path inside the volume of a path on it, "" for the volume's folder. */
		public String getRelativePath(String path)
		{
			return path.length() <= rootPath.length() ? "" : path.substring(rootPath.length() + 1);
		}

		/** Whether a tree the app was granted holds docPath, a path inside the volume. */
		public boolean hasAccess(String docPath)
		{
			return getTree(docPath) != null;
		}

		/** The granted tree holding docPath, null when there is none. */
		public Uri getTree(String docPath)
		{
			for (UriPermission grant : ZApp.getResolver().getPersistedUriPermissions())
			{
				final Uri tree = grant.getUri();
				if (!grant.isWritePermission() || !"com.android.externalstorage.documents".equals(tree.getAuthority()))
					continue;
				final String doc = DocumentsContract.getTreeDocumentId(tree);
				final int colon = doc.indexOf(':');
				final String dir = doc.substring(colon + 1);
				if (doc.substring(0, colon).equals(id) && (dir.isEmpty() || docPath.equals(dir) || docPath.startsWith(dir + "/")))
					return tree;
			}
			return null;
		}
	}

	/** What a device path allows. */
	public static final class Info
	{
		/** 2: it is read through java.io; 4: its volume is written through a document tree. */
		public final int flags;

		Info(int flags)
		{
			this.flags = flags;
		}
	}

	/** Null for a path on no storage volume. */
	public static Info getInfo(String path)
	{
		final VolumeInfo volume = findStorage(path);
		return volume == null ? null : new Info(volume.flags | (new java.io.File(path).canRead() ? 2 : 0));
	}

	/** The primary shared storage, at the folder the settings give. */
	public static VolumeInfo getPrimary()
	{
		return new VolumeInfo(Settings.storageRoot, "primary", 0);
	}

	/** The volume whose folder is rootPath, null when none. */
	public static VolumeInfo findByRoot(String rootPath)
	{
		for (VolumeInfo volume : getVolumes())
			if (volume.rootPath.equals(rootPath))
				return volume;
		return null;
	}

	/** The volume of the id, null when none. */
	public static VolumeInfo findVolume(String id)
	{
		for (VolumeInfo volume : getVolumes())
			if (volume.id.equals(id))
				return volume;
		return null;
	}

	/** The volume holding the device path, null when none. */
	public static VolumeInfo findStorage(String path)
	{
		final String[] parts = PathParser.split(path);
		return parts == null ? null : findByRoot(parts[0]);
	}

	/** The device path of a "/SAF/&lt;volume&gt;/..." path, null when the volume is unknown. */
	public static String findRootPath(String path)
	{
		final String[] parts = PathParser.parse(path);
		final VolumeInfo volume = parts == null ? null : findVolume(parts[0]);
		return volume == null ? null : parts[2].isEmpty() ? volume.rootPath : ArchiveUtils.joinPath(volume.rootPath, parts[2]);
	}

	/** The device path the root shell uses for path: that of a "/SAF/&lt;volume&gt;/..." path, else path itself. */
	public static String toRootPath(String path)
	{
		final String device = findRootPath(path);
		return device != null ? device : path;
	}

	private static ArrayList<VolumeInfo> loaded;

	/**
	 * Reads the storages again: true the first time and when they changed since. The storages
	 * that appeared or went away are added to changed, when it is given.
	 */
	public static synchronized boolean loadProviders(ArrayList<VolumeInfo> changed)
	{
		final ArrayList<VolumeInfo> now = getVolumes();
		// "|" rather than "||": the storages that went away are added as well as those that came.
		final boolean differs = loaded == null || addMissing(now, loaded, changed) | addMissing(loaded, now, changed);
		loaded = now;
		return differs;
	}

	/** Adds to changed, when given, the storages of from that others lacks; true when there are any. */
	private static boolean addMissing(ArrayList<VolumeInfo> from, ArrayList<VolumeInfo> others, ArrayList<VolumeInfo> changed)
	{
		boolean missing = false;
		for (VolumeInfo volume : from)
			if (others.stream().noneMatch(other -> other.rootPath.equals(volume.rootPath)))
			{
				missing = true;
				if (changed != null)
					changed.add(volume);
			}
		return missing;
	}

	/** The primary storage, then the removable volumes that are mounted. */
	public static ArrayList<VolumeInfo> getVolumes()
	{
		final ArrayList<VolumeInfo> volumes = new ArrayList<>();
		volumes.add(getPrimary());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			for (StorageVolume volume : ZApp.appContext.getSystemService(StorageManager.class).getStorageVolumes())
				if (!volume.isPrimary() && volume.getUuid() != null && volume.getDirectory() != null)
					volumes.add(new VolumeInfo(volume.getDirectory().getPath(), volume.getUuid(), 4));
		}
		return volumes;
	}
}
