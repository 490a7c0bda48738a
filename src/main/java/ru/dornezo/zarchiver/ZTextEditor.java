/*
 * Runs a text editor screen that loads the file named by the launching intent's uri, lets the user
 * edit, search and restyle it, and writes it back in its original encoding. Loading, saving and
 * searching run as background tasks through one shared task manager. Each task returns a result
 * object whose type code (1 loaded, 2 error, 3 saved, 4 search hit) onTaskResult switches on. The
 * loaded file's uri, mime type and encoding are kept in loadedFile, and this is what save, charset
 * reload and state restore reuse. Text and file details survive recreation through fixed bundle
 * keys.
 */
package ru.dornezo.zarchiver;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import worker.BackgroundTask;
import worker.ChangeHelper;

import app.dialogs.ChoiceDialog;
import app.dialogs.SimpleProgressDialog;
import app.dialogs.QuestionDialog;

import util.DocumentPaths;

import external.ExternalPaths;
import fileio.IoUtils;
import fileio.IoUtils.TextContent;
import fileio.ShellFileOpener;

import fs.ArchiveFile;
import fs.FileItem;

import menu.MenuItemData;

import storage.PathParser;
import storage.ProviderUtils;

import settings.Settings;

import shell.ShellStreams;

import syntax.FileTypeHelper;

import app.task.EditorRefreshTask;
import app.util.FileAccessUtils;

import ui.AppStorage;
import ui.DrawableHelper;

import common.ArchiveUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import ru.dornezo.zarchiver.io.SAF;
import ru.dornezo.zarchiver.ui.editor.EditableText;
import ru.dornezo.zarchiver.ui.editor.EditableView;

/**
 *	Application text editor
 */
public class ZTextEditor extends Activity implements ChangeHelper.ChangeListener, EditableView.TextChangeListener {
	/**
	 * Starts every background task and delivers its result to the listener registered in onResume.
	 */
	public final ChangeHelper	taskManager = new ChangeHelper();
	public EditableView		editable;
	public SearchView		searchView;
	public SimpleProgressDialog	progressDialog;
	/**
	 * Set from a successful load and read by save, charset reload and state saving. While null, or
	 * while its content is null, there is nothing to save.
	 */
	public LoadedText		loadedFile;
	public String			fileName;
	/**
	 * True after edits not yet saved. closeEditor asks before finishing while this is set, and
	 * updateTitle shows it as a leading star.
	 */
	public boolean			modified;

	/**
	 * A family's index here is the value kept in the low four bits of Settings.editorFlags and
	 * passed to editable.setFont.
	 */
	public static final int[]		fontFamilyIds = {R.id.bFontSerif, R.id.bFontSansSerif, R.id.bFontMono, R.id.bFontLight, R.id.bFontCondensed};
	/**
	 * Parallel to fontSizes: the menu item at an index stands for the point size at the same
	 * index.
	 */
	public static final int[]		fontSizeIds = {R.id.bFontSize12, R.id.bFontSize14, R.id.bFontSize16, R.id.bFontSize18, R.id.bFontSize20, R.id.bFontSize24, R.id.bFontSize28};
	public static final int[]		fontSizes = {12, 14, 16, 18, 20, 24, 28};
	/**
	 * The charset dialog uses each name's index as its item id and maps the selection back through
	 * this array, so the order must stay stable.
	 */
	public static final String[]	charsetNames = {
		"BIG5", "EUC-JP", "EUC-KR", "EUC-TW", "GB18030", "IBM855", "IBM866", "ISO-2022-JP", "ISO-2022-CN", "ISO-2022-KR",
		"ISO-8859-5", "ISO-8859-7", "ISO-8859-8", "KOI8-R", "MACCYRILLIC", "SHIFT_JIS", "TIS620", "US-ASCII", "UTF-8", "UTF-16BE",
		"UTF-16LE", "UTF-32BE", "UTF-32LE", "WINDOWS-1250", "WINDOWS-1251", "WINDOWS-1252", "WINDOWS-1253", "WINDOWS-1254",
		"WINDOWS-1255", "WINDOWS-1256", "WINDOWS-1257", "WINDOWS-1258"
	};
	public static final String[]	syntaxNames = {"Bash", "C / CPP", "C#", "Config", "CSS", "Go", "Java", "JavaScript", "PHP", "Python", "Ruby", "Rust", "XML"};
	/**
	 * Parallel to syntaxNames. The position in the list is not the syntax id, so a new entry needs
	 * both arrays updated.
	 */
	public static final int[]		syntaxIds = {10, 1, 4, 12, 13, 5, 2, 6, 7, 8, 9, 3, 11};

