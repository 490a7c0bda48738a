package app.install;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AdaptiveIconDrawable;

import ui.IconUtils;

/** Pictures for previews. */
public final class BitmapUtils
{
	/**
	 * Decodes a picture sampled down by a power of two while its shorter side stays at least
	 * maxSize; null when data is no picture. tempBuf, when given, is the decoder's work buffer.
	 */
	public static Bitmap decodeThumbnail(byte[] data, int maxSize, byte[] tempBuf)
	{
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTempStorage = tempBuf;
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = Math.min(opts.outWidth, opts.outHeight) / maxSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** The bitmap turned clockwise by degrees. */
	public static Bitmap rotate(Bitmap bitmap, int degrees)
	{
		final Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The icon drawn in its mask on a size x size bitmap. */
	public static Bitmap adaptiveToBitmap(AdaptiveIconDrawable icon, int size)
	{
		return IconUtils.toBitmap(size, icon);
	}
}
