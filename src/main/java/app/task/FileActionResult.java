package app.task;

import entries.FileEntry2;

import worker.ChangeHelper.Result;

public final class FileActionResult implements Result
{

	public final int code;
	public final FileEntry2 file;


	public FileActionResult(int code, FileEntry2 file)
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
