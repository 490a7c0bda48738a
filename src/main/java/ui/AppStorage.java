package ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.util.Locale;

import settings.Settings;

public final class AppStorage
{
	/** True below API 29, and above it while the app still runs with legacy external storage. */
	public static boolean usesLegacyStorage(Context context)
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
	}

	public static boolean isInMultiWindow(Activity activity)
	{
		return activity.isInMultiWindowMode();
	}

	public static boolean hasWriteAccess(Context context)
	{
		return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/** On a TV the screens draw their own toolbar in place of the action bar. */
	public static boolean hasCustomToolbar(Activity activity)
	{
		return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static boolean isTablet(Activity activity)
	{
		return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Shows icon (the theme's own when null) as the action bar's navigation icon, described by the
	 * string descRes, and returns the theme's own icon.
	 */
	public static Drawable buildNavIcon(Activity activity, Drawable icon, int descRes)
	{
		ActionBar bar = activity.getActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeAsUpIndicator(icon);
			bar.setHomeActionContentDescription(descRes);
		}
		TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
		Drawable d = a.getDrawable(0);
		a.recycle();
		return d;
	}

	/** Lets the action bar's overflow menu show its items' icons. */
	public static void fixOverflowMenu(Menu menu)
	{
		try
		{
			Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
			m.setAccessible(true);
			m.invoke(menu, true);
		}
		catch (Exception e)
		{
			// Menus of other classes keep their look
		}
	}

	public static void tintProgressBar(Activity activity, ProgressBar bar, int color)
	{
		ColorStateList tint = ColorStateList.valueOf(color);
		bar.setProgressTintList(tint);
		bar.setIndeterminateTintList(tint);
	}

	/** Shows context's resources in language, a language tag; an empty one keeps the system's. */
	public static void applyLanguage(Context context, String language)
	{
		if (language.isEmpty())
			return;
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		conf.setLocale(Locale.forLanguageTag(language));
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/** Readies a text screen's window: the soft keyboard shrinks it rather than covering the text. */
	public static void prepare(Activity activity)
	{
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/** Lays the user's theme style over the activity's theme; without force the activity's own attributes stay. */
	public static void applyTheme(Activity activity, boolean force)
	{
		activity.getTheme().applyStyle(Settings.themeStyle, force);
	}
}
