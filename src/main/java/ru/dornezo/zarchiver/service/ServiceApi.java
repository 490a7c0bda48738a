package ru.dornezo.zarchiver.service;

import archive.ops.TempWorkDir;

import fs.ArchiveFile;
import fs.FileItem;

import java.util.ArrayList;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.archiver.NArc;

import tasks.OperationTask;

/**
 * The archive service's calls. An extract job's command fields are joined the archive engine's way,
 * with backslashes: files names the entries ("\entry..."), params the switches ("\-y", and
 * "\-z&lt;inner path&gt;" to leave the inner folders out of the names written).
 */
public final class ServiceApi
{
	private final ZArchiverService service;

	ServiceApi(ZArchiverService service)
	{
		this.service = service;
	}

	/** Extracts files of the archive into the folder dest; name names the job in an error message. */
	public void archiveExtract(String name, FileItem archive, String params, String files, FileItem dest, int flags)
	{
		service.run(flags, () -> extract(name, archive, params, files, dest));
	}

	/** Extracts one after another, as archiveExtract for each index of the lists. */
	public void archiveExtractMulti(ArrayList<String> names, ArrayList<FileItem> archives, ArrayList<String> params,
			ArrayList<String> files, ArrayList<FileItem> dests, int flags)
	{
		service.run(flags, () -> {
			for (int i = 0; i < names.size(); i++)
				extract(names.get(i), archives.get(i), params.get(i), files.get(i), dests.get(i));
		});
	}

	/**
	 * A destination off the device's own paths (a document tree) is extracted into a temp folder
	 * on its volume first and moved in after.
	 */
	private void extract(String name, FileItem archive, String params, String files, FileItem dest)
	{
		final TempWorkDir temp = dest.isOnDisk() ? null : TempWorkDir.createTempDir(dest, false);
		NArc arc = null;
		boolean ok = false;
		try
		{
			arc = NArc.open(archive.getFullPath());
			if (arc != null && (dest.isOnDisk() || temp != null))
				ok = arc.runCommand("x\\" + (temp != null ? temp.path : dest.path) + files + params) == 0;
		}
		catch (NArc.NArcPasswordException ignored)
		{
		}
		finally
		{
			if (arc != null)
				arc.close();
		}
		// The temp folder is emptied and removed also when the extraction failed
		if (temp != null)
			ok = ArchiveFile.of(dest).mkdirs(null) & temp.cleanup(new OperationTask(service)) & ok;
		if (!ok)
			ZApp.showError(service.getString(R.string.MES_END_WITH_ERROR) + ": " + name);
	}
}
