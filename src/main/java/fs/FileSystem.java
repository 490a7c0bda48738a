package fs;

import entries.EntryList;
import entries.FileEntryList;

import fs.ArchiveUtil.DiskStat;
import fs.ArchiveUtil.FileDetails;
import fs.ArchiveUtil.FindCallback;

import util.CancelSignal;

/**
 * One storage back-end. ArchiveUtil asks its back-ends in turn; a back-end that does not serve an
 * item answers false or null, and may first rewrite the item (path and scheme) for the next one.
 */
public interface FileSystem
{
	/** Whether this back-end serves the item. */
	boolean supports(FileItem item);

	/**
	 * Feature bits for the item: 1 its files open as seekable descriptors, 4 copies keep owner and
	 * mode, 16 entries are found by lookup, 32 a plug-in.
	 */
	int getFeatures(FileItem item);

	/** The index of name in dir, -1 when not found. */
	int lookup(String name, FileItem dir);

	/** String id of the message to show for the last listing, 0 when none. */
	int getErrorMessage();

	DiskStat getSpaceInfo(FileItem item);

	/**
	 * Fills out with the folder's entries. Flags: 1 the plug-in's second listing mode, 2 last
	 * resort (report denied or empty rather than pass the folder on), 4 add a ".." entry, 32 show
	 * dot files. False when the folder is left to the next back-end.
	 */
	boolean listDirectory(FileItem dir, EntryList out, int flags);

	/** The entries that still exist. */
	FileEntryList refresh(FileEntryList entries);

	/** Details of the item; a folder's size and count are summed over its tree. */
	FileDetails getInfo(FileItem item, CancelSignal cancel);

	/** Reports the names under root that match the mask; option 1 keeps to root itself. */
	boolean find(FileItem root, String mask, int[] types, int options, FindCallback callback, CancelSignal cancel);

	/** Size summed over dirs[i]/names[i]. */
	FileDetails getTotalSizeMulti(FileItem[] dirs, String[] names, CancelSignal cancel);

	/** Size summed over the names in dir. */
	FileDetails getTotalSize(FileItem dir, String[] names, CancelSignal cancel);
}
