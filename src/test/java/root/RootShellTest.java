/*
 * Runs RootShell against the host's own shell in modes 0, 1 and 2, where mode 2 goes through the
 * server that ProcessServer.handOver provides. The checks cover output lines, exit codes and
 * stderr, fast killing of a long command, Finder and SizeCalculator over a real folder, and
 * RootFileSystem listing in server mode. A shell is closed in finally so no process outlives its
 * test. The last test clears RootShell.server to show the fallback, then starts a server again and
 * tells it to exit.
 */
package root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import command.Finder;
import command.SizeCalculator;

import entries.EntryList;

import filesystem.RootFileSystem;

import fs.ArchiveUtil.FileDetails;
import fs.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ProcessServer;
import server.ipc.RemoteProcess;
import server.ipc.ServerService;

import settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class RootShellTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The loop ends when readLine(true) returns null, which marks the end of the current command's
	 * output. The lines are collected without their newlines.
	 */
	private static ArrayList<String> output(RootShell shell)
	{
		final ArrayList<String> lines = new ArrayList<>();
		String line;
		while ((line = shell.readLine(true)) != null) lines.add(line);
		return lines;
	}

	@Test(timeout = 20000)
	public void commandsGiveTheirLinesExitCodeAndError()
	{
		// In mode 1 the test expects "id -u" to print 0, so the commands run as uid 0.
		final RootShell shell = RootShell.open(1);
		try
		{
			assertTrue(shell.isAvailable());
			assertEquals(1, shell.getRootType());
			// the last line has no newline of its own
			assertTrue(shell.exec("id -u; printf 'a b\\nc'"));
			// The output is three lines: "0" from id, then "a b" and "c" from the printf.
			assertEquals(Arrays.asList("0", "a b", "c"), output(shell));
			assertEquals(0, shell.exitCode);
			assertNull(shell.lastError);

			// ls writes nothing to stdout here. The exit code is non-zero, and lastError holds the
			// stderr text naming the missing path.
			assertTrue(shell.exec("ls '" + tmp.getRoot() + "/missing'"));
			assertTrue(output(shell).isEmpty());
			assertNotEquals(0, shell.exitCode);
			assertTrue(shell.lastError, shell.lastError.contains("missing"));
		} finally
		{
			shell.close();
		}
		// Once closed, the shell reports itself unavailable.
		assertFalse(shell.isAvailable());
	}

	@Test(timeout = 10000)
	public void killEndsALongCommandAtOnce()
	{
		final RootShell shell = RootShell.open(0);
		try
		{
			final long start = System.nanoTime();
			assertTrue(shell.exec("sleep 30; echo late"));
			// sent right away, before the job may have set up its trap
			shell.killCommand(shell.activeCommand);
			// The killed command yields no output, not even "late", and a non-zero exit code.
			assertTrue(output(shell).isEmpty());
			assertNotEquals(0, shell.exitCode);
			// Finishing in under 5000 ms, against the 30 s sleep, shows the kill ended the command
			// rather than the sleep running out.
			assertTrue((System.nanoTime() - start) / 1000000L < 5000L);
			// The kill clears activeCommand, and the same shell then runs the next command
			// normally.
			assertNull(shell.activeCommand);

			assertTrue(shell.exec("echo ok"));
			assertEquals(Arrays.asList("ok"), output(shell));
		} finally
		{
			shell.close();
		}
	}

	@Test(timeout = 20000)
	public void finderStatsAFolderAndSizeCalculatorSumsIt() throws Exception
	{
		// The space and single quote in the folder name exercise how paths are quoted into shell
		// commands.
		final File dir = tmp.newFolder("d i'r");
		Files.write(new File(dir, "a.txt").toPath(), new byte[3]);
		Files.write(new File(dir, ".hidden").toPath(), new byte[5]);
		final File sub = new File(dir, "sub");
		assertTrue(sub.mkdir());
		Files.write(new File(sub, "b").toPath(), new byte[7]);
		Files.createSymbolicLink(new File(dir, "ln").toPath(), sub.toPath());

		final RootShell shell = RootShell.open(0);
		try
		{
			final ArrayList<Finder.Match> matches = new ArrayList<>();
			// With flags 8 the listing holds three names: a.txt, sub and ln, without .hidden.
			assertTrue(Finder.find(shell, matches, dir.getPath(), 8, false));
			final HashMap<String, Finder.Match> byName = new HashMap<>();
			for (Finder.Match m : matches) byName.put(m.name, m);
			assertEquals(3, byName.size());
			final Finder.Match file = byName.get("a.txt");
			assertEquals(3L, file.size);
			assertFalse(file.isDir || file.link);
			// Modification times are compared in whole seconds.
			assertEquals(new File(dir, "a.txt").lastModified() / 1000L, file.modified / 1000L);
			assertTrue(byName.get("sub").isDir);
			// a link reports its target's type
			assertTrue(byName.get("ln").link && byName.get("ln").isDir);

			matches.clear();
			// Adding 4 to the flags raises the count from three matches to four.
			assertTrue(Finder.find(shell, matches, dir.getPath(), 4 | 8, false));
			assertEquals(4, matches.size());

			matches.clear();
			// Only names that exist come back, and each match keeps the full path it was given, so
			// "gone" is dropped.
			assertTrue(Finder.findByNames(shell, matches, "", new String[]{dir + "/a.txt", dir + "/gone"}, 6, false));
			assertEquals(1, matches.size());
			assertEquals(dir + "/a.txt", matches.get(0).name);

			final FileDetails details = new FileDetails();
			assertTrue(SizeCalculator.compute(shell, dir.getPath(), details));
			// 3 + 5 + 7 = 15 bytes over three files: a.txt, .hidden and sub/b. The link ln adds
			// neither bytes nor a file to the count.
			assertEquals(3L + 5L + 7L, details.size);
			assertEquals(3, details.count);
		} finally
		{
			shell.close();
		}
	}

	/** Lists a folder of a.txt and sub/ through the root back-end in the server mode. */
	private FileItem listInServerMode(EntryList out) throws Exception
	{
		final File dir = tmp.newFolder("s");
		Files.write(new File(dir, "a.txt").toPath(), new byte[2]);
		assertTrue(new File(dir, "sub").mkdir());
		// Settings.rootMode is static, and 2 makes RootFileSystem use the server.
		Settings.rootMode = 2;
		final FileItem item = new FileItem(dir.getPath());
		// The folder holds a.txt and sub, so two entries are expected.
		assertTrue(new RootFileSystem().listDirectory(item, out, 0));
		assertEquals(2, out.size());
		return item;
	}

	@Test(timeout = 20000)
	public void listsAFolderThroughTheServer() throws Exception
	{
		// The server must be running before the listing so that it goes through the root back-end.
		ProcessServer.handOver();
		// Scheme "root" on the returned item shows the listing went through the root back-end.
		assertEquals("root", listInServerMode(new EntryList()).scheme);
	}

	@Test(timeout = 20000)
	public void theServerRunsCommandsAndKillsAndDestroysThem() throws Exception
	{
		ProcessServer.handOver();
		final RootShell shell = RootShell.open(2);
		try
		{
			assertTrue(shell.isAvailable());
			// Stdout gives the one line "out", the stderr text "err" ends up in lastError, and the
			// exit status 3 becomes exitCode.
			assertTrue(shell.exec("echo out; echo err >&2; exit 3"));
			assertEquals(Arrays.asList("out"), output(shell));
			assertEquals(3, shell.exitCode);
			assertEquals("err", shell.lastError);

			final long start = System.nanoTime();
			assertTrue(shell.exec("sleep 30; echo late"));
			shell.killCommand(shell.activeCommand);
			assertTrue(output(shell).isEmpty());
			assertTrue((System.nanoTime() - start) / 1000000L < 5000L);
		} finally
		{
			shell.close();
		}
		// The server binder held in RootShell.server is driven directly: a process started through
		// it is destroyed, and waitFor returns a non-zero status.
		final RemoteProcess p = new ServerService.Stub.Proxy(RootShell.server).newProcess(new String[]{"sleep", "30"});
		p.destroy();
		assertNotEquals(0, p.waitFor());
	}

	@Test(timeout = 20000)
	public void withoutARunningServerListingSaysSoAndFallsBack() throws Exception
	{
		// With no server, listing in mode 2 shows the "Shizuku is not running" toast. The item's
		// scheme is then not "root", so the listing went another way.
		RootShell.server = null;
		final FileItem item = listInServerMode(new EntryList());
		// The toast is posted to the main looper, so the looper is idled before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shizuku is not running", ShadowToast.getTextOfLatestToast());
		assertNotEquals("root", item.scheme);

		ProcessServer.handOver();
		// After a server is handed over and then told to exit, the test expects a new mode-2 shell
		// to report state 2.
		new ServerService.Stub.Proxy(RootShell.server).exit();
		assertEquals(2, RootShell.open(2).state);
	}
}
