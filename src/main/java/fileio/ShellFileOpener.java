package fileio;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import root.RootShell;

/** Reads files the app cannot open itself through the root shell. */
public final class ShellFileOpener
{
	/** The whole file at path, read by the shell of the mode (carried as base64, since the shell talks in lines). */
	public static InputStream open(int mode, String path) throws IOException
	{
		final RootShell shell = RootShell.open(mode);
		try
		{
			if (!shell.exec("base64 " + RootShell.quote(path)))
				throw new IOException(shell.lastError != null ? shell.lastError : "Root shell is not available");
			final StringBuilder data = new StringBuilder();
			for (String line; (line = shell.readLine(true)) != null; )
				data.append(line);
			if (shell.exitCode != 0)
				throw new FileNotFoundException(shell.lastError != null ? shell.lastError : path);
			return new ByteArrayInputStream(Base64.decode(data.toString(), Base64.DEFAULT));
		}
		finally
		{
			shell.close();
		}
	}
}
