package ru.dornezo.zarchiver.io;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.system.OsConstants;

import common.ArchiveUtils;

import fs.FileItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import ru.dornezo.zarchiver.ZApp;

import storage.PathParser;
import storage.ProviderUtils;

/**
 * Device paths reached through the document trees the app was granted on their volumes, for the
 * paths storage policy keeps from java.io. Results in int are 0 or a negated errno.
 */
public final class SAF
{
	/** The document of a device path in a granted tree, null when no grant holds it. */
	private static Uri documentUri(String path)
	{
		final String[] parts = PathParser.split(path);
		final ProviderUtils.SignatureInfo volume = parts == null ? null : ProviderUtils.findByRoot(parts[0]);
		final Uri tree = volume == null ? null : volume.getTree(parts[2]);
		return tree == null ? null : DocumentsContract.buildDocumentUriUsingTree(tree, volume.id + ":" + parts[2]);
	}

	/** Creates the document at path, a folder for mode 3 and a file otherwise; null when it cannot. */
	private static Uri create(int mode, String path)
	{
		final Uri parent = documentUri(ArchiveUtils.getParent(path));
		try
		{
			return parent == null ? null : DocumentsContract.createDocument(ZApp.getResolver(), parent,
					mode == 3 ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream", ArchiveUtils.getName(path));
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	private static boolean exists(Uri uri)
	{
		try (Cursor c = ZApp.getResolver().query(uri, new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null))
		{
			return c != null && c.moveToFirst();
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/** Deletes the file or folder at path. */
	public static int remove(String path)
	{
		final Uri uri = documentUri(path);
		try
		{
			return uri != null && DocumentsContract.deleteDocument(ZApp.getResolver(), uri) ? 0 : -OsConstants.EACCES;
		}
		catch (FileNotFoundException e)
		{
			return -OsConstants.ENOENT;
		}
	}

	public static int mkdir(String path)
	{
		return create(3, path) != null ? 0 : -OsConstants.EACCES;
	}

	/** Creates the folder at path with the missing folders above it. */
	public static int mkdirs(String path, int mode)
	{
		final Uri uri = documentUri(path);
		if (uri == null)
			return -OsConstants.EACCES;
		if (exists(uri))
			return 0;
		final int parent = mkdirs(ArchiveUtils.getParent(path), mode);
		return parent != 0 ? parent : mkdir(path);
	}

	/** Creates the document at path: a folder for mode 3, a file otherwise. */
	public static void createFile(int mode, String path) throws FileNotFoundException
	{
		if (create(mode, path) == null)
			throw new FileNotFoundException(path);
	}

	/** Moves parentDir/name into dstDir. */
	public static boolean move(String parentDir, String name, String dstDir) throws IOException
	{
		final Uri src = documentUri(ArchiveUtils.joinPath(parentDir, name));
		final Uri parent = documentUri(parentDir);
		final Uri dst = documentUri(dstDir);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && src != null && parent != null && dst != null
				&& DocumentsContract.moveDocument(ZApp.getResolver(), src, parent, dst) != null;
	}

	public static boolean rename(String parentDir, String name, String newName) throws FileNotFoundException
	{
		final Uri uri = documentUri(ArchiveUtils.joinPath(parentDir, name));
		return uri != null && DocumentsContract.renameDocument(ZApp.getResolver(), uri, newName) != null;
	}

	/** Writes the file at path from its start, creating it unless exists. */
	public static OutputStream openOutputStream(String path, boolean exists) throws FileNotFoundException
	{
		final Uri uri = exists ? documentUri(path) : create(2, path);
		if (uri == null)
			throw new FileNotFoundException(path);
		return ZApp.getResolver().openOutputStream(uri, "wt");
	}

	/** The document path of a path inside a volume. */
	public static String toDocumentPath(String relative)
	{
		return relative;
	}

	/**
	 * The "saf" item of docPath on a volume, null when no grant holds it or, with mustExist, when it
	 * is not there; with create a missing folder is made first.
	 */
	public static FileItem findItem(String volumeId, String docPath, boolean mustExist, boolean create)
	{
		final ProviderUtils.SignatureInfo volume = ProviderUtils.findVolume(volumeId);
		final String path = volume == null ? null : ArchiveUtils.joinPath(volume.rootPath, docPath);
		final Uri uri = path == null ? null : documentUri(path);
		if (uri == null || mustExist && !exists(uri) && !(create && mkdirs(path, 0) == 0))
			return null;
		return new FileItem("saf", "/SAF/" + volumeId + "/" + docPath);
	}
}
