/*
 * Flag bit 1 reloads providers, and bit 8 only asks ProviderClient for changes; either can add bit
 * 2. Bit 2 clears and rebuilds VolumeCache under its write lock and returns IntResult(13). Bits 2
 * or 4 then call VolumeCache.refresh. When the reload reports provider volumes, each panel whose
 * path starts with a provider root gets an OpenResult for its home path.
 */
package app.task;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import common.ArchiveUtils;

import fs.FileItem;

import provider.ProviderClient;

import ru.dornezo.zarchiver.PanelListing;

import data.VolumeCache;
import settings.Settings;

import worker.BackgroundTask;
import worker.ChangeHelper.Result;

import storage.ProviderUtils;

/**
 * Reloads providers and rebuilds or refreshes VolumeCache, depending on the bits in flags.
 */
public final class RefreshCacheTask extends BackgroundTask
{

	public final PanelListing targets[];

	/**
	 * doWork ORs in bit 2 when it finds changes, so the field ends up recording whether a rebuild
	 * ran.
	 */
	public int flags;


	public RefreshCacheTask(int flags, PanelListing targets[])
	{
		this.flags = flags;
		this.targets = targets;
	}


	@Override
	public Result doWork()
	{
		IntResult res = null;
		if (ArchiveUtils.hasFlag(flags, 1))
		{
			ArrayList<ProviderUtils.VolumeInfo> list = null;
			// A list to fill is passed only when there are panels to reopen.
			if (targets != null)
				list = new ArrayList<>(1);
			if (ProviderUtils.loadProviders(list))
				flags |= 2;
			if (ProviderClient.hasChanges())
				flags |= 2;
			// targets[i] pairs with Settings.homePaths[i]. A panel whose location starts with a
			// provider root is posted an OpenResult to reopen its path.
			if (list != null && list.size() > 0)
				for (int i = 0; i < targets.length; ++i)
					if (targets[i] != null)
					{
						boolean open = false;
						String path = targets[i].path.getFullPath();
						for (ProviderUtils.VolumeInfo provider : list)
							if (path.startsWith(provider.rootPath))
							{
								open = true;
								break;
							}
						if (!open)
							continue;
						OpenResult r = new OpenResult(i, true);
						// The panel is sent to its configured home path, not to its current
						// location.
						r.target = new FileItem(Settings.homePaths[i]);
						if (helper != null)
							helper.publish(r, false);
					}
		}
		else if (ArchiveUtils.hasFlag(flags, 8))
			if (ProviderClient.hasChanges())
				flags |= 2;
		if (ArchiveUtils.hasFlag(flags, 2))
		{
			ReentrantReadWriteLock lock = VolumeCache.lock;
			try
			{
				// Both the clear and the rebuild happen under the write lock, so the emptied list
				// is never visible between them to code that takes the read lock.
				lock.writeLock().lock();
				VolumeCache.volumes.clear();
				VolumeCache.rebuild();
			}
			finally
			{
				lock.writeLock().unlock();
			}
			res = new IntResult(13);
		}
		// This also runs after a rebuild, because 6 includes bit 2. For example, flags 1 with a
		// successful provider load becomes 3, which rebuilds and then refreshes.
		if (ArchiveUtils.hasAnyFlag(flags, 6))
		{
			VolumeCache.refresh();
		}
		return res;
	}

	@Override
	public int getTaskType()
	{
		return 11;
	}

}
