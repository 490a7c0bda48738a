/*
 * Carries a list of file items back from a background task as a result of type 20.
 */
package app.task;

import java.util.ArrayList;

import fs.FileItem;

import worker.ChangeHelper.Result;

public final class FileItemListResult implements Result
{

	public final ArrayList<FileItem> files;


	public FileItemListResult(ArrayList<FileItem> files)
	{
		this.files = files;
	}


	@Override
	public int getType()
	{
		return 20;
	}
}
