package data;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import storage.ProviderUtils;

/** The storages the app knows, kept from one change of the storage set to the next. */
public final class VolumeCache
{
	public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public static final ArrayList<ProviderUtils.VolumeInfo> volumes = new ArrayList<>();

	/** Fills the cache with the storages there are now; the caller holds the write lock. */
	public static void rebuild()
	{
		volumes.addAll(ProviderUtils.getVolumes());
	}

	/** Drops the storages whose folder has gone. */
	public static void refresh()
	{
		lock.writeLock().lock();
		try
		{
			volumes.removeIf(volume -> !new File(volume.rootPath).isDirectory());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
}
