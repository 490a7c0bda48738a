package xml;

import dom.Node;

/**
 * Node subclass for an attribute that only passes its id, start line and start offset to Node.
 */
public final class XmlAttributeImpl extends Node
{
	public XmlAttributeImpl(int id, int startLine, long startOffset)
	{
		super(id, startLine, startOffset);
	}
}
