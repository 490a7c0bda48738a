/*
 * Draws a parsed vector image by walking its group tree. draw maps the viewport onto the bounds,
 * and each group composes its localMatrix with its parent's. Clip paths narrow the canvas clip,
 * and full paths are filled and stroked with a new Paint each. The drawable's alpha is multiplied
 * with the renderer's rootAlpha, and the color filter is set on every paint.
 */
package vector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A vector drawable read from an APK: groups of paths and clip paths in a viewport, drawn scaled to
 * the bounds. Trimming of paths is not drawn.
 */
public class VectorIcon extends Drawable
{
	public final VectorState state = new VectorState();
	private int alpha = 255;
	private ColorFilter colorFilter;

	public static class VectorState
	{
		public Renderer renderer;
		public int changingConfigurations;
		public boolean cacheDirty;
	}

	public static class Renderer
	{
		public float viewportWidth;
		public float viewportHeight;
		public float baseWidth;
		public float baseHeight;
		public int rootAlpha = 255;
		public String rootName;
		/** The named groups and paths, by name. */
		public final HashMap<String, Object> targets = new HashMap<>();
		public final Group rootGroup = new Group();
	}

	public static class Group
	{
		/** Groups and paths, drawn in order; a clip path clips what follows it in the group. */
		public final ArrayList<Object> children = new ArrayList<>();
		public final Matrix localMatrix = new Matrix();
		public float rotate;
		public float pivotX;
		public float pivotY;
		public float scaleX = 1;
		public float scaleY = 1;
		public float translateX;
		public float translateY;
		public String groupName;
		public int changingConfigurations;
	}

	public static class PathBase
	{
		/** In viewport units. */
		public Path nodes;
		public String pathName;
		public int changingConfigurations;
	}

	public static class ClipPath extends PathBase
	{
	}

	public static class FullPath extends PathBase
	{
		public int fillColor;
		public float fillAlpha = 1;
		/** 0 non-zero winding, 1 even-odd. */
		public int fillType;
		public int strokeColor;
		public float strokeAlpha = 1;
		public float strokeWidth;
		public float strokeMiterLimit = 4;
		public Paint.Cap strokeLineCap = Paint.Cap.BUTT;
		public Paint.Join strokeLineJoin = Paint.Join.MITER;
		public float trimPathStart;
		public float trimPathEnd = 1;
		public float trimPathOffset;
	}

	@Override
	public void draw(Canvas canvas)
	{
		final Renderer r = state.renderer;
		final Rect bounds = getBounds();
		if (r == null || bounds.isEmpty())
			return;
		final Matrix matrix = new Matrix();
		// Example: 48x48 bounds on a 24x24 viewport give a scale of 2. postTranslate applies the
		// shift after scaling, so bounds.left and top are added in pixels.
		matrix.setScale(bounds.width() / r.viewportWidth, bounds.height() / r.viewportHeight);
		matrix.postTranslate(bounds.left, bounds.top);
		// Both alphas run 0..255, so dividing their product by 255*255 gives a fraction: 255 and
		// 128 give about 0.5.
		drawGroup(canvas, r.rootGroup, matrix, r.rootAlpha * alpha / (255f * 255f));
	}

	private void drawGroup(Canvas canvas, Group group, Matrix parent, float alpha)
	{
		// The local matrix comes first and the parent's after it, so child coordinates go into the
		// parent's space and then on to pixels.
		final Matrix matrix = new Matrix(group.localMatrix);
		matrix.postConcat(parent);
		// Clips taken in the loop are undone by the restore at the end. A clip path therefore
		// limits only its later siblings and their subgroups, not what follows this group in its
		// parent.
		canvas.save();
		for (Object child : group.children)
		{
			if (child instanceof Group)
			{
				drawGroup(canvas, (Group) child, matrix, alpha);
				continue;
			}
			final PathBase node = (PathBase) child;
			if (node.nodes == null)
				continue;
			final Path path = new Path();
			// The node's path stays in viewport units and only a transformed copy is drawn, so one
			// node serves any size.
			node.nodes.transform(matrix, path);
			// mapRadius(1) is the matrix's mean scale, which turns the stroke width from viewport
			// units into pixels.
			if (node instanceof FullPath)
				drawPath(canvas, (FullPath) node, path, matrix.mapRadius(1), alpha);
			else
				canvas.clipPath(path);
		}
		canvas.restore();
	}

	private void drawPath(Canvas canvas, FullPath p, Path path, float scale, float alpha)
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter(colorFilter);
		path.setFillType(p.fillType == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
		// Color 0 means no fill at all. The fill's alpha is the color's alpha times fillAlpha
		// times the drawable's, so 255 * 0.5 * 1 rounds to 128.
		if (p.fillColor != 0)
		{
			paint.setColor(p.fillColor);
			paint.setAlpha(Math.round(Color.alpha(p.fillColor) * p.fillAlpha * alpha));
			canvas.drawPath(path, paint);
		}
		// The paint used for the fill is switched to stroke style here; a stroke needs a nonzero
		// color and a positive width.
		if (p.strokeColor != 0 && p.strokeWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(p.strokeColor);
			paint.setAlpha(Math.round(Color.alpha(p.strokeColor) * p.strokeAlpha * alpha));
			paint.setStrokeWidth(p.strokeWidth * scale);
			paint.setStrokeCap(p.strokeLineCap);
			paint.setStrokeJoin(p.strokeLineJoin);
			paint.setStrokeMiter(p.strokeMiterLimit);
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		this.colorFilter = colorFilter;
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
