/*
 * Exercises FileOps copy, move and delete on real folder trees, with a scripted asker standing in
 * for the overwrite question. Each test starts with src holding two files and dst/src holding
 * older copies, so every copied file collides. The asker records each asked destination name and
 * feeds the next scripted answer back to the task, and the test checks the returned code and the
 * file contents.
 */
package archive.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fs.ArchiveFile;
import fs.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tasks.OperationTask;

@RunWith(RobolectricTestRunner.class)
public class FileOpsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One task per test instance; its asker, errors and currentFile are read after each operation.
	 */
	private final OperationTask task = new OperationTask(RuntimeEnvironment.getApplication());
	/**
	 * Destination names, in the order the task asked about them.
	 */
	private final ArrayList<String> asked = new ArrayList<>();
	private File src, dst;

	/** src holds a.txt and d/b.txt; dst/src already holds older, longer copies of both. */
	@Before
	public void setUp() throws Exception
	{
		src = tmp.newFolder("src");
		dst = tmp.newFolder("dst");
		write(new File(src, "a.txt"), "new a");
		write(new File(src, "d/b.txt"), "new b");
		write(new File(dst, "src/a.txt"), "older a text");
		write(new File(dst, "src/d/b.txt"), "older b text");
	}

	private static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Answers the questions in turn with answers. */
	private void answer(Integer... answers)
	{
		// Answers are used up front to back; asking more questions than there are answers makes
		// remove throw.
		final LinkedList<Integer> left = new LinkedList<>(Arrays.asList(answers));
		// The asker receives the task and both files, and answering goes back through the task
		// itself.
		task.asker = (t, s, d) -> {
			asked.add(d.getName());
			t.answer(left.remove());
		};
	}

	private int copy()
	{
		// The prefix length is the temp root plus one for the slash, so currentFile comes out
		// relative, such as "src/d/b.txt".
		return FileOps.copyTree(task, ArchiveFile.of(new FileItem(src.getPath())), new FileItem(dst.getPath()), 0, tmp.getRoot().getPath().length() + 1, 0);
	}

	@Test
	public void copiesATreeAskingBeforeEachOverwrite() throws Exception
	{
		// Answer 2 keeps the older a.txt and answer 0 overwrites b.txt, as the content checks
		// below show.
		answer(2, 0);
		assertEquals(0, copy());
		assertEquals(Arrays.asList("a.txt", "b.txt"), asked);
		assertEquals("older a text", read(new File(dst, "src/a.txt")));
		assertEquals("new b", read(new File(dst, "src/d/b.txt")));
		// An overwritten file keeps the source's modification time.
		assertEquals(new File(src, "d/b.txt").lastModified(), new File(dst, "src/d/b.txt").lastModified());
		assertEquals("src/d/b.txt", task.currentFile);
		assertTrue(task.errors.isEmpty());
	}

	@Test
	public void keepBothCopiesUnderAFreeNameAndKeepsTheAnswer() throws Exception
	{
		// Answer 4|16 is given once and reused for the second collision, which is why only one
		// question is asked.
		answer(4 | 16);
		// The copy returns the answer it kept, here 20.
		assertEquals(4 | 16, copy());
		assertEquals(1, asked.size());
		// Keep-both names the new copy with "(1)" before the extension, and the old file stays as
		// it was.
		assertEquals("new a", read(new File(dst, "src/a(1).txt")));
		assertEquals("new b", read(new File(dst, "src/d/b(1).txt")));
		assertEquals("older a text", read(new File(dst, "src/a.txt")));
	}

	@Test
	public void cancelInTheQuestionStopsTheCopy() throws Exception
	{
		// Cancelling from inside the question ends the copy with -2, and neither older file is
		// touched.
		task.asker = (t, s, d) -> t.cancel();
		assertEquals(-2, copy());
		assertEquals("older a text", read(new File(dst, "src/a.txt")));
		assertEquals("older b text", read(new File(dst, "src/d/b.txt")));
	}

	@Test
	public void movesATreeIntoAFolderHoldingPartOfIt() throws Exception
	{
		// One answer of 16 covers both colliding files of the move.
		answer(16);
		assertEquals(16, FileOps.moveTo(task, new FileItem(src.getPath()), new FileItem(dst.getPath()), 0, 1));
		// After the move the source folder is gone and both new contents sit in dst/src.
		assertFalse(src.exists());
		assertEquals("new a", read(new File(dst, "src/a.txt")));
		assertEquals("new b", read(new File(dst, "src/d/b.txt")));
	}

	@Test
	public void deletesATreeButNotWhatALinkInItPointsTo() throws Exception
	{
		final File outside = tmp.newFolder("outside");
		write(new File(outside, "keep.txt"), "keep");
		// The link inside the doomed tree points at a folder outside it.
		Files.createSymbolicLink(new File(dst, "src/link").toPath(), outside.toPath());
		FileOps.deleteTree(task, ArchiveFile.of(new FileItem(dst.getPath())), 1);
		assertFalse(dst.exists());
		assertTrue(task.errors.isEmpty());
		// The outside file survives, so deleteTree removes the link itself and does not follow it.
		assertEquals("keep", read(new File(outside, "keep.txt")));
	}
}
