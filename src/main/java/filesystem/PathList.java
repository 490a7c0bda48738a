/*
 * Presents a list of names under one base folder as a flat FileList, mapping each index to
 * basePath joined with names at that index. The names list is kept, not copied, and remove mutates
 * it, so indices above a removed one shift down. getIndex returns the flags given to the
 * constructor.
 */
package filesystem;

import android.content.Context;
import android.net.Uri;

import common.ArchiveUtils;

import model.OpResult;

import fs.FileItem;
import fs.FileList;

import java.util.ArrayList;

import ru.dornezo.zarchiver.provider.FileProvider;

public final class PathList implements FileList {
	public final ArrayList<String> names;
	public final int flags;
	public final String basePath;
	
	public PathList(final ArrayList<String> names, final String basePath,
					final int flags) {
		this.names = names;
		this.flags = flags;
		this.basePath = basePath;
	}
	
	@Override
	public FileItem getFolder() {
		// The folder of every entry is basePath itself.
		return new FileItem(basePath);
	}
	
	@Override
	public OpResult getFileItem(int index) {
		final String name = names.get(index);
		final String path = ArchiveUtils.joinPath(basePath, name);
		// A null join result is turned into an immediate NullPointerException.
		if (path == null) {
			throw new NullPointerException("Path must not be null");
		}
		// The result carries only the joined path; its other two fields are null.
		return new OpResult(null, path, null);
	}
	
	@Override
	public String getName(int index) {
		return names.get(index);
	}
	
	@Override
	public int getIndex() {
		return flags;
	}
	
	@Override
	public boolean isFlat() {
		return true;
	}
	
	@Override
	public int getCount() {
		return names.size();
	}
	
	@Override
	public Uri getUri(Context context, int index) {
		final String name = names.get(index);
		return FileProvider.getUriForPath(ArchiveUtils.joinPath(basePath, name));
	}
	
	@Override
	public boolean remove(int index) {
		// Always succeeds; entries after index move down one place.
		names.remove(index);
		return true;
	}
}
