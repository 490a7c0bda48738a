/*
 * Each override answers from the host's real file system through java.nio or the descriptor
 * itself, so file code under test sees real sizes, modes, links and free space. Failures are
 * mapped onto the errno values Android code expects.
 */
package fs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructStatVfs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * stat, lstat and statvfs of the real files (Robolectric's own never fail and never see links, and
 * leave statvfs out), and read, lseek and dup of real descriptors (Robolectric's do nothing). Set
 * for every test in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class LinuxShadow extends ShadowLinux
{
	@Override
	@Implementation
	public StructStat stat(String path) throws ErrnoException
	{
		// No link options means links are followed, as stat does.
		return stat(path, new LinkOption[0]);
	}

	@Override
	@Implementation
	protected StructStat lstat(String path) throws ErrnoException
	{
		// NOFOLLOW_LINKS makes lstat describe the link itself.
		return stat(path, LinkOption.NOFOLLOW_LINKS);
	}

	private static StructStat stat(String path, LinkOption... options) throws ErrnoException
	{
		try
		{
			// The "unix" attribute view exists only on hosts that provide it, such as Linux.
			final Map<String, Object> a = Files.readAttributes(Paths.get(path), "unix:dev,ino,mode,nlink,uid,gid,size,lastModifiedTime", options);
			// rdev, atime, ctime and blocks are 0, blksize is 4096, and the modification time is
			// cut to whole seconds.
			return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"), (Integer) a.get("nlink"),
					(Integer) a.get("uid"), (Integer) a.get("gid"), 0, (Long) a.get("size"), 0,
					((FileTime) a.get("lastModifiedTime")).to(TimeUnit.SECONDS), 0, 4096, 0);
		}
		catch (NoSuchFileException e)
		{
			// A missing file becomes ENOENT, and any other I/O failure becomes EACCES.
			throw new ErrnoException("stat", OsConstants.ENOENT);
		}
		catch (IOException e)
		{
			throw new ErrnoException("stat", OsConstants.EACCES);
		}
	}

	@Implementation
	protected StructStatVfs statvfs(String path) throws ErrnoException
	{
		try
		{
			final FileStore store = Files.getFileStore(Paths.get(path));
			// With block and fragment size 1, the block counts are plain byte counts: total,
			// unallocated and usable space; name length is 255.
			return new StructStatVfs(1, 1, store.getTotalSpace(), store.getUnallocatedSpace(), store.getUsableSpace(), 0, 0, 0, 0, 0, 255);
		}
		catch (IOException e)
		{
			throw new ErrnoException("statvfs", OsConstants.ENOENT);
		}
	}

	@Implementation
	protected int read(FileDescriptor fd, byte[] b, int off, int len) throws IOException
	{
		// FileInputStream returns -1 at end of file, and max turns that into 0.
		return Math.max(0, new FileInputStream(fd).read(b, off, len));
	}

	@Implementation
	protected long lseek(FileDescriptor fd, long offset, int whence) throws IOException
	{
		final FileChannel c = new FileInputStream(fd).getChannel();
		// SEEK_SET counts from 0, SEEK_END from the size, and any other whence from the current
		// position; for example, offset -4 with SEEK_END on a 10-byte file lands on 6.
		c.position(offset + (whence == OsConstants.SEEK_SET ? 0 : whence == OsConstants.SEEK_END ? c.size() : c.position()));
		return c.position();
	}

	/** A new descriptor of the same file, through /proc. */
	@Implementation
	protected FileDescriptor dup(FileDescriptor fd) throws Exception
	{
		// The descriptor number sits in FileDescriptor's private fd field, read through
		// reflection.
		final Field f = FileDescriptor.class.getDeclaredField("fd");
		f.setAccessible(true);
		// Opening /proc/self/fd/N gives a fresh read-only descriptor on the same file, which needs
		// a host with /proc.
		return new RandomAccessFile("/proc/self/fd/" + f.getInt(fd), "r").getFD();
	}
}
