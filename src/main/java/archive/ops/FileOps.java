/*
 * Copies, moves and deletes trees of ArchiveFile entries for a progress task, showing each entry's
 * path with its first prefixLength characters cut off. copyTree and moveTree recurse with an
 * options value that carries the overwrite answer: askOverwrite is called only when options is 0,
 * and the answer is handed on to later entries only when it includes 16. File contents go through
 * copyStream, which uses copyModern on Android Q and later and copyLegacy before that. Recursion
 * stops descending below depth 50, and errors are recorded on the task through reportError.
 */
package archive.ops;

import android.os.Build;
import android.os.CancellationSignal;
import android.os.FileUtils;
import android.os.OperationCanceledException;
import android.os.storage.StorageManager;
import android.system.Os;
import android.text.TextUtils;

import common.ArchiveUtils;

import fs.ArchiveFile;
import fs.FileItem;

import fileio.IoUtils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import provider.ProviderClient;
import provider.RemoteInputStream;
import provider.RemoteOutputStream;

import tasks.OperationTask;
import tasks.ProgressTask;

public final class FileOps
{
	/**
	 * Returns -1 when a copy or a directory creation fails, -2 on cancel or when the answer
	 * includes 8. Otherwise it returns the options to use for the next entry.
	 */
	public static int copyTree(ProgressTask task, ArchiveFile srcNode, FileItem dstPath, int options, int prefixLength, int iterationCount)
	{
		ArchiveFile dstParent = ArchiveFile.of(dstPath);
		boolean overwrite = true;
		int result;

		if (srcNode.isFile())
		{
			task.setCurrentFile(srcNode.getPath().substring(prefixLength));
			task.addProgress(0L);
			String dstName = srcNode.getName();
			ArchiveFile file = null;
			if (dstParent.hasChild(dstName))
			{
				// A clash with a file in another folder is a real conflict, while a clash inside
				// the source's own folder makes a numbered copy.
				if (!srcNode.getParentItem().equals(dstPath))
				{
					ArchiveFile target = ArchiveFile.of(new FileItem(dstName, dstPath));
					if (options == 0) options = ((OperationTask)task).askOverwrite(srcNode, target);
					// the answer is kept for the next entries only with flag 16
					result = ArchiveUtils.hasFlag(options, 16) ? options : 0;
					// Flag 8 aborts the whole operation, while flag 2 skips only this file but
					// still returns result, so a remembered answer reaches later siblings.
					if (ArchiveUtils.hasFlag(options, 8)) return -2;
					if (ArchiveUtils.hasFlag(options, 2)) return result;

					// Flag 4 keeps both files under a new name, e.g. a.txt becomes a(1).txt.
					// Otherwise the existing target is reused with overwrite still true.
					if (ArchiveUtils.hasFlag(options, 4))
					{
						dstName = uniqueName(dstName, false, null, dstParent);
						overwrite = false;
					} else file = target;
				} else
				{
					// copy into the same folder: keep the original and add a numbered copy
					dstName = uniqueName(dstName, false, "Copy", dstParent);
					result = options;
					overwrite = false;
				}
			} else
			{
				result = options;
				overwrite = false;
			}

			if (!copyStream(task, srcNode, file == null ? ArchiveFile.of(new FileItem(dstName, dstPath)) : file, overwrite))
				return -1;
		} else
		{
			// Links and entries that are neither files nor directories fall through to result =
			// options and are skipped without an error.
			if (srcNode.isDirectory() && !srcNode.isLink())
			{
				ArchiveFile[] files = srcNode.listFiles();
				String dstName = srcNode.getName();
				boolean exists = dstParent.hasChild(dstName);
				// Copying a folder into its own parent makes a new folder such as name(Copy)
				// instead of merging into itself.
				if (exists && srcNode.getParentItem().equals(dstPath))
				{
					dstName = uniqueName(dstName, true, "Copy", dstParent);
					exists = false;
				}
				// An existing folder with the same name is merged into rather than recreated.
				if (!exists)
				{
					try
					{
						dstParent.createDirectory(dstName);
					} catch (Exception e)
					{
						reportError(task, srcNode.getName(), e);

						return -1;
					}
				}

				result = options;
				for (ArchiveFile entry : files)
				{
					// Past depth 50, children are skipped, but cancellation and errors are still
					// checked each time round the loop.
					if (iterationCount < 50)
						result = copyTree(task, entry, new FileItem(dstName, dstPath), result, prefixLength, iterationCount + 1);
					if (((OperationTask)task).isCancelled()) return -2;
					if (result < 0) return result;
				}

				return result;
			}
			result = options;
		}

		return result;
	}

