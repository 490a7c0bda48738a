/*
 * Covers how folders are listed, sized, searched and sorted. A listing goes to the first back-end
 * in getFileSystems that accepts the folder, and the last back-end is the shell one, which takes
 * what the others reject. The tests build a small real tree and compare sorted names, marking
 * folders with "/" and the parent entry with "^".
 */
package fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.task.FileSizeTask;
import app.task.DiskStatResult;
import app.task.DiskStatTask;
import app.task.SizeResult;

import entries.EntryList;
import entries.FileEntry;
import entries.ParentedFileEntry;

import filesystem.RootFileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import model.FileList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dornezo.zarchiver.R;

import settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class ArchiveUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A folder with a.txt (3 bytes), .hidden (1), sub/b.dat (5) and an empty folder. */
	private File tree() throws Exception
	{
		// The files add up to 9 bytes: 3 for a.txt, 1 for .hidden and 5 for sub/b.dat.
		final File dir = tmp.newFolder("dir");
		Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
		Files.write(new File(dir, ".hidden").toPath(), "h".getBytes());
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "sub/b.dat").toPath(), "12345".getBytes());
		new File(dir, "empty").mkdir();
		return dir;
	}

	/** Lists as the program does: the first back-end that takes the folder answers. */
	private static FileSystem list(FileItem dir, EntryList out, int flags)
	{
		// The back-end order decides who answers, so a folder that every local back-end rejects
		// ends up with the shell.
		for (FileSystem fs : ArchiveUtil.getFileSystems())
			if (fs.listDirectory(dir, out, flags))
				return fs;
		return null;
	}

	private static ArrayList<String> names(EntryList list)
	{
		final ArrayList<String> names = new ArrayList<>();
		for (FileEntry e : list)
			names.add(e.name + (e.type == 4 ? "/" : e.type == 3 ? "^" : ""));
		Collections.sort(names);
		return names;
	}

	@Test
	public void listsALocalFolderWithHiddenFilesAndParentByFlag() throws Exception
	{
		final FileItem dir = new FileItem(tree().getPath());
		final EntryList out = new EntryList();
		// With flags 0 the hidden file and the parent entry are left out.
		final FileSystem fs = list(dir, out, 0);
		assertTrue(fs instanceof filesystem.LocalFileProvider);
		assertEquals("[a.txt, empty/, sub/]", names(out).toString());
		for (FileEntry e : out)
			if (e.name.equals("a.txt"))
				assertEquals(3L, e.size);

		// Reusing out shows that a listing refills it, since the result holds no names twice;
		// flags 4|32 add the ".." entry and the hidden file.
		list(dir, out, 4 | 32);
		assertEquals("[..^, .hidden, a.txt, empty/, sub/]", names(out).toString());
		assertEquals(0, fs.getErrorMessage());
	}

	private static byte labelOf(EntryList list, String name)
	{
		for (FileEntry e : list)
			if (e.name.equals(name))
				return e.label;
		throw new AssertionError(name);
	}

	@Test
	public void labelsTheAppStorageOfTheStorageVolume() throws Exception
	{
		final File storage = tmp.newFolder("storage");
		// The storage root is pointed at a temporary folder so the label checks apply to it.
		Settings.storageRoot = storage.getPath();
		new File(storage, "Android/data/org.app").mkdirs();
		Files.write(new File(storage, "Android/data/x").toPath(), new byte[1]);
		Files.write(new File(storage, "Android/y").toPath(), new byte[1]);
		final EntryList out = new EntryList();
		list(new FileItem(storage + "/Android"), out, 0);
		// The data folder under Android gets label 125, and an app folder inside it gets 126.
		assertEquals(125, labelOf(out, "data"));
		list(new FileItem(storage + "/Android/data"), out, 0);
		assertEquals(126, labelOf(out, "org.app"));
	}

	@Test(timeout = 30000)
	public void listsTheSameFolderThroughTheShell() throws Exception
	{
		final FileItem dir = new FileItem(tree().getPath());
		final FileSystem[] all = ArchiveUtil.getFileSystems();
		// The shell back-end is the last one in the list.
		final FileSystem root = all[all.length - 1];
		assertTrue(root instanceof RootFileSystem);
		final EntryList out = new EntryList();
		// Flag 4 adds the parent entry here too, and no error is set.
		assertTrue(root.listDirectory(dir, out, 4));
		assertEquals("[..^, a.txt, empty/, sub/]", names(out).toString());
		assertEquals(0, root.getErrorMessage());
	}

	@Test(timeout = 30000)
	public void aMissingFolderFallsToTheShellWhichReportsItDenied() throws Exception
	{
		final FileItem dir = new FileItem(new File(tmp.getRoot(), "missing").getPath());
		final EntryList out = new EntryList();
		final FileSystem fs = list(dir, out, 0);
		// A folder that does not exist is turned down by the local back-ends and falls through to
		// the shell one, which reports access denied with an empty list.
		assertTrue(fs instanceof RootFileSystem);
		assertTrue(out.isEmpty());
		assertEquals(R.string.MES_ACCESS_DENIED, fs.getErrorMessage());
		assertEquals(null, ArchiveUtil.getDetails(dir, null));
	}

	@Test
	public void checksumTaskSumsAFolderTree() throws Exception
	{
		final SizeResult r = (SizeResult) new FileSizeTask(new FileItem(tree().getPath()), 7).doWork();
		// The code given to the task comes back in the result, and the size is the 9 bytes of all
		// files, the hidden one included.
		assertEquals(7, r.code);
		assertEquals(9L, r.size);
		assertEquals(3, ArchiveUtil.getDetails(new FileItem(tmp.getRoot().getPath() + "/dir"), null).count);
	}

	@Test
	public void checksumTaskStopsWhenCancelled() throws Exception
	{
		final FileSizeTask task = new FileSizeTask(new FileItem(tree().getPath()), 1);
		// Cancelling before doWork makes the task report size 0.
		task.cancel();
		assertEquals(0L, ((SizeResult) task.doWork()).size);
	}

	@Test
	public void openArchiveTaskGivesFreeAndTotalSpace() throws Exception
	{
		final DiskStatResult r = (DiskStatResult) new DiskStatTask(new FileItem(tmp.getRoot().getPath()), 2).doWork();
		assertNotNull(r);
		// Free space can never exceed the total.
		assertTrue(r.stat.total > 0 && r.stat.free <= r.stat.total);
	}

	@Test(timeout = 30000)
	public void findKeepsToTheFolderWithoutSfAndIgnoresCase() throws Exception
	{
		final File dir = tree();
		final ArrayList<String> found = new ArrayList<>();
		final ArchiveUtil.FindCallback cb = new ArchiveUtil.FindCallback()
		{
			@Override
			public void onFound(ArchiveUtil.FileDetails details, FileItem folder, String name, String id)
			{
				found.add(folder.path.substring(dir.getPath().length()) + "|" + name + "|" + details.size + "|" + details.isFile);
			}

			@Override
			public void onProgress(int percent)
			{
			}
		};
		// "dat" matches nothing, since only sub/b.dat contains it and the search stays in the
		// given folder.
		ArchiveUtil.find(new FileItem(dir.getPath()), "dat", null, false, cb, null);
		assertTrue(found.isEmpty());
		// "SU" matches "sub" without regard to case; the folder reports size -1 and isFile false.
		ArchiveUtil.find(new FileItem(dir.getPath()), "SU", null, false, cb, null);
		assertEquals("[/|sub|-1|false]", found.toString());
		assertFalse(ArchiveUtil.matchesFilter("b.dat", ArchiveUtil.getFilterTypes(new String[] {"[SF]", "9"})));
	}

	@Test
	public void sortsAListingByFieldAndDirection()
	{
		final FileList list = new FileList(3);
		final FileItem dir = new FileItem("/d");
		list.add(new ParentedFileEntry(dir, "b", null, (byte) -1, 1L, 0L));
		list.add(new ParentedFileEntry(dir, "c", null, (byte) 4, 0L, 0L));
		list.add(new ParentedFileEntry(dir, "a", null, (byte) -1, 5L, 0L));
		// Mask 32|8 puts the folder c first and then a (5 bytes) before b (1 byte).
		ArchiveUtil.applySort(32 | 8, list);
		assertEquals("c", list.entries.get(0).name);
		assertEquals("a", list.entries.get(1).name);
		// Mask 0 leaves b at the end, after c and a.
		ArchiveUtil.applySort(0, list);
		assertEquals("b", list.entries.get(2).name);
	}
}
