/*
 * Tests two activities under Robolectric: the about screen, with its name, version, terms alert
 * and privacy link, and the open-as chooser, which lists kinds for a file and starts a viewer when
 * the same kind is tapped a second time. Each test builds a fresh activity through about() or
 * openAs() and then reads views, started intents and toasts from the shadows. The two tests that
 * follow a chosen file into the text editor or the main list poll the main looper with waitFor
 * until the loaded content shows, and their test timeout bounds that wait.
 */
package ru.dornezo.zarchiver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import archive.ArchiveTasksTest;

import entries.FileEntry;

import fs.FileItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import keystore.AndroidKeyStoreProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ZArchiverTest;
import ru.dornezo.zarchiver.ZTextEditor;

import settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class AboutOpenAsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AboutDlg about()
	{
		return Robolectric.buildActivity(AboutDlg.class, new Intent()).setup().get();
	}

	private static String text(View v)
	{
		return ((TextView) v).getText().toString();
	}

	@Test
	public void aboutShowsNameAndVersion()
	{
		final AboutDlg a = about();
		assertEquals("Archiver", text(a.findViewById(R.id.tvName)));
		assertEquals("Version 1.0", text(a.findViewById(R.id.tvVersion)));
	}

	@Test
	public void termsShowInAnAlert()
	{
		about().findViewById(R.id.tvTerms).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("sole discretion"));
	}

	@Test
	public void privacyLinkViewsTheUrl()
	{
		final AboutDlg a = about();
		a.findViewById(R.id.tvPrivacy).performClick();
		// Runs whatever the click posted to the main looper, so the started intent is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(a.getString(R.string.ABT_PRIVATE_POLICY_URL), view.getDataString());
	}

	private OpenAsDlg openAs(File file)
	{
		AndroidKeyStoreProvider.install();
		// The chooser gets its file only as a FileItem in the "file" extra; no data URI is set.
		return Robolectric.buildActivity(OpenAsDlg.class, new Intent().putExtra("file", new FileItem(file.getPath()))).setup().get();
	}

	/** Taps the kind at position twice: the first tap only selects it. Returns what the second started. */
	private static Intent choose(OpenAsDlg dlg, int position)
	{
		// Each tap goes through the list's item-click path. The view is null because the chooser
		// is only given the position here.
		final ListView list = dlg.findViewById(android.R.id.list);
		list.performItemClick(null, position, position);
		assertTrue(list.isItemChecked(position));
		// After the first tap the kind must be checked with nothing started yet. Only the second
		// tap on the same position starts the viewer and finishes the chooser.
		assertNull(shadowOf(dlg).getNextStartedActivity());
		list.performItemClick(null, position, position);
		assertTrue(dlg.isFinishing());
		return shadowOf(dlg).getNextStartedActivity();
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception
	{
		while (!done.getAsBoolean())
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test(timeout = 30000)
	public void textChosenAsTextOpensInTheEditor() throws Exception
	{
		final File f = tmp.newFile("notes.log");
		java.nio.file.Files.write(f.toPath(), "hello".getBytes());
		final OpenAsDlg dlg = openAs(f);
		final ListView list = dlg.findViewById(android.R.id.list);
		final ArrayList<Object> kinds = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			kinds.add(list.getItemAtPosition(i));
		// These positions drive the other tests: 0 is Text, 1 is Archive, and 2 (Image) is the
		// kind with no app in noAppForTheKindKeepsTheChooser.
		assertEquals("[Text, Archive, Image, Audio, Video, Other]", kinds.toString());
		final Intent open = choose(dlg, 0);
		assertEquals(ZTextEditor.class.getName(), open.getComponent().getClassName());
		final ZTextEditor editor = Robolectric.buildActivity(ZTextEditor.class, open).setup().get();
		// The editor fills its text after setup, so the content is polled rather than read once.
		waitFor(() -> editor.editable.getEditable().toString().equals("hello"));
	}

	@Test(timeout = 30000)
	public void fileChosenAsArchiveOpensInTheMainList() throws Exception
	{
		final File zip = ArchiveTasksTest.make(tmp.newFolder("src"), "zip");
		// The zip is given a .bin name so that its extension does not mark it as an archive. The
		// Archive choice alone must make the chooser open it as one.
		final File f = new File(zip.getParent(), "t.bin");
		assertTrue(zip.renameTo(f));
		Settings.storageRoot = f.getParent();
		// Points storage and home paths at the file's folder, so the main list opens there.
		Settings.homePaths = new String[] {f.getParent(), f.getParent()};
		final Intent open = choose(openAs(f), 1);
		assertEquals(Uri.fromFile(f), open.getData());
		assertTrue(open.getBooleanExtra("isZA", false));
		// The main activity is built only after storage access has been set up.
		ZArchiverTest.withStorage();
		final ZArchiver main = Robolectric.buildActivity(ZArchiver.class, open).setup().get();
		// Waits until the list shows two entries, the second of which is top.txt from inside the
		// archive.
		waitFor(() -> main.adapter.entries.size() == 2 && ((FileEntry) main.adapter.entries.get(1)).name.equals("top.txt"));
	}

	@Test
	public void noAppForTheKindKeepsTheChooser()
	{
		// With activity checking on, starting an intent that no activity resolves fails. Choosing
		// Image then leaves the chooser open and shows the no-app toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		final OpenAsDlg dlg = openAs(new File(tmp.getRoot(), "a.dat"));
		final ListView list = dlg.findViewById(android.R.id.list);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 2, 2);
		assertFalse(dlg.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dlg.getString(R.string.OPENAS_NO_APP), ShadowToast.getTextOfLatestToast());
	}

	private static void touch(View v, int action, float y)
	{
		// Down and event times are 0, x is fixed at 10, and meta state is 0; only the action and y
		// vary.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void touchAboveOrCollapsingClosesWithoutOpening()
	{
		OpenAsDlg dlg = openAs(new File(tmp.getRoot(), "a.dat"));
		touch(dlg.findViewById(R.id.outside), MotionEvent.ACTION_DOWN, 1);
		// Gives work the touch delayed by up to a second the chance to run before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(dlg.isFinishing());
		assertNull(shadowOf(dlg).getNextStartedActivity());

		dlg = openAs(new File(tmp.getRoot(), "a.dat"));
		final View panel = dlg.findViewById(R.id.sup_sliding);
		// Starts 5 px below the container's top, drags down 100 px and then to the panel's bottom,
		// and releases there.
		final float top = dlg.findViewById(R.id.sup_container).getTop() + 5;
		touch(panel, MotionEvent.ACTION_DOWN, top);
		touch(panel, MotionEvent.ACTION_MOVE, top + 100);
		touch(panel, MotionEvent.ACTION_MOVE, panel.getHeight());
		touch(panel, MotionEvent.ACTION_UP, panel.getHeight());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(dlg.isFinishing());
		assertNull(shadowOf(dlg).getNextStartedActivity());
	}
}
