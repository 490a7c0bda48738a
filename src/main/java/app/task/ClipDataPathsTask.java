/*
 * Turns the URIs in a shared ClipData into local FileItem entries on a worker thread. doWork
 * resolves each item's URI to a real path. When PathParser splits a path into an accessible
 * external location, ExternalPaths remaps it. The resulting paths are collected under the "file"
 * scheme into a FileItemListResult.
 */
package app.task;

import android.content.ClipData;

import java.util.ArrayList;

import external.ExternalPaths;
import fs.FileItem;
import ru.dornezo.zarchiver.ZApp;
import storage.PathParser;
import util.DocumentPaths;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class ClipDataPathsTask extends BackgroundTask
{
	public final ClipData clipData;

	public ClipDataPathsTask(int id, ClipData clipData)
	{
		this.clipData = clipData;
	}

	@Override
	public final int getTaskType()
	{
		return 14;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		final ZApp app = ZApp.instance;
		if (app == null)
			return null;

		final int count = clipData.getItemCount();
		final ArrayList<FileItem> array = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
		{
			final ClipData.Item item = clipData.getItemAt(i);

			// Items whose URI resolves to no path are dropped, so the result may hold fewer
			// entries than the clip.
			String path = DocumentPaths.getRealPath(app, item.getUri());
			if (path != null)
			{
				String[] external;
				if ((external = PathParser.split(path)) != null && ExternalPaths.isAccessible(external))
				{
					path = ExternalPaths.toRealPath(path, external[2]);
				}

				array.add(new FileItem("file", path));
			}
		}
		// An empty list gives null rather than an empty result, so when no item resolves nothing
		// is delivered.
		return !array.isEmpty() ? new FileItemListResult(array) : null;
	}
}
