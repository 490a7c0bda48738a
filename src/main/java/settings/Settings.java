package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Menu;

import java.util.ArrayList;

import common.ArchiveUtils;

/**
 * The app's settings, kept in the "settings" SharedPreferences and read into these fields by load.
 */
public final class Settings
{
	private static final String PREFS = "settings";

	/** Option bits, e.g. 32 "root warning not shown again", 0x300000 what opening a file does. */
	public static int flags;
	/** The shell RootShell opens: 0 a plain sh, 2 the privileged process server's sh, otherwise su. */
	public static int rootMode;
	/** The primary shared storage folder. */
	public static String storageRoot;
	/** The folder each panel starts in. */
	public static String[] homePaths;
	public static int statusBarColorMode;
	public static int themeStyle;
	private static int iconTheme;
	private static int threadCount;
	/** Editor bits: 0xf font family, 0x10 word wrap, 0x20 line numbers, 0x40 syntax detection. */
	public static int editorFlags;
	public static int editorFontSize;
	public static String language;
	/** The main list's row layout, sort mode (as ArchiveUtil.applySort reads it) and hidden files shown. */
	public static int listLayout;
	public static int sortMode;
	public static boolean showHidden;
	/** The favorite folders: name, icon number (as IconUtils takes it) and path of each. */
	public static final ArrayList<String[]> favorites = new ArrayList<>();

	private static boolean loaded;
	private static boolean menuStale;

	private static SharedPreferences prefs(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Reads every setting from prefs, or from the app's settings when prefs is null. Without reload,
	 * settings that are already loaded are kept.
	 */
	public static void load(Context ctx, boolean reload, SharedPreferences prefs)
	{
		if (loaded && !reload)
			return;
		if (prefs == null)
			prefs = prefs(ctx);
		String storage = storageRoot = prefs.getString("storageRoot", Environment.getExternalStorageDirectory().getAbsolutePath());
		flags = prefs.getInt("flags", 0);
		rootMode = prefs.getInt("rootMode", 0);
		homePaths = new String[] {prefs.getString("home0", storage), prefs.getString("home1", storage)};
		statusBarColorMode = prefs.getInt("statusBarColorMode", 0);
		themeStyle = prefs.getInt("themeStyle", android.R.style.Theme_DeviceDefault);
		iconTheme = prefs.getInt("iconTheme", 0);
		threadCount = prefs.getInt("threadCount", 0);
		editorFlags = prefs.getInt("editorFlags", 0);
		editorFontSize = prefs.getInt("editorFontSize", 16);
		language = prefs.getString("language", "");
		listLayout = prefs.getInt("listLayout", 0);
		sortMode = prefs.getInt("sortMode", 0);
		showHidden = prefs.getBoolean("showHidden", false);
		favorites.clear();
		for (String line : prefs.getString("favorites", "").split("\n"))
			if (!line.isEmpty())
				favorites.add(line.split("\t", 3));
		loaded = true;
		menuStale = true;
	}

	/** True when every bit of flag is set in flags. */
	public static boolean hasFlag(int flag)
	{
		return ArchiveUtils.hasFlag(flags, flag);
	}

	/** Sets flag in flags and stores it. */
	public static void setFlag(Context ctx, int flag)
	{
		flags |= flag;
		prefs(ctx).edit().putInt("flags", flags).apply();
		menuStale = true;
	}

	/**
	 * Stores the editor view options. A negative family or size keeps the current one.
	 */
	public static void saveEditor(Context ctx, int family, int fontSize, boolean wordWrap, boolean lineNumbers)
	{
		int f = editorFlags & ~0x3f;
		f |= family >= 0 ? family & 0xf : editorFlags & 0xf;
		if (wordWrap)
			f |= 0x10;
		if (lineNumbers)
			f |= 0x20;
		editorFlags = f;
		if (fontSize >= 0)
			editorFontSize = fontSize;
		prefs(ctx).edit().putInt("editorFlags", editorFlags).putInt("editorFontSize", editorFontSize).apply();
		menuStale = true;
	}

	/** Stores the main list's view options. */
	public static void saveView(Context ctx, int layout, int sort, boolean hidden)
	{
		listLayout = layout;
		sortMode = sort;
		showHidden = hidden;
		prefs(ctx).edit().putInt("listLayout", layout).putInt("sortMode", sort).putBoolean("showHidden", hidden).apply();
	}

	/** Adds a favorite folder and stores the list. */
	public static void addFavorite(Context ctx, String name, int icon, String path)
	{
		favorites.add(new String[] {name, String.valueOf(icon), path});
		final StringBuilder all = new StringBuilder();
		for (String[] f : favorites)
			all.append(String.join("\t", f)).append('\n');
		prefs(ctx).edit().putString("favorites", all.toString()).apply();
	}

	/** True once after settings were loaded or changed, so a menu built before then is rebuilt. */
	public static boolean needsMenuRefresh(Menu menu)
	{
		boolean stale = menuStale;
		menuStale = false;
		return stale;
	}

	public static boolean isRootEnabled()
	{
		return rootMode != 0;
	}

	/** Paths outside the primary shared storage need the root shell, when one is set. */
	public static boolean needsRoot(String path)
	{
		String storage = storageRoot;
		return isRootEnabled() && !(path.equals(storage) || path.startsWith(ArchiveUtils.addTrailingSlash(storage)));
	}

	public static int getIconTheme()
	{
		return iconTheme;
	}

	/** The archiver's thread count; 0 leaves it to the archiver. */
	public static int getThreadCount()
	{
		return threadCount;
	}
}
