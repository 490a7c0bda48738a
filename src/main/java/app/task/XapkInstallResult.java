package app.task;

import fs.FileItem;

import worker.ChangeHelper;

/**
 * Result of type 14 of installing an XAPK's expansions: code as ApkInstallHelper.installXapk
 * gives it, or 0 with the message of a bad XAPK.
 */
public final class XapkInstallResult implements ChangeHelper.Result
{
	public final int code;
	public final String message;
	public final FileItem path;

	public XapkInstallResult(int code, String message, FileItem path)
	{
		this.code = code;
		this.message = message;
		this.path = path;
	}

	@Override
	public final int getType()
	{
		return 14;
	}
}
