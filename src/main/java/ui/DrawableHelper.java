/*
 * Fetches drawables by resource id, optionally through a given theme, and reads one color,
 * drawable or boolean from the context's theme by attribute id. Each attribute reader asks for a
 * one-entry array and recycles it once the value is read.
 */
package ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Drawables by id and theme attribute values.
 */
public final class DrawableHelper
{
	public static Drawable getDrawable(Resources res, Resources.Theme theme, int id)
	{
		return res.getDrawable(id, theme);
	}

	public static Drawable getDrawable(Context context, int id)
	{
		return context.getDrawable(id);
	}

	public static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		// An attribute that is missing or is not a color gives 0, which is also transparent black.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	public static Drawable getAttrDrawable(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		Drawable d = a.getDrawable(0);
		a.recycle();
		return d;
	}

	public static boolean getAttrBoolean(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		boolean b = a.getBoolean(0, false);
		a.recycle();
		return b;
	}
}