	/**
	 * Save modified text into file
	 * @param closeAfterSave True if window should be closed after success saving
	 */
	public final void saveFile(boolean closeAfterSave) {
		// The field is copied to a local once, so the checks and the values read below all refer
		// to the same object.
		LoadedText oFile = loadedFile;
		if (oFile == null)
			return;
		Uri uri = oFile.uri;
		TextContent content = oFile.content;
		if (content == null)
			return;
		progressDialog = new SimpleProgressDialog(0, this, "", null);
		// Cancel targets task kind 2, which must stay equal to SaveTask.getTaskType().
		progressDialog.negativeListener = (dialog) -> taskManager.cancel(2, 0, -1);
		progressDialog.showDialog();
		new SaveTask(this, uri, content, editable.getEditable(), closeAfterSave).start(this, taskManager);
	}

	/**
	 * Save only task for execute in separated thread
	 */
	public static final class SaveTask extends BackgroundTask {
		/**
		 * Held weakly so a running save does not keep a closed activity from being collected.
		 * doWork handles the case where it is gone.
		 */
		public final WeakReference<Context> contextRef;
		public final Uri uri;
		public final TextContent content;
		public final CharSequence text;
		public final boolean closeAfter;
		/**
		 * Length of the existing file before writing, recorded by openOutput and passed to
		 * IoUtils.writeText.
		 */
		public long fileSize;

		public SaveTask(Context context, Uri uri, TextContent content, EditableText text, boolean closeAfterSave) {
			this.contextRef = new WeakReference<>(context);
			this.uri = uri;
			this.content = content;
			this.text = text;
			this.closeAfter = closeAfterSave;
			this.fileSize = 0L;
		}

		@Override
		public final int getTaskType() {
			return 2;
		}

		/**
		 * Open output stream for write process
		 * @param path Absolute file path
		 * @return Opened output stream
		 * @throws FileNotFoundException If the file can't be opened for writing
		 */
		public final OutputStream openOutput(String path) throws FileNotFoundException {
			// Tries the regular file route first and falls back to a root shell stream only when
			// root is enabled in settings. A failure is rethrown only when no stream was opened
			// and a message was captured; otherwise null can come back, which doWork reports as
			// access denied.
			OutputStream stream = null;
			String errorMsg = null;
			try {
				ArchiveFile file = ZTextEditor.resolveFile(path);
				// A missing file keeps fileSize at 0.
				if (file.exists())
					fileSize = file.length();
				stream = file.openOutputStream(-1L);
			} catch (Exception e) {
				errorMsg = e.getLocalizedMessage();
			}
			if (stream == null && Settings.isRootEnabled()) {
				try {
					String rootPath = ProviderUtils.toRootPath(path);
					stream = ShellStreams.openOutput(Settings.rootMode, rootPath);
				} catch (Exception e2) {
					errorMsg = e2.getLocalizedMessage();
				}
			}
			if (stream == null && errorMsg != null)
				throw new FileNotFoundException(errorMsg);
			return stream;
		}

		@Override
		public final ChangeHelper.Result doWork() {
			OutputStream stream = null;
			try {
				// The editor's own external provider cannot be written through the content
				// resolver, so its uris skip that route and are mapped straight to a path.
				boolean isExternal = "ru.dornezo.zarchiver.external".equals(uri.getAuthority());
				boolean isFile = "file".equals(uri.getScheme());
				if (isFile) {
					stream = openOutput(uri.getPath());
				} else {
					Context context = contextRef.get();
					if (context == null)
						return new ErrorResult("Context is null");
					// For any other content uri the resolver is tried first. A failure is
					// swallowed so the path-based fallback below still gets its turn.
					if (!isExternal) {
						try {
							stream = ZApp.getResolver().openOutputStream(uri);
						} catch (Exception ignored) {
						}
					}
					if (stream == null) {
						String path;
						// External uris carry a token in their last segment that resolves to a
						// path for the current session. Other uris are mapped to a real filesystem
						// path where one exists.
						if (isExternal)
							path = FileAccessUtils.resolveToken(context, ZApp.sessionId, uri.getLastPathSegment());
						else
							path = DocumentPaths.getRealPath(context, uri);
						if (path != null)
							stream = openOutput(path);
					}
				}
				if (stream == null) {
					Context context = contextRef.get();
					// Falls back to the application context so the access-denied message can still
					// be read after the activity is gone.
					if (context == null)
						context = ZApp.getContext();
					return new ErrorResult(context.getResources().getString(R.string.MES_ACCESS_DENIED));
				}
				IoUtils.writeText(stream, text, content, fileSize);
				if (isExternal)
					stream.close();
			} catch (Exception e) {
				return new ErrorResult("Failed to save file: " + e.getMessage());
			} finally {
				IoUtils.closeQuietly(stream);
			}
			return new SaveResult(closeAfter);
		}
	}

