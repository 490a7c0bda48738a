/*
 * Filename filter that accepts every name except those ending in .hash, so directory listings skip
 * sidecar files.
 */
package app.task;

import java.io.File;
import java.io.FilenameFilter;

public final class StaleCacheFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		return !name.endsWith(".hash");
	}
}
