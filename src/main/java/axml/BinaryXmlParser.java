package axml;

import android.util.TypedValue;

import arsc.ResourceTable;

import dom.Element;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;

import xml.XmlAttribute;

/**
 * Reads compiled XML (as aapt writes it into an APK) start tag by start tag, handing each element
 * with its attributes to the handler. With a resource table, references are resolved to their
 * values: a file path, a string or "#aarrggbb"; without one they stay "@id".
 */
public final class BinaryXmlParser
{
	public interface Handler
	{
		void onElement(Element element);
	}

	private final ByteBuffer buf;
	private final ResourceTable resources;
	/** The language that references to strings are resolved for. */
	public Locale locale;
	public Handler handler;

	public BinaryXmlParser(ByteBuffer buf, ResourceTable resources)
	{
		this.buf = buf.order(ByteOrder.LITTLE_ENDIAN);
		this.resources = resources;
	}

	private static String string(String[] strings, int index)
	{
		return index < 0 || strings == null ? null : strings[index];
	}

	public void parse()
	{
		String[] strings = null;
		final HashMap<String, String> prefixes = new HashMap<>();
		int id = 0;
		for (int pos = buf.getShort(2); pos + 8 <= buf.limit(); pos += buf.getInt(pos + 4))
		{
			final short type = buf.getShort(pos);
			if (type == 0x0001)
				strings = ResourceTable.readStrings(buf, pos);
			else if (type == 0x0100)
				prefixes.put(string(strings, buf.getInt(pos + 20)), string(strings, buf.getInt(pos + 16)));
			else if (type == 0x0102 && handler != null)
				handler.onElement(readElement(pos, id++, strings, prefixes));
		}
	}

	private Element readElement(int pos, int id, String[] strings, HashMap<String, String> prefixes)
	{
		final Element element = new Element(id, buf.getInt(pos + 8), pos);
		element.name = string(strings, buf.getInt(pos + 20));
		final int size = buf.getShort(pos + 26);
		for (int i = 0, at = pos + 16 + buf.getShort(pos + 24); i < buf.getShort(pos + 28); i++, at += size)
		{
			final XmlAttribute attribute = new XmlAttribute();
			attribute.namespace = string(strings, buf.getInt(at));
			attribute.prefix = prefixes.get(attribute.namespace);
			attribute.name = string(strings, buf.getInt(at + 4));
			final int type = buf.get(at + 15) & 0xff;
			final int data = buf.getInt(at + 16);
			final ResourceTable.Value value = type == TypedValue.TYPE_REFERENCE && resources != null ? resources.resolve(data, locale) : null;
			attribute.value = value != null ? value.toString() : type == TypedValue.TYPE_STRING ? string(strings, data) : TypedValue.coerceToString(type, data);
			attribute.parent = element;
			element.attributes.add(attribute);
		}
		return element;
	}
}