	/**
	 * Load only task for execute in separated thread
	 */
	public static final class LoadTask extends BackgroundTask {
		/**
		 * The text buffer owned by the editor view. It is cleared and then filled directly while
		 * reading, so the view shows no old text mixed with new.
		 */
		public final EditableText editable;
		public final Uri uri;
		public final String mimeType;
		/**
		 * Null lets the reader pick the encoding; otherwise this charset name is used.
		 */
		public final String forcedCharset;

		public LoadTask(Uri uri, String mimeType, String forcedCharset, EditableText editable) {
			this.uri = uri;
			this.mimeType = mimeType;
			this.forcedCharset = forcedCharset;
			this.editable = editable;
		}

		@Override
		public final int getTaskType() {
			return 1;
		}

		@Override
		public final ChangeHelper.Result doWork() {
			InputStream stream = null;
			try {
				String fileName;
				if ("file".equals(uri.getScheme())) {
					String path = uri.getPath();
					File file = new File(path);
					// 10 MB limit: 10 * 1024 * 1024 = 10485760 bytes. A larger file fails before
					// any of it is read.
					if (file.length() > 10 * 1024 * 1024)
						throw new IOException("File size is too large (> 10MB)");
					fileName = file.getName();
					// The root shell opener is used only when the process cannot read the file
					// itself and settings say the path needs root.
					if (!file.canRead() && Settings.needsRoot(path)) {
						stream = ShellFileOpener.open(Settings.rootMode, file.getAbsolutePath());
					} else {
						stream = new FileInputStream(file);
					}
				} else {
					SAF.SafEntry safInfo = SAF.getInfo(uri);
					// When the provider reports no info, the size check is skipped and the name is
					// left empty.
					if (safInfo != null && safInfo.size > 10 * 1024 * 1024)
						throw new IOException("File size is too large (> 10MB)");
					fileName = safInfo != null ? safInfo.name : "";
					stream = ZApp.getResolver().openInputStream(uri);
				}
				editable.clear();
				// Bit 0x40 of editorFlags turns on syntax detection from the file name and mime
				// type.
				if ((Settings.editorFlags & 0x40) == 64)
					editable.setSyntaxType(FileTypeHelper.detect(fileName, mimeType));
				// Fills the editable and returns the encoding details (charset, byte order mark,
				// line ending style) that a later save writes back.
				TextContent content = IoUtils.readText(stream, editable, forcedCharset, this);
				return new LoadedText(fileName, content, uri, mimeType);
			} catch (Exception e) {
				return new ErrorResult("Failed to load file: " + e.getMessage());
			} finally {
				IoUtils.closeQuietly(stream);
			}
		}
	}

	/**
	 * Resolve file object for specified file path
	 * @param path Absolute file path
	 * @return File object for the path
	 */
	public static ArchiveFile resolveFile(String path) {
		// Tries, in order, an external mapping, a document item on a volume whose root the first
		// part names, and a plain file item. Each fallback runs when the route before it cannot
		// serve the path.
		String[] parts = PathParser.split(path);
		if (parts != null) {
			String docPath = parts[2];
			if (ExternalPaths.isAccessible(parts))
				return ArchiveFile.of(new FileItem(ExternalPaths.toRealPath(path, docPath)));
			// The third part is converted to a document path only after the external check, which
			// takes it in its raw form.
			docPath = SAF.toDocumentPath(docPath);
			ProviderUtils.VolumeInfo volume = ProviderUtils.findByRoot(parts[0]);
			if (volume != null && volume.hasAccess(docPath)) {
				FileItem item = SAF.findItem(volume.getRoot(), docPath, true, false);
				if (item != null)
					return ArchiveFile.of(item);
			}
		}
		return ArchiveFile.of(new FileItem(path));
	}

	public static final class LoadedText implements ChangeHelper.Result {
		public final String fileName;
		public final TextContent content;
		public final Uri uri;
		public final String mimeType;

