package filesystem;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import common.ArchiveUtils;

import fs.ArchiveUtil.FileDetails;
import fs.ArchiveUtil.FindCallback;
import fs.FileItem;
import fs.FileSystem;

import java.io.File;

import storage.PathParser;

import util.CancelSignal;

/**
 * Base of the back-ends for device paths, and the folder labels of entries: 125 for the app
 * storage folders in a volume's Android folder, 126 for the private folders of apps in them.
 */
public abstract class FileSystemProvider implements FileSystem
{
	/** String id of the message for the last listing, 0 when none. */
	public int messageId;

	@Override
	public boolean supports(FileItem item)
	{
		return item.isOnDisk() && !item.isRoot();
	}

	@Override
	public int getFeatures(FileItem item)
	{
		return 0;
	}

	@Override
	public int lookup(String name, FileItem dir)
	{
		return -1;
	}

	@Override
	public int getErrorMessage()
	{
		return messageId;
	}

	/** Size, time and kind; a folder's size and file count are summed over its tree. */
	@Override
	public FileDetails getInfo(FileItem item, CancelSignal cancel)
	{
		final File file = supports(item) ? item.toFile() : null;
		if (file == null || !file.exists())
			return null;
		final FileDetails details = new FileDetails();
		details.isFile = !file.isDirectory();
		details.modified = file.lastModified();
		if (details.isFile)
		{
			details.size = file.length();
			details.count = 1;
			return details;
		}
		addTree(file, details, cancel);
		return details;
	}

	@Override
	public boolean find(FileItem root, String mask, int[] types, int options, FindCallback callback, CancelSignal cancel)
	{
		return false;
	}

	@Override
	public FileDetails getTotalSizeMulti(FileItem[] dirs, String[] names, CancelSignal cancel)
	{
		return null;
	}

	@Override
	public FileDetails getTotalSize(FileItem dir, String[] names, CancelSignal cancel)
	{
		return null;
	}

	/** Adds the size and number of the files below dir; links are counted, not followed. */
	private static void addTree(File dir, FileDetails details, CancelSignal cancel)
	{
		final File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (cancel != null && cancel.isCancelled())
				return;
			try
			{
				final StructStat st = Os.lstat(f.getPath());
				if (OsConstants.S_ISDIR(st.st_mode))
					addTree(f, details, cancel);
				else
				{
					details.size += st.st_size;
					details.count++;
				}
			}
			catch (ErrnoException ignored)
			{
			}
		}
	}

	/**
	 * The context its folder gives to the labels of a folder's entries: 1 in a volume's Android
	 * folder, 2 in app storage (with privileged, /data/data and its mirror too), 0 elsewhere.
	 */
	public static byte folderContext(String dir, boolean privileged)
	{
		final String rel = dir.endsWith("/Android") ? "Android"
				: dir.endsWith("/Android/data") ? "Android/data" : dir.endsWith("/Android/obb") ? "Android/obb" : null;
		final String[] parts = rel == null ? null : PathParser.split(dir);
		if (parts != null && rel.equals(parts[2]))
			return (byte) (rel.equals("Android") ? 1 : 2);
		return privileged && ("/data/data".equals(dir) || "/data_mirror/data_ce/null/0".equals(dir)) ? (byte) 2 : 0;
	}

	/** The label of the folder name in a folder of context context, 0 for none. */
	public static byte labelOfName(String name, byte context)
	{
		if (context == 1 && ("data".equals(name) || "obb".equals(name)))
			return 125;
		return context == 2 ? (byte) 126 : 0;
	}

	/** The label of the folder at path. */
	public static byte labelOfPath(String path)
	{
		return labelOfName(ArchiveUtils.getName(path), folderContext(ArchiveUtils.getParent(path), true));
	}
}
