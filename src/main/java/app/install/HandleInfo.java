package app.install;

/**
 * An entry's match in a back-end's hash index.
 */
public final class HandleInfo
{
	public final int index;

	public HandleInfo(int index)
	{
		this.index = index;
	}
}
