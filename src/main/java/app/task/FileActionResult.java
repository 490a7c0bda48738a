/*
 * A result of type 18 that pairs an integer code with the ParentedFileEntry it applies to.
 */
package app.task;

import entries.ParentedFileEntry;

import worker.ChangeHelper.Result;

public final class FileActionResult implements Result
{

	public final int code;
	public final ParentedFileEntry file;


	public FileActionResult(int code, ParentedFileEntry file)
	{
		this.code = code;
		this.file = file;
	}


	@Override
	public int getType()
	{
		return 18;
	}
}
