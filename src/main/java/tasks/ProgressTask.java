package tasks;

import java.util.concurrent.atomic.AtomicLong;

/** Progress of a long file operation: the entry at work and the bytes done, read by its display. */
public class ProgressTask
{
	public volatile String currentFile;
	public final AtomicLong bytesDone = new AtomicLong();

	public void setCurrentFile(String name)
	{
		currentFile = name;
	}

	public void addProgress(long bytes)
	{
		bytesDone.addAndGet(bytes);
	}
}
