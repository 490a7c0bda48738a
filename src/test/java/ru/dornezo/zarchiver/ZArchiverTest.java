/*
 * Drives the ZArchiver main screen under Robolectric over a storage root in a temporary folder
 * that holds docs/a.txt, .hidden and the zip t.zip. Helpers click list rows, open an entry's item
 * menu and pick a row of the sheet dialog, answer alerts, and press back. After each action they
 * idle the main looper until the progress view stays gone. The tests then check the listed names,
 * the files on disk, toasts, and intents the screen started. Settings fields are static, so tests
 * that change rootMode or flags set them back themselves.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import archive.ArchiveTasksTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import documents.ExternalStorageProvider;

import entries.FileEntry;
import fileio.IoUtils;
import filelist.FileListItem;
import fs.FileItem;
import menu.MenuItemData;
import keystore.AndroidKeyStoreProvider;
import server.ProcessServer;

import root.RootShell;

import ru.dornezo.zarchiver.activity.AboutDlg;
import ru.dornezo.zarchiver.activity.OpenAsDlg;
import ru.dornezo.zarchiver.archiver.NArc;

import settings.Settings;

import storage.Mounts;

@RunWith(RobolectricTestRunner.class)
public class ZArchiverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ZArchiver screen;

	@Before
	public void start() throws Exception
	{
		// The key store provider is installed before the activity is built.
		AndroidKeyStoreProvider.install();
		final File root = tmp.newFolder("root");
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/a.txt").toPath(), "hello".getBytes());
		Files.write(new File(root, ".hidden").toPath(), "h".getBytes());
		// t.zip comes from ArchiveTasksTest.make, and the tests expect its top level to list
		// "[docs, top.txt]".
		Files.copy(ArchiveTasksTest.make(tmp.newFolder("src"), "zip").toPath(), new File(root, "t.zip").toPath());
		Settings.storageRoot = root.getPath();
		// Both home paths point at the root, so a panel sent home lists "[docs, t.zip]", as
		// aStorageThatGoesAwayReopensThePanelAtHome expects.
		Settings.homePaths = new String[] {root.getPath(), root.getPath()};
		withStorage();
		// setup() takes the activity through create, start and resume, and settle then waits for
		// the first listing.
		screen = Robolectric.buildActivity(ZArchiver.class).setup().get();
		settle();
	}

	/** The host's primary storage, which a device always has; Robolectric allows all-files access by default. */
	public static void withStorage()
	{
		ShadowEnvironment.addExternalDir("sdcard");
	}

	/** Lets the screen's background work finish. */
	private void settle() throws Exception
	{
		// The progress view being GONE is taken to mean no listing or task is running.
		waitFor(() -> screen.progressView.getVisibility() == View.GONE);
	}

	private static void waitFor(BooleanSupplier done) throws Exception
	{
		// The counter resets to 0 on every round where done is false, so the loop returns only
		// after done has held for 20 consecutive rounds, about 100 ms. If done never holds, the
		// test's timeout ends the run.
		for (int i = 0; i < 20; i++, Thread.sleep(5))
		{
			// Each round idles the main looper, then sleeps 5 ms so background threads can post
			// their results.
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
		// The names come from the adapter in display order, as a string such as "[docs, t.zip]",
		// which the tests compare literally.
		for (FileEntry e : screen.adapter.entries)
			names.add(e.name);
		return names.toString();
	}

	private void tap(String name) throws Exception
	{
		// Every row with a matching name is clicked, with a null view, as a tap would do.
		for (int i = 0; i < list().getCount(); i++)
			if (((FileEntry) list().getItemAtPosition(i)).name.equals(name))
				list().performItemClick(null, i, i);
		settle();
	}

	/** Long-presses the entry and picks action in its item menu. */
	private void itemMenu(String name, String action) throws Exception
	{
		for (int i = 0; i < list().getCount(); i++)
			if (((FileEntry) list().getItemAtPosition(i)).name.equals(name))
				list().getOnItemLongClickListener().onItemLongClick(list(), null, i, i);
		choose(action);
	}

	/** Picks a row of the sheet in front. */
	private void choose(String title) throws Exception
	{
		// The rows of the newest dialog's android.R.id.list are MenuItemData, matched by title.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		final ListView rows = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		for (int i = 0; i < rows.getCount(); i++)
			if (title.equals(((MenuItemData) rows.getItemAtPosition(i)).title))
				rows.performItemClick(null, i, i);
		settle();
	}

	/** Presses a button of the alert in front, after typing text into its field when given. */
	private void answer(String text, int button) throws Exception
	{
		final AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (text != null)
			((EditText) shadowOf(alert).getView()).setText(text);
		alert.getButton(button).performClick();
		// settle returns once the progress view has stayed gone for 20 rounds, so the pause lets
		// the button's work show it first.
		Thread.sleep(200);
		settle();
	}

	private void back() throws Exception
	{
		// onBackPressed is called directly rather than through a key event.
		screen.onBackPressed();
		settle();
	}

	@Test(timeout = 60000)
	public void opensOnTheStorageRootAndBrowsesFoldersAndArchives() throws Exception
	{
		// .hidden is not listed by default, and the title shows the root folder's name.
		assertEquals("[docs, t.zip]", names());
		assertEquals("root", ((TextView) screen.findViewById(R.id.nTitle)).getText().toString());
		tap("docs");
		assertEquals("[a.txt]", names());
		back();
		tap("t.zip");
		// An archive opens like a folder, and its listing arrives asynchronously, hence waitFor.
		waitFor(() -> names().equals("[docs, top.txt]"));
		tap("docs");
		assertEquals("[a.txt]", names());
		back();
		// The first back leaves docs inside the archive and the second leaves the archive itself.
		back();
		assertEquals("[docs, t.zip]", names());
		back();
		// Back at the root finishes the activity.
		assertTrue(screen.isFinishing());
	}

	@Test(timeout = 60000)
	public void aPlainFileGoesToItsAppAndAnEncryptedEntryAsksForThePassword() throws Exception
	{
		tap("docs");
		tap("a.txt");
		// The file is handed to another app as ACTION_VIEW with type text/plain, and its content
		// URI reads back "hello".
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("text/plain", started.getType());
		assertEquals("hello", new String(screen.getContentResolver().openInputStream(started.getData()).readAllBytes()));
		back();

		final ZipParameters p = new ZipParameters();
		p.setEncryptFiles(true);
		p.setEncryptionMethod(EncryptionMethod.AES);
		// zip4j writes enc.zip with a.txt AES-encrypted under the password "pw". updateList then
		// re-reads the current folder so the new archive shows.
		new ZipFile(new File(Settings.storageRoot, "enc.zip"), "pw".toCharArray()).addFile(new File(Settings.storageRoot, "docs/a.txt"), p);
		screen.updateList(screen.session.currentPath, "", null, true);
		settle();
		tap("enc.zip");
		waitFor(() -> names().equals("[a.txt]"));
		// The wrong password is tried first and should give a toast; the right one should start a
		// viewer.
		for (String password : new String[] {"wrong", "pw"})
		{
			tap("a.txt");
			waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
			// The password is typed into the alert's field, and the positive button submits it.
			final AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(ask).getView()).setText(password);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(screen).peekNextStartedActivity() != null);
		}
		// The last toast is still the wrong-password one from the first round.
		assertEquals(screen.getString(R.string.ERROR_WRONG_PASSWORD), ShadowToast.getTextOfLatestToast());
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals("hello", new String(screen.getContentResolver().openInputStream(started.getData()).readAllBytes()));
	}

	@Test(timeout = 60000)
	public void pathPopupSearchViewMenuFabAndRetry() throws Exception
	{
		tap("docs");
		screen.titleView.performClick();
		// The title opens a popup of locations, and row 1 leads back to the root listing.
		final ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		popup.getListView().performItemClick(null, 1, 1);
		settle();
		assertEquals("[docs, t.zip]", names());

		// The floating button shows the search view. The query "zip" filters down to t.zip,
		// "nothing" leaves an empty list with the not-found message, and retry restores the
		// folder.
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
		// The view options come up as a popup. Sort by name, descending order and show hidden are
		// toggled, and dismissing it applies them.
		final View menu = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.sortByName).performClick();
		menu.findViewById(R.id.sortDesc).performClick();
		menu.findViewById(R.id.showHidden).performClick();
		shadowOf(screen.getApplication()).getLatestPopupWindow().dismiss();
		settle();
		// After these toggles .hidden shows last, and Settings.showHidden is set.
		assertEquals("[docs, t.zip, .hidden]", names());
		assertTrue(Settings.showHidden);
	}

	@Test(timeout = 60000)
	public void copyMoveAndDeleteAskBeforeOverwriting() throws Exception
	{
		final File root = new File(Settings.storageRoot);
		new File(root, "to/docs").mkdirs();
		// to/docs/a.txt already exists with "old", so copying docs into to collides.
		Files.write(new File(root, "to/docs/a.txt").toPath(), "old".getBytes());
		// Retry re-reads the root so the new folder "to" is listed.
		screen.findViewById(R.id.bRetry).performClick();
		settle();
		itemMenu("docs", "Copy");
		tap("to");
		screen.fabMenu.performClick();
		// Pasting with the floating button brings up the conflict sheet, and "keep both" adds a
		// second entry instead of overwriting.
		choose(screen.getString(R.string.BTN_KEEP_BOTH));
		waitFor(() -> new File(root, "to/docs").list().length == 2);
		// The existing a.txt is left untouched.
		assertEquals("old", new String(Files.readAllBytes(new File(root, "to/docs/a.txt").toPath())));
		back();
		itemMenu("t.zip", "Move");
		tap("to");
		screen.fabMenu.performClick();
		// Moving t.zip into "to" gives it "[docs, t.zip]".
		waitFor(() -> names().equals("[docs, t.zip]"));
		itemMenu("docs", "Delete");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		// Delete asks first, and after confirming, only t.zip remains in "to".
		waitFor(() -> names().equals("[t.zip]"));
		back();
		// The root now lists docs and to, since t.zip was moved away.
		assertEquals("[docs, to]", names());
	}

	@Test(timeout = 60000)
	public void rootShellCopiesChmodsAndRemounts() throws Exception
	{
		ProcessServer.handOver();
		// Server-mode root is needed to act on a folder outside the storage root.
		Settings.rootMode = 2;
		final File outside = tmp.newFolder("outside");
		itemMenu("docs", "Select");
		tap("t.zip");
		// With docs selected, tapping t.zip adds it to the selection, so Copy takes both.
		itemMenu("t.zip", "Copy");
		screen.navigateTo(new FileItem(outside.getPath()));
		settle();
		screen.fabMenu.performClick();
		// The positive answer confirms the paste into the outside folder.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> names().equals("[docs, t.zip]"));
		assertTrue(new File(outside, "docs/a.txt").exists());

		itemMenu("t.zip", "Permissions");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		// The first alert is confirmed, and the second takes the mode 600, which reads as
		// rw-------.
		answer("600", DialogInterface.BUTTON_POSITIVE);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(outside, "t.zip").toPath())));

		final File point = new File(outside, "docs");
		// Mounting a tmpfs over outside/docs needs the test process to have mount rights, and exit
		// status 0 is required.
		assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", "zfstest", point.getPath()).start().waitFor());
		try
		{
			// the table is read again, and nothing but the test's own mount is ever remounted
			Mounts.reload(RootShell.open(0));
			// The reloaded table must show the new mount point itself for docs.
			assertEquals(point.getPath(), Mounts.find(point.getPath(), true).mountPoint);
			itemMenu("docs", "Remount");
			answer(null, DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> ShadowToast.getLatestToast() != null);
			// The toast reports the point remounted read-only.
			assertEquals(point + " is now ro", ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			// The unmount and the reset of the static rootMode run even when an assertion fails,
			// so later tests start in mode 0.
			new ProcessBuilder("umount", point.getPath()).start().waitFor();
			Settings.rootMode = 0;
		}
	}

	@Test(timeout = 60000)
	public void favoritesAndSharingTwoFiles() throws Exception
	{
		itemMenu("docs", "Add to favorites");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		screen.titleView.performClick();
		final ListView locations = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		final int last = locations.getCount() - 1;
		// The new favorite is the last row of the location popup, and choosing it opens docs.
		assertEquals("docs", ((FileListItem) locations.getItemAtPosition(last)).name);
		locations.performItemClick(null, last, last);
		settle();
		assertEquals("[a.txt]", names());
		back();

		itemMenu("docs", "Select");
		tap("t.zip");
		itemMenu("t.zip", "Share");
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// Share starts a chooser whose EXTRA_INTENT is the send intent, carrying both selected
		// files as streams.
		final Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	/** Starts the main screen anew with the intent and lets it settle on what the intent opened. */
	private void startWith(Intent intent, String listed) throws Exception
	{
		// Each call builds a fresh activity, so the intent is handled as at launch.
		screen = Robolectric.buildActivity(ZArchiver.class, intent).setup().get();
		waitFor(() -> names().equals(listed));
	}

	@Test(timeout = 60000)
	public void intentsOpenFoldersArchivesFilesSharedFilesAndShortcuts() throws Exception
	{
		final File root = new File(Settings.storageRoot);
		startWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "docs"))), "[a.txt]");
		startWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "t.zip"))), "[docs, top.txt]");
		// With this flag a viewed archive is not opened. The folder that holds it is listed
		// instead, with t.zip at position 1 shown activated.
		Settings.flags = 0x100000;
		startWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "t.zip"))), "[docs, t.zip]");
		Settings.flags = 0;
		assertTrue(screen.adapter.getView(1, null, list()).isActivated());
		// The documents provider serves the root, so the document id "primary:t.zip" resolves to
		// t.zip.
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.serve(root));
		startWith(new Intent(Intent.ACTION_VIEW, DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:t.zip")), "[docs, top.txt]");
		startWith(new Intent(Intent.ACTION_VIEW, Uri.parse("content://no.such.app/x.zip")), "[]");
		// A content URI with no provider gives an empty list and the unsupported-method message.
		assertEquals(screen.getString(R.string.ERROR_UNSUPORTED_METOD), ((TextView) screen.findViewById(R.id.tvEmpty)).getText().toString());

		final Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
		send.setClipData(ClipData.newRawUri(null, Uri.fromFile(new File(root, "docs/a.txt"))));
		send.getClipData().addItem(new ClipData.Item(Uri.fromFile(new File(root, "t.zip"))));
		// A multiple send lists its clip items, and an item there opens like a file.
		startWith(send, "[a.txt, t.zip]");
		tap("a.txt");
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		// A shortcut is a MAIN intent with category ZA_SHORTCUT and the folder path in "shrtct".
		final Intent shortcut = new Intent(Intent.ACTION_MAIN).addCategory("ZA_SHORTCUT").putExtra("shrtct", new File(root, "docs").getPath());
		startWith(shortcut, "[a.txt]");
	}

	@Test(timeout = 60000)
	public void anEditedEntryIsOfferedForWritingBack() throws Exception
	{
		// The first pass declines the offer, so the entry stays "top". The second accepts, so it
		// becomes "edited 1".
		for (int yes = 0; yes < 2; yes++)
		{
			tap("t.zip");
			waitFor(() -> names().equals("[docs, top.txt]"));
			tap("top.txt");
			waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
			// The viewer received a copy in the cache folder; changing it before the screen
			// resumes triggers the write-back offer.
			final File copy = new File(IoUtils.getCacheDir(), "top.txt");
			Files.write(copy.toPath(), ("edited " + yes).getBytes());
			back();
			screen.onPause();
			screen.onResume();
			waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
			answer(null, yes == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			// The cached copy is deleted whether or not the change was written back.
			waitFor(() -> !copy.exists());
			final NArc zip = NArc.open(new File(Settings.storageRoot, "t.zip").getPath());
			assertEquals(yes == 1 ? "edited 1" : "top", new String(zip.openEntry(-1, "top.txt").readAllBytes()));
			zip.close();
		}
	}

	@Test(timeout = 60000)
	public void aStorageThatGoesAwayReopensThePanelAtHome() throws Exception
	{
		final File card = tmp.newFolder("card");
		new File(card, "music").mkdir();
		final StorageManager volumes = ZApp.getContext().getSystemService(StorageManager.class);
		// A removable volume is added, and the mounted broadcast makes the screen learn of it.
		shadowOf(volumes).addStorageVolume(new StorageVolumeBuilder("card", card, "Card", UserHandle.CURRENT, "mounted").setFsUuid("1234-5678").setIsPrimary(false).build());
		screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		// the storages are read again before the panel goes there
		settle();
		Thread.sleep(300);
		screen.navigateTo(new FileItem(card.getPath()));
		waitFor(() -> names().equals("[music]"));
		// The volume list is reset so that by the unmounted broadcast the card is gone, and the
		// panel goes back home.
		shadowOf(volumes).resetStorageVolumeList();

		screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
		waitFor(() -> names().equals("[docs, t.zip]"));
	}

	@Test(timeout = 60000)
	public void renameAndProperties() throws Exception
	{
		final File root = new File(Settings.storageRoot);
		itemMenu("docs", "Rename");
		// A rename that only changes letter case still takes effect.
		answer("Docs", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> names().equals("[Docs, t.zip]"));
		assertTrue(new File(root, "Docs").isDirectory());
		itemMenu("t.zip", "Rename");
		answer("", DialogInterface.BUTTON_POSITIVE);
		itemMenu("t.zip", "Rename");
		// An empty name and a name already taken both leave t.zip as it is; the clash shows a
		// toast.
		answer("Docs", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(new File(root, "t.zip").exists());
		itemMenu("t.zip", "Rename");
		answer("u.zip", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> names().equals("[Docs, u.zip]"));

		itemMenu("Docs", "Properties");
		// A folder's properties come as a toast of its total size: 5 bytes, from the "hello" in
		// a.txt.
		waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().equals("5 B"));
		itemMenu("u.zip", "Properties");
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
		// A file's properties show its size, formatted, as the alert's message.
		assertEquals(Formatter.formatFileSize(screen, new File(root, "u.zip").length()), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test(timeout = 60000)
	public void withoutStorageAccessItAsksForItAndListsTheFolderAgainOnceAllowed() throws Exception
	{
		new File(Settings.storageRoot, "empty").mkdir();
		// As on a device, the permission decides; it is not granted.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				screen.getApplicationInfo().uid, screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// With the mode left at default and the permission not granted, the new screen starts the
		// all-files settings screen for a result, with its package as data.
		screen = Robolectric.buildActivity(ZArchiver.class).setup().get();
		final Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
		assertEquals("package:" + screen.getPackageName(), asked.getDataString());
		settle();
		tap("empty");
		final TextView message = screen.findViewById(R.id.tvEmpty);
		// A folder that cannot be read shows the access-denied message rather than an empty-folder
		// one.
		assertEquals(screen.getString(R.string.MES_ACCESS_DENIED), message.getText().toString());

		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		// Once the permission is granted, even a cancelled result makes the screen list the folder
		// again, and the message becomes empty-folder.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(screen.getString(R.string.MES_EMPTY_FOLDER), message.getText().toString());
	}

	@Test(timeout = 60000)
	public void aboutFromTheMenuAndOpenAsFromTheItemMenu() throws Exception
	{
		screen.onMenuAction(R.id.menuAbout);
		// About starts AboutDlg, and "Open as" starts OpenAsDlg with the FileItem in the "file"
		// extra.
		assertEquals(AboutDlg.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tap("docs");
		itemMenu("a.txt", "Open as");
		final Intent openAs = shadowOf(screen).getNextStartedActivity();
		assertEquals(OpenAsDlg.class.getName(), openAs.getComponent().getClassName());
		assertEquals("a.txt", ((FileItem) openAs.getParcelableExtra("file")).getName());
	}
}
