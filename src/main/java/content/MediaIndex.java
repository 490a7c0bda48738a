package content;

import android.content.ContentResolver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import ru.dornezo.zarchiver.ZApp;

/** Keeps the device's media index in step with the files the app adds, renames or removes. */
public final class MediaIndex
{
	private static void collect(File file, ArrayList<String> out)
	{
		final File[] children = file.listFiles();
		if (children == null)
			out.add(file.getPath());
		else
			for (File child : children)
				collect(child, out);
	}

	/** Has the file, or every file in the folder, scanned into the index. */
	public static void add(String path, boolean isDir)
	{
		final ArrayList<String> paths = new ArrayList<>();
		if (isDir)
			collect(new File(path), paths);
		else
			paths.add(path);
		MediaScannerConnection.scanFile(ZApp.getContext(), paths.toArray(new String[0]), null, null);
	}

	/** Drops the path from the index; with children also what the index holds below it. */
	public static void remove(String path, boolean isDir, boolean children)
	{
		final ContentResolver resolver = ZApp.getResolver();
		final Uri files = MediaStore.Files.getContentUri("external");
		try
		{
			resolver.delete(files, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			if (isDir && children)
				resolver.delete(files, MediaStore.MediaColumns.DATA + " LIKE ?", new String[] {path + "/%"});
		}
		catch (RuntimeException ignored)
		{
			// No media provider, or it refused
		}
	}
}
