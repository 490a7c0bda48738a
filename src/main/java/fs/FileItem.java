package fs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Objects;

import common.ArchiveUtils;

/**
 * A location on one of the storages, named by its scheme:
 * "file" and "root" for device paths (read directly or through the root shell), "saf" for
 * document-tree paths under "/SAF/&lt;volume&gt;", "plugin" for a plugin's provider ("plglocal" when
 * the plugin's files are local), and "arch" for the inside of the archive at path, with innerDir
 * the folder in it. Paths under "/uri/" stand for content URIs handed to the app and have no file
 * behind them.
 */
public final class FileItem implements Parcelable
{
	public String scheme;
	public String path;
	public String innerDir;
	/** The plugin account. */
	public String account;
	/** The id the back-end gives the entry: a plugin document id, or an archive entry index. */
	public String entryId;
	/** The entry's path inside the archive, for a single archive entry. */
	public String entryName;

	public FileItem(String scheme, String path, String innerDir)
	{
		this.scheme = scheme;
		this.path = path;
		this.innerDir = innerDir;
	}

	public FileItem(String scheme, String path)
	{
		this(scheme, path, null);
	}

	/**
	 * The scheme follows from the path: "saf" for "/SAF" paths, "file" for the rest.
	 */
	public FileItem(String path)
	{
		this((path + "/").startsWith("/SAF/") ? "saf" : "file", path);
	}

	public FileItem(FileItem src)
	{
		this(src.scheme, src.path, src.innerDir);
		account = src.account;
		entryId = src.entryId;
		entryName = src.entryName;
	}

	/**
	 * The child called name of parent, with the parent's scheme and account. In an archive the
	 * child is a folder below innerDir.
	 */
	public FileItem(String name, FileItem parent)
	{
		this(parent.scheme, parent.isArchive() ? parent.path : ArchiveUtils.joinPath(parent.path, name),
				parent.isArchive() ? ArchiveUtils.joinPath(parent.innerDir == null ? "/" : parent.innerDir, name) : null);
		account = parent.account;
	}

	public FileItem(String name, FileItem parent, String entryId)
	{
		this(name, parent);
		this.entryId = entryId;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}

	public boolean isArchive()
	{
		return "arch".equals(scheme);
	}

	public boolean isArchiveEntry()
	{
		return isArchive() && entryName != null;
	}

	public boolean isRoot()
	{
		return "root".equals(scheme);
	}

	public boolean isSafScheme()
	{
		return "saf".equals(scheme);
	}

	/** Both plugin schemes. */
	public boolean isPlugin()
	{
		return "plugin".equals(scheme) || "plglocal".equals(scheme);
	}

	/** A plugin item with no local file behind it. */
	public boolean isRemoteOnly()
	{
		return "plugin".equals(scheme);
	}

	public boolean isVirtual()
	{
		return path != null && path.startsWith("/uri/");
	}

	/** A device path, read directly or through the root shell. */
	public boolean isOnDisk()
	{
		return ("file".equals(scheme) || "root".equals(scheme)) && !isVirtual();
	}

	/** A device path, or an archive: archives are opened from their path on the device. */
	public boolean isLocal()
	{
		return isOnDisk() || isArchive();
	}

	/** Served by one of the file systems rather than from inside an archive. */
	public boolean isFileSystem()
	{
		return isOnDisk() || isSafScheme() || isPlugin();
	}

	public boolean endsWithSeparator()
	{
		return path.endsWith("/");
	}

	/** The path, with the folder inside the archive for archives. */
	public String getFullPath()
	{
		String inner = entryName != null ? entryName : innerDir;
		return isArchive() && inner != null && !"/".equals(inner) ? ArchiveUtils.joinPath(path, inner) : path;
	}

	public String getName()
	{
		return ArchiveUtils.getName(getFullPath());
	}

	/**
	 * The folder holding this item; null for "/". Outside the archive root that is the folder
	 * holding the archive.
	 */
	public FileItem getParent()
	{
		String inner = entryName != null ? entryName : innerDir;
		if (isArchive() && inner != null && !"/".equals(inner))
		{
			String dir = ArchiveUtils.getParent(inner);
			return new FileItem(scheme, path, dir.isEmpty() ? "/" : dir);
		}
		String parent = ArchiveUtils.getParent(path);
		if (parent.isEmpty())
			return null;
		if (isArchive())
			return new FileItem(parent);
		FileItem item = new FileItem(scheme, parent);
		item.account = account;
		return item;
	}

	/** The file on the device, null when there is none. */
	public File toFile()
	{
		return isOnDisk() ? new File(path) : null;
	}

	public boolean exists()
	{
		File file = toFile();
		return file != null && file.exists();
	}

	/** A URI with this scheme and the full path; for "file" the same as Uri.fromFile. */
	public Uri toUri()
	{
		return new Uri.Builder().scheme(scheme).authority("").path(getFullPath()).build();
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof FileItem))
			return false;
		FileItem f = (FileItem) o;
		return Objects.equals(scheme, f.scheme) && Objects.equals(path, f.path) && Objects.equals(innerDir, f.innerDir)
				&& Objects.equals(account, f.account) && Objects.equals(entryName, f.entryName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(scheme, path, innerDir, account, entryName);
	}

	@Override
	public String toString()
	{
		return scheme + ":" + getFullPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(scheme);
		dest.writeString(path);
		dest.writeString(innerDir);
		dest.writeString(account);
		dest.writeString(entryId);
		dest.writeString(entryName);
	}

	public static final Creator<FileItem> CREATOR = new Creator<FileItem>()
	{
		@Override
		public FileItem createFromParcel(Parcel in)
		{
			FileItem item = new FileItem(in.readString(), in.readString(), in.readString());
			item.account = in.readString();
			item.entryId = in.readString();
			item.entryName = in.readString();
			return item;
		}

		@Override
		public FileItem[] newArray(int size)
		{
			return new FileItem[size];
		}
	};
}
