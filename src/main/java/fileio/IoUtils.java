package fileio;

import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.mozilla.universalchardet.UniversalDetector;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ui.editor.EditableText;

import util.CancelSignal;

public final class IoUtils
{
	/** How a text file was stored: its byte order mark (empty when none), charset and line ends. */
	public static final class TextContent
	{
		public final byte[] bom;
		public final String charset;
		/** True when the lines ended with CR LF; the text then holds LF only. */
		public final boolean crlf;

		public TextContent(byte[] bom, String charset, boolean crlf)
		{
			this.bom = bom;
			this.charset = charset;
			this.crlf = crlf;
		}
	}

	/**
	 * Reads the whole stream into text, decoded in charset; a null charset is taken from the byte
	 * order mark or else detected, plain ASCII counting as UTF-8 so that new characters can be saved.
	 */
	public static TextContent readText(InputStream in, EditableText text, String charset, CancelSignal cancel) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0; )
		{
			if (cancel.isCancelled())
				throw new InterruptedIOException("Cancelled");
			out.write(buf, 0, n);
		}
		final byte[] data = out.toByteArray();
		final String bomCharset = UniversalDetector.detectCharsetFromBOM(data);
		if (charset == null)
		{
			final UniversalDetector detector = new UniversalDetector();
			detector.handleData(data, 0, data.length);
			detector.dataEnd();
			charset = bomCharset != null ? bomCharset : detector.getDetectedCharset();
			if (charset == null || charset.equals("US-ASCII"))
				charset = "UTF-8";
		}
		final int bom = !charset.equals(bomCharset) ? 0 : charset.startsWith("UTF-32") ? 4 : charset.equals("UTF-8") ? 3 : 2;
		final String s = new String(data, bom, data.length - bom, Charset.forName(charset));
		final boolean crlf = s.contains("\r\n");
		text.append(crlf ? s.replace("\r\n", "\n") : s);
		return new TextContent(Arrays.copyOf(data, bom), charset, crlf);
	}

	/**
	 * Writes text as content says it was stored. A file stream that was fileSize bytes long is cut
	 * to the new length, as some providers do not truncate on open.
	 */
	public static void writeText(OutputStream out, CharSequence text, TextContent content, long fileSize) throws IOException
	{
		final String s = content.crlf ? text.toString().replace("\n", "\r\n") : text.toString();
		final byte[] data = s.getBytes(Charset.forName(content.charset));
		out.write(content.bom);
		out.write(data);
		final long length = content.bom.length + data.length;
		if (length < fileSize && out instanceof FileOutputStream)
			((FileOutputStream) out).getChannel().truncate(length);
	}

	/** Closes c, ignoring null and any failure. */
	public static void closeQuietly(AutoCloseable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (Exception ignored)
		{
		}
	}

	/** lstat-based, so a dangling symbolic link exists too. */
	public static boolean pathExists(String path)
	{
		try
		{
			Os.lstat(path);
			return true;
		}
		catch (ErrnoException e)
		{
			return false;
		}
	}

	/** The app's cache folder on shared storage, or the internal one while that is unavailable. */
	public static String getCacheDir()
	{
		File dir = ZApp.appContext.getExternalCacheDir();
		return (dir != null ? dir : ZApp.appContext.getCacheDir()).getAbsolutePath();
	}
}
