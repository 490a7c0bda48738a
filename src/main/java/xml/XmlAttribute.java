package xml;

import dom.Element;

/**
 * Holds one XML attribute's namespace, name, value, prefix and owning element, though toString
 * shows only the name and namespace.
 */
public final class XmlAttribute
{
	public String namespace;

	public String name;

	public String value;

	public String prefix;

	public Element parent;

	@Override public final String toString()
	{
		return "Attribute{" +
			   "name='" + name + '\'' +
			   ", namespace='" + namespace + '\'' +
			   '}';
	}
}
