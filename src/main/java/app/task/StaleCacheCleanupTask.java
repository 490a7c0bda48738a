/*
 * Background task of type 10 that sweeps the cache directory. It deletes expired cache files and
 * collects the files whose contents no longer match the fingerprint recorded in their .hash
 * sidecar. Listing through StaleCacheFilter keeps the sidecars from being visited as entries. Each
 * file with a readable sidecar is fingerprinted again, by size for records starting with S: and by
 * CRC32 otherwise. Changed files are returned in a FileListResult; the result is null when none
 * changed or when the task was cancelled.
 */
package app.task;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import fileio.IoUtils;
import worker.BackgroundTask;
import worker.ChangeHelper;

public final class StaleCacheCleanupTask extends BackgroundTask {
	public StaleCacheCleanupTask(Context ctx) {
	}

	@Override
	public int getTaskType() {
		return 10;
	}
	/**
	 * Bytes read in each step of the CRC pass; the interrupt check runs after every read.
	 */
	private static final int BUF_SIZE = 128;
	@Override
	public ChangeHelper.Result doWork() {
		File cache = new File(IoUtils.getCacheDir());
		if(!cache.exists())
			return null;
		File[] files = cache.listFiles(new StaleCacheFilter());
		if(files == null)
			return null;
		ArrayList<File> changed = null;
		// entries older than three hours
		long cutoff = System.currentTimeMillis() - 10800000L;
		for(File file : files) {
			if(isCancelled())
				return null;
			File hashFile = new File(file.getAbsolutePath() + ".hash");
			// Without a sidecar only age matters: a file last modified before the cutoff is
			// deleted.
			if(!hashFile.exists()) {
				if(file.lastModified() < cutoff) {
					file.delete();
				}
			} else {
				String recorded, current = null;
				try {
					FileReader reader = new FileReader(hashFile);
					LineNumberReader freader = new LineNumberReader (reader);
					// Only the first line of the sidecar counts as the recorded fingerprint. An
					// unreadable sidecar gives null, and then the file is left alone.
					recorded = freader.readLine();
					freader.close();
					reader.close();
				} catch (Exception e) {
					recorded = null;
				}
				if(recorded != null) {
					boolean calculated = false;
					// Size records are compared as text; for example, a record of S:2048 matches a
					// file of 2048 bytes.
					if(recorded.startsWith("S:")) {
						calculated = true;
						current = "S:" + file.length();
					}
					if(!calculated) {
						CheckedInputStream cis = null;
						String path = file.getAbsolutePath();
						try {
							cis = new CheckedInputStream(new FileInputStream(path), new CRC32());
							byte[] buf = new byte[BUF_SIZE];
							// an interrupted read leaves the checksum unset
							while (true) {
								if (cis.read(buf) < 0) {
									// The CRC value is turned into a decimal string so it can be
									// compared with the recorded line.
									current = Long.toString(cis.getChecksum().getValue());
									break;
								}
								if (Thread.interrupted())
									break;
							}
						} catch (Exception e) {
						} finally {
							IoUtils.closeQuietly(cis);
						}
					}
					// A mismatch marks the file as changed and keeps it. A match, an empty record
					// or a failed CRC pass instead lets an expired sidecar and its file be
					// deleted.
					if(!recorded.isEmpty() && current != null && !recorded.equals(current)) {
						if(changed == null)
							changed = new ArrayList<>(1);
						changed.add(file);
					} else {
						if(hashFile.lastModified() < cutoff) {
							hashFile.delete();
							file.delete();
						}
					}
				}
			}
		}
		if(changed == null)
			return null;
		return new FileListResult(changed);
	}
}
