/*
 * Carries one FileItem from a background task to the receiver, reported under type 5.
 */
package app.task;

import fs.FileItem;
import worker.ChangeHelper;

public final class PathResult implements ChangeHelper.Result
{
	public final FileItem path;

	public PathResult(FileItem path)
	{
		this.path = path;
	}

	@Override
	public final int getType()
	{
		return 5;
	}
}
