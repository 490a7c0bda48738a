/*
 * Drives archive listing and archive updates through the app's background tasks on a live main
 * screen. The run helper swaps its own collector in as the result listener, pumps the main looper
 * while it waits, answers any password dialog, and then restores the screen as listener. The list
 * helper builds a panel for a folder inside an archive and returns the listed names, and make
 * writes the same two-entry archive in zip, 7z or tar.gz form, so one assertion can cover every
 * format.
 */
package archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import app.task.ArchiveCommandTask;
import app.task.CodeResult;
import app.task.ListingTask;

import fs.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import entries.ParentedFileEntry;
import manager.ArchiveManager;
import ru.dornezo.zarchiver.PanelListing;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ZArchiverTest;
import ru.dornezo.zarchiver.archiver.NArc;
import worker.BackgroundTask;
import worker.ChangeHelper;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTasksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the task from the main screen, answering a password question; the first result, or null after 30 s. */
	public static ChangeHelper.Result run(ZArchiver screen, BackgroundTask task, String password) throws Exception
	{
		// Results arrive on the main thread through the registered callback, so this list is only
		// touched from this thread.
		final ArrayList<ChangeHelper.Result> got = new ArrayList<>();
		// Registering got::add replaces the screen as receiver while the task runs, so the first
		// result is captured here.
		screen.helper.register(screen, got::add);
		task.start(screen, screen.helper);
		// 6000 rounds of 5 ms sleep give the 30 s limit; the loop also ends as soon as one result
		// arrives.
		for (int i = 0; i < 6000 && got.isEmpty(); i++, Thread.sleep(5))
		{
			// Each round drains the main looper so posted results and dialogs actually happen
			// under Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
			final AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// A password question is recognised as a showing dialog whose custom view is an
			// EditText; with a null password it stays unanswered and the loop runs until a result
			// or the limit.
			if (password != null && ask != null && ask.isShowing() && shadowOf(ask).getView() instanceof EditText)
			{
				((EditText) shadowOf(ask).getView()).setText(password);
				ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		// The screen becomes the listener again, so later runs and other code on the screen see
		// results as usual.
		screen.helper.register(screen, screen);
		return got.isEmpty() ? null : got.get(0);
	}

	/** The names ListingTask lists in the archive's folder dir. */
	public static TreeSet<String> list(ZArchiver screen, File archive, String dir, String password) throws Exception
	{
		final PanelListing panel = new PanelListing();
		panel.flags = 4;
		// The FileItem names the archive as the path and dir as the folder inside it, such as "/"
		// or "/docs".
		panel.path = new FileItem("arch", archive.getPath(), dir);
		run(screen, new ListingTask(panel, true, true), password);
		final TreeSet<String> names = new TreeSet<>();
		for (ParentedFileEntry e : panel.list.entries)
			names.add(e.name + (e.isDirectory() ? "/" : ""));
		return names;
	}

	/** docs/a.txt and top.txt in a zip, a 7z or a tar.gz. */
	public static File make(File dir, String type) throws Exception
	{
		final File a = new File(dir, "a.txt"), top = new File(dir, "top.txt");
		Files.write(a.toPath(), "hello".getBytes());
		Files.write(top.toPath(), "top".getBytes());
		final File out = new File(dir, "t." + type);
		if (type.equals("zip"))
		{
			final ZipParameters p = new ZipParameters();
			p.setFileNameInZip("docs/a.txt");
			// The first addFile stores a.txt under docs/, and the second stores top.txt at the
			// root under its own name, each through a fresh ZipFile on the same output.
			new ZipFile(out).addFile(a, p);
			new ZipFile(out).addFile(top);
		}
		else if (type.equals("7z"))
		{
			// For 7z the bytes are written by hand after each entry header, and each entry is
			// closed before the next one starts.
			try (SevenZOutputFile z = new SevenZOutputFile(out))
			{
				z.putArchiveEntry(z.createArchiveEntry(a, "docs/a.txt"));
				z.write("hello".getBytes());
				z.closeArchiveEntry();
				z.putArchiveEntry(z.createArchiveEntry(top, "top.txt"));
				z.write("top".getBytes());
				z.closeArchiveEntry();
			}
		}
		else
		{
			// The tar stream is wrapped in gzip, so closing the tar stream also finishes the gzip
			// and file streams.
			try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(out))))
			{
				t.putArchiveEntry(new TarArchiveEntry(a, "docs/a.txt"));
				Files.copy(a.toPath(), t);
				t.closeArchiveEntry();
				t.putArchiveEntry(new TarArchiveEntry(top, "top.txt"));
				Files.copy(top.toPath(), t);
				t.closeArchiveEntry();
			}
		}
		return out;
	}

	@Before
	public void storage()
	{
		// Storage is set up before each test, since the screen and tasks work with it.
		ZArchiverTest.withStorage();
	}

	@Test(timeout = 60000)
	public void listsRootAndSubFolderOfZip7zAndTarGz() throws Exception
	{
		final ZArchiver screen = Robolectric.buildActivity(ZArchiver.class).setup().get();
		// The same archive content in three formats must give the same listing.
		for (String type : new String[] {"zip", "7z", "tar.gz"})
		{
			final File archive = make(tmp.newFolder(), type);
			assertEquals(type, "[docs/, top.txt]", list(screen, archive, "/", null).toString());
			assertEquals(type, "[a.txt]", list(screen, archive, "/docs", null).toString());
		}
	}

	@Test(timeout = 60000)
	public void encryptedListAsksForThePasswordAndBrokenFilesListNothing() throws Exception
	{
		final ZArchiver screen = Robolectric.buildActivity(ZArchiver.class).setup().get();
		final File enc = tmp.newFile("enc.7z");
		try (OutputStream out = new FileOutputStream(enc))
		{
			// enc.7z is read from the test resources next to this class and copied to a temporary
			// file.
			getClass().getResourceAsStream("enc.7z").transferTo(out);
		}
		// A wrong password yields an empty listing rather than a failed test.
		assertEquals("[]", list(screen, enc, "/", "wrong").toString());
		assertEquals("[docs/]", list(screen, enc, "/", "secret").toString());
		// openEntry(-1, name) reads an entry by name from the archive the manager last opened,
		// here the one just unlocked with the right password.
		assertEquals("hello", new String(ArchiveManager.getInstance().getArc().openEntry(-1, "docs/a.txt").readAllBytes()));
		// A name that is not in the archive gives null rather than an exception.
		assertNull(ArchiveManager.getInstance().getArc().openEntry(-1, "docs/missing.txt"));

		final File broken = tmp.newFile("broken.zip");
		// The file starts with the zip local-header signature but the rest is junk, so the opener
		// gets past the first check and must then fail.
		Files.write(broken.toPath(), "PK\3\4 not really".getBytes());
		assertEquals("[]", list(screen, broken, "/", null).toString());
		// An empty .rar file also lists nothing.
		assertEquals("[]", list(screen, tmp.newFile("empty.rar"), "/", null).toString());
	}

	@Test(timeout = 60000)
	public void editedFileIsWrittenBackIntoItsArchive() throws Exception
	{
		final ZArchiver screen = Robolectric.buildActivity(ZArchiver.class).setup().get();
		for (String type : new String[] {"zip", "tar.gz"})
		{
			final File dir = tmp.newFolder();
			final File archive = make(dir, type);
			final File edited = new File(dir, "edited");
			Files.write(edited.toPath(), "changed".getBytes());
			// The command string is "u", the entry path and the replacement file, separated by
			// backslashes, and 7 is the code the result must carry back.
			final ArchiveCommandTask task = new ArchiveCommandTask(7, "u\\docs/a.txt\\" + edited, new FileItem(archive.getPath()));
			final ChangeHelper.Result result = run(screen, task, null);
			// The result must be a CodeResult whose code is the 7 passed in.
			assertTrue(type, result instanceof CodeResult && ((CodeResult) result).code == 7);
			final NArc arc = NArc.open(archive.getPath());
			assertEquals(type, "changed", new String(arc.openEntry(-1, "docs/a.txt").readAllBytes()));
			// Entry 0, read by index with no name, must still hold "top", so the update left the
			// other entry intact.
			assertEquals(type, "top", new String(arc.openEntry(0, null).readAllBytes()));
			arc.close();
		}
	}
}
