package vector;

/**
 * The attributes each element of a vector drawable is read with, in the order of the indexes the
 * reader asks for: their names, and their ids in Android's resources.
 */
public final class VectorStyleable
{
	public static final String[] vectorAttrs = {"name", "height", "width", "alpha", "viewportWidth", "viewportHeight"};
	public static final int[] vectorIds = ids(vectorAttrs);
	public static final String[] pathAttrs = {"name", "fillColor", "pathData", "strokeColor", "strokeWidth", "trimPathStart", "trimPathEnd",
			"trimPathOffset", "strokeLineCap", "strokeLineJoin", "strokeMiterLimit", "strokeAlpha", "fillAlpha", "fillType"};
	public static final int[] pathIds = ids(pathAttrs);
	public static final String[] groupAttrs = {"name", "pivotX", "pivotY", "scaleX", "scaleY", "rotation", "translateX", "translateY"};
	public static final int[] groupIds = ids(groupAttrs);
	public static final String[] clipPathAttrs = {"name", "pathData"};
	public static final int[] clipPathIds = ids(clipPathAttrs);

	private static int[] ids(String[] names)
	{
		final int[] ids = new int[names.length];
		try
		{
			for (int i = 0; i < names.length; i++)
				ids[i] = android.R.attr.class.getField(names[i]).getInt(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		return ids;
	}
}