	/**
	 * Children are deleted first so each directory is deleted after its contents. A failure is
	 * reported and the walk continues. A link to a directory is deleted, not descended.
	 */
	public static void deleteTree(ProgressTask task, ArchiveFile node, int prefixLength)
	{
		if (node == null) return;

		if (node.isDirectory() && !node.isLink())
		{
			ArchiveFile[] entries = node.listFiles();
			for (ArchiveFile entry : entries)
				deleteTree(task, entry, prefixLength);
		}

		// The name is set after the children are deleted, so a directory shows as current only
		// once its contents are gone.
		task.setCurrentFile(node.getPath().substring(prefixLength));

		try
		{
			node.delete();
		} catch (Exception e)
		{
			reportError(task, node.getName(), e);
		}
	}

	/**
	 * Deletes node and everything under it, except non-directory entries equal to an item in
	 * ignoreList. Directories are always descended and then deleted. Deleting a directory that
	 * still holds kept files is still attempted, and any exception is reported.
	 */
	public static void deleteExcept(ProgressTask task, ArchiveFile node, FileItem[] ignoreList)
	{
		if (node == null) return;

		if (node.isDirectory() && !node.isLink())
		{
			ArchiveFile[] entries = node.listFiles();
			for(ArchiveFile entry : entries)
			{
				if (ignoreList != null && !entry.isDirectory())
				{
					boolean accept = true;

					for(FileItem item : ignoreList)
					{
						if (entry.item.equals(item))
						{
							accept = false;

							break;
						}
					}

					if (!accept) continue;
				}

				deleteExcept(task, entry, ignoreList);
			}
		}

		try
		{
			node.delete();
		} catch (Exception e)
		{
			reportError(task, node.getName(), e);
		}
	}

	/**
	 * Loops until parent has no child with the candidate name. With suffix Copy, a.txt becomes
	 * a(Copy).txt, then a(Copy 2).txt, a(Copy 3).txt; with no suffix it becomes a(1).txt,
	 * a(2).txt.
	 */
	public static String uniqueName(String entry, boolean isDir, String suffix, ArchiveFile parent)
	{
		String name;
		String ext = "";

		int pos = isDir ? -1 : entry.lastIndexOf('.');
		// Directories and names with no dot or a trailing dot keep the whole name with no
		// extension. A leading dot, as in .rc, gives an empty name and (1).rc.
		if (pos < 0 || pos + 1 >= entry.length())
			name = entry;
		else
		{
			name = entry.substring(0, pos);
			ext = entry.substring(pos);
		}

		String test;
		pos = 0;

		do
		{
			pos++;
			if (pos == 1 && suffix != null)
				test = name + "(" + suffix + ")" + ext;
			else test = name + "(" + (suffix == null ? "" : suffix + " ") + pos + ")" + ext;
		} while (parent.hasChild(test));

		return test;
	}

	/**
	 * Falls back from the localized message to the plain message and then to the class name, so
	 * the recorded error text is never empty.
	 */
	public static void reportError(ProgressTask task, String entry, Exception e)
	{
		String msg = e.getLocalizedMessage();
		if (TextUtils.isEmpty(msg)) msg = e.getMessage();
		if (TextUtils.isEmpty(msg)) msg = e.getClass().getName();

		((OperationTask)task).addError(entry, msg);
	}

	public static int moveTo(ProgressTask task, FileItem srcNode, FileItem dstNode, int options, int prefixLength)
	{
		if (dstNode == null) return -1;

		return moveTree(task, ArchiveFile.of(srcNode), ArchiveFile.of(dstNode), options, prefixLength, 0);
	}