		/**
		 * Reads the op2* keys written by onSaveInstanceState. The encoding is rebuilt only when a
		 * charset was stored, so a file saved without content restores with content null.
		 */
		public LoadedText(Bundle state) {
			this.fileName = state.getString("op2n");
			String charset = state.getString("op2f");
			if (charset != null)
				this.content = new TextContent(state.getByteArray("op2b"), charset, state.getBoolean("op2r"));
			else
				this.content = null;
			this.uri = state.getParcelable("op2u");
			this.mimeType = state.getString("op2t");
		}

		public LoadedText(String fileName, TextContent content, Uri uri, String mimeType) {
			this.fileName = fileName;
			this.content = content;
			this.uri = uri;
			this.mimeType = mimeType;
		}

		@Override
		public final int getType() {
			return 1;
		}
	}

	/**
	 * Result for failures from any task type. onTaskResult shows its message and may close the
	 * editor.
	 */
	public static final class ErrorResult implements ChangeHelper.Result {
		public final String message;

		public ErrorResult(String message) {
			this.message = message;
		}

		@Override
		public final int getType() {
			return 2;
		}
	}

	/**
	 * Result of a finished save. The flag carries the caller's request to close the window once
	 * the save is done.
	 */
	public static final class SaveResult implements ChangeHelper.Result {
		public final boolean closeAfterSave;

		public SaveResult(boolean closeAfterSave) {
			this.closeAfterSave = closeAfterSave;
		}

		@Override
		public final int getType() {
			return 3;
		}
	}

	/**
	 * position is the index of the first matched char; -1 with length 0 means no match anywhere.
	 */
	public static final class SearchResult implements ChangeHelper.Result {
		public final int position;
		public final int length;

		public SearchResult(int position, int length) {
			this.position = position;
			this.length = length;
		}

		@Override
		public final int getType() {
			return 4;
		}
	}

	/**
	 * Search only task for execute in separated thread
	 */
	public static final class SearchTask extends BackgroundTask {
		public final CharSequence text;
		public final CharSequence query;
		/**
		 * Search begins here, runs to the end of the text, then wraps to the start and covers what
		 * comes before it.
		 */
		public final int startIndex;

		public SearchTask(CharSequence query, EditableText text, int startIndex) {
			this.query = query;
			this.text = text;
			this.startIndex = startIndex;
		}

		@Override
		public final int getTaskType() {
			return 3;
		}

