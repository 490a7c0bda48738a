package stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.dornezo.zarchiver.archiver.NArc;

/** The bytes of one archive entry; with closeArchive, closing it closes its archive too. */
public final class ArchiveStream extends FilterInputStream
{
	private final NArc archive;
	public boolean closeArchive;

	public ArchiveStream(NArc archive, InputStream in)
	{
		super(in);
		this.archive = archive;
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		if (closeArchive)
			archive.close();
	}
}
