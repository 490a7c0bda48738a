/*
 * Stand-in for the app's native archive engine, which cannot be loaded here. It does the archive
 * work through served libraries: Apache Commons Compress (with XZ for Java) for 7z, tar, the
 * compressed tars and single compressed files, and zip4j for zip, encrypted zip included.
 */
package ru.dornezo.zarchiver.archiver;

import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import ru.dornezo.zarchiver.io.ZAIO;

import stream.ArchiveStream;

/** One opened archive: its items, reading them, and the commands that change it. */
public final class NArc
{
	private final File file;
	/** "zip", "7z", a streamed archive format such as "tar", or null for one compressed file. */
	private final String format;
	/** The compression around a streamed archive or a single file, or null. */
	private final String compressor;
	private final String password;
	private final ArrayList<NArcItem> items = new ArrayList<>();
	private ZipFile zip;
	private SevenZFile sevenZ;
	private volatile boolean cancelled;

	private NArc(File file, String format, String compressor, String password)
	{
		this.file = file;
		this.format = format;
		this.compressor = compressor;
		this.password = password;
	}

	public static NArc open(String path) throws NArcPasswordException
	{
		return open(path, -1, null);
	}

	/** Opens with the password entered, or the stored one when none was entered. */
	public static NArc open(String path, String storedPassword, String password) throws NArcPasswordException
	{
		return open(path, -1, password != null ? password : storedPassword);
	}

	/** The type is found from the content; null when the file is no archive this engine reads. */
	public static NArc open(String path, int type, Object password) throws NArcPasswordException
	{
		return openAs(path, null, password);
	}

	/** Opens the file as the given format, or as the format its content shows for null. */
	public static NArc openAs(String path, String format, Object password) throws NArcPasswordException
	{
		try
		{
			final File file = path.startsWith("/uri/") ? copyOfUri(path) : new File(path);
			return read(file, format, (String) password);
		}
		catch (NArcPasswordException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** A content URI handed over (a "/uri/" path) is read from a copy. */
	private static File copyOfUri(String path) throws IOException
	{
		final File copy = File.createTempFile("narc", null);
		copy.deleteOnExit();
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(ZAIO.openDescriptor(ZAIO.toUri(path), "r")))
		{
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return copy;
	}

	private static NArc read(File file, String format, String password) throws Exception
	{
		String compressor = null;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			if (format == null)
			{
				try
				{
					compressor = CompressorStreamFactory.detect(in);
					final InputStream inner = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(compressor, in));
					try
					{
						format = ArchiveStreamFactory.detect(inner);
					}
					catch (Exception notArchive)
					{
					}
				}
				catch (Exception notCompressed)
				{
					compressor = null;
					format = ArchiveStreamFactory.detect(in);
				}
			}
			final NArc arc = new NArc(file, format, compressor, password);
			arc.readItems();
			return arc;
		}
	}

	private void readItems() throws Exception
	{
		if ("zip".equals(format) || "jar".equals(format))
		{
			zip = new ZipFile(file, password != null ? password.toCharArray() : null);
			if (!zip.isValidZipFile())
				throw new IOException("not a zip file");
			for (FileHeader h : zip.getFileHeaders())
				items.add(new NArcItem(h.getFileName(), h.getUncompressedSize(), h.getLastModifiedTimeEpoch(), h.isDirectory(), h.isEncrypted(), h));
		}
		else if ("7z".equals(format))
		{
			try
			{
				sevenZ = SevenZFile.builder().setFile(file).setPassword(password != null ? password.toCharArray() : null).get();
			}
			catch (IOException e)
			{
				if (e instanceof PasswordRequiredException || password != null)
					throw new NArcPasswordException();
				throw e;
			}
			for (SevenZArchiveEntry e : sevenZ.getEntries())
				items.add(new NArcItem(e.getName(), e.getSize(), e.getHasLastModifiedDate() ? e.getLastModifiedDate().getTime() : 0, e.isDirectory(), password != null, e));
		}
		else if (format != null)
		{
			try (ArchiveInputStream<?> in = openStream())
			{
				for (ArchiveEntry e = in.getNextEntry(); e != null && !cancelled; e = in.getNextEntry())
					items.add(new NArcItem(e.getName(), e.getSize(), e.getLastModifiedDate().getTime(), e.isDirectory(), false, null));
			}
		}
		else
		{
			long size = 0;
			try (InputStream in = openStream())
			{
				for (long n; (n = in.skip(65536)) > 0 || in.read() >= 0; )
					size += Math.max(n, 1);
			}
			final String name = file.getName();
			final int dot = name.lastIndexOf('.');
			items.add(new NArcItem(dot > 0 ? name.substring(0, dot) : name, size, file.lastModified(), false, false, null));
		}
	}

