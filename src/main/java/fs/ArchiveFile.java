package fs;

import android.os.ParcelFileDescriptor;

import common.ArchiveUtils;

import filesystem.LocalFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import provider.remote.RemoteFile;
import vfs.saf.SafFile;
import vfs.saf.ZaioFile;

/**
 * A handle on one file or folder of a back-end. Device paths, root ones included, are reached
 * through java.io.
 */
public abstract class ArchiveFile
{
	public final FileItem item;

	public ArchiveFile(FileItem item)
	{
		this.item = item;
	}

	/** The handle for the item's back-end: a content URI handed over, a document tree, a plug-in's file, or a device path. */
	public static ArchiveFile of(FileItem item)
	{
		if (item.isVirtual())
			return new ZaioFile(item);
		if (item.isSafScheme())
			return new SafFile(item);
		if (item.isPlugin())
			return new RemoteFile(item);
		return new LocalFile(item);
	}

	public abstract boolean delete() throws FileNotFoundException;

	public abstract boolean exists();

	public abstract boolean hasChild(String name);

	/** Creates an empty file called name in this folder. */
	public abstract FileItem createChild(String name);

	public abstract boolean isDirectory();

	public abstract boolean isFile();

	/** A symbolic link; copies do not descend into linked folders. */
	public abstract boolean isLink();

	public abstract long getDateModified();

	public abstract long length();

	public abstract ArchiveFile[] listFiles();

	public abstract boolean mkdir(String name);

	/** Creates the folder path below this one, or this folder itself when path is null. */
	public abstract boolean mkdirs(String path);

	/** Moves this entry into the folder dstDir, keeping its name. */
	public abstract boolean moveTo(FileItem dstDir);

	public abstract ParcelFileDescriptor openDescriptor(int mode) throws FileNotFoundException;

	public abstract InputStream openInputStream() throws FileNotFoundException;

	public abstract OutputStream openOutputStream(long expectedSize) throws FileNotFoundException;

	/** Gives this entry the name name in its folder. */
	public abstract boolean renameTo(String name) throws FileNotFoundException;

	/** Sets the time in ms, through the stream just written when the path alone cannot. */
	public abstract boolean setLastModified(long time, OutputStream written);

	/** The text of the last failure, null when none is known. */
	public String getLastError()
	{
		return null;
	}

	public String getPath()
	{
		return item.path;
	}

	public String getName()
	{
		return item.getName();
	}

	public FileItem getParentItem()
	{
		return item.getParent();
	}

	public boolean isVirtual()
	{
		return item.isVirtual();
	}

	/** Copies this entry to dst within the back-end; false when it cannot. */
	public boolean copyTo(FileItem dst)
	{
		return false;
	}

	public void createDirectory(String name) throws Exception
	{
		if (!mkdir(name))
		{
			final String error = getLastError();
			throw new IOException(ArchiveUtils.joinPath(getPath(), name) + ": " + (error == null ? "Failed to create" : error));
		}
	}
}
