package ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import settings.Settings;

/**
 * The app's icons by number: -2..13 are the icons a favorite can take, 31 the mark drawn over
 * playable media. One set of system icons serves every icon theme.
 */
public final class IconUtils
{
	private static final int ICON_PLAY = 31;

	private static final int[] FAVORITE_ICONS = {
		android.R.drawable.ic_menu_myplaces, android.R.drawable.star_big_on,
		android.R.drawable.ic_menu_save, android.R.drawable.ic_menu_gallery,
		android.R.drawable.ic_menu_camera, android.R.drawable.ic_media_play,
		android.R.drawable.ic_menu_agenda, android.R.drawable.ic_menu_edit,
		android.R.drawable.ic_menu_upload, android.R.drawable.ic_menu_send,
		android.R.drawable.ic_menu_share, android.R.drawable.ic_menu_manage,
		android.R.drawable.ic_menu_compass, android.R.drawable.ic_menu_mapmode,
		android.R.drawable.ic_menu_recent_history, android.R.drawable.ic_lock_lock
	};

	/** The drawable id of icon number icon (-2..13, or 31). */
	public static int getIconId(int theme, int icon)
	{
		return icon == ICON_PLAY ? android.R.drawable.ic_media_play : FAVORITE_ICONS[icon + 2];
	}

	/** Size code 0, 1, 2, ... gives 16, 24, 32, ... dp, in pixels. */
	public static int getIconSize(int code)
	{
		return Math.round((code + 2) * 8 * Resources.getSystem().getDisplayMetrics().density);
	}

	public static Bitmap getBitmap(Context context, int icon)
	{
		return toBitmap(getIconSize(4), context.getDrawable(getIconId(Settings.getIconTheme(), icon)));
	}

	/** Draws drawable into a new size x size bitmap. */
	public static Bitmap toBitmap(int size, Drawable drawable)
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
