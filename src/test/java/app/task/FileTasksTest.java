package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dialogs.PermissionsDialog;

import fs.ArchiveFile;
import fs.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import root.RootShell;

import storage.Mounts;

@RunWith(RobolectricTestRunner.class)
public class FileTasksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static int run(String command)
	{
		final RootShell shell = RootShell.open(0);
		shell.exec(command);
		shell.waitResult(false);
		shell.close();
		return shell.exitCode;
	}

	@Test(timeout = 30000)
	public void chmodTaskSetsTheModeOfEachName() throws Exception
	{
		final File dir = tmp.getRoot();
		tmp.newFile("a");
		tmp.newFile("b c");
		final PermissionsDialog.ChmodOptions options = new PermissionsDialog.ChmodOptions();
		options.flags = 1 | 2;
		options.mode = "640";
		assertNull(new ChmodTask(new FileItem[] {new FileItem(dir.getPath())}, new String[] {"a", "b c"}, options).doWork());
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, "b c").toPath())));

		options.flags = 1;
		options.mode = "bad";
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
		assertFalse(ArchiveFile.of(new FileItem("b.txt", folder)).renameTo("taken"));
		assertTrue(new File(tmp.getRoot(), "b.txt").exists());
	}

	@Test(timeout = 60000)
	public void remountTaskTurnsAMountReadOnlyAndBack() throws Exception
	{
		final File point = tmp.newFolder("m");
		assertEquals(0, run("mount -t tmpfs zfstest '" + point + "'"));
		try
		{
			final RootShell shell = RootShell.open(0);
			Mounts.reload(shell);
			shell.close();
			// never remount anything but the test's own mount
			assertEquals(point.getPath(), Mounts.find(point + "/x", true).mountPoint);

			final RemountResult ro = (RemountResult) new RemountTask(point + "/x", false).doWork();
			assertEquals(0, ro.result);
			assertEquals("zfstest", ro.device);
			assertTrue(run("touch '" + point + "/f'") != 0);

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
