package dom;

import java.util.ArrayList;

import xml.XmlAttribute;

/** An element: its tag name and attributes. */
public class Element extends Node
{
	public String name;
	public final ArrayList<XmlAttribute> attributes = new ArrayList<>();

	public Element(int id, int startLine, long startOffset)
	{
		super(id, startLine, startOffset);
	}

	/** The value of the attribute called name in any namespace, null when the element has none. */
	public String getAttribute(String name)
	{
		for (XmlAttribute attribute : attributes)
			if (name.equals(attribute.name))
				return attribute.value;
		return null;
	}
}
