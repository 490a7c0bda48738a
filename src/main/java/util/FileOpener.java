package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import common.ArchiveUtils;
import fileio.IoUtils;
import fs.ArchiveFile;
import fs.FileItem;
import manager.ArchiveManager;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ZTextEditor;
import ru.dornezo.zarchiver.archiver.NArc;
import ru.dornezo.zarchiver.provider.FileProvider;
import stream.ArchiveStream;
import text.Codepage;

/**
 * Hands a file, or an entry of the open archive, to the app that handles its type. Archives are
 * left to the main screen's navigator, text goes to the app's editor. Entries and files that are not on the device are first
 * taken out into the cache folder, with a ".hash" record beside each: the CRC32 of what was
 * taken out, the archive's path and the entry's path, so that a later change can be found and
 * written back.
 */
public final class FileOpener
{
	/** No app handles the file's type, or it is an archive for the navigator. */
	public static final class NoHandlerException extends Exception
	{
	}

	public static void open(ZArchiver z, FileItem item, long position, String password, Codepage codepage, Bundle extras) throws NoHandlerException
	{
		if (!item.isArchiveEntry() && ArchiveUtils.getArchiveType(item.getName()) >= 0)
			throw new NoHandlerException();
		start(z, item, password, extras, false);
	}

	/** Lets the user choose the app. */
	public static void openWith(ZArchiver z, FileItem item, Object type, long position, String password, Bundle extras)
	{
		try
		{
			start(z, item, password, extras, true);
		}
		catch (NoHandlerException ignored)
		{
		}
	}

	private static void start(Context ctx, FileItem item, String password, Bundle extras, boolean chooser) throws NoHandlerException
	{
		final Uri uri = getShareUri(ctx, item, item.entryName, password);
		if (uri == null)
			throw new NoHandlerException();
		final Intent intent = viewIntent(uri, item.getName());
		intent.putExtras(extras);
		// Text opens in the app's own editor.
		if (!chooser && intent.getType().startsWith("text/"))
			intent.setClass(ctx, ZTextEditor.class);
		try
		{
			ctx.startActivity(chooser ? Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent);
		}
		catch (ActivityNotFoundException e)
		{
			throw new NoHandlerException();
		}
	}

	private static Intent viewIntent(Uri uri, String name)
	{
		final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ArchiveUtils.getExtension(name));
		return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type != null ? type : "*/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static void view(Context ctx, Uri uri, String name)
	{
		try
		{
			ctx.startActivity(viewIntent(uri, name));
		}
		catch (ActivityNotFoundException ignored)
		{
		}
	}

	/**
	 * A content Uri of the file, or of the entry at entryPath when root is an archive; null when
	 * it cannot be read.
	 */
	public static Uri getShareUri(Context ctx, FileItem root, String entryPath, String password)
	{
		if (root.isOnDisk())
			return FileProvider.getUriForPath(root.path);
		InputStream in = null;
		try
		{
			if (root.isArchive())
			{
				// The open archive is shared; one opened with the password here goes with the stream.
				final boolean shared = password == null && ArchiveManager.getInstance().isOpened(root.path);
				final NArc arc = shared ? ArchiveManager.getInstance().getArc() : NArc.open(root.path, null, password);
				final ArchiveStream entry = arc.openEntry(ArchiveUtils.parseInt(-1, root.entryId), entryPath.startsWith("/") ? entryPath.substring(1) : entryPath);
				entry.closeArchive = !shared;
				in = entry;
			}
			else
				in = ArchiveFile.of(root).openInputStream();
			final File out = new File(IoUtils.getCacheDir(), ArchiveUtils.getName(entryPath != null ? entryPath : root.path));
			final CheckedOutputStream sum = new CheckedOutputStream(new FileOutputStream(out), new CRC32());
			try (CheckedOutputStream o = sum)
			{
				in.transferTo(o);
			}
			try (FileWriter record = new FileWriter(out.getPath() + ".hash"))
			{
				record.write(sum.getChecksum().getValue() + "\n" + root.path + "\n" + entryPath + "\n");
			}
			return FileProvider.getUriForPath(out.getPath());
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			IoUtils.closeQuietly(in);
		}
	}
}