		/**
		 * Case-insensitive, char-by-char search. Example: text "abcabc", query "ABC", startIndex
		 * 4. Positions 4 and 5 fail because pos + 3 would pass length 6. The search then wraps
		 * with end = 4 and pos = 0 and returns position 0, length 3.
		 */
		@Override
		public final ChangeHelper.Result doWork() {
			int pos, subLen = query.length();
			// An empty query gives no result object at all; searchNext never starts a task for
			// one.
			if (subLen == 0)
				return null;
			int start;
			int end = text.length();
			start = pos = startIndex;
			while (true) {
				// The second bound stops a match from running past the text end. During the
				// wrapped pass a match may still start before the old start and extend beyond it.
				while (pos < end && pos + subLen <= text.length()) {
					int i = 0;
					while (i < subLen) {
						if (Character.toLowerCase(text.charAt(pos + i)) == Character.toLowerCase(query.charAt(i))) {
							if (i == subLen - 1)
								return new SearchResult(pos, subLen);
							++i;
						} else {
							++pos;
							break;
						}
					}
				}
				// wrap around and search the part before the start position
				if (start > 0) {
					// The second pass covers [0, start). Setting start to 0 makes the loop break
					// after it, so the text is scanned at most once.
					end = start;
					pos = 0;
					start = 0;
				} else {
					break;
				}
			}
			return new SearchResult(-1, 0);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Settings are loaded first because the language, theme and editor flags applied below all
		// read them.
		Settings.load(this, false, null);

		AppStorage.prepare(this);
		AppStorage.applyLanguage(this, Settings.language);
		AppStorage.applyLanguage(ZApp.appContext, Settings.language);
		AppStorage.applyTheme(this, false);

		super.onCreate(savedInstanceState);

		if (AppStorage.hasCustomToolbar(this)) {
			ActionBar bar = getActionBar();
			if (bar != null)
				bar.hide();
			setContentView(R.layout.dlg_edit_base_tv);
			findViewById(R.id.bBack).setOnClickListener(v -> closeEditor());
			// The popup reuses the options menu, but search is hidden there because the search
			// field is placed in the action bar, which this layout hides.
			findViewById(R.id.bMenu).setOnClickListener(v -> {
				PopupMenu popup = new PopupMenu(this, v);
				Menu menu = popup.getMenu();
				onCreateOptionsMenu(menu);
				menu.findItem(R.id.bSearch).setVisible(false);
				popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
				popup.show();
			});
		} else {
			ActionBar bar = getActionBar();
			if (bar != null)
				bar.setDisplayHomeAsUpEnabled(true);
			setContentView(R.layout.dlg_edit_base);
		}

		editable = findViewById(R.id.editable);
		// editorFlags layout as used here: low four bits hold the font family index, 0x10 word
		// wrap, 0x20 line numbers.
		editable.setFont(Settings.editorFlags & 0xf);
		editable.setFontSize(Settings.editorFontSize);
		editable.setWordWrap((Settings.editorFlags & 0x10) == 16);
		editable.setLineNumber((Settings.editorFlags & 0x20) == 32);
		editable.setTextChangeListener(this);

		// Text is loaded from the intent on a fresh start. When the saved state held too much text
		// to keep, onRestoreInstanceState reloads it.
		if (savedInstanceState == null)
			onNewIntent(getIntent());
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_texteditor, menu);
		// While the search field is open, save, charset and search give way to a Next item.
		// showSearchBar and the search close listener call invalidateOptionsMenu to rebuild this.
		if (searchView != null) {
			menu.findItem(R.id.bSearch).setVisible(false);
			menu.findItem(R.id.bSave).setVisible(false);
			menu.findItem(R.id.bCharset).setVisible(false);
			menu.findItem(R.id.bNext).setVisible(true);
		}
		return true;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		int modifiers = event != null ? event.getMetaState() : 0;
		// Ctrl+S saves and Ctrl+F opens search. If search cannot be opened, the key falls through
		// to the default handling.
		if (ArchiveUtils.hasFlag(modifiers, KeyEvent.META_CTRL_ON)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_S:
				saveFile(false);
				return true;

			case KeyEvent.KEYCODE_F:
				if (showSearchBar())
					return true;
				break;
			}
		} else if (keyCode == KeyEvent.KEYCODE_F3) {
			searchNext();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up so closeEditor can ask about unsaved changes. dispatchKeyEvent
		// consumes it first when the search field is open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeEditor();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public final void onNewIntent(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		// An intent without data gives nothing to edit, so the screen closes.
		if (uri == null) {
			finish();
			return;
		}
		setLoading(true);
		// No forced charset, matching the Auto entry of the charset dialog.
		new LoadTask(uri, intent.getType(), null, editable.getEditable()).start(this, taskManager);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int i, id = item.getGroupId();
		if (id == R.id.gFontFamily) {
			// Counts down from the end to find the index of the chosen item; i ends at -1 when
			// none matches. Example: item bFontMono gives i = 2.
			for (i = fontFamilyIds.length, id = item.getItemId(); --i >= 0; ) {
				if (id == fontFamilyIds[i])
					break;
			}
			// Choosing the family already in use does nothing, while the menu item stays consumed.
			if (i >= 0 && i != (Settings.editorFlags & 0xf)) {
				item.setChecked(true);
				Settings.saveEditor(this, i, -1, editable.wordWrap, editable.lineNumber);
				setLoading(true);
				final int family = i;
				// The font change runs off the UI thread, and refreshEditor posts the view update
				// back to it.
				BackgroundTask.runAsync(() -> {
					editable.setFont(family);
					refreshEditor(this);
				});
			}
			return true;
		} else if (item.getGroupId() == R.id.gFontSize) {
			for (i = fontSizeIds.length, id = item.getItemId(); --i >= 0; ) {
				if (id == fontSizeIds[i])
					break;
			}
			// Example: item bFontSize16 gives i = 2 and size 16; if 16 is already the setting,
			// nothing is saved or redrawn.
			if (i < 0 || fontSizes[i] == Settings.editorFontSize)
				return true;
			item.setChecked(true);
			Settings.saveEditor(this, -1, fontSizes[i], editable.wordWrap, editable.lineNumber);
			setLoading(true);
			BackgroundTask.runAsync(() -> {
				editable.setFontSize(Settings.editorFontSize);
				refreshEditor(this);
			});
			return true;
		} else {
			id = item.getItemId();
			if (id == android.R.id.home || id == R.id.bExit) {
				// With search open, the home button closes the search field instead of the editor.
				if (searchView != null && id == android.R.id.home)
					searchView.setIconified(true);
				else
					closeEditor();
				return true;
			} else if (id == R.id.bSave) {
				saveFile(false);
				return true;
			} else if (id == R.id.bNext) {
				searchNext();
				return true;
			} else if (id == R.id.bSearch) {
				return showSearchBar();
			} else if (id == R.id.bWordWrap) {
				// The new state is the opposite of the item's current check mark, which
				// onPrepareOptionsMenu sets from the view.
				final boolean wrap = !item.isChecked();
				Settings.saveEditor(this, -1, -1, wrap, editable.lineNumber);
				setLoading(true);
				BackgroundTask.runAsync(() -> {
					editable.setWordWrap(wrap);
					refreshEditor(this);
				});
				return true;
			} else if (id == R.id.bLineNumber) {
				final boolean lineNumber = !item.isChecked();
				Settings.saveEditor(this, -1, -1, editable.wordWrap, lineNumber);
				setLoading(true);
				BackgroundTask.runAsync(() -> {
					editable.setLineNumber(lineNumber);
					refreshEditor(this);
				});
				return true;
			} else if (id == R.id.bCharset) {
				Drawable checkedIcon = DrawableHelper.getDrawable(this, R.drawable.ic_radio_on);
				Drawable uncheckedIcon = DrawableHelper.getDrawable(this, R.drawable.ic_radion_off);
				// Null means the encoding was chosen automatically, and then the Auto entry is
				// marked.
				String savedCharset = this.loadedFile != null && this.loadedFile.content != null ? this.loadedFile.content.charset : null;
				ArrayList<MenuItemData> items = new ArrayList<>();
				// Item ids are -1 for Auto and the charsetNames index for each named charset.
				items.add(new MenuItemData(-1, getString(R.string.OPT_CORE_N_AUTO), savedCharset == null ? checkedIcon : uncheckedIcon));
				for (i = 0; i < charsetNames.length; ++i) {
					String name = charsetNames[i];
					items.add(new MenuItemData(i, name, name.equals(savedCharset) ? checkedIcon : uncheckedIcon));
				}
				ChoiceDialog dialog = new ChoiceDialog(this, items, getString(R.string.MENU_CHARSET), 9);
				dialog.positiveListener = (dialog_) -> {
					int j = dialog.selectedIndex;
					String charset = j < 0 ? null : charsetNames[j];
					// A reload runs only when the choice differs from the current charset.
					// Example: current "UTF-8" and choice UTF-8 leave everything as it is.
					if (!Objects.equals(savedCharset, charset)) {
						LoadedText oFile = this.loadedFile;
						if (oFile != null) {
							setLoading(true);
							// Rereads the same uri into the editable, so edits not yet saved are
							// replaced by the file's text in the new charset.
							new LoadTask(oFile.uri, this.loadedFile.mimeType, charset, editable.getEditable()).start(this, taskManager);
						}
						return true;
					}
					return false;
				};
				dialog.showList();
				return true;
			} else if (item.getItemId() == R.id.bSyntax) {
				Drawable checkedIcon = DrawableHelper.getDrawable(this, R.drawable.ic_radio_on);
				Drawable uncheckedIcon = DrawableHelper.getDrawable(this, R.drawable.ic_radion_off);
				// The Auto entry gets a check-circle icon when bit 0x40 (detect on load) is set,
				// and the plain unchecked icon otherwise.
				Drawable autoIcon = (Settings.editorFlags & 0x40) == 64 ? DrawableHelper.getDrawable(this, R.drawable.ic_check_circle) : uncheckedIcon;
				int selSyntax = editable.getSyntax();
				ArrayList<MenuItemData> items = new ArrayList<>();
				items.add(new MenuItemData(-1, getString(R.string.OPT_CORE_N_AUTO), autoIcon));
				// Id 0 means no highlighting; it is marked for any current syntax of 0 or below.
				items.add(new MenuItemData(0, getString(R.string.BTN_NO), selSyntax <= 0 ? checkedIcon : uncheckedIcon));
				for (i = 0; i < syntaxIds.length; ++i) {
					items.add(new MenuItemData(syntaxIds[i], syntaxNames[i], syntaxIds[i] == selSyntax ? checkedIcon : uncheckedIcon));
				}
				ChoiceDialog dialog = new ChoiceDialog(this, items, item.getTitle().toString(), 9);
				dialog.positiveListener = (dialog_) -> {
					int selected = dialog.selectedIndex;
					// The Auto entry leaves the current syntax unchanged and only shows a toast.
					if (selected < 0) {
						ZApp.showToast(R.string.FREE_LIMIT_HELP);
						return true;
					}
					setLoading(true);
					BackgroundTask.runAsync(() -> {
						editable.setSyntax(selected);
						refreshEditor(this);
					});
					return true;
				};
				dialog.showList();
				return true;
			}
		}
		return false;
	}