	public static int moveTree(ProgressTask task, ArchiveFile srcNode, ArchiveFile dstParent, int options, int prefixLength, int iterationCount)
	{
		FileItem dstPath = dstParent.item;

		// At the top level it first tries to move the whole node in one step unless the
		// destination is virtual. On success options is returned unchanged.
		if ((iterationCount == 0) && (!dstParent.isVirtual()) && (srcNode.moveTo(dstPath))) return options;

		String dstName;
		int result;
		boolean overwrite = false;
		ArchiveFile file = null;

		if (srcNode.isFile())
		{
			task.setCurrentFile(srcNode.getPath().substring(prefixLength));
			task.addProgress(0L);
			dstName = srcNode.getName();
			boolean exists = dstParent.hasChild(dstName);
			if (exists)
			{
				// Moving a file into its own folder does nothing.
				if (srcNode.getParentItem().equals(dstPath)) return options;

				// When options already holds an answer, file stays null and the target is built
				// from dstName further down.
				if (options == 0)
				{
					file = ArchiveFile.of(new FileItem(dstName, dstPath));
					options = ((OperationTask)task).askOverwrite(srcNode, file);
				}
				// the answer is kept for the next entries only with flag 16
				result = ArchiveUtils.hasFlag(options, 16) ? options : 0;
				if (ArchiveUtils.hasFlag(options, 8)) return -2;
				if (ArchiveUtils.hasFlag(options, 2)) return result;

				if (ArchiveUtils.hasFlag(options, 4))
				{
					dstName = uniqueName(dstName, false, null, dstParent);
					file = null;
				} else overwrite = true;
			} else result = options;

			// With no conflict, a direct move is tried for each file. A failure or exception falls
			// back to copy and then delete.
			if (!exists)
			{
				boolean status;
				try
				{
					status = srcNode.moveTo(dstPath);
				} catch (Exception e)
				{
					status = false;
				}
				if (status) return result;
			}

			// With overwrite set, copyStream cuts a longer old target to
			// size.
			if (!copyStream(task, srcNode, file == null ? ArchiveFile.of(new FileItem(dstName, dstPath)) : file, overwrite))
				return -1;

			try
			{
				// The source is deleted only after a successful copy. If that delete fails, the
				// error is ignored and the source stays in place.
				srcNode.delete();
			} catch (Exception e) {}
		} else
		{
			if (srcNode.isDirectory())
			{
				dstName = srcNode.getName();
				boolean status = false;
				ArchiveFile[] files;
				// With no folder of that name at the destination, a direct move is tried first.
				// Otherwise the children are merged into the existing folder one by one.
				if (!dstParent.hasChild(dstName))
				{
					try
					{
						status = srcNode.moveTo(dstPath);
					} catch (Exception e)
					{
						status = false;
					}
					if (status) return options;

					files = srcNode.listFiles();
					try
					{
						dstParent.createDirectory(srcNode.getName());
					} catch (Exception e)
					{
						reportError(task, srcNode.getName(), e);

						return -1;
					}
				} else files = srcNode.listFiles();
				ArchiveFile dstDir = ArchiveFile.of(new FileItem(srcNode.getName(), dstPath));

				for(ArchiveFile entry : files)
				{
					// options carries the overwrite answer from child to child, so an answer that
					// includes 16 applies to the rest of the tree.
					if (iterationCount < 50)
						options = moveTree(task, entry, dstDir, options, prefixLength, iterationCount + 1);
					if (((OperationTask)task).isCancelled()) return -2;
					if (options < 0) return options;
				}
				try
				{
					// If some children were skipped, the folder may not be empty. Any exception
					// from this delete is ignored.
					srcNode.delete();
				} catch (Exception e) {}
			} else return -1;
			result = options;
		}

		return result;
	}

	/**
	 * With overwrite, a longer target is cut to the new length. Returns false
	 * on error or cancel.
	 */
	public static boolean copyStream(ProgressTask task, ArchiveFile srcNode, ArchiveFile dstNode, boolean overwrite)
	{
		boolean truncate;
		long total;
		boolean result;
		boolean canceled = false;

		InputStream in = null;
		OutputStream out = null;
		try
		{
			boolean modernApi;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				modernApi = true;
			else modernApi = false;

			try
			{
				// The output is opened before the input and is given the source length.
				out = dstNode.openOutputStream(srcNode.length());
				if (out == null) throw new Exception("Failed to open");

				in = srcNode.openInputStream();
				total = srcNode.length();
				// A negative length falls back to what the stream reports as available.
				if (total < 0L) total = in.available();

				// cut the target to the bytes written when it was longer than the new data
				truncate = false;
				if (overwrite)
				{
					if (total < dstNode.length())
						truncate = true;
				}

				if (modernApi) result = copyModern(task, in, total, out, truncate);
				else result = copyLegacy(task, in, total, out, truncate);
			} catch (Exception err)
			{
				reportError(task, srcNode.getName(), err);

				result = false;
			}
		} catch (Throwable th)
		{
			canceled = ((OperationTask)task).isCancelled();
			IoUtils.closeQuietly(in);
			if (!canceled)
			{
				// The date is set before out is closed, because setLastModified is given the open
				// stream.
				total = srcNode.getDateModified();
				if (total > 0L) dstNode.setLastModified(total, out);
			}
			IoUtils.closeQuietly(out);
			if (canceled) deleteFile(dstNode);

			throw th;
		}

		canceled = ((OperationTask)task).isCancelled();
		IoUtils.closeQuietly(in);
		if (!canceled)
		{
			total = srcNode.getDateModified();
			if (total > 0L) dstNode.setLastModified(total, out);
		}

		IoUtils.closeQuietly(out);
		// On cancel, the partly written target is deleted.
		if (canceled) deleteFile(dstNode);

		return result;
	}

