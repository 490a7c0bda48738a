package model;

import android.net.Uri;

import fs.FileItem;

/**
 * The outcome of resolving one file of a list: its content Uri or its path, or an error message.
 */
public final class OpResult
{
	public final Uri uri;
	public final String path;
	public final FileItem item;
	public final String error;

	public OpResult(Uri uri, String path, FileItem item)
	{
		this.uri = uri;
		this.path = path;
		this.item = item;
		this.error = null;
	}

	public OpResult(String error)
	{
		this.uri = null;
		this.path = null;
		this.item = null;
		this.error = error;
	}
}
