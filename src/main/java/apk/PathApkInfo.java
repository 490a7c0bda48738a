/*
 * Reads an APK's entries from its zip file only on request, so StreamApkInfo's parsing pulls the
 * manifest, table and icons straight from disk.
 */
package apk;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** An APK file on the device, whose files are read when asked for. */
public final class PathApkInfo extends StreamApkInfo
{
	private final ZipFile zip;

	public PathApkInfo(String path) throws IOException
	{
		zip = new ZipFile(path);
		// zip must be set first, since read() fetches files through readFile.
		read();
	}

	@Override
	public byte[] readFile(String path)
	{
		final ZipEntry entry = zip.getEntry(path);
		try (InputStream in = entry == null ? null : zip.getInputStream(entry))
		{
			return in == null ? null : in.readAllBytes();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	public void close() throws IOException
	{
		zip.close();
	}
}
