package manager;

import ru.dornezo.zarchiver.archiver.NArc;

/** The archive being opened or read, so that a cancel can reach it. */
public final class ArchiveWorker
{
	public final String path;
	public volatile NArc arc;

	public ArchiveWorker(String path)
	{
		this.path = path;
	}

	/** Whether this work is on the archive at path. */
	public boolean matches(String path)
	{
		return this.path.equals(path);
	}
}