	/** The archive stream from the start of the file, or the decompressed file when format is null. */
	@SuppressWarnings("unchecked")
	private <T extends InputStream> T openStream() throws Exception
	{
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		if (compressor != null)
			in = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(compressor, in));
		return (T) (format == null ? in : new ArchiveStreamFactory().createArchiveInputStream(format, in));
	}

	public int getItemCount()
	{
		return items.size();
	}

	public NArcItem getItem(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	private int indexOf(String name)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).path.equals(name))
				return i;
		return -1;
	}

	/**
	 * The entry's bytes, by index, or by name when the index is -1; null for a missing entry.
	 * Encrypted entries are read whole here, so a wrong password shows at once.
	 */
	public ArchiveStream openEntry(int index, String name) throws NArcPasswordException, IOException
	{
		final NArcItem item = getItem(index >= 0 ? index : indexOf(name));
		if (item == null || item.dir)
			return null;
		InputStream in = null;
		try
		{
			if (zip != null)
				in = zip.getInputStream((FileHeader) item.ref);
			else if (sevenZ != null)
				in = sevenZ.getInputStream((SevenZArchiveEntry) item.ref);
			else
			{
				in = openStream();
				if (format != null)
					for (ArchiveEntry e = ((ArchiveInputStream<?>) in).getNextEntry(); e != null && !item.path.equals(new NArcItem(e.getName(), 0, 0, false, false, null).path); )
						e = ((ArchiveInputStream<?>) in).getNextEntry();
			}
			if (item.encrypted)
			{
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				in.close();
				in = new ByteArrayInputStream(out.toByteArray());
			}
			return new ArchiveStream(this, in);
		}
		catch (ZipException e)
		{
			if (e.getType() == ZipException.Type.WRONG_PASSWORD || item.encrypted && e.getType() == ZipException.Type.CHECKSUM_MISMATCH)
				throw new NArcPasswordException();
			throw e;
		}
		catch (PasswordRequiredException e)
		{
			throw new NArcPasswordException();
		}
		catch (IOException e)
		{
			if (item.encrypted)
				throw new NArcPasswordException();
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/** The entry's first limit bytes in a descriptor of their own. */
	public ParcelFileDescriptor openEntryDescriptor(int index, Object name, int limit) throws Exception
	{
		final File tmp = File.createTempFile("narc", null);
		try (InputStream in = openEntry(index, (String) name); OutputStream out = new FileOutputStream(tmp))
		{
			final byte[] buf = new byte[limit];
			int n = 0;
			for (int r; n < limit && (r = in.read(buf, n, limit - n)) > 0; )
				n += r;
			out.write(buf, 0, n);
			return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		finally
		{
			tmp.delete();
		}
	}

	public void closeItem(ArchiveStream stream) throws IOException
	{
		if (stream != null)
			stream.close();
	}

	/** Closes the stream, when given, and the archive. */
	public void close(ArchiveStream stream)
	{
		try
		{
			closeItem(stream);
		}
		catch (IOException ignored)
		{
		}
		close();
	}

	public void close()
	{
		try
		{
			if (zip != null)
				zip.close();
			if (sevenZ != null)
				sevenZ.close();
		}
		catch (IOException ignored)
		{
		}
	}

	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Runs a command: fields split at backslashes, the command first, switches starting with '-'.
	 * "u\entry\file" writes the file into the archive as entry; "x\dest[\entry...]" extracts the
	 * entries (all when none are named) into the folder dest, and with the switch -z&lt;path&gt;
	 * the folders of that inner path are left out of the names written. 0 on success.
	 */
	public int runCommand(String command)
	{
		final ArrayList<String> args = new ArrayList<>();
		String inner = null;
		for (String field : command.split("\\\\"))
		{
			if (field.startsWith("-z"))
				inner = field.substring(2);
			else if (!field.isEmpty() && !field.startsWith("-"))
				args.add(field);
		}
		try
		{
			if (args.size() == 3 && "u".equals(args.get(0)))
				update(args.get(1), new File(args.get(2)));
			else if (args.size() >= 2 && "x".equals(args.get(0)))
				extract(new File(args.get(1)), args.subList(2, args.size()), inner);
			else
				return 1;
			return cancelled ? 2 : 0;
		}
		catch (Exception e)
		{
			return 2;
		}
	}

	private void extract(File dest, java.util.List<String> names, String inner) throws Exception
	{
		final String skip = inner == null ? "" : inner.substring(0, inner.lastIndexOf('/') + 1);
		for (NArcItem item : items)
		{
			if (cancelled || item.dir || !names.isEmpty() && !names.contains(item.path) || !item.path.startsWith(skip))
				continue;
			final File out = new File(dest, item.path.substring(skip.length()));
			out.getParentFile().mkdirs();
			try (InputStream in = openEntry(items.indexOf(item), null))
			{
				Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Writes src into the archive as entry, replacing an entry of that name. */
	private void update(String entry, File src) throws Exception
	{
		if (zip != null)
		{
			final ZipParameters params = new ZipParameters();
			params.setFileNameInZip(entry);
			if (password != null)
			{
				params.setEncryptFiles(true);
				params.setEncryptionMethod(EncryptionMethod.AES);
				params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
			}
			zip.addFile(src, params);
			return;
		}
		if (password != null || format != null && !"tar".equals(format) && sevenZ == null)
			throw new IOException("this archive cannot be written");
		final File tmp = new File(file.getPath() + ".tmp");
		if (sevenZ != null)
		{
			try (SevenZOutputFile out = new SevenZOutputFile(tmp))
			{
				for (NArcItem item : items)
				{
					if (item.path.equals(entry))
						continue;
					final SevenZArchiveEntry e = new SevenZArchiveEntry();
					e.setName(item.path);
					e.setDirectory(item.dir);
					e.setLastModifiedDate(new Date(item.time));
					out.putArchiveEntry(e);
					out.write(readItem(item));
					out.closeArchiveEntry();
				}
				out.putArchiveEntry(out.createArchiveEntry(src, entry));
				out.write(Files.readAllBytes(src.toPath()));
				out.closeArchiveEntry();
			}
		}
		else
		{
			OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
			if (compressor != null)
				os = new CompressorStreamFactory().createCompressorOutputStream(compressor, os);
			if (format == null)
			{
				try (OutputStream out = os)
				{
					Files.copy(src.toPath(), out);
				}
			}
			else
			{
				try (TarArchiveOutputStream out = new TarArchiveOutputStream(os))
				{
					out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
					for (NArcItem item : items)
					{
						if (item.path.equals(entry))
							continue;
						final TarArchiveEntry e = new TarArchiveEntry(item.path + (item.dir ? "/" : ""));
						e.setSize(item.dir ? 0 : item.size);
						e.setModTime(item.time);
						out.putArchiveEntry(e);
						out.write(readItem(item));
						out.closeArchiveEntry();
					}
					out.putArchiveEntry(new TarArchiveEntry(src, entry));
					Files.copy(src.toPath(), out);
					out.closeArchiveEntry();
				}
			}
		}
		close();
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private byte[] readItem(NArcItem item) throws Exception
	{
		if (cancelled)
			throw new IOException("cancelled");
		if (item.dir)
			return new byte[0];
		try (InputStream in = openEntry(items.indexOf(item), null))
		{
			return in.readAllBytes();
		}
	}

	/** One item of the archive: a file or folder with its path inside. */
	public static final class NArcItem
	{
		private final String path;
		private final long size;
		public final long time;
		public final boolean dir;
		public final boolean encrypted;
		private final Object ref;

		NArcItem(String path, long size, long time, boolean dir, boolean encrypted, Object ref)
		{
			while (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			this.path = path;
			this.size = size;
			this.time = time;
			this.dir = dir;
			this.encrypted = encrypted;
			this.ref = ref;
		}

		public String getPath()
		{
			return path;
		}

		public long getSize()
		{
			return size;
		}
	}

	/** A password is needed, or the one given is wrong. */
	public static final class NArcPasswordException extends Exception
	{
	}
}
