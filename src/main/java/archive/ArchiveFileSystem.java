/*
 * Serves folder listings, lookups, sizes and searches from the NArc that ArchiveManager holds
 * open, but only while item.path names that open archive. The archive's flat item list is turned
 * by below into a map of paths to indices, adding folders with -1 for any path that has none of
 * its own. details then sums file sizes under such a path. lastError is shared state:
 * listDirectory and find set it, and getErrorMessage reads it.
 */
package archive;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import entries.EntryList;
import entries.FileEntry;
import entries.FileEntryList;
import fs.ArchiveUtil;
import fs.ArchiveUtil.DiskStat;
import fs.ArchiveUtil.FileDetails;
import fs.ArchiveUtil.FindCallback;
import fs.FileItem;
import fs.FileSystem;
import manager.ArchiveManager;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.archiver.NArc;
import util.CancelSignal;
import util.PathUtil;

/**
 * The back-end for "arch" items: the folders inside the archive that ArchiveManager holds open.
 * Folders that the archive lists only through their files are shown all the same; an entry's id
 * is its index in the archive.
 */
public final class ArchiveFileSystem implements FileSystem
{
	/**
	 * 0 on success; otherwise a string resource for an unopened archive or an empty folder. Only
	 * listDirectory and find change it.
	 */
	private int lastError;

	@Override
	public boolean supports(FileItem item)
	{
		return item.isArchive();
	}

	@Override
	public int getFeatures(FileItem item)
	{
		return 16;
	}

	private static NArc archiveOf(FileItem item)
	{
		// Null when a different archive, or none, is open, so no call reads another archive's
		// items under this path.
		return ArchiveManager.getInstance().isOpened(item.path) ? ArchiveManager.getInstance().getArc() : null;
	}

	/** The folder inside the archive with no slashes around it, "" for its root. */
	private static String folderOf(FileItem item)
	{
		// entryName wins over innerDir; "/docs/a/" becomes "docs/a", and a string of only slashes
		// becomes "".
		final String dir = item.entryName != null ? item.entryName : item.innerDir == null ? "" : item.innerDir;
		int start = 0, end = dir.length();
		while (start < end && dir.charAt(start) == '/')
			start++;
		while (end > start && dir.charAt(end - 1) == '/')
			end--;
		return dir.substring(start, end);
	}

	/**
	 * The entries below dir, direct children only unless deep, by path; files map to their
	 * index, folders to their index or -1 when the archive has no entry for them.
	 */
	private static LinkedHashMap<String, Integer> below(NArc arc, String dir, boolean deep)
	{
		final LinkedHashMap<String, Integer> found = new LinkedHashMap<>();
		// At the root the prefix is "", which every path starts with.
		final String prefix = dir.isEmpty() ? "" : dir + "/";
		for (int i = 0; i < arc.getItemCount(); i++)
		{
			final NArc.NArcItem item = arc.getItem(i);
			final String path = item.getPath();
			// Skips paths outside dir and a path equal to the prefix itself, such as "docs/".
			if (!path.startsWith(prefix) || path.length() == prefix.length())
				continue;
			// For dir "a" and path "a/b/c.txt", "a/b" is added with -1. When deep, the loop moves
			// on to later slashes. putIfAbsent keeps a real index that was stored earlier.
			int slash = path.indexOf('/', prefix.length());
			while (slash > 0)
			{
				found.putIfAbsent(path.substring(0, slash), -1);
				slash = deep ? path.indexOf('/', slash + 1) : -1;
			}
			// Without deep only direct children are added; put overwrites a -1 placed before the
			// folder's own entry.
			if (deep || path.indexOf('/', prefix.length()) < 0)
				found.put(path, i);
		}
		return found;
	}

	private static FileDetails details(NArc arc, String path, int index)
	{
		final FileDetails d = new FileDetails();
		// Index -1, or an item with its dir flag set, is treated as a folder; synthesized folders
		// get time 0.
		final NArc.NArcItem item = index >= 0 ? arc.getItem(index) : null;
		d.isFile = item != null && !item.dir;
		d.modified = item != null ? item.time : 0;
		if (d.isFile)
		{
			d.size = item.getSize();
			d.count = 1;
			return d;
		}
		// A folder's figures are the recursive sum of its files; any folder below it sets
		// hasFolders.
		for (int i : below(arc, path, true).values())
		{
			if (i >= 0 && !arc.getItem(i).dir)
			{
				d.size += arc.getItem(i).getSize();
				d.count++;
			}
			else
				d.hasFolders = true;
		}
		return d;
	}

	@Override
	public int lookup(String name, FileItem dir)
	{
		final NArc arc = archiveOf(dir);
		if (arc == null)
			return -1;
		final String folder = folderOf(dir);
		// Returns -1 when the archive is not open or no item has exactly that path, which is the
		// case for synthesized folders.
		return lookupPath(arc, folder.isEmpty() ? name : folder + "/" + name);
	}

