/*
 * Wraps a java.io.File as an ArchiveFile. Each operation first tries the plain java.io or
 * android.system call, and only when that reports failure retries through the matching static SAF
 * method, where a return of 0 counts as success for delete and mkdir. The errorMessage field is
 * shared state: mkdirs and moveTo write it when the SAF fallback fails, and getLastError reads it
 * back. Entries from listFiles are new LocalFile objects built from child File objects with the
 * "file" scheme.
 */
package filesystem;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import common.ArchiveUtils;

import fileio.IoUtils;

import fs.ArchiveFile;
import fs.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.io.SAF;

public final class LocalFile extends ArchiveFile {
	public final File file;
	/**
	 * Failure text from the last failed mkdirs or moveTo fallback; null until one is recorded.
	 */
	public String errorMessage;
	
	public LocalFile(File f) {
		super(new FileItem("file", f.getPath()));
		file = f;
		errorMessage = null;
	}
	
	/**
	 * moveTo and renameTo pass item.path to SAF while the java.io attempts use file, so both must
	 * name the same entry.
	 */
	public LocalFile(FileItem item) {
		super(item);
		this.file = new File(item.path);
	}
	
	@Override
	public boolean delete() {
		// SAF.remove is tried only when File.delete returns false.
		return file.delete() || SAF.remove(file.getAbsolutePath()) == 0;
	}

	@Override
	public boolean exists() { return file.exists(); }
	
	@Override
	public boolean hasChild(String name) {
		return IoUtils.pathExists(ArchiveUtils.joinPath(file.getPath(), name));
	}
	
	@Override
	public String getPath() { 
		return file.getAbsolutePath();
	}
	
	@Override
	public String getLastError() {
		return errorMessage;
	}
	
	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}
	
	@Override
	public boolean isFile() {
		return file.isFile();
	}
	
	@Override
	public boolean isLink() {
		try {
			// lstat inspects the entry itself rather than its target; any failure, such as a
			// missing path, reports false.
			return OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public long getDateModified() {
		return file.lastModified();
	}
	
	@Override
	public long length() {
		return file.length();
	}
	
	@Override
	public ArchiveFile[] listFiles() {
		File[] files = file.listFiles();
		// File.listFiles gives null for a non-directory or unreadable folder, which becomes an
		// empty array here.
		if (files == null) return new ArchiveFile[0];
		ArchiveFile[] res = new ArchiveFile[files.length];
		for (int i = 0; i < files.length; i++) res[i] = new LocalFile(files[i]);
		return res;
	}
	
	@Override
	public boolean mkdir(String name) {
		final File dir = new File(file, name);
		// An existing regular file with that name makes this return false, and nothing is created.
		if (dir.exists()) {
			return dir.isDirectory();
		}
		return dir.mkdir() || SAF.mkdir(dir.getAbsolutePath()) == 0;
	}
	
	@Override
	public boolean mkdirs(String path) {
		// A null path means this file's own directory chain is created.
		File dir = file;
		if (path != null) {
			dir = new File(file, path);
		}
        if (dir.exists()) {
        	return dir.isDirectory();
        }
        if (!dir.mkdirs()) {
        	final int err = SAF.mkdirs(dir.getAbsolutePath(), 0);
            if (err != 0) {
                // err is negated before Os.strerror, so a failing SAF.mkdirs is expected to return
                // a negative error number.
                errorMessage = Os.strerror(-err);
                return false;
            }
        }
        return true;
	}
	
	@Override
	public FileItem createChild(String name) {
		final File child = new File(this.file, name);
		final FileItem f = new FileItem("file", child.getAbsolutePath());
		// The first IOException is kept so that, if SAF also fails, the original java.io failure
		// is the one rethrown.
		IOException error = null;
		try {		
			// createNewFile returns false when the file already exists, which also leads to the
			// SAF attempt.
			if (child.createNewFile()) return f;
		} catch (IOException e) {
			error = e;
		}
		try {
			SAF.createFile(2, f.path);
			return f;
		} catch (FileNotFoundException e) {
			// sneakyThrow throws the checked exception itself, so this throw statement is never
			// reached.
			throw sneakyThrow((null == error) ? e : error);
		}
	}
	
	@Override
	public boolean moveTo(FileItem to) {
		final String dir = to.path;
		String fileName = file.getName();
		if (file.renameTo(new File(dir, fileName))) {
			return true;
		}
		// The SAF fallback takes parent and name from item.path, not from file.
		try {
			return SAF.move(
					ArchiveUtils.getParent(item.path),
					item.getName(),
					to.path
					);
		} catch (IOException e) {
			// Only an SAF IOException is recorded; a false SAF result leaves errorMessage
			// unchanged.
			errorMessage = e.getMessage();
		}
		return false;
	}
	
	@Override
	public ParcelFileDescriptor openDescriptor(int mode) throws FileNotFoundException {
		// When ArchiveUtils.hasFlag reports the flag 36864 in mode, the file opens read-only
		// instead of with the requested mode.
		return ParcelFileDescriptor.open(file, ArchiveUtils.hasFlag(mode, 36864) ? ParcelFileDescriptor.MODE_READ_ONLY : mode);
	}
	
	@Override
	public InputStream openInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}
	
	@Override
	public OutputStream openOutputStream(long length) throws FileNotFoundException {
		try {
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			OutputStream os = null;
			try {
				os = SAF.openOutputStream(file.getAbsolutePath(), false);
			} catch (FileNotFoundException e2) {
			}
			// If SAF cannot open a stream either, the first FileNotFoundException from the plain
			// open is thrown.
			if (os == null) throw e;
			return os;
		}
	}
	
	@Override
	public boolean renameTo(String name) throws FileNotFoundException {
		final File dst = new File(file.getParent(), name);
		// An existing destination makes this return false before either rename is tried, so
		// nothing is overwritten.
		if (dst.exists()) {
			return false;
		}
		if (file.renameTo(dst)) return true;
		return SAF.rename(
				ArchiveUtils.getParent(item.path),
				item.getName(),
				name); 
	}
	
	@Override
	public boolean setLastModified(long time, OutputStream fos) {
		if (!file.setLastModified(time)) {
			// The fallback sets the time through the descriptor behind fos, loading the native
			// bridge on first need. Milliseconds are truncated to whole seconds, so 2500 becomes
			// 2. A descriptor of 0 or below fails.
			final int fd = ArchiveUtils.getDescriptor(fos);
			if (fd <= 0
					|| (C2JBridge.nativeLoaded || C2JBridge.tryLoad() ?
					C2JBridge.cSetMTime(fd, (int)(time / 1000L)) : -1) != 0)
				return false;
		}
		return true;
	}
	
	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
