package archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;

import fs.FileItem;
import manager.ArchiveManager;
import manager.ArchiveWorker;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.archiver.NArc;
import util.PathUtil;

/** Opens archives as the app's current archive, asking for their passwords. */
public final class ArchiveHelper
{
	/** The archive could not be opened: no archive, broken, or no right password given. */
	public static final class OpenException extends Exception
	{
		public final int messageId;

		public OpenException(int messageId)
		{
			this.messageId = messageId;
		}
	}

	/** Whether the archive holding the item is open or can be opened. */
	public static boolean canOpen(FileItem item, long position)
	{
		try
		{
			open(item);
			return true;
		}
		catch (OpenException e)
		{
			return false;
		}
	}

	/**
	 * Makes the archive at item.path the current one, unless it already is. An archive whose list
	 * is encrypted asks for its password, once.
	 */
	public static void open(FileItem item) throws OpenException
	{
		final ArchiveManager manager = ArchiveManager.getInstance();
		if (manager.isOpened(item.path) && manager.getArc() != null)
			return;
		String password = PasswordCache.getInstance().get(item.path);
		final ArchiveWorker worker = new ArchiveWorker(item.path);
		C2JBridge.activeWorker = worker;
		try
		{
			NArc arc;
			try
			{
				arc = NArc.open(item.path, null, password);
			}
			catch (NArc.NArcPasswordException e)
			{
				password = askPassword(null);
				if (PathUtil.isEmpty(password))
					throw new OpenException(0);
				try
				{
					arc = NArc.open(item.path, null, password);
				}
				catch (NArc.NArcPasswordException wrong)
				{
					throw new OpenException(R.string.ERROR_WRONG_PASSWORD);
				}
			}
			if (arc == null)
				throw new OpenException(R.string.ERROR_UNSUPORTED_METOD);
			worker.arc = arc;
			manager.set(item.path, arc, password);
			if (password != null)
				PasswordCache.getInstance().put(item.path, password);
		}
		finally
		{
			if (C2JBridge.activeWorker == worker)
				C2JBridge.activeWorker = null;
		}
	}

	/**
	 * Asks for a password in a dialog on the screen in front while the calling worker thread
	 * waits; null when cancelled or when no screen is there.
	 */
	public static String askPassword(Object title)
	{
		final Activity screen = ZArchiver.getCurrentActivity();
		if (screen == null)
			return null;
		final String[] answer = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			final EditText edit = new EditText(screen);
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			new AlertDialog.Builder(screen)
					.setTitle(R.string.DLG_PASSWORD)
					.setView(edit)
					.setPositiveButton(R.string.BTN_OK, (d, w) -> answer[0] = edit.getText().toString())
					.setNegativeButton(R.string.BTN_CANCEL, null)
					.setOnDismissListener(d -> done.countDown())
					.show();
		});
		try
		{
			done.await();
		}
		catch (InterruptedException e)
		{
			return null;
		}
		return answer[0];
	}
}
