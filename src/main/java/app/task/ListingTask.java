/*
 * Rebuilds a panel's file list on a worker thread in one of three ways, chosen by quickScan,
 * refresh and panel flag 4, then sorts and installs it. Entries found by ArchiveUtil.find come
 * back through onFound into the listing field, so listing must exist before find runs. onCancel
 * stops the active archive worker for flag-4 panels.
 */
package app.task;

import archive.ArchiveHelper;
import fs.ArchiveUtil;
import fs.FileItem;
import fs.FileSystem;
import manager.ArchiveManager;
import manager.ArchiveWorker;
import entries.ParentedFileEntry;
import model.FileList;
import ru.dornezo.zarchiver.PanelListing;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import worker.BackgroundTask;
import worker.ChangeHelper;

/**
 * Builds a new listing for an PanelListing and swaps it into task.list under task.lock.
 */
public final class ListingTask extends BackgroundTask implements ArchiveUtil.FindCallback
{
	public final PanelListing task;
	public final boolean refresh;
	public final boolean quickScan;
	public FileList listing;

	public ListingTask(PanelListing t, boolean quickScan, boolean refresh)
	{
		this.task = t;
		this.listing = null;
		this.refresh = refresh;
		this.quickScan = quickScan;
	}

	@Override
	public final int getOwnerId()
	{
		return task.id;
	}

	@Override
	public final int getTaskType()
	{
		return 2;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		final Thread currentThread = Thread.currentThread();
		final int oldPriority = currentThread.getPriority();
		// The thread runs at maximum priority for the whole scan, and both exits restore the old
		// priority.
		currentThread.setPriority(Thread.MAX_PRIORITY);

		final PanelListing task = this.task;
		// Records whether the panel had entries, so the SelectionResult can report a list that has
		// become empty.
		final boolean needReport = (task.list.size > 0);

		if (!quickScan)
		{
			// Without quickScan this task only re-sorts a copy of the current list, and it does
			// nothing at all unless refresh is set.
			if (!refresh)
			{
				currentThread.setPriority(oldPriority);
				return null;
			}
			synchronized (task.lock)
			{
				listing = new FileList(task.list);
			}
		}
		else if (!task.hasFlag(4))
		{
			FileList baseListing;
			synchronized (task.lock)
			{
				baseListing = new FileList(task.list);
			}
			final FileItem externalDirPath = task.path;
			FileList found = null;
			for (final FileSystem fileSystem : ArchiveUtil.getFileSystems())
			{
				// The first file system that supports the path refreshes a snapshot taken under
				// the lock. If none supports it, found stays null and a full search follows.
				if (fileSystem.supports(externalDirPath))
				{
					found = new FileList(fileSystem.refresh(baseListing.entries));
					break;
				}
				if (isCancelled())
				{
					break;
				}
			}
			listing = found;
		}
		else
		{
			// For flag-4 panels the archive manager is reset and the archive reopened. Open
			// failures are ignored, and listing stays null so the full search below rebuilds it.
			ArchiveManager.getInstance().reset();
			try
			{
				ArchiveHelper.open(task.path);
			} catch (ArchiveHelper.OpenException ignore)
			{
			}
		}

		if (listing == null)
		{
			try
			{
				// Created before the search because onFound appends to it; a failing search leaves
				// whatever was found so far.
				listing = new FileList(0);
				final int[] types = ArchiveUtil.getFilterTypes(task.filters);
				// "[SF]" in the filters turns on the sf search flag
				boolean sf = false;
				if (task.filters != null)
				{
					for (String filter : task.filters)
					{
						if ("[SF]".equals(filter))
						{
							sf = true;
							break;
						}
					}
				}
				ArchiveUtil.find(task.path, task.mask, types, sf, this, this);
			} catch (Exception ignore)
			{
			}
		}

		// Only refreshed listings are sorted; quick scans keep the order they were built in.
		if (refresh)
		{
			ArchiveUtil.applySort(task.sort, listing);
		}

		synchronized (task.lock)
		{
			task.list = listing;
		}

		currentThread.setPriority(oldPriority);

		return new SelectionResult(task, needReport && (listing.size == 0));
	}

	@Override
	public final void onProgress(int progress)
	{
	}

	@Override
	public final void onCancel()
	{
		final PanelListing task = this.task;
		if (task.hasFlag(4))
		{
			final String dir = task.path.path;
			final ArchiveWorker worker = C2JBridge.activeWorker;
			// A null panel path stops any active worker; otherwise only a worker matching the path
			// is stopped. The native status call is made only when the native library is loaded.
			if (worker != null && (dir == null || worker.matches(dir)))
			{
				if (C2JBridge.nativeLoaded)
					C2JBridge.cSetStatus(0, 15);
				C2JBridge.activeWorker = null;
			}
		}
		super.onCancel();
	}

	@Override
	public final void onFound(ArchiveUtil.FileDetails details, FileItem rootFsEntry, String parentPath, String entryPath)
	{
		ParentedFileEntry fileEntry = new ParentedFileEntry(rootFsEntry, parentPath, entryPath, details.isFile ? (byte) -1 : (byte) 4, details.size, details.modified);
		listing.add(fileEntry);
	}
}
