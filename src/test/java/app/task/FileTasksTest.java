/*
 * Runs file tasks directly on real files. A search is started the way the main screen starts one,
 * and its results are collected through ChangeHelper on the main looper until a type-17 result
 * ends the stream. A chmod and a remount are run through doWork, and a rename goes through
 * ArchiveFile. The remount test mounts its own tmpfs through RootShell and unmounts it in a
 * finally block.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dialogs.PermissionsDialog;

import android.app.Activity;
import android.os.Looper;

import fs.ArchiveFile;
import fs.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import root.RootShell;

import ru.dornezo.zarchiver.PanelListing;
import ru.dornezo.zarchiver.R;

import storage.Mounts;

import worker.ChangeHelper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileTasksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs one command in a root shell, waits for it, closes the shell and returns its exit code.
	 */
	private static int run(String command)
	{
		final RootShell shell = RootShell.open(0);
		shell.exec(command);
		shell.waitResult(false);
		shell.close();
		return shell.exitCode;
	}

	/** Runs a search of the panel as the main screen does, and gives what reached the screen. */
	private static ArrayList<ChangeHelper.Result> search(PanelListing panel, String mask) throws Exception
	{
		final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final ChangeHelper helper = new ChangeHelper();
		final ArrayList<ChangeHelper.Result> got = new ArrayList<>();
		helper.register(screen, got::add);
		new ListEntriesTask(panel, mask, new String[] {"[SF]"}).start(screen, helper);
		// Loops until the last delivered result has type 17, idling the main looper so posted
		// deliveries arrive. Only the test timeout bounds the wait.
		while (got.isEmpty() || got.get(got.size() - 1).getType() != 17)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return got;
	}

	@Test(timeout = 30000)
	public void searchPublishesEachHitThenFullProgressAndNotFound() throws Exception
	{
		final File dir = tmp.newFolder("d");
		Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "sub/b.dat").toPath(), "12345".getBytes());
		final PanelListing panel = new PanelListing();
		panel.path = new FileItem(dir.getPath());

		ArrayList<ChangeHelper.Result> got = search(panel, "*.dat");
		// With one match, the hit and a final 100 percent progress arrive, and the panel message
		// stays 0.
		assertEquals(2, got.size());
		final FileActionResult hit = (FileActionResult) got.get(0);
		assertEquals("b.dat", hit.file.name);
		assertEquals(5, hit.file.size);
		assertEquals(100, ((ProgressResult) got.get(1)).progress);
		assertEquals(0, panel.message);

		got = search(panel, "*.zip");
		// With no match, only the final result arrives and the panel gets the not-found message.
		assertEquals(1, got.size());
		assertEquals(R.string.MES_FILE_NOT_FOUND, panel.message);
	}

	@Test(timeout = 30000)
	public void chmodTaskSetsTheModeOfEachName() throws Exception
	{
		final File dir = tmp.getRoot();
		tmp.newFile("a");
		tmp.newFile("b c");
		final PermissionsDialog.ChmodOptions options = new PermissionsDialog.ChmodOptions();
		// With flags 1 and 2 set, mode 640 is applied to every name, including one with a space,
		// and gives rw-r-----.
		options.flags = 1 | 2;
		options.mode = "640";
		assertNull(new ChmodTask(new FileItem[] {new FileItem(dir.getPath())}, new String[] {"a", "b c"}, options).doWork());
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, "b c").toPath())));

		options.flags = 1;
		options.mode = "bad";
		// A mode that does not parse makes doWork return an ErrorResult instead of null.
		assertTrue(new ChmodTask(new FileItem[] {new FileItem(dir.getPath())}, new String[] {"a"}, options).doWork() instanceof ErrorResult);
	}

	@Test
	public void renameGoesThroughTheHandleAndKeepsAnExistingName() throws Exception
	{
		final FileItem folder = new FileItem(tmp.getRoot().getPath());
		tmp.newFile("a.txt");
		tmp.newFile("taken");
		assertTrue(ArchiveFile.of(new FileItem("a.txt", folder)).renameTo("b.txt"));
		assertTrue(new File(tmp.getRoot(), "b.txt").exists());
		// Renaming onto an existing name fails, and the source keeps its name.
		assertFalse(ArchiveFile.of(new FileItem("b.txt", folder)).renameTo("taken"));
		assertTrue(new File(tmp.getRoot(), "b.txt").exists());
	}

	@Test(timeout = 60000)
	public void remountTaskTurnsAMountReadOnlyAndBack() throws Exception
	{
		final File point = tmp.newFolder("m");
		// Mounting needs root. The device name zfstest is checked later to confirm the remount hit
		// this mount.
		assertEquals(0, run("mount -t tmpfs zfstest '" + point + "'"));
		try
		{
			final RootShell shell = RootShell.open(0);
			Mounts.reload(shell);
			shell.close();
			// never remount anything but the test's own mount
			assertEquals(point.getPath(), Mounts.find(point + "/x", true).mountPoint);

			// The task is given a path inside the mount and finds the mount point itself. After
			// the read-only remount, creating a file fails.
			final RemountResult ro = (RemountResult) new RemountTask(point + "/x", false).doWork();
			assertEquals(0, ro.result);
			assertEquals("zfstest", ro.device);
			assertTrue(run("touch '" + point + "/f'") != 0);

			// Passing the mount point directly turns it back to read-write, and creating a file
			// succeeds again.
			final RemountResult rw = (RemountResult) new RemountTask(point.getPath(), true).doWork();
			assertEquals(0, rw.result);
			assertEquals(0, run("touch '" + point + "/f'"));
		}
		finally
		{
			run("umount '" + point + "'");
		}
	}
}
