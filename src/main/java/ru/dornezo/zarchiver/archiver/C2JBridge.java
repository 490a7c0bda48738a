package ru.dornezo.zarchiver.archiver;

/** The app's native library. */
public final class C2JBridge
{
	public static boolean nativeLoaded;

	/** Loads the library once; false where it is missing. */
	public static synchronized boolean tryLoad()
	{
		if (!nativeLoaded)
		{
			try
			{
				System.loadLibrary("archiver");
				nativeLoaded = true;
			}
			catch (UnsatisfiedLinkError ignored)
			{
			}
		}
		return nativeLoaded;
	}

	/** Sets the modification time of the open file fd, in seconds; 0 or a negated errno. */
	public static native int cSetMTime(int fd, int seconds);
}
