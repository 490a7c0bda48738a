/*
 * Robolectric tests, with native graphics, for the text editor activity opened by a view request
 * on a file or content URI. The open helper builds the activity and settle() pumps the main looper
 * until neither the load progress nor a progress dialog is showing. Menu actions go through
 * click(), which fills a throwaway PopupMenu's menu via onCreateOptionsMenu and passes the found
 * item to onOptionsItemSelected. Tests cover typing and saving, the save prompt on close, search,
 * surviving recreation, charset and syntax choice lists, view options, size and read errors, and
 * loading and saving a file only root can access.
 */
package ru.dornezo.zarchiver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import keystore.AndroidKeyStoreProvider;

import menu.MenuItemData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dornezo.zarchiver.provider.FileProvider;
import ru.dornezo.zarchiver.ui.editor.EditableText;

import settings.Settings;

import worker.ChangeHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZTextEditorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void keyStore()
	{
		AndroidKeyStoreProvider.install();
	}

	private File file(String name, byte[] data) throws Exception
	{
		return Files.write(new File(tmp.getRoot(), name).toPath(), data).toFile();
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), UTF_8);
	}

	/** Runs the main thread until the editor's work is done. */
	private static ZTextEditor settle(ZTextEditor e) throws Exception
	{
		final View progress = e.findViewById(R.id.loadProgress);
		// The do-while idles at least once, so work posted just before the call runs even if no
		// progress is visible yet.
		do
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		} while (progress.getVisibility() == View.VISIBLE || e.progressDialog != null);
		return e;
	}

	private static ZTextEditor open(Uri uri) throws Exception
	{
		return settle(Robolectric.buildActivity(ZTextEditor.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get());
	}

	private static void click(ZTextEditor e, int id) throws Exception
	{
		// The PopupMenu only supplies an empty Menu to inflate into; it is never shown.
		final Menu menu = new PopupMenu(e, e.editable).getMenu();
		e.onCreateOptionsMenu(menu);
		e.onOptionsItemSelected(menu.findItem(id));
		settle(e);
	}

	private static void type(ZTextEditor e, int key)
	{
		e.editable.requestFocus();
		// Only a key-down is sent; the focused editable inserts the character at its cursor, which
		// is the start of the text after loading.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	/** The open choice list: its rows. */
	private static ListView choices()
	{
		return ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
	}

	private static String title(ZTextEditor e)
	{
		return e.getActionBar().getTitle().toString();
	}

	@Test(timeout = 30000)
	public void opensTypesAndSavesFileAndContentUris() throws Exception
	{
		final File f = file("a.txt", "hello\r\n".getBytes(UTF_8));
		// The same file is opened first as a file URI, then as a content URI from the app's
		// provider.
		for (Uri uri : new Uri[] {Uri.fromFile(f), FileProvider.getUriForPath(f.getPath())})
		{
			// The file is re-read each pass because the first pass saves into it: "hello\r\n"
			// becomes "xhello\r\n", then "xxhello\r\n", showing that saving keeps the CRLF line
			// ends the editor hid.
			final String before = read(f);
			final ZTextEditor e = open(uri);
			assertEquals(before.replace("\r\n", "\n"), e.editable.getEditable().toString());
			assertEquals("a.txt", title(e));
			type(e, KeyEvent.KEYCODE_X);
			assertEquals("* a.txt", title(e));
			click(e, R.id.bSave);
			assertEquals("a.txt", title(e));
			assertEquals("x" + before, read(f));
		}
	}

	@Test(timeout = 30000)
	public void closingWithChangesAsksAndDoesWhatTheAnswerSays() throws Exception
	{
		final File f = file("b.txt", "b".getBytes(UTF_8));
		// The negative answer must leave the file alone and the positive one must save it, so the
		// final content holds exactly one inserted newline.
		for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
		{
			final ZTextEditor e = open(Uri.fromFile(f));
			type(e, KeyEvent.KEYCODE_ENTER);
			e.onKeyUp(KeyEvent.KEYCODE_BACK, null);
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(e.getString(R.string.MES_QUESTION_SAVE), shadowOf(dialog).getMessage().toString());
			assertFalse(e.isFinishing());
			dialog.getButton(answer).performClick();
			settle(e);
			assertTrue(e.isFinishing());
		}
		assertEquals("\nb", read(f));
	}

	@Test(timeout = 30000)
	public void searchSelectsTheNextMatchAndMarksNone() throws Exception
	{
		final ZTextEditor e = open(Uri.fromFile(file("c.txt", "Foo bar foo".getBytes(UTF_8))));
		click(e, R.id.bSearch);
		// In "Foo bar foo", repeating the query selects the match ending at 3, then the one ending
		// at 11, then wraps back to 3; matching ignores case.
		for (int end : new int[] {3, 11, 3})
		{
			e.searchView.setQuery("foo", true);
			settle(e);
			assertEquals(end, e.editable.getSelectionEnd());
		}
		// a match cut off by the end of the text is none
		e.searchView.setQuery("oox", true);
		settle(e);
		// With no match, the previous selection is kept and the search box background changes
		// colour.
		assertEquals(3, e.editable.getSelectionEnd());
		assertEquals(0x30FF0000, ((ColorDrawable) e.searchView.getBackground()).getColor());
	}

	@Test(timeout = 30000)
	public void theTextOutlivesTheScreenBeingMadeAgainAndATooLargeOneIsReadOnceMore() throws Exception
	{
		final org.robolectric.android.controller.ActivityController<ZTextEditor> small = Robolectric.buildActivity(ZTextEditor.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("s.txt", "small".getBytes(UTF_8))))).setup();
		settle(small.get());
		small.recreate();
		assertEquals("small", settle(small.get()).editable.getEditable().toString());

		final StringBuilder text = new StringBuilder();
		while (text.length() < 1100 * 1024)
			text.append("line ").append(text.length()).append('\n');
		final Uri uri = Uri.parse("content://a.b/big.txt");
		final int[] reads = {0};
		shadowOf(ZApp.getResolver()).registerInputStreamSupplier(uri, () -> {
			reads[0]++;
			return new java.io.ByteArrayInputStream(text.toString().getBytes(UTF_8));
		});
		final org.robolectric.android.controller.ActivityController<ZTextEditor> c = Robolectric.buildActivity(ZTextEditor.class,
				new Intent(Intent.ACTION_VIEW, uri)).setup();
		settle(c.get());
		c.recreate();
		assertEquals(text.toString(), settle(c.get()).editable.getEditable().toString());
		// Two reads mean the large text was read again after recreation, while the small one
		// outlived it in memory.
		assertEquals(2, reads[0]);
	}

	/** The ticked row of the choice list. */
	private static String ticked(ZTextEditor e)
	{
		final ListView list = choices();
		for (int i = 0; i < list.getCount(); i++)
		{
			final MenuItemData item = (MenuItemData) list.getItemAtPosition(i);
			// Rows are compared by their icon's constant state, because each getDrawable call
			// returns a new object.
			if (item.icon.getConstantState() == e.getDrawable(R.drawable.ic_radio_on).getConstantState())
				return item.title;
		}
		return null;
	}

	@Test(timeout = 30000)
	public void charsetsAreDetectedTickedAndChosen() throws Exception
	{
		final String ru = "Привет, мир! Это обычный текст на русском языке, сохранённый в кодировке Windows-1251 для проверки.";
		ZTextEditor e = open(Uri.fromFile(file("u.txt", ("\uFEFF" + ru).getBytes("UTF-16LE"))));
		assertEquals(ru, e.editable.getEditable().toString());
		click(e, R.id.bCharset);
		assertEquals("UTF-16LE", ticked(e));

		final File cp = file("w.txt", ru.getBytes("windows-1251"));
		e = open(Uri.fromFile(cp));
		assertEquals(ru, e.editable.getEditable().toString());
		click(e, R.id.bCharset);
		assertEquals("WINDOWS-1251", ticked(e));
		// KOI8-R is the 14th name, after the Auto row
		choices().performItemClick(null, 14, 0);
		settle(e);
		// Choosing KOI8-R re-decodes the same file bytes rather than converting the text already
		// shown.
		assertEquals("KOI8-R", e.loadedFile.content.charset);
		assertEquals(new String(Files.readAllBytes(cp.toPath()), Charset.forName("KOI8-R")), e.editable.getEditable().toString());
	}

	private static Bitmap snapshot(ZTextEditor e)
	{
		final Bitmap b = Bitmap.createBitmap(e.editable.getWidth(), e.editable.getHeight(), Bitmap.Config.ARGB_8888);
		e.editable.draw(new Canvas(b));
		return b;
	}

	@Test(timeout = 30000)
	public void viewOptionsChangeTheViewAndAreKept() throws Exception
	{
		Settings.saveEditor(ZApp.appContext, 0, 12, false, false);
		final ZTextEditor e = open(Uri.fromFile(file("d.java", ("class A { // " + "long line ".repeat(20) + "\n\"s\" }").getBytes(UTF_8))));
		Bitmap last = snapshot(e);
		for (int id : new int[] {R.id.bWordWrap, R.id.bLineNumber, R.id.bFontMono, R.id.bFontSize24})
		{
			click(e, id);
			// The receiver last is read before the assignment, so each option's bitmap is compared
			// with the one taken before that click.
			assertFalse(last.sameAs(last = snapshot(e)));
		}
		// After the four clicks, the low six bits of the stored flags must equal this combination,
		// and the font size must persist as 24.
		assertEquals(0x10 | 0x20 | 2, Settings.editorFlags & 0x3f);
		assertEquals(24, Settings.editorFontSize);
		assertTrue(e.editable.wordWrap && e.editable.lineNumber);

		click(e, R.id.bSyntax);
		// Java: after Auto, No and six names
		choices().performItemClick(null, 8, 0);
		settle(e);
		assertEquals(2, e.editable.getSyntax());
		assertFalse(last.sameAs(snapshot(e)));
	}

	@Test(timeout = 30000)
	public void tooLargeAndUnreadableFilesGiveTheirErrors() throws Exception
	{
		// One byte over 10 MiB, filled with zeros, is enough to trigger the size error.
		final File big = file("big.txt", new byte[10 * 1024 * 1024 + 1]);
		ZTextEditor e = open(Uri.fromFile(big));
		assertEquals("Failed to load file: File size is too large (> 10MB)", ShadowToast.getTextOfLatestToast());
		assertTrue(e.isFinishing());
		e = open(Uri.fromFile(new File(tmp.getRoot(), "gone.txt")));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load file: "));
		assertTrue(e.isFinishing());
	}

	interface LibC extends Library
	{
		int capget(int[] header, int[] data);

		int capset(int[] header, int[] data);
	}

	@Test(timeout = 30000)
	public void aRootOnlyFileIsReadAndSavedThroughTheRootShell() throws Exception
	{
		final File f = file("r.txt", "root only".getBytes(UTF_8));
		// Taking read and write away from everyone leaves the file reachable only through a root
		// shell.
		f.setReadable(false, false);
		f.setWritable(false, false);
		Settings.storageRoot = tmp.newFolder("storage").getPath();
		final Uri uri = Uri.fromFile(f);
		final EditableText text = new EditableText();
		final LibC libc = Native.load("c", LibC.class);
		final ChangeHelper.Result[] got = new ChangeHelper.Result[3];
		// The rights are dropped in a separate thread because capset affects only the calling
		// thread, leaving the test thread unchanged.
		final Thread app = new Thread(() -> {
			// Without the rights to pass over file modes this thread is as an app; the shells it
			// starts as root have them again
			final int[] header = {0x20080522, 0}, caps = new int[6];
			libc.capget(header, caps);
			caps[0] &= ~6;
			caps[1] &= ~6;
			libc.capset(header, caps);
			Settings.rootMode = 0;
			got[0] = new ZTextEditor.LoadTask(uri, null, null, text).doWork();
			Settings.rootMode = 1;
			// With rootMode 1 the same load gives a LoadedText, whose content the save reuses
			// together with the edited text.
			got[1] = new ZTextEditor.LoadTask(uri, null, null, text).doWork();
			text.append("!");
			got[2] = new ZTextEditor.SaveTask(ZApp.appContext, uri, ((ZTextEditor.LoadedText) got[1]).content, text, false).doWork();
		});
		app.start();
		app.join();
		// Settings is static, so rootMode is reset before asserting to keep it from leaking into
		// other tests.
		Settings.rootMode = 0;
		assertEquals(2, got[0].getType());
		assertEquals(3, got[2].getType());
		assertEquals("root only!", read(f));
	}
}
