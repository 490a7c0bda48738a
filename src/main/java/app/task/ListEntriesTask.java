/*
 * Runs a search for a panel and streams each match to the receiver as it is found, instead of
 * building a list. doWork passes itself twice to ArchiveUtil.find. onFound wraps each hit in a
 * ParentedFileEntry and publishes a FileActionResult, while onProgress republishes the shared
 * ProgressResult. After the search, the panel's message records whether anything was found.
 */
package app.task;

import fs.ArchiveUtil;
import fs.FileItem;
import entries.ParentedFileEntry;
import ru.dornezo.zarchiver.PanelListing;
import ru.dornezo.zarchiver.R;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class ListEntriesTask extends BackgroundTask implements ArchiveUtil.FindCallback
{
	public final String[] filters;
	public final String archivePath;
	public final PanelListing task;

	public int foundCount;
	/**
	 * One instance is reused for every progress update and returned as the final result with
	 * progress 100.
	 */
	public final ProgressResult progress;

	public ListEntriesTask(PanelListing t, String archivePath, String[] filters)
	{
		this.task = t;
		this.archivePath = archivePath;
		this.filters = filters;
		this.progress = new ProgressResult(t.id);
		this.foundCount = 0;
	}

	@Override
	public final int getOwnerId()
	{
		return task.id;
	}

	@Override
	public final int getTaskType()
	{
		return 13;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		final String[] filters = this.filters;
		final PanelListing task = this.task;

		try
		{
			// "[SF]" in the filters turns on the sf search flag
			boolean sf = false;
			if (filters != null)
			{
				for (String filter : filters)
				{
					if ("[SF]".equals(filter))
					{
						sf = true;
						break;
					}
				}
			}
			// Exceptions thrown by the search are swallowed; the outcome is judged only by
			// foundCount.
			ArchiveUtil.find(task.path, archivePath, ArchiveUtil.getFilterTypes(filters), sf, this, this);
		} catch (Exception e)
		{
		}

		// After a cancel the message is left untouched; otherwise zero matches set the not-found
		// message and any match clears it.
		if (!isCancelled())
		{
			if (foundCount <= 0)
				task.message = R.string.MES_FILE_NOT_FOUND;
			else
				task.message = 0;
		}
		progress.progress = 100;
		return progress;
	}

	@Override
	public final void onProgress(int progress)
	{
		this.progress.progress = progress;
		if (helper != null)
		{
			helper.publish(this.progress, true);
		}
	}

	@Override
	public final void onFound(ArchiveUtil.FileDetails details, FileItem rootFsEntry, String parentPath, String entryPath)
	{
		final PanelListing task = this.task;
		// Hits that arrive while the panel has no list are neither published nor counted.
		if (task.list == null)
			return;
		// Files get type -1 and directories type 4.
		final ParentedFileEntry fileEntry = new ParentedFileEntry(rootFsEntry, parentPath, entryPath, details.isFile ? (byte) -1 : (byte) 4, details.size, details.modified);
		final FileActionResult result = new FileActionResult(task.id, fileEntry);
		if (helper != null)
		{
			helper.publish(result, false);
		}
		foundCount++;
	}
}
