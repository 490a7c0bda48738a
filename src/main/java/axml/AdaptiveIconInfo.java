package axml;

import dom.Element;

/**
 * The layers of an adaptive icon file: each a file path in the APK, or a color as "rrggbb" with
 * alpha, in hex. Both stay null for other files.
 */
public final class AdaptiveIconInfo implements BinaryXmlParser.Handler
{
	public String foreground;
	public String background;

	@Override
	public void onElement(Element element)
	{
		String drawable = element.getAttribute("drawable");
		if (drawable != null && drawable.startsWith("#"))
			drawable = drawable.substring(1);
		if ("foreground".equals(element.name))
			foreground = drawable;
		else if ("background".equals(element.name))
			background = drawable;
	}
}
