/*
 * Turns the attribute text that AttributeResolver gathers into numbers, colors and device pixels,
 * by index.
 */
package apk;

import android.content.res.Resources;
import android.util.TypedValue;

import java.util.Arrays;

/**
 * Attribute values as text, the way Android writes them ("1.5", "24.0dip", "#ff00ff00", "2"); each
 * getter gives def for a missing or unreadable one.
 */
public final class ResolvedAttributes
{
	private static final String[] UNITS = {"px", "dip", "sp", "pt", "in", "mm"};
	private final String[] values;

	public ResolvedAttributes(String[] values)
	{
		this.values = values;
	}

	public String getString(int index)
	{
		return values[index];
	}

	public float getFloat(float def, int index)
	{
		// A null value throws NullPointerException here, which is also caught, so a missing
		// attribute gives def.
		try
		{
			return Float.parseFloat(values[index]);
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	public int getInt(int index, int def)
	{
		try
		{
			return Integer.decode(values[index]);
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	public int getColor(int index, int def)
	{
		final String value = values[index];
		// Parsed as a long so that alpha above 7f fits; "#ff00ff00" gives 4278255360, and the cast
		// keeps its 32 bits as the ARGB int.
		return value != null && value.startsWith("#") ? (int) Long.parseLong(value.substring(1), 16) : def;
	}

	/** A dimension in pixels of the device. */
	public float getDimension(float def, int index)
	{
		final String value = values[index];
		// Trailing letters are the unit: "24.0dip" splits at 4 into 24.0 and "dip", index 1 in
		// UNITS, whose order matches TypedValue's unit codes.
		int unit = value == null ? -1 : value.length();
		while (unit > 0 && Character.isLetter(value.charAt(unit - 1)))
			unit--;
		final int kind = unit < 0 ? -1 : Arrays.asList(UNITS).indexOf(value.substring(unit));
		return kind < 0 ? def : TypedValue.applyDimension(kind, Float.parseFloat(value.substring(0, unit)), Resources.getSystem().getDisplayMetrics());
	}
}
