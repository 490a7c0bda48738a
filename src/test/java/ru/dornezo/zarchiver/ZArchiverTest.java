package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import archive.ArchiveTasksTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import entries.FileEntry;
import keystore.AndroidKeyStoreProvider;
import settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class ZArchiverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ZArchiver screen;

	@Before
	public void start() throws Exception
	{
		AndroidKeyStoreProvider.install();
		final File root = tmp.newFolder("root");
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/a.txt").toPath(), "hello".getBytes());
		Files.write(new File(root, ".hidden").toPath(), "h".getBytes());
		Files.copy(ArchiveTasksTest.make(tmp.newFolder("src"), "zip").toPath(), new File(root, "t.zip").toPath());
		Settings.storageRoot = root.getPath();
		screen = Robolectric.buildActivity(ZArchiver.class).setup().get();
		settle();
	}

	/** Lets the screen's background work finish. */
	private void settle() throws Exception
	{
		waitFor(() -> screen.progressView.getVisibility() == View.GONE);
	}

	private static void waitFor(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 20; i++, Thread.sleep(5))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!done.getAsBoolean())
				i = 0;
		}
	}

	private ListView list()
	{
		return screen.findViewById(R.id.lvFiles);
	}

	private String names()
	{
		final ArrayList<String> names = new ArrayList<>();
		for (FileEntry e : screen.adapter.entries)
			names.add(e.name);
		return names.toString();
	}

	private void tap(String name) throws Exception
	{
		for (int i = 0; i < list().getCount(); i++)
			if (((FileEntry) list().getItemAtPosition(i)).name.equals(name))
				list().performItemClick(null, i, i);
		settle();
	}

	private void back() throws Exception
	{
		screen.onBackPressed();
		settle();
	}

	@Test(timeout = 60000)
	public void opensOnTheStorageRootAndBrowsesFoldersAndArchives() throws Exception
	{
		assertEquals("[docs, t.zip]", names());
		assertEquals("root", ((TextView) screen.findViewById(R.id.nTitle)).getText().toString());
		tap("docs");
		assertEquals("[a.txt]", names());
		back();
		tap("t.zip");
		waitFor(() -> names().equals("[docs, top.txt]"));
		tap("docs");
		assertEquals("[a.txt]", names());
		back();
		back();
		assertEquals("[docs, t.zip]", names());
		back();
		assertTrue(screen.isFinishing());
	}

	@Test(timeout = 60000)
	public void aPlainFileGoesToItsAppAndAnEncryptedEntryAsksForThePassword() throws Exception
	{
		tap("docs");
		tap("a.txt");
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("text/plain", started.getType());
		assertEquals("hello", new String(screen.getContentResolver().openInputStream(started.getData()).readAllBytes()));
		back();

		final ZipParameters p = new ZipParameters();
		p.setEncryptFiles(true);
		p.setEncryptionMethod(EncryptionMethod.AES);
		new ZipFile(new File(Settings.storageRoot, "enc.zip"), "pw".toCharArray()).addFile(new File(Settings.storageRoot, "docs/a.txt"), p);
		screen.updateList(screen.session.currentPath, "", null, true);
		settle();
		tap("enc.zip");
		waitFor(() -> names().equals("[a.txt]"));
		for (String password : new String[] {"wrong", "pw"})
		{
			tap("a.txt");
			waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
			final AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(ask).getView()).setText(password);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(screen).peekNextStartedActivity() != null);
		}
		assertEquals(screen.getString(R.string.ERROR_WRONG_PASSWORD), ShadowToast.getTextOfLatestToast());
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals("hello", new String(screen.getContentResolver().openInputStream(started.getData()).readAllBytes()));
	}

	@Test(timeout = 60000)
	public void pathPopupSearchViewMenuFabAndRetry() throws Exception
	{
		tap("docs");
		screen.titleView.performClick();
		final ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		popup.getListView().performItemClick(null, 1, 1);
		settle();
		assertEquals("[docs, t.zip]", names());

		screen.fabMenu.performClick();
		assertEquals(View.VISIBLE, screen.searchView.getVisibility());
		screen.searchView.setQuery("zip", true);
		waitFor(() -> names().equals("[t.zip]"));
		screen.searchView.setQuery("nothing", true);
		settle();
		assertEquals("[]", names());
		assertEquals(screen.getString(R.string.MES_FILE_NOT_FOUND), ((TextView) screen.findViewById(R.id.tvEmpty)).getText().toString());
		screen.findViewById(R.id.bRetry).performClick();
		settle();
		assertEquals("[docs, t.zip]", names());

		screen.onMenuAction(R.id.menuView);
		final View menu = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.sortByName).performClick();
		menu.findViewById(R.id.sortDesc).performClick();
		menu.findViewById(R.id.showHidden).performClick();
		shadowOf(screen.getApplication()).getLatestPopupWindow().dismiss();
		settle();
		assertEquals("[docs, t.zip, .hidden]", names());
		assertTrue(Settings.showHidden);
	}
}
