package arsc;

import android.util.TypedValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * An APK's resource table (resources.arsc): the plain values of each resource id in each
 * configuration. Styles and other bag values are left out.
 */
public final class ResourceTable
{
	/** One value of a resource in one configuration. */
	public static final class Value
	{
		/** The configuration's language, "" for any. */
		public final String language;
		/** The configuration's density: 0 for any, 0xfffe for any density (vector files). */
		public final int density;
		public final int type;
		public final int data;
		/** The text of a string value, such as a file path. */
		public final String string;

		Value(String language, int density, int type, int data, String string)
		{
			this.language = language;
			this.density = density;
			this.type = type;
			this.data = data;
			this.string = string;
		}

		/** The value as Android gives it as text: "@id" for a reference, "#aarrggbb" for a color. */
		@Override
		public String toString()
		{
			return type == TypedValue.TYPE_STRING ? string : TypedValue.coerceToString(type, data);
		}
	}

	private final HashMap<Integer, List<Value>> values = new HashMap<>();

	public ResourceTable(ByteBuffer buf)
	{
		buf.order(ByteOrder.LITTLE_ENDIAN);
		String[] strings = null;
		for (int pos = buf.getShort(2); pos + 8 <= buf.limit(); pos += buf.getInt(pos + 4))
		{
			if (buf.getShort(pos) == 0x0001)
				strings = readStrings(buf, pos);
			else if (buf.getShort(pos) == 0x0200)
				readPackage(buf, pos, strings);
		}
	}

	/** The strings of the string pool chunk at pos, UTF-8 or UTF-16. */
	public static String[] readStrings(ByteBuffer buf, int pos)
	{
		final String[] out = new String[buf.getInt(pos + 8)];
		final boolean utf8 = (buf.getInt(pos + 16) & 0x100) != 0;
		for (int i = 0; i < out.length; i++)
		{
			int p = pos + buf.getInt(pos + 20) + buf.getInt(pos + buf.getShort(pos + 2) + 4 * i);
			if (utf8)
			{
				p += (buf.get(p) & 0x80) != 0 ? 2 : 1;
				int len = buf.get(p++) & 0xff;
				if ((len & 0x80) != 0)
					len = (len & 0x7f) << 8 | buf.get(p++) & 0xff;
				final byte[] b = new byte[len];
				buf.get(p, b);
				out[i] = new String(b, StandardCharsets.UTF_8);
			}
			else
			{
				int len = buf.getShort(p) & 0xffff;
				if ((len & 0x8000) != 0)
				{
					len = (len & 0x7fff) << 16 | buf.getShort(p + 2) & 0xffff;
					p += 2;
				}
				final char[] c = new char[len];
				for (int k = 0; k < len; k++)
					c[k] = buf.getChar(p + 2 + 2 * k);
				out[i] = new String(c);
			}
		}
		return out;
	}

	private void readPackage(ByteBuffer buf, int start, String[] strings)
	{
		final int pkg = buf.getInt(start + 8);
		for (int pos = start + buf.getShort(start + 2); pos < start + buf.getInt(start + 4); pos += buf.getInt(pos + 4))
		{
			// A type chunk of offsets in full (no sparse or 16-bit offsets): one configuration of one type
			if (buf.getShort(pos) != 0x0201 || buf.get(pos + 9) != 0)
				continue;
			final int config = pos + 20;
			final String language = new String(new byte[] {buf.get(config + 8), buf.get(config + 9)}, StandardCharsets.ISO_8859_1).replace("\0", "");
			final int density = buf.getShort(config + 14) & 0xffff;
			final int entries = pos + buf.getInt(pos + 16);
			for (int i = 0; i < buf.getInt(pos + 12); i++)
			{
				final int offset = buf.getInt(pos + buf.getShort(pos + 2) + 4 * i);
				// No entry in this configuration, or a bag value
				if (offset == -1 || (buf.getShort(entries + offset + 2) & 1) != 0)
					continue;
				final int value = entries + offset + buf.getShort(entries + offset);
				final int type = buf.get(value + 3) & 0xff;
				final int data = buf.getInt(value + 4);
				values.computeIfAbsent(pkg << 24 | (buf.get(pos + 8) & 0xff) << 16 | i, k -> new ArrayList<>())
						.add(new Value(language, density, type, data, type == TypedValue.TYPE_STRING ? strings[data] : null));
			}
		}
	}

	/** The values of id in every configuration. */
	public List<Value> getValues(int id)
	{
		return values.getOrDefault(id, Collections.emptyList());
	}

	/**
	 * The value of id for the locale (or for any language), of the highest density, with references
	 * followed; null when it has none.
	 */
	public Value resolve(int id, Locale locale)
	{
		for (int depth = 0; depth < 10; depth++)
		{
			Value best = null;
			for (Value v : getValues(id))
				if ((v.language.isEmpty() || locale != null && v.language.equals(locale.getLanguage()))
						&& (best == null || best.language.length() < v.language.length()
						|| best.language.equals(v.language) && best.density < v.density))
					best = v;
			if (best == null || best.type != TypedValue.TYPE_REFERENCE)
				return best;
			id = best.data;
		}
		return null;
	}
}
