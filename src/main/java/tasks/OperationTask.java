package tasks;

import android.content.Context;

import fs.ArchiveFile;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import util.CancelSignal;

/**
 * A copy, move or delete: its progress, the errors of its entries, the overwrite question and
 * cancel. The question is put to the user through the asker, whose answer comes back by answer.
 */
public class OperationTask extends ProgressTask implements CancelSignal
{
	/** Puts the overwrite question; may be called on the operation's thread. */
	public interface OverwriteAsker
	{
		void ask(OperationTask task, ArchiveFile src, ArchiveFile dst);
	}

	public final Context context;
	/** Bit 1: the storage cannot preallocate files, so it is not tried again. */
	public int flags;
	/** "entry: message" for each entry that failed. */
	public final ArrayList<String> errors = new ArrayList<>();
	public OverwriteAsker asker;

	private final LinkedBlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
	private volatile boolean cancelled;

	public OperationTask(Context context)
	{
		this.context = context;
	}

	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	public synchronized void addError(String entry, String msg)
	{
		errors.add(entry + ": " + msg);
	}

	/**
	 * Asks what to do as src would overwrite dst and waits for the answer: bits 2 skip, 4 keep
	 * both, 8 cancel all, 16 the same for the entries that follow; none of 2, 4 and 8 overwrites.
	 * Cancel, or no asker, answers 8.
	 */
	public int askOverwrite(ArchiveFile src, ArchiveFile dst)
	{
		if (asker == null)
			return 8;
		asker.ask(this, src, dst);
		try
		{
			while (!cancelled)
			{
				final Integer options = answers.poll(100, TimeUnit.MILLISECONDS);
				if (options != null)
					return options;
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return 8;
	}

	/** The user's answer to the question the asker put. */
	public void answer(int options)
	{
		answers.add(options);
	}
}