	/**
	 * Close editor with save dialog if text modified
	 */
	public final void closeEditor() {
		// With unsaved edits the user is asked first. Yes saves and closes once the save result
		// arrives; No closes at once.
		if (modified) {
			QuestionDialog dialog = new QuestionDialog(6, this, getString(R.string.MES_QUESTION_SAVE), null);
			dialog.positiveListener = (dialog_) -> {
				saveFile(true);
				return true;
			};
			dialog.negativeListener = (dialog_) -> finish();
			dialog.show();
		} else {
			finish();
		}
	}

	/**
	 * Update application title
	 * @param modified True if text modified
	 */
	public final void updateTitle(boolean modified) {
		this.modified = modified;
		// Nothing is shown until a file name is known. Example: "notes.txt" modified is shown as
		// "* notes.txt".
		String title = fileName;
		if (title != null) {
			if (modified)
				title = "* " + fileName;
			// The custom toolbar layout has its own title view; the standard layout uses the
			// action bar title.
			View titleView = findViewById(R.id.nTitle);
			if (titleView != null) {
				((TextView)titleView).setText(title);
			} else {
				ActionBar bar = getActionBar();
				if (bar != null)
					bar.setTitle(title);
			}
		}
	}

	/**
	 * Update editable view after settings change
	 * @param editor Editor to refresh on the UI thread
	 */
	public static void refreshEditor(ZTextEditor editor) {
		editor.runOnUiThread(new EditorRefreshTask(editor));
	}

