/*
 * Stages work for an entry in a temp folder under the app's Android/data cache on the same storage
 * volume as the entry, then moves the results back. createTempDir builds the path and makes sure
 * the folder exists. commit moves the original into the temp folder when asDirectory is set.
 * cleanup moves the staged entries back to the original location and deletes the temp folder.
 */
package archive.ops;

import common.ArchiveUtils;

import fs.FileItem;

import fileio.Access;

import java.io.File;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;
import ru.dornezo.zarchiver.service.ZArchiverService;

import storage.ProviderUtils;

import tasks.ProgressTask;

public final class TempWorkDir
{
	public final FileItem tempEntry;
	public final FileItem origEntry;
	public final boolean asDirectory;
	public final String path;

	public TempWorkDir(String path, FileItem tempEntry, FileItem origEntry, boolean asDirectory)
	{
		this.path = path;
		this.tempEntry = tempEntry;
		this.origEntry = origEntry;
		this.asDirectory = asDirectory;
	}

	public static TempWorkDir createTempDir(FileItem entry, boolean asDirectory)
	{
		String dirPath = SAF.getStorageId(entry.path);
		if (dirPath == null) return null;
		ProviderUtils.VolumeInfo volume = ProviderUtils.findVolume(dirPath);
		if (volume == null) return null;
		dirPath = "Android/data/" + ZApp.appContext.getPackageName() + "/cache/tmp";
		// The folder is tmp plus the milliseconds mod 1000, from 0 to 999. For entry doc at millis
		// ending 123, asDirectory gives tmp123/doc, and otherwise tmp123doc.
		dirPath = dirPath + (System.currentTimeMillis() % 1000L) + (asDirectory ? "/" : "") + entry.getName();
		FileItem dirEntry = SAF.getFile(volume, dirPath);
		if (dirEntry == null) return null;
		dirPath = volume.rootPath + "/" + dirPath;

		try
		{
			// With asDirectory, only the parent is created, and commit fills the entry path by
			// moving the original there.
			File file = new File(asDirectory ? ArchiveUtils.getParent(dirPath) : dirPath);
			if ((!file.exists()) && (!file.mkdirs()))
				return null;
		}
		catch (Throwable th)
		{
			return null;
		}
		return new TempWorkDir(dirPath, dirEntry, entry, asDirectory);
	}

	public final boolean cleanup(ProgressTask task)
	{
		File file = new File(path);
		// With service option 1 set, opts starts at 0 so each conflict asks. Otherwise 17 is
		// passed as a ready answer.
		int opts = ZArchiverService.isOptionSet(1) ? 0 : 17;
		if (asDirectory)
		{
			opts = FileOps.moveTo(task, tempEntry, origEntry.getParent(), opts, 1);
			if ((file = file.getParentFile()) != null && file.exists())
			{
				if (file.isDirectory())
					Access.deleteContents(file);
				file.delete();
			}
		}
		else
		{
			String[] outFiles = file.list();
			if (outFiles != null)
				for (String entry : outFiles)
				{
					// Each child of the temp folder is moved into origEntry. The loop stops at the
					// first negative result.
					opts = FileOps.moveTo(task, new FileItem(entry, tempEntry), origEntry, opts, 1);
					if (opts < 0) break;
				}
			if (file.exists())
			{
				if (file.isDirectory())
					Access.deleteContents(file);
				file.delete();
			}
		}
		// Only -1 counts as failure, so a cancel (-2) still returns true.
		return opts != -1;
	}

	public final boolean commit(ProgressTask task)
	{
		if (!asDirectory) return true;

		return FileOps.moveTo(task, origEntry, tempEntry.getParent(), 17, 1) != -1;
	}
}