	@Override
	public int getErrorMessage()
	{
		return lastError;
	}

	@Override
	public DiskStat getSpaceInfo(FileItem item)
	{
		return null;
	}

	@Override
	public boolean listDirectory(FileItem dir, EntryList out, int flags)
	{
		if (!dir.isArchive())
			return false;
		final NArc arc = archiveOf(dir);
		// Returns true even when the archive is not open; the caller learns the reason from
		// getErrorMessage.
		lastError = arc == null ? R.string.ERROR_UNSUPORTED_METOD : 0;
		if (arc == null)
			return true;
		if ((flags & 4) != 0)
			out.add(new FileEntry("..", (byte) 3));
		for (java.util.Map.Entry<String, Integer> e : below(arc, folderOf(dir), false).entrySet())
		{
			final FileDetails d = details(arc, e.getKey(), e.getValue());
			// The displayed name is the last segment. The id is the index as text, or null for a
			// synthesized folder. The type is -1 for a file and 4 for a folder.
			out.add(new FileEntry(e.getKey().substring(e.getKey().lastIndexOf('/') + 1), e.getValue() >= 0 ? String.valueOf(e.getValue()) : null,
					d.isFile ? (byte) -1 : (byte) 4, (byte) 0, d.modified, d.size));
		}
		if (out.isEmpty())
			lastError = R.string.MES_EMPTY_FOLDER;
		return true;
	}

	@Override
	public FileEntryList refresh(FileEntryList entries)
	{
		return entries;
	}

	@Override
	public FileDetails getInfo(FileItem item, CancelSignal cancel)
	{
		final NArc arc = item.isArchive() ? archiveOf(item) : null;
		// For the root, folderOf gives "", which no item path matches, so the whole archive is
		// summed as a folder.
		return arc == null ? null : details(arc, folderOf(item), lookupPath(arc, folderOf(item)));
	}

	private static int lookupPath(NArc arc, String path)
	{
		// A linear scan that returns the first item with this exact path.
		for (int i = 0; i < arc.getItemCount(); i++)
			if (arc.getItem(i).getPath().equals(path))
				return i;
		return -1;
	}

	/** Reports the entries below root whose names match the mask (all for none); option 1 keeps to root itself. */
	@Override
	public boolean find(FileItem root, String mask, int[] types, int options, FindCallback callback, CancelSignal cancel)
	{
		if (!root.isArchive())
			return false;
		final NArc arc = archiveOf(root);
		lastError = arc == null ? R.string.ERROR_UNSUPORTED_METOD : 0;
		if (arc == null)
			return true;
		// Only the first part of the split mask is used, and names are lower-cased before
		// matching; no mask matches every name.
		final Pattern pattern = PathUtil.isEmpty(mask) ? null : Pattern.compile(PathUtil.splitMask(mask, false)[0]);
		for (java.util.Map.Entry<String, Integer> e : below(arc, folderOf(root), (options & 1) == 0).entrySet())
		{
			// Cancelling returns true without the final progress report.
			if (cancel != null && cancel.isCancelled())
				return true;
			final String path = e.getKey();
			final String name = path.substring(path.lastIndexOf('/') + 1);
			if (pattern != null && !pattern.matcher(name.toLowerCase()).matches() || !ArchiveUtil.matchesFilter(name, types))
				continue;
			// "a/b/c.txt" gives inner folder "/a/b"; a top-level "x" gives "/" because Math.max
			// turns -1 into 0.
			final FileItem folder = new FileItem("arch", root.path, "/" + path.substring(0, Math.max(0, path.lastIndexOf('/'))));
			callback.onFound(details(arc, path, e.getValue()), folder, name, e.getValue() >= 0 ? String.valueOf(e.getValue()) : null);
		}
		callback.onProgress(100);
		return true;
	}

	@Override
	public FileDetails getTotalSizeMulti(FileItem[] dirs, String[] names, CancelSignal cancel)
	{
		final FileDetails sum = new FileDetails();
		for (int i = 0; i < dirs.length; i++)
		{
			final FileDetails d = getInfo(new FileItem(names[i], dirs[i]), cancel);
			// One missing info, such as an archive that is not open, makes the whole total null.
			if (d == null)
				return null;
			sum.size += d.size;
			sum.count += d.count;
		}
		return sum;
	}

	@Override
	public FileDetails getTotalSize(FileItem dir, String[] names, CancelSignal cancel)
	{
		final FileItem[] dirs = new FileItem[names.length];
		java.util.Arrays.fill(dirs, dir);
		// No names gives empty details without touching the archive.
		return dirs.length == 0 ? new FileDetails() : getTotalSizeMulti(dirs, names, cancel);
	}
}