	/**
	 * Progress is reported in steps of at least 256 KiB or 1% of total, whichever is larger. With
	 * total at 100 MiB a step is 1 MiB, and with 10 MB it stays 262144 bytes. Cancellation is
	 * checked only at step ends.
	 */
	public static boolean copyLegacy(ProgressTask task, InputStream in, long total, OutputStream out, boolean truncate) throws IOException
	{
		long maxStep = total / 100L;
		if (maxStep < 262144L) maxStep = 262144L;
		long curStep = 0L;
		long curTotal = 0L;
		byte[] buffer = new byte[8192];
		int size;

		while((size = in.read(buffer, 0, 8192)) != -1)
		{
			out.write(buffer, 0, size);
			curStep += size;
			if (curStep >= maxStep)
			{
				task.addProgress(curStep);
				curTotal += curStep;
				if (((OperationTask)task).isCancelled()) return false;
				curStep = 0L;
			}
		}
		task.addProgress(curStep);
		out.flush();
		// Reading fewer bytes than total counts as a failure even when nothing threw.
		if ((((OperationTask)task).isCancelled()) || ((curTotal + curStep) < total)) return false;

		// Overwriting a longer file would leave its old tail in place; truncating to the bytes
		// written removes it. Truncation errors are ignored.
		if ((truncate) && (out instanceof FileOutputStream))
		{
			FileOutputStream fos = (FileOutputStream)out;
			try
			{
				Os.ftruncate(fos.getFD(), curTotal + curStep);
			} catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Preallocation is tried at most until it first fails, since setting task flag 1 makes later
	 * files skip it. A cancel through cs makes FileUtils.copy throw OperationCanceledException,
	 * which ends in false.
	 */
	public static boolean copyModern(ProgressTask task, InputStream in, long total, OutputStream out, boolean truncate) throws IOException
	{
		try
		{
			// flag 1 marks that preallocation is not supported
			if ((!ArchiveUtils.hasFlag(((OperationTask)task).flags, 1)) && (total > 4096L) && ((out instanceof FileOutputStream)))
			{
				StorageManager sm = ((OperationTask)task).context.getSystemService(StorageManager.class);
				FileOutputStream fos = (FileOutputStream)out;

				boolean allocation;
				try
				{
					FileDescriptor d = fos.getFD();
					if (sm.isAllocationSupported(d))
					{
						// Reserves total bytes for the file before the copy.
						sm.allocateBytes(d, total);
						allocation = true;
					} else allocation = false;
				} catch (IOException e)
				{
					allocation = false;
				}

				if (!allocation)
					((OperationTask)task).flags |= 1;
			}

			final CancellationSignal cs = new CancellationSignal();
			long copied = FileUtils.copy(in, out, cs, new DirectExecutor(), new FileUtils.ProgressListener()
			{
				public long lastSize = 0L;

				// curSize is cumulative, so lastSize turns it into the delta that addProgress
				// expects.
				@Override public final void onProgress(long curSize)
				{
					if (((OperationTask)task).isCancelled()) cs.cancel();
					task.addProgress(curSize - lastSize);
					lastSize = curSize;
				}
			});
			out.flush();
			if ((((OperationTask)task).isCancelled()) || (copied < total)) return false;
			if ((!truncate) || (!(out instanceof FileOutputStream))) return true;

			FileOutputStream fos = (FileOutputStream)out;
			try
			{
				Os.ftruncate(fos.getFD(), copied);
			} catch (Exception e) {}
		} catch (Exception e)
		{
			if ((e instanceof IOException))
			{
				// For provider streams, a provider error message replaces the generic IOException
				// text when one is available.
				String msg = null;
				if ((out instanceof RemoteOutputStream))
					msg = ProviderClient.getErrorMessage(((RemoteOutputStream)out).descriptor);
				else if ((in instanceof RemoteInputStream))
					msg = ProviderClient.getErrorMessage(((RemoteInputStream)in).descriptor);
				if (msg != null) throw new IOException(msg);
			}
			if (!(e instanceof OperationCanceledException)) throw e;

			return false;
		}
		return true;
	}

	/**
	 * Returns true only when delete returns true without throwing.
	 */
	public static boolean deleteFile(ArchiveFile node)
	{
		try
		{
			return node.delete();
		} catch (Exception e) {}

		return false;
	}

	/**
	 * Runs each task at once on the calling thread, so copyModern's progress callbacks run on the
	 * copying thread.
	 */
	public static final class DirectExecutor implements Executor
	{
		@Override public final void execute(Runnable task)
		{
			task.run();
		}
	}
}
