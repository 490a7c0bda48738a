package common;

import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** The title, author, series, genre and cover of an e-book: FB2, or EPUB. */
public final class MetadataReader
{
	private final int flags;
	private final String[] fields = new String[4];
	/** The cover picture's bytes, when flag 1 asked for it and the book has one. */
	public byte[] thumbnail;

	/** flags 1: read the cover picture too. */
	public MetadataReader(int flags)
	{
		this.flags = flags;
	}

	/** 0 author, 1 series, 2 title, 3 genre; null when the book names none. */
	public String getField(int index)
	{
		return fields[index];
	}

	/** Reads a book of the type ext, "fb2" or "epub"; other types give nothing. With close, in is closed after. */
	public void read(InputStream in, String ext, boolean close) throws IOException, XmlPullParserException
	{
		try
		{
			if ("fb2".equals(ext))
				readFb2(parser(in));
			else if ("epub".equals(ext))
				readEpub(new ZipInputStream(in));
		}
		finally
		{
			if (close)
				in.close();
		}
	}

	private static XmlPullParser parser(InputStream in) throws XmlPullParserException
	{
		final XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		return p;
	}

	/** The local name of the tag, without its prefix. */
	private static String tag(XmlPullParser p)
	{
		return p.getName().substring(p.getName().indexOf(':') + 1);
	}

	/** The value of the attribute whose local name is name, null when none. */
	private static String attr(XmlPullParser p, String name)
	{
		for (int i = 0; i < p.getAttributeCount(); i++)
			if (p.getAttributeName(i).substring(p.getAttributeName(i).indexOf(':') + 1).equals(name))
				return p.getAttributeValue(i);
		return null;
	}

	private void set(int index, String value)
	{
		if (fields[index] == null && value != null && !value.trim().isEmpty())
			fields[index] = value.trim();
	}

	/** The book's own data is in title-info; the cover is a binary the coverpage's image names. */
	private void readFb2(XmlPullParser p) throws IOException, XmlPullParserException
	{
		boolean titleInfo = false;
		String cover = null, first = "";
		for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next())
		{
			if (ev == XmlPullParser.END_TAG && "title-info".equals(tag(p)))
				titleInfo = false;
			if (ev != XmlPullParser.START_TAG)
				continue;
			final String tag = tag(p);
			if ("title-info".equals(tag))
				titleInfo = true;
			else if (titleInfo && "book-title".equals(tag))
				set(2, p.nextText());
			else if (titleInfo && "genre".equals(tag))
				set(3, p.nextText());
			else if (titleInfo && "first-name".equals(tag))
				first = p.nextText();
			else if (titleInfo && "last-name".equals(tag))
				set(0, first + " " + p.nextText());
			else if (titleInfo && "sequence".equals(tag))
				set(1, attr(p, "name"));
			else if (titleInfo && "image".equals(tag) && cover == null)
				cover = attr(p, "href");
			else if ("binary".equals(tag) && cover != null && cover.equals("#" + attr(p, "id")) && (flags & 1) != 0)
				thumbnail = Base64.decode(p.nextText(), Base64.DEFAULT);
		}
	}

	/** container.xml names the package file, which holds the data and names the cover picture. */
	private void readEpub(ZipInputStream zip) throws IOException, XmlPullParserException
	{
		final HashMap<String, byte[]> files = new HashMap<>();
		for (ZipEntry e; (e = zip.getNextEntry()) != null; )
			if (!e.getName().matches(".*\\.(x?html?|css)"))
				files.put(e.getName(), zip.readAllBytes());
		final byte[] container = files.get("META-INF/container.xml");
		String opf = null;
		for (XmlPullParser p = container == null ? null : parser(new ByteArrayInputStream(container)); opf == null && p != null && p.next() != XmlPullParser.END_DOCUMENT; )
			if (p.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(tag(p)))
				opf = attr(p, "full-path");
		final byte[] data = opf == null ? null : files.get(opf);
		if (data == null)
			return;
		final XmlPullParser p = parser(new ByteArrayInputStream(data));
		final HashMap<String, String> items = new HashMap<>();
		String coverId = null, cover = null;
		for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next())
		{
			if (ev != XmlPullParser.START_TAG)
				continue;
			final String tag = tag(p);
			if ("title".equals(tag))
				set(2, p.nextText());
			else if ("creator".equals(tag))
				set(0, p.nextText());
			else if ("subject".equals(tag))
				set(3, p.nextText());
			else if ("meta".equals(tag) && "calibre:series".equals(attr(p, "name")))
				set(1, attr(p, "content"));
			else if ("meta".equals(tag) && "cover".equals(attr(p, "name")))
				coverId = attr(p, "content");
			else if ("item".equals(tag))
			{
				items.put(attr(p, "id"), attr(p, "href"));
				if (String.valueOf(attr(p, "properties")).contains("cover-image"))
					cover = attr(p, "href");
			}
		}
		if (cover == null)
			cover = items.get(coverId);
		if (cover != null && (flags & 1) != 0)
			thumbnail = files.get(URI.create(opf).resolve(cover).getPath());
	}
}
