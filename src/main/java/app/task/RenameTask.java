/*
 * Renames one entry of a panel folder on a worker thread, then updates the entry and the media
 * index to match. Non-local folders, local folders that are not root and that PathParser types as
 * 1, and useRoot go through ArchiveFile; other folders use a root shell. On success the entry's
 * name changes and its cached thumbnail moves to its new id in the adapter. A MessageResult with
 * the new name is returned.
 */
package app.task;

import java.io.File;
import java.lang.ref.WeakReference;

import common.ArchiveUtils;
import filelist.FileListAdapter;
import content.MediaIndex;
import app.install.ThumbnailLoader;
import fs.ArchiveFile;
import fs.FileItem;
import entries.FileEntry;
import root.RootShell;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import settings.Settings;
import rootcmd.RootCopy;
import storage.PathParser;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class RenameTask extends BackgroundTask
{
	public final int requestId;
	/**
	 * Held weakly so a pending rename does not keep the adapter alive; a cleared adapter only
	 * skips the thumbnail move.
	 */
	public final WeakReference<FileListAdapter> listenerRef;
	public final FileEntry entry;
	public final String newName;
	public final FileItem folder;

	public final boolean useRoot;

	public RenameTask(int requestId, FileListAdapter listener, FileItem folder, FileEntry entry, String newName)
	{
		this.requestId = requestId;
		this.listenerRef = new WeakReference<>(listener);
		this.entry = entry;
		this.newName = newName;
		this.folder = folder;
		this.useRoot = false;
	}

	@Override
	public final int getTaskType()
	{
		return 101;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		String message = null;
		boolean ok = false;
		if (!folder.isLocal() || (!folder.isRoot() && (PathParser.getItemType(folder, true) == 1)) || useRoot)
			try
			{
				FileItem src = new FileItem(entry.name, folder);

				ArchiveFile ef = ArchiveFile.of(src);
				// A rename that only changes letter case goes through a temporary name
				if (entry.name.equalsIgnoreCase(newName) && ef.renameTo(newName + ".z2p"))
				{
					ef = ArchiveFile.of(new FileItem(newName + ".z2p", folder));
					if (folder.isLocal())
					{
						MediaIndex.remove(src.path, ef.isDirectory(), true);
					}
				}
				ok = ef.renameTo(newName);
				if (!ok)
					message = ef.getLastError();
				else if (folder.isLocal())
				{
					final String dstPath;
					// Inside an archive, the archive file itself is indexed because its contents
					// changed. In a plain folder the new path is the folder plus newName.
					if (folder.isArchive())
					{
						dstPath = folder.path;
					}
					else
						dstPath = folder.endsWithSeparator() ? folder.path + newName : ArchiveUtils.joinPath(folder.path, newName);
					// The new path is added to the media index before the old one is removed.
					final boolean isDir = !ef.isFile();
					MediaIndex.add(dstPath, isDir);
					MediaIndex.remove(src.path, isDir, true);
				}
			} catch (Exception e)
			{
				message = e.getMessage();
			}
		else
		{
			final RootShell root = RootShell.open(Settings.rootMode);
			if (root.isAvailable())
			{
				final String currentDir = folder.getFullPath();
				final File currentFile = new File(currentDir, entry.name);
				final File newFile = new File(currentDir, newName);

				// Refused when the target exists; a negative command result is a failure.
				ok = (!newFile.exists() && RootCopy.copy(root, true, 0, true, currentFile.getAbsolutePath(), newFile.getAbsolutePath()) >= 0);

				// The media index is updated only when PathParser types the folder's path as 1.
				if (ok && PathParser.getPathType(currentDir) == 1)
				{
					final String srcPath = currentFile.getAbsolutePath();
					final String dstPath = newFile.getAbsolutePath();

					final boolean isDir = !newFile.isFile();
					MediaIndex.add(dstPath, isDir);
					MediaIndex.remove(srcPath, isDir, true);
				}
				// The shell is closed before its lastError is read for the message.
				root.close();
				if (!ok)
					message = root.lastError;
			}
			else
				message = ZApp.instance.getString(R.string.OPT_ROOT_NOT_FOUND);
		}
		if (ok)
		{
			// The id is taken before the name changes so the cached thumbnail can be moved from
			// the old id to the new one.
			int id = entry.getId(folder);
			entry.name = newName;
			// Files lose their icon and kind because the new name may carry another extension;
			// folders keep theirs.
			if (!entry.isDirectory())
			{
				entry.iconId = -1;
				entry.kind = 0;
			}
			entry.thumbnail = null;
			final FileListAdapter listener = listenerRef.get();
			if (listener != null)
			{
				int newId = entry.getId(folder);
				ThumbnailLoader.PreviewResult result = listener.thumbnails.get(id);
				if (result != null)
				{
					listener.thumbnails.remove(id);
					listener.thumbnails.put(newId, result);
				}
			}
			return new MessageResult(requestId, newName);
		}
		// A failure reports the collected error text, or a generic end-with-error message when
		// there is none.
		if (message != null)
			return new ErrorResult(message);
		return new ErrorResult(R.string.MES_END_WITH_ERROR);
	}
}
