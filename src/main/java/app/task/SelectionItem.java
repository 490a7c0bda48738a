/*
 * A result of type 8 that holds one path and whether it exists, plus mutable state filled in by
 * its handler: count, depth, counter, signature, entry list and cache. The constructor starts
 * state and count at zero and sets the references to null.
 */
package app.task;

import fs.FileItem;
import model.EntryCache;
import entries.EntryList;
import storage.ProviderUtils;
import worker.ChangeHelper;

public final class SelectionItem implements ChangeHelper.Result
{
	public final int code;
	public byte state;
	public final FileItem path;
	public ProviderUtils.VolumeInfo signature;
	public int counter;
	public final boolean exists;
	public int count;
	public int depth;
	public EntryList entryList;
	public EntryCache cache;

	public SelectionItem(int code, FileItem path, boolean exists, int depth)
	{
		this.code = code;
		this.path = path;
		this.exists = exists;
		this.depth = depth;
		this.count = 0;
		this.cache = null;
		this.signature = null;
		this.entryList = null;
		this.state = 0;
	}

	@Override
	public final int getType()
	{
		return 8;
	}
}
