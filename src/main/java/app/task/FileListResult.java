/*
 * Carries a list of File objects from a background task to the receiver, reported under type 1.
 */
package app.task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import worker.ChangeHelper;

public final class FileListResult implements ChangeHelper.Result
{
	public final List<File> files;

	public FileListResult(ArrayList<File> files)
	{
		this.files = files;
	}

	@Override
	public final int getType()
	{
		return 1;
	}
}
