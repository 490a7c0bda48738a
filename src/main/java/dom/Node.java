package dom;

/** A node of a parsed XML document, with where it starts in the file. */
public abstract class Node
{
	/** The node's number in document order. */
	public final int id;
	public final int startLine;
	/** The byte offset of the node in the file. */
	public final long startOffset;

	public Node(int id, int startLine, long startOffset)
	{
		this.id = id;
		this.startLine = startLine;
		this.startOffset = startOffset;
	}
}
