/*
 * Stand-in for the Java side of the app's native archive library, which cannot be loaded here.
 * It counts as loaded; it sets file times through the descriptor's /proc link and passes the
 * cancel status on to the archive the active worker is reading.
 */
package ru.dornezo.zarchiver.archiver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import manager.ArchiveWorker;

/** The app's native library. */
public final class C2JBridge
{
	public static boolean nativeLoaded;
	/** The archive work in progress, for cancelling it. */
	public static volatile ArchiveWorker activeWorker;

	/** Loads the library once; false where it is missing. */
	public static synchronized boolean tryLoad()
	{
		nativeLoaded = true;
		return nativeLoaded;
	}

	/** Sets the modification time of the open file fd, in seconds; 0 or a negated errno. */
	public static int cSetMTime(int fd, int seconds)
	{
		try
		{
			Files.setLastModifiedTime(Paths.get("/proc/self/fd/" + fd), FileTime.fromMillis(seconds * 1000L));
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/** Sets the status of the active work; 15 cancels it. */
	public static void cSetStatus(int worker, int status)
	{
		final ArchiveWorker active = activeWorker;
		if (status == 15 && active != null && active.arc != null)
			active.arc.cancel();
	}
}