	@Override
	public final void onPause() {
		super.onPause();

		// Pairs with register in onResume, so task results reach only a resumed activity.
		taskManager.unregister(this);
	}

	/**
	 * While loading, the editor neither draws nor accepts input. onTaskResult clears this for
	 * errors and search results.
	 */
	public final void setLoading(boolean state) {
		View v = findViewById(R.id.loadProgress);
		if (v != null)
			v.setVisibility(state ? View.VISIBLE : View.GONE);
		editable.setWillNotDraw(state);
		editable.setEnabled(!state);
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		try {
			menu.findItem(R.id.bWordWrap).setChecked(editable.wordWrap);
			menu.findItem(R.id.bLineNumber).setChecked(editable.lineNumber);

			// Any failed lookup, such as a family index outside fontFamilyIds, is caught so the
			// menu still opens with the other check marks as set so far.
			menu.findItem(fontFamilyIds[Settings.editorFlags & 0xf]).setChecked(true);
			// A saved size not listed in fontSizes leaves no size item checked.
			for (int i = fontSizes.length, size = Settings.editorFontSize; --i >= 0; ) {
				if (size == fontSizes[i]) {
					menu.findItem(fontSizeIds[i]).setChecked(true);
					break;
				}
			}
		} catch (Exception ignored) {
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onResume() {
		super.onResume();

		taskManager.register(this, this);
	}

	@Override
	public final void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		state.putBoolean("txtChg", modified);
		state.putString("txtName", fileName);
		// 1047552 = 1023 * 1024. A smaller text is kept in the state. A larger buffer marks the
		// state as not valid, and a restore then reloads the file from its uri.
		state.putBoolean("txtValid", editable.buffer.size < 1047552);
		if (state.getBoolean("txtValid"))
			state.putString("txtText", editable.buffer.toString());
		// The keys written here must match those read by onRestoreInstanceState and the Bundle
		// constructor of LoadedText.
		state.putInt("txtSyntax", editable.getSyntax());

		LoadedText oFile = loadedFile;
		if (oFile != null) {
			state.putString("op2n", oFile.fileName);
			TextContent content = oFile.content;
			if (content != null) {
				// The encoding is stored so that a restore, or a reload after a restore, writes
				// and reads with the same charset, byte order mark and line endings.
				state.putByteArray("op2b", content.bom);
				state.putString("op2f", content.charset);
				state.putBoolean("op2r", content.crlf);
			}
			state.putParcelable("op2u", oFile.uri);
			state.putString("op2t", oFile.mimeType);
		}
	}

	@Override
	public final void onRestoreInstanceState(Bundle state) {
		// onCreate starts no load when state exists, so this method is what fills the editor after
		// recreation.
		if (state == null)
			return;
		super.onRestoreInstanceState(state);

		modified = state.getBoolean("txtChg");
		fileName = state.getString("txtName");
		editable.setSyntax(state.getInt("txtSyntax"));
		if (state.getBoolean("txtValid")) {
			// The text is appended to the buffer, which onCreate leaves untouched when state
			// exists.
			editable.getEditable().append(state.getString("txtText"));
			editable.rebuildLayout();
		}
		if (state.getParcelable("op2u") != null) {
			loadedFile = new LoadedText(state);
			// The text was too large to keep, so the file is read again from its uri in the
			// charset it had before. Unsaved edits are lost in this case.
			if (!state.getBoolean("txtValid")) {
				ZApp.showMessage("File is too big for restore state");
				setLoading(true);
				String oldCharset = null;
				if (this.loadedFile.content != null)
					oldCharset = this.loadedFile.content.charset;
				new LoadTask(this.loadedFile.uri, this.loadedFile.mimeType, oldCharset, editable.getEditable()).start(this, taskManager);
			}
		}
		updateTitle(modified);
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (searchView != null) {
				searchView.setIconified(true);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Show search action bar
	 * @return True if success
	 */
	public final boolean showSearchBar() {
		// A second request only focuses the open field.
		if (searchView != null) {
			searchView.requestFocus();
			return true;
		}
		ActionBar bar = getActionBar();
		// Search needs the action bar to host its field, so without one the request fails and
		// Ctrl+F falls through.
		if (bar == null)
			return false;
		searchView = new SearchView(this);
		searchView.setIconifiedByDefault(true);
		searchView.setIconified(false);
		searchView.setOnCloseListener(() -> {
			// searchView being null is the sign, checked across the class, that search is closed.
			searchView = null;
			bar.setCustomView(null);
			bar.setDisplayShowCustomEnabled(false);
			invalidateOptionsMenu();
			return true;
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchNext();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Clears the red no-match tint as soon as the query changes.
				searchView.setBackgroundColor(0);
				return false;
			}
		});
		bar.setCustomView(searchView);
		bar.setDisplayShowCustomEnabled(true);
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public final void onTaskResult(ChangeHelper.Result result) {
		switch (result.getType()) {
		case 1:
			LoadedText loaded = (LoadedText)result;
			fileName = loaded.fileName;
			updateTitle(false);

			// The loaded text is stored and its layout rebuilt off the UI thread; refreshEditor
			// then updates the view on the UI thread.
			BackgroundTask.runAsync(() -> {
				loadedFile = loaded;
				editable.rebuildLayout();
				refreshEditor(this);
			});
			break;

		case 2:
			setLoading(false);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			ZApp.showMessage(((ErrorResult)result).message);
			// If no file with known encoding has been loaded, the editor closes, as a failed first
			// load leaves nothing to edit.
			if (loadedFile == null || loadedFile.content == null)
				finish();
			break;

		case 3:
			SaveResult saved = (SaveResult)result;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			ZApp.showToast(R.string.MES_FILE_SAVED);
			// Clears the modified flag and the title star after a save.
			updateTitle(false);
			if (saved.closeAfterSave)
				finish();
			break;

		case 4:
			setLoading(false);
			// The search field was closed while the task ran, so the result is dropped.
			if (searchView == null)
				return;
			SearchResult found = (SearchResult)result;
			if (found.position >= 0) {
				editable.requestFocus();
				editable.select(found.position, found.position + found.length, -1);
			} else {
				// translucent red marks a query without matches
				searchView.setBackgroundColor(0x30FF0000);
			}
			break;
		}
	}

	/**
	 * Search next text in text content
	 */
	public final void searchNext() {
		if (searchView == null)
			return;
		CharSequence query = searchView.getQuery();
		if (query.length() == 0)
			return;
		EditableText text = editable.getEditable();
		// Searching from the end of the selection moves past the current hit. Example: a hit at 3
		// with length 3 leaves the selection end at 6, so the next search starts at 6. A value of
		// -1 (no selection) starts at 0.
		int offset = editable.getSelectionEnd();
		if (offset == -1)
			offset = 0;
		setLoading(true);
		new SearchTask(query, text, offset).start(this, taskManager);
	}
}
