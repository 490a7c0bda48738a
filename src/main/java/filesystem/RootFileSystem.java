/*
 * Lists, stats, searches and sizes folders through a RootShell that runs Finder, SizeCalculator or
 * a busybox find command. The shell field is shared state: openShell sets it, or sets it to null
 * when the opened shell is unavailable. refresh, getInfo, find and getTotalSize each close it and
 * reset it to null before returning. listDirectory uses its own local shell and reports problems
 * through error, a string resource id read by getErrorMessage. supports, getFeatures, lookup,
 * getSpaceInfo and getTotalSizeMulti return fixed values.
 */
package filesystem;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import command.Busybox;
import command.Finder;
import command.SizeCalculator;

import common.ArchiveUtils;

import entries.EntryList;
import entries.FileEntry;
import entries.ParentedFileEntry;
import entries.FileEntryList;

import root.RootShell;

import settings.Settings;

import util.CancelSignal;
import util.PathUtil;

import fs.FileItem;
import fs.FileSystem;
import fs.ArchiveUtil;
import fs.ArchiveUtil.DiskStat;
import fs.ArchiveUtil.FileDetails;
import fs.ArchiveUtil.FindCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;

public final class RootFileSystem implements FileSystem {
	/**
	 * 0 or a string resource id, set only by listDirectory.
	 */
	public int error = 0;
	public RootShell shell = null;
	
	@Override
	public boolean supports( FileItem di ) { return false; }
	
	@Override
	public int getFeatures ( FileItem di ) {
		return 0;
	}
	
	@Override
	public int lookup(String tag, FileItem di) {
		return -1;
	}
	
	@Override
	public int getErrorMessage() {
		return this.error;
	}
	
	@Override
	public DiskStat getSpaceInfo(FileItem di) {
		return null;
	}
	
	@Override
	public boolean listDirectory(FileItem di, EntryList list, int mode) {
		error = 0;
		
		final File dir = di.toFile();
		if ( dir == null ) return false;
		
		list.clear();
		// A ".." entry is added only when the folder has a parent and mode carries flag 4. start
		// is taken after it, so emptiness checks ignore it.
		if (dir.getParent() != null && ArchiveUtils.hasFlag(mode, 4)) list.add(new FileEntry("..", (byte) 3));
		
		final int start = list.size();
		
		RootShell shell = null;
		// A privileged shell is used only for paths Settings.needsRoot names. If it is
		// unavailable, state 2 shows a toast, and RootShell.open(0) is used instead.
		if (Settings.needsRoot(di.path)) {
			shell = RootShell.open(Settings.rootMode);
			if (!shell.isAvailable()) {
				if (shell.state == 2) {
					ZApp.showToast(R.string.MES_SHIZUKU_IS_NOT_RUNNING);
				}
				shell = null;
			}
		}
		if (shell == null) {
			shell = RootShell.open(0);
		}
		
		String directory = dir.getAbsolutePath();
		final boolean followLinks = ArchiveUtils.hasFlag(mode, 32);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// /data/data is reached through data_mirror
			if (directory.startsWith( "/data/data" ))
				directory = directory.replaceFirst("/data/data", "/data_mirror/data_ce/null/0");
		}
		
