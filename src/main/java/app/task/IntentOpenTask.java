/*
 * Works out what to show when the app is started by an Intent: a shortcut target, a folder, an
 * archive to browse, or the folder holding a file. doWork builds an OpenResult and fills its
 * target, path and done fields. It decides from the intent's categories and extras, the given URI
 * and Settings.flags. When nothing resolves, it can fall back to the home path at index.
 */
package app.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import common.ArchiveUtils;
import external.ExternalPaths;
import fs.FileItem;
import ru.dornezo.zarchiver.io.ZAIO;
import settings.Settings;
import storage.PathParser;
import util.DocumentPaths;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class IntentOpenTask extends BackgroundTask
{
	public final int index;
	public final Intent intent;
	public final Uri uri;
	public final boolean readOnly;
	public final boolean fallbackToBase;
	public IntentOpenTask(int index, Intent intent, Uri uri, boolean readOnly, boolean fallbackToBase)
	{
		this.index = index;
		this.intent = intent;
		this.uri = uri;
		this.readOnly = readOnly;
		this.fallbackToBase = fallbackToBase;
	}

	@Override
	public final int getTaskType()
	{
		return 12;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		final OpenResult result = new OpenResult(index, readOnly);
		final Intent intent = this.intent;

		// Shortcut intents bypass URI handling entirely, and the result is returned even when the
		// "shrtct" extra is absent and target is null.
		if ((intent.getCategories() != null && intent.getCategories().contains("ZA_SHORTCUT")))
		{
			final String shrtct = intent.getStringExtra("shrtct");
			result.target = shrtct != null ? new FileItem(shrtct) : null;
			return result;
		}

		final Uri uri = this.uri;
		String path;
		if (uri != null)
		{
			final boolean isFileScheme = "file".equals(uri.getScheme());
			// Non-file URIs whose intent authority ends in "archive" skip path resolution and go
			// straight to ZAIO.resolveUri below.
			if (!isFileScheme && intent.getData() != null && intent.getData().getAuthority() != null && intent.getData().getAuthority().endsWith("archive"))
				path = null;
			else
			{
				path = DocumentPaths.getRealPath(null, uri);

				if (path == null)
					path = intent.getStringExtra("AbsolutePath");
				if (path != null)
				{
					// A path that does not exist is kept only if it maps to an accessible external
					// location. An existing path from a non-file URI is dropped when PathParser
					// marks it restricted on Android R and later, or when it lies under
					// /mnt/appfuse.
					if (!(new File(path)).exists())
					{
						String[] external;
						if ((external = PathParser.split(path)) != null && ExternalPaths.isAccessible(external))
						{
							path = ExternalPaths.toRealPath(path, external[2]);
						}
						else
						{
							path = null;
						}
					}
					else if (!isFileScheme)
					{
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && PathParser.isRestricted(path))
							path = null;
						else if (path != null && path.startsWith("/mnt/appfuse"))
							path = null;
					}
				}
			}

			if (path != null)
			{
				final File file = new File(path);
				if (file.isDirectory())
				{
					result.target = new FileItem("file", file.getAbsolutePath());
				}
				else
				{
					boolean done = false;
					if (!intent.getBooleanExtra("isZA", false))
					{
						// Bits 0x300000 decide what happens to a plain file: 0 browses it as an
						// archive. Any other value opens the parent folder with the file name in
						// result.path, and done is set only for exactly 0x200000 (0x100000 or
						// 0x300000 leave it false). Intents carrying isZA always browse.
						final int action = Settings.flags & 0x300000;
						if (action != 0)
						{
							result.path = ArchiveUtils.getName(path);
							result.done = (action == 0x200000);
							result.target = new FileItem("file", ArchiveUtils.getParent(path));
							done = true;
						}
					}

					if (!done)
					{
						// Doubled separators are collapsed, e.g. "/sdcard//a.zip" becomes
						// "/sdcard/a.zip", before the path is opened with "/" as the inner path.
						path = path.replace("//", "/");
						result.target = new FileItem("arch", path, "/");
					}
				}
			}
			else
			{
				path = ZAIO.resolveUri(uri);
				result.target = path != null ? new FileItem("arch", path, "/") : null;
			}
		}

		if (result.target != null)
			return result;
		// Also reached when uri is null; without the fallback the task delivers nothing.
		if (fallbackToBase)
		{
			result.target = new FileItem(Settings.homePaths[index]);
			return result;
		}
		return null;
	}
}
