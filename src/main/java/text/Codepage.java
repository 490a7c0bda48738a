package text;

import java.nio.charset.Charset;

/** A character set that names in an archive, or a text, are read with. */
public final class Codepage
{
	public final Charset charset;

	public Codepage(Charset charset)
	{
		this.charset = charset;
	}
}
