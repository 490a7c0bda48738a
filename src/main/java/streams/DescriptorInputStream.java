package streams;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Reads a descriptor it owns and closes it at the end. A descriptor from a provider may be a pipe,
 * so what is left comes from the size given rather than from the descriptor.
 */
public class DescriptorInputStream extends ParcelFileDescriptor.AutoCloseInputStream
{
	private long left;

	public DescriptorInputStream(ParcelFileDescriptor pfd, long size)
	{
		super(pfd);
		left = size;
	}

	@Override
	public int read() throws IOException
	{
		final int b = super.read();
		if (b >= 0)
			left--;
		return b;
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		final int n = super.read(buffer, offset, count);
		if (n > 0)
			left -= n;
		return n;
	}

	@Override
	public int available()
	{
		return (int) Math.max(0, Math.min(left, Integer.MAX_VALUE));
	}
}