		boolean result = false;
		boolean usedFallback = false;
		final ArrayList<Finder.Match> matches = new ArrayList<>();
		result = Finder.find(shell, matches, directory, (followLinks ? 4 : 0) | 8, false );
		int rootType = shell.getRootType();
		// Finder output is accepted when it succeeded and either the root type is 1 or 3 or there
		// are matches. Other root types fall back to reading the folder. For types 1 or 3 with a
		// failed Finder, neither branch runs, so result stays false.
		if (result && (rootType == 1 || rootType == 3 || !matches.isEmpty())) {
			byte context = FileSystemProvider.folderContext(directory, true);
			try {
				for (final Finder.Match match : matches) {
					if (match.name == null) continue;
					byte label = 0;
					byte type = -1;
					if (match.isDir) {
						type = 4;
						label = FileSystemProvider.labelOfName(match.name, context);
						if (label == 0) label = FileSystemProvider.labelOfPath(directory + "/" + match.name);
					}
					final FileEntry entry = new FileEntry(match.name, type,
							label, match.modified, match.link ? -2L : match.size);
					list.add(entry);
				}
			} catch (Exception ignore) {
			}
			if (list.size() <= start) {
				// An empty folder still counts as a successful listing; only error is set.
				error = R.string.MES_EMPTY_FOLDER;
			}
		} else if (rootType != 1 && rootType != 3) {
			// Fall back to reading the directory and stat-ing each entry
			usedFallback = true;
			byte context = FileSystemProvider.folderContext(directory, true);
			directory = ArchiveUtils.addTrailingSlash(directory);
			ArrayList<String> names = DirectoryReader.listNames(directory, shell);
			for (String file : names) {
				String fullName = directory + file;
				try {
					StructStat stat = Os.lstat(fullName);
					boolean isLink = OsConstants.S_ISLNK(stat.st_mode);
					// A link is re-stat'd so its target decides directory or not, while its size
					// stays -2.
					if (isLink) stat = Os.stat(fullName);
					byte label = 0;
					byte type = -1;
					if (OsConstants.S_ISDIR(stat.st_mode)) {
						type = 4;
						label = FileSystemProvider.labelOfName(file, context);
						if (label == 0) label = FileSystemProvider.labelOfPath(fullName);
					}
					final FileEntry entry = new FileEntry(file, type,
							label, stat.st_mtime * 1000L, isLink ? -2L : stat.st_size);
					list.add(entry);
				} catch (Exception ignore) {
					// A failed stat drops the entry, except /storage/emulated, which is added as a
					// directory.
					if ("/storage/emulated".equals(fullName)) {
						list.add(new FileEntry(file, (byte) 4));
					}
				}
			}
			result = list.size() > start;
		}
		shell.close();
		if (result) {
			// Only a listing done through the shell marks the item as root
			if (shell.getRootType() != 0 && !usedFallback) di.setScheme("root");
		} else error = R.string.MES_ACCESS_DENIED;
		// Returns true even on failure; callers see the failure through error.
		return true;
	}
	
	@Override
	public FileEntryList refresh(FileEntryList list) {
		final String[] paths = new String[list.size()];
		int i = 0;
		for (FileEntry e : list) {
            // Every entry must be a ParentedFileEntry, or the cast throws.
            ParentedFileEntry e2 = (ParentedFileEntry)e;
			// Full paths are built as parent path plus "/" plus name.
			paths[i++] = e2.parent.path + "/" + e2.name;
		}
		final ArrayList<Finder.Match> matches = new ArrayList<>(paths.length);
		openShell();
		Finder.findByNames(shell, matches, "", paths, 6, false);
		if (shell != null) {
			shell.close();
			shell = null;
		}
		
		// Only entries Finder matched are rebuilt, each with a "root" item for its parent. Entries
		// not found are dropped.
		FileEntryList refreshed = new FileEntryList(list.size());
		for (Finder.Match match : matches) {
			refreshed.append(new ParentedFileEntry(
					new FileItem("root", ArchiveUtils.getParent(match.name)),
					ArchiveUtils.getName(match.name),
					null,
					match.isDir ? (byte) 4 : (byte) -1,
					match.link ? -2L : match.size,
					match.modified));
		}
		return refreshed;
	}
	
	public void openShell() {
		// When root is unavailable, shell is left as it was; after any method below has run, that
		// is null.
		if (!RootShell.isAvailable(Settings.rootMode)) return;
		shell = RootShell.open(Settings.rootMode);
		if (!shell.isAvailable()) shell = null;
	}
	
	public static FileDetails queryEntry(RootShell shell, File file) {
		if (null == shell || null == file) return null;
		
		final ArrayList<Finder.Match> matches = new ArrayList<>();
		// The first match is used. Its fields are copied only when its name ends with the file's
		// name; otherwise an empty FileDetails is returned rather than null.
		if (Finder.find(shell, matches, file.getAbsolutePath(), 5, true )
				&& !matches.isEmpty()) {
			FileDetails details = new FileDetails();
			Finder.Match match = matches.get(0);
			final String name = match.name;
			if (null != name && name.endsWith( file.getName() )) {
				// isFile is false for directories, which makes getInfo compute their size
				// recursively.
				details.isFile = !match.isDir;
				details.modified = match.modified;
				details.size = match.size;
				details.link = match.link;
				details.mode = match.mode;
				details.group = match.group;
				details.owner = match.owner;
				details.permissions = match.perms;
			}
			return details;
		}
		return null;
	}
	
	@Override
	public FileDetails getInfo(FileItem item, CancelSignal signal ) {
		if (!item.isOnDisk()) return null;
		openShell();
		
		FileDetails details = null;
		
		final File file = item.toFile();
		if (null != file) {
			details = queryEntry(shell, file);
		}
		
		if (null != details && !details.isFile) {
			String path = file.getAbsolutePath();
			// For "/" the size stays as Finder reported it.
			if (!"/".equals(path)) {
				// "$C" is the same token that find and getTotalSize write to the shell on cancel.
				shell.cancelName = "$C";
				SizeCalculator.compute(shell, path, details );
			}
		}
		
		if (shell != null) {
			shell.close();
			shell = null;
		}
		return details;
	}

	@Override
	public boolean find(FileItem item, String mask, int[] nameTypes, int mode, FindCallback callback, CancelSignal signal ) {
		if (!item.isOnDisk()) return false;
		openShell();
		boolean result;
		final String[] masks = PathUtil.splitMask(mask, true);
		final String path = item.path;
		// 0 means no -maxdepth option is added, so the search has no depth limit.
		final int maxDepth = ArchiveUtils.hasFlag(mode, 1) ? 1 : 0;
		if (shell != null && path != null && Busybox.isAvailable()) {
			// Arguments are single-quoted for the shell
			StringBuilder cmd = new StringBuilder();
			cmd.append("cd '");
			// Each quote becomes '\'' to close, escape and reopen the quoting, so it's becomes
			// 'it'\''s'.
			cmd.append(path.replace("'", "'\\''"));
			cmd.append("' && ").append(Busybox.getPath()).append(" find . -mindepth 1 -name '");
			cmd.append(masks[0].replace("'", "'\\''"));
			cmd.append("'");
			if (maxDepth > 0) {
				cmd.append(" -maxdepth ");
				cmd.append(maxDepth);
			}
			// Each hit as "~ path size mtime owner group", the path relative to the search root and
			// size -1 for folders
			cmd.append(" \\( -type d -exec stat -c '~\t%n\t-1\t%Y\t%U\t%G' {} + -o -exec stat -c '~\t%n\t%s\t%Y\t%U\t%G' {} + \\)"
					+ " | sed 's,^~\t\\./,~\t,'");
			if (shell.exec(cmd.toString())) {
				final String root = ArchiveUtils.addTrailingSlash(path);
				Pattern pattern = null;
				// The optional second mask is a regular expression matched against the lowercased
				// file name.
				if (masks.length > 1 && masks[1] != null) {
					pattern = Pattern.compile(masks[1]);
				}
				try {
					String line;
					while ((line = shell.readLine(true)) != null) {
						if (signal != null && signal.isCancelled()) {
							// After cancel, "$C" is written for each further line, and reading
							// continues until readLine returns null without reporting more hits.
							shell.write("$C\n");
						} else if (line.length() >= 2 && line.charAt(0) == '~') {
							// ~ path size mtime owner group, separated by tabs
							String[] parts = PathUtil.split(line, '\t');
							if (parts.length >= 6) {
								String found = parts[1];
								if (found != null && ArchiveUtil.matchesFilter(found, nameTypes)) {
									int slash = parts[1].lastIndexOf('/');
									String name;
									// A path without an inner slash is a direct child of root.
									// "a/b.txt" has slash 1, giving parent root+"a" and name
									// "b.txt".
									if (slash < 1) {
										name = parts[1];
									} else {
										name = parts[1].substring(slash + 1);
									}
									if (pattern == null
											|| pattern.matcher(name.toLowerCase(Locale.getDefault())).matches()) {
										FileDetails details = new FileDetails();
										details.size = ArchiveUtils.parseLong(0L, parts[2]);
										// A size of -1 marks a folder; parse failures give 0, so
										// the entry counts as a file.
										details.isFile = details.size != -1L;
										details.modified = ArchiveUtils.parseLong(0L, parts[3]) * 1000L;
										details.owner = parts[4];
										details.group = parts[5];
										callback.onFound(details, slash < 1 ? new FileItem("root", root)
												: new FileItem("root", root + parts[1].substring(0, slash)), name, null);
									}
								}
							}
						}
					}
				} catch (Exception ignore) {
				}
				// Result is true once the command ran, even if reading stopped early on an
				// exception.
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		if (null != shell) {
			shell.close();
			shell = null;
		}
		return result;
	}
	
	@Override
	public FileDetails getTotalSizeMulti(FileItem[] item, String[] names, CancelSignal signal ) {
		// Not implemented
		return null;
	}
	
	@Override
	public FileDetails getTotalSize(FileItem item, String[] names, CancelSignal signal ) {
		if (!item.isOnDisk()) return null;
		FileDetails details = null;
		openShell();
		try {
			final ArrayList<Finder.Match> matches = new ArrayList<>();
			// Returns null when Finder fails or matches nothing; the finally block still closes
			// the shell.
			if (!Finder.findByNames(shell, matches, item.getFullPath(), names, 5, true )
					|| matches.isEmpty()) {
				return null;
			}
			
			details = new FileDetails();
			for (final Finder.Match match : matches) {
				// On cancel the shell gets "$C" and null is returned, discarding partial totals.
				if (null != signal && signal.isCancelled()) {
					shell.write("$C");
					return null;
				}
				if (match.isDir) {
					FileDetails estimate = new FileDetails();
					// A folder's size and count are added only when SizeCalculator.compute returns
					// true. A file adds its size and a count of one.
					if (SizeCalculator.compute(shell, ArchiveUtils.joinPath(item.getFullPath(), match.name), estimate)) {
						details.size += estimate.size;
						details.count += estimate.count;
					}
				} else {
					details.size += match.size;
					details.count++;
				}
			}
			
		} catch (Exception ignore) {
		} finally {
			if (shell != null) {
				shell.close();
				shell = null;
			}
		}
		return details;
	}
}
