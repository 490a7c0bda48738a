/*
 * Opens or shares an item picked in a panel, after settling access and, for archives, the
 * password. doWork runs a selection through shareEntries first. Otherwise it sorts the source into
 * plugin, file system or archive, and may switch a local path to the "root" scheme or check a
 * typed password against the archive entry. It then either navigates into the item through
 * reportOpen or hands it to FileOpener. reportOpen shares the selection when there is one, and
 * otherwise opens the source in the panel navigator.
 */
package app.task;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import archive.ArchiveHelper;
import stream.ArchiveStream;
import archive.PasswordCache;
import common.ArchiveUtils;
import fs.ArchiveUtil;
import fs.FileItem;
import manager.ArchiveManager;
import entries.FileEntry;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.NArc;
import settings.Settings;
import text.Codepage;
import util.FileOpener;
import util.PathUtil;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class OpenItemTask extends BackgroundTask
{
	public final FileItem source;
	public final long position;
	public final boolean checkPassword;
	public final int flags;
	public final int sortType;
	public final byte mode;
	/**
	 * When set, the task shares entries instead of opening source; only the selection constructor
	 * sets it.
	 */
	public final FileSelection selection;

	public OpenItemTask(FileItem fileItem, long position, boolean checkPassword, int flags, int sortType, byte mode)
	{
		this.selection = null;
		this.source = fileItem;
		this.position = position;
		this.checkPassword = checkPassword;
		this.flags = flags;
		this.sortType = sortType;
		this.mode = mode;
	}

	/**
	 * Selection form: mode 1, source is the first handle, the password is checked when one is
	 * needed, and there are no flags or sort type.
	 */
	public OpenItemTask(FileSelection fileSelection)
	{
		this.mode = 1;
		this.selection = fileSelection;
		this.source = fileSelection.getFirstHandle();
		this.position = 0;
		this.checkPassword = true;
		this.flags = 0;
		this.sortType = 0;
	}

	@Override
	public final int getTaskType()
	{
		return 111;
	}

	@Override
	public final ChangeHelper.Result doWork()
	{
		String password = null;
		boolean done = false;

		if (selection != null)
		{
			// shareEntries returns false only for an archive whose password is not cached and that
			// holds a kind-28 entry, so only that case goes on to the password check below.
			if (shareEntries(null))
				return null;
		}

		if (!source.isArchive())
		{
			if (source.isPlugin())
			{
				// Plugin sources other than "plglocal" whose flags lack bit 1 are opened in the
				// panel; the rest fall through to FileOpener.
				if (!"plglocal".equals(source.scheme) && !ArchiveUtils.hasFlag(ArchiveUtil.getFlags(source), 1))
				{
					done = true;
					reportOpen(null);
				}
			}
			else
			{
				if (!source.isFileSystem())
					return new ErrorResult("Unsupported path " + source);
				// Outside mode 1, a local path that Settings says needs root and that cannot be
				// read is switched to the "root" scheme before opening.
				if (mode != 1 && source.isLocal() && !source.isRoot() && Settings.needsRoot(source.path) && !new File(source.path).canRead())
					source.setScheme("root");
			}
		}
		else if (!source.isVirtual() && ArchiveHelper.canOpen(source, position))
		{
			// The password prompt is skipped when checkPassword is off or the archive's password
			// is already cached.
			if (checkPassword && !PasswordCache.getInstance().contains(source.path))
			{
				final String storedPassword;
				if (ArchiveManager.getInstance().isOpened(source.path))
					storedPassword = ArchiveManager.getInstance().getPassword();
				else
					storedPassword = null;
				password = ArchiveHelper.askPassword(null);
				// An empty answer from the prompt ends the task without opening anything.
				if (PathUtil.isEmpty(password))
					return null;
				boolean error = false;
				NArc arc = null;
				ArchiveStream stream = null;
				// Opening an entry checks that the entered password is correct
				try
				{
					// Any Exception while opening the archive or the entry counts as a wrong
					// password; other Throwables close the archive and propagate.
					arc = NArc.open(source.path, storedPassword, password);
					if (arc != null)
						stream = arc.openEntry(ArchiveUtils.parseInt(-1, source.entryId), source.entryName);
				} catch (NArc.NArcPasswordException e)
				{
					error = true;
				} catch (Exception e)
				{
					error = true;
				} catch (Throwable e)
				{
					if (arc != null)
						arc.close(null);
					throw e;
				}
				// The stream is passed to close only on success, when it was opened.
				if (arc != null)
					arc.close(error ? null : stream);
				if (error)
					return new ErrorResult(R.string.ERROR_WRONG_PASSWORD);
			}
			if (selection != null)
			{
				done = true;
				reportOpen(password);
			}
		}
		else
		{
			// Virtual archives and archives ArchiveHelper cannot open are browsed in the panel
			// instead.
			done = true;
			reportOpen(null);
		}

		// Selection tasks never reach FileOpener. Any other item not yet handled is opened with
		// the sort type passed in the extras.
		if (!done && selection == null)
		{
			final Bundle extras = new Bundle(1);
			extras.putInt("zaSortType", sortType);

			// Flag 8 routes through FileOpener.openWith. Otherwise a codepage is looked up from
			// the file name, and an empty codepage name passes null.
			if (ArchiveUtils.hasFlag(flags, 8))
			{
				final ZArchiver zArchiver = ZArchiver.getInstance();
				if (zArchiver != null)
					FileOpener.openWith(zArchiver, source, null, position, password, extras);
			}
			else
			{
				final String codepageName = ArchiveUtils.getCodepageName(source.getName());
				final Codepage codepage = (codepageName.isEmpty() ? null : ArchiveUtils.findCodepage(0, codepageName));
				try
				{
					final ZArchiver zArchiver = ZArchiver.getInstance();
					if (zArchiver != null)
						FileOpener.open(zArchiver, source, position, password, codepage, extras);
				} catch (FileOpener.NoHandlerException e)
				{
					// When no handler accepts the file, it is opened in the panel instead.
					reportOpen(null);
				}
			}
		}
		return null;
	}

	public final void reportOpen(String password)
	{

		final ZArchiver zArchiver = ZArchiver.getInstance();
		if (zArchiver == null)
			return;

		if (selection != null)
		{
			// A null password becomes "" so that shareEntries skips its password check and shares.
			shareEntries((password == null ? "" : password));
			return;
		}

		zArchiver.controller.panel.navigator.open(source, flags);
	}

	public final boolean shareEntries(String password)
	{
		final int count = selection.getCount();
		final ArrayList<FileEntry> entries = selection.entries;

		// Returning false here leaves the share to the caller, which asks for a password first.
		if (source.isArchive() && password == null && !PasswordCache.getInstance().contains(source.path))
		{
			for (int i = 0; i < count; i++)
			{
				if (entries.get(i).kind == 28)
					return false;
			}
		}

		final Context ctx = ZArchiver.getInstance();
		if (ctx == null)
		{
			// With no activity there is nothing to share through, but true still marks the request
			// as handled.
			return true;
		}
		if (count > 1)
		{
			ArrayList<Uri> uris = new ArrayList<>(count);
			Uri uri;
			for (int i = 0; i < count; i++)
			{
				// Entries without a share URI are left out; if none remain, a toast replaces the
				// chooser.
				uri = FileOpener.getShareUri(ctx, selection.getRootHandle(i), entries.get(i).path, password);
				if (uri != null)
				{
					uris.add(uri);
				}
			}
			if (uris.size() == 0)
			{
				ZApp.showToast(R.string.ERROR_UNSUPORTED_METOD);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("*/*");
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

				// The read-grant flag covers only the intent's data and ClipData, not extras, so
				// on Android N and later every URI is also put into ClipData.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					ClipData clipData = new ClipData(null, new String[]{"*/*"}, new ClipData.Item(uris.get(0)));
					final int size = uris.size();
					for (int i = 1; i < size; i++)
					{
						clipData.addItem(new ClipData.Item(uris.get(i)));
					}

					intent.setClipData(clipData);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				ctx.startActivity(Intent.createChooser(intent, ctx.getResources().getString(R.string.MENU_SHARE)));
			}
		}
		else
		{
			// A single entry is viewed rather than shared, under its selection name.
			Uri uri = FileOpener.getShareUri(ctx, selection.getRootHandle(0), entries.get(0).path, password);
			if (uri != null)
				FileOpener.view(ctx, uri, selection.getName(0));
		}

		return true;
	}
}
