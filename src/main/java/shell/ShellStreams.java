package shell;

import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import root.RootShell;

/** Writes files the app cannot open itself through the root shell. */
public final class ShellStreams
{
	/** Bytes carried by one shell command. */
	private static final int CHUNK = 49152;

	/**
	 * A stream that writes the file at path through the shell of the mode. The file is emptied (or
	 * made) at once, as opening a file for writing does; each write then appends to it.
	 */
	public static OutputStream openOutput(int mode, String path) throws IOException
	{
		final RootShell shell = RootShell.open(mode);
		final String target = RootShell.quote(path);
		if (!run(shell, ": > " + target))
		{
			shell.close();
			throw new FileNotFoundException(shell.lastError != null ? shell.lastError : "Root shell is not available");
		}
		return new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				for (int end = off + len; off < end; off += CHUNK)
				{
					final String data = Base64.encodeToString(b, off, Math.min(CHUNK, end - off), Base64.NO_WRAP);
					if (!run(shell, "printf %s " + data + " | base64 -d >> " + target))
						throw new IOException(shell.lastError != null ? shell.lastError : "Failed to write " + path);
				}
			}

			@Override
			public void close()
			{
				shell.close();
			}
		};
	}

	private static boolean run(RootShell shell, String command)
	{
		if (!shell.exec(command))
			return false;
		shell.waitResult(false);
		return shell.exitCode == 0;
	}
}
