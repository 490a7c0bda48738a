package ru.dornezo.zarchiver.io;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.system.OsConstants;

import common.ArchiveUtils;

import fs.ArchiveUtil.FileDetails;
import fs.FileItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.dornezo.zarchiver.ZApp;

import storage.PathParser;
import storage.ProviderUtils;

import util.CancelSignal;

/**
 * Device paths reached through the document trees the app was granted on their volumes, for the
 * paths storage policy keeps from java.io. Results in int are 0 or a negated errno.
 */
public final class SAF
{
	/** A document: name, mime type, size, last modified, id. */
	public static final String[] LIST_PROJECTION = {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
			DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_DOCUMENT_ID};
	public static final String[] COUNT_PROJECTION = {DocumentsContract.Document.COLUMN_DOCUMENT_ID};

	/** One document as a listing gives it. */
	public static final class SafEntry
	{
		public String name;
		public boolean isDirectory;
		public long modified;
		public long size;
		public Uri uri;
	}

	/** The document of a device path or a "/SAF/&lt;volume&gt;/..." path in a granted tree, null when no grant holds it. */
	private static Uri documentUri(String path)
	{
		final String device = PathParser.parse(path) == null ? path : ProviderUtils.findRootPath(path);
		final String[] parts = device == null ? null : PathParser.split(device);
		final ProviderUtils.VolumeInfo volume = parts == null ? null : ProviderUtils.findByRoot(parts[0]);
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

	private static Uri children(Uri document)
	{
		return DocumentsContract.buildChildDocumentsUriUsingTree(document, DocumentsContract.getDocumentId(document));
	}

	/**
	 * The document at path for mode 0, the list of its children for mode 1; modes 2 and 3 create
	 * it, a file or a folder. Null when no grant holds it or it cannot be created.
	 */
	public static Uri findUri(int mode, String path)
	{
		if (mode >= 2)
			return create(mode, path);
		final Uri uri = documentUri(path);
		return uri == null || mode == 0 ? uri : children(uri);
	}

	/** Null when the provider cannot answer, as for a document that is not there. */
	public static Cursor query(Uri uri, String[] projection)
	{
		return ZApp.getResolver().query(uri, projection, null, null);
	}

	private static SafEntry entry(Cursor c, Uri uri)
	{
		final SafEntry e = new SafEntry();
		e.name = c.getString(0);
		e.isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1));
		e.size = c.getLong(2);
		e.modified = c.getLong(3);
		e.uri = uri;
		return e;
	}

	/** The name and size of the content at uri, null when its provider tells none. */
	public static SafEntry getInfo(Uri uri)
	{
		try (Cursor c = query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}))
		{
			if (c == null || !c.moveToFirst())
				return null;
			final SafEntry e = new SafEntry();
			e.name = c.getString(0);
			e.size = c.getLong(1);
			e.uri = uri;
			return e;
		}
	}

	/** The document at path, null when it is not there or no grant holds it. */
	public static SafEntry getEntry(String path)
	{
		final Uri uri = documentUri(path);
		try (Cursor c = uri == null ? null : query(uri, LIST_PROJECTION))
		{
			return c != null && c.moveToFirst() ? entry(c, uri) : null;
		}
	}

	/** The documents in the folder uri, or when it is null in the folder at parentPath; null when it cannot be listed. */
	public static ArrayList<SafEntry> listEntries(Uri uri, String parentPath)
	{
		final Uri dir = uri != null ? uri : documentUri(parentPath);
		try (Cursor c = dir == null ? null : query(children(dir), LIST_PROJECTION))
		{
			if (c == null)
				return null;
			final ArrayList<SafEntry> entries = new ArrayList<>(c.getCount());
			while (c.moveToNext())
				entries.add(entry(c, DocumentsContract.buildDocumentUriUsingTree(dir, c.getString(4))));
			return entries;
		}
	}

	/**
	 * Adds the size and number of the files below the folder uri to out, walking at most 50
	 * levels. cols are the mime type, size and document id columns.
	 */
	public static void collectDetails(Uri uri, String[] cols, FileDetails out, CancelSignal cancel, int depth)
	{
		try (Cursor c = depth > 50 ? null : query(children(uri), cols))
		{
			while (c != null && c.moveToNext() && (cancel == null || !cancel.isCancelled()))
			{
				if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(0)))
				{
					out.hasFolders = true;
					collectDetails(DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(2)), cols, out, cancel, depth + 1);
				}
				else
				{
					out.size += c.getLong(1);
					out.count++;
				}
			}
		}
	}

	/** The errno a failed document call stands for. */
	public static int errorCode(Exception e)
	{
		return e instanceof FileNotFoundException ? OsConstants.ENOENT : e instanceof SecurityException ? OsConstants.EACCES : OsConstants.EIO;
	}

	public static boolean exists(Uri uri)
	{
		try (Cursor c = query(uri, COUNT_PROJECTION))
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
		final ProviderUtils.VolumeInfo volume = ProviderUtils.findVolume(volumeId);
		final String path = volume == null ? null : ArchiveUtils.joinPath(volume.rootPath, docPath);
		final Uri uri = path == null ? null : documentUri(path);
		if (uri == null || mustExist && !exists(uri) && !(create && mkdirs(path, 0) == 0))
			return null;
		return new FileItem("saf", "/SAF/" + volumeId + "/" + docPath);
	}

	/** The id of the volume holding a device path or a "/SAF/&lt;volume&gt;/..." path, null when none does. */
	public static String getStorageId(String path)
	{
		final String[] saf = PathParser.parse(path);
		final String[] parts = saf == null ? PathParser.split(path) : null;
		return saf != null ? saf[0] : parts != null ? parts[1] : null;
	}

	/**
	 * The folder, a path inside its volume, whose tree the app must be granted to write docPath:
	 * an app's own folder in Android/data or Android/obb, else the whole volume ("").
	 */
	public static String getTreePath(String docPath)
	{
		final String[] parts = docPath.split("/");
		return parts.length >= 3 && parts[0].equals("Android") && (parts[1].equals("data") || parts[1].equals("obb"))
				? parts[0] + "/" + parts[1] + "/" + parts[2] : "";
	}

	/** The "saf" item of docPath on the volume, null when no grant holds it. */
	public static FileItem getFile(ProviderUtils.VolumeInfo volume, String docPath)
	{
		return findItem(volume.id, docPath, false, false);
	}
}
