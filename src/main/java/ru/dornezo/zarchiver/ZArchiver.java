/*
 * Drives the main screen around the single PanelListing in session. navigateTo and updateList fill
 * it through a search task, an archive listing task or a background listFolder, and showListing
 * and showList display it. Task results come back through onTaskResult, which switches on the
 * result's numeric type. Taps and the item menu start further tasks. Copy and move keep a pending
 * action in session while the selection's action mode is open. runOperation copies, moves or
 * deletes through a root shell or an OperationTask that asks about conflicts. The static instance
 * and currentActivity fields let other classes reach the screen.
 */
package ru.dornezo.zarchiver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import activity.BaseActivity;
import app.dialogs.AddFavoriteDialog;
import app.dialogs.ChoiceDialog;
import app.dialogs.PermissionsDialog;
import app.dialogs.QuestionDialog;
import app.dialogs.RootWarningDialog;
import app.install.ApkInstallHelper;
import app.install.ThumbnailLoader;
import app.task.ArchiveButtonClickListener;
import app.task.MountsReloadTask;
import app.task.ArchiveCommandTask;
import app.task.FileSizeTask;
import app.task.ChmodTask;
import app.task.ClipDataPathsTask;
import app.task.CodeResult;
import app.task.DeleteHashTask;
import app.task.ErrorResult;
import app.task.FabClickListener;
import app.task.FileActionResult;
import app.task.FileListResult;
import app.task.FileItemListResult;
import app.task.FileSelection;
import app.task.DiskStatResult;
import app.task.ProgressResult;
import app.task.IntentOpenTask;
import app.task.ItemClickListener;
import app.task.ItemLongClickListener;
import app.task.ListEntriesTask;
import app.task.ListingTask;
import app.task.DiskStatTask;
import app.task.OpenItemTask;
import app.task.OpenResult;
import app.task.PopupMenuClickListener;
import app.task.SizeResult;
import app.task.RemountResult;
import app.task.RefreshCacheTask;
import app.task.RemountTask;
import app.task.RenameTask;
import app.task.SearchSubmitListener;
import app.task.SearchTask;
import app.task.StaleCacheCleanupTask;
import app.util.AndroidUtils;
import app.viewmenu.ViewModeMenu;
import archive.ops.ArchiveOps;
import archive.ops.FileOps;
import common.ArchiveUtils;
import entries.EntryList;
import entries.ParentedFileEntry;
import filelist.FileListAdapter;
import filelist.FileListItem;
import fs.ArchiveFile;
import fs.ArchiveUtil;
import fs.FileItem;
import fs.FileSystem;
import manager.ArchiveManager;
import menu.MenuItemData;
import model.FileList;
import root.RootShell;
import ru.dornezo.zarchiver.activity.AboutDlg;
import ru.dornezo.zarchiver.activity.InstallApksDlg;
import ru.dornezo.zarchiver.activity.OpenAsDlg;
import ru.dornezo.zarchiver.archiver.NArc;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;
import ru.dornezo.zarchiver.ui.text.ExSearchView;
import settings.Settings;
import storage.Mounts;
import storage.ProviderUtils;
import tasks.OperationTask;
import ui.AppStorage;
import ui.IconUtils;
import util.PathUtil;
import worker.BackgroundTask;
import worker.ChangeHelper;

/**
 * The main screen: one panel listing a folder of a storage or of an archive, its path and
 * storage bar, search, the view menu and the floating action button.
 */
public class ZArchiver extends BaseActivity
{
	/**
	 * Both the permission request and the all-files settings screen use this code, so both results
	 * end in onStorageAccess.
	 */
	private static final int REQUEST_STORAGE = 1;
	/**
	 * Set in onResume and cleared in onPause only while it still points to this screen, so another
	 * screen that already took the slot is not wiped.
	 */
	private static Activity currentActivity;
	/**
	 * Read by AppReceiver. onDestroy clears it only if it is still this object, because a newer
	 * instance may have replaced it.
	 */
	private static ZArchiver instance;
	public final DialogOwner dialogManager = new DialogOwner();
	public final Session session = new Session();
	public final Controller controller = new Controller();
	public View progressView;
	public View titleView;
	public FloatingActionMenu fabMenu;
	public ExSearchView searchView;
	public FileListAdapter adapter;
	private TextView emptyText;
	/**
	 * Registered in onCreate for media mount, unmount and removal, and unregistered in onDestroy.
	 */
	private final AppReceiver receiver = new AppReceiver();
	/** The name of the entry to mark once the listing is in. */
	private String highlight;
	/** The files edited outside the app that are being written back into their archives. */
	private final ArrayList<File> writeBack = new ArrayList<>();

	/** The panel's state and the operation waiting for its target (mode not 0). */
	public static final class Session
	{
		/**
		 * The only panel of the screen; navigateTo, updateList and showList all work on this one.
		 */
		private final PanelListing panel = new PanelListing();
		/**
		 * navigateTo keeps this equal to panel.path. Background listings compare against it to
		 * drop a result for a folder the user has already left.
		 */
		public FileItem currentPath;
		/**
		 * 1 for copy and 2 for move, set from the item menu; the action mode's end resets it to 0.
		 */
		public int mode;
		/**
		 * Set together with mode by the copy and move items, and cleared when the action mode is
		 * destroyed.
		 */
		public PendingAction pendingAction;

		public PanelListing getCurrent()
		{
			return panel;
		}
	}

	/** An operation run once its target folder is chosen; true when it is done. */
	public interface PendingAction
	{
		boolean apply(ZArchiver screen, boolean confirmed);
	}

	/**
	 * Reached as controller.panel.navigator, for example by onListItemClick when a location is
	 * tapped.
	 */
	public final class Controller
	{
		public final Panel panel = new Panel();
	}

	public final class Panel
	{
		public final Navigator navigator = new Navigator();
	}

	public final class Navigator
	{
		/** Shows a folder, or the inside of an archive file, in the panel; from any thread. */
		public void open(FileItem item, int flags)
		{
			// Resolves a local path: a SAF item maps to its root path through ProviderUtils, an
			// on-disk item keeps its path, and anything else gives null. A null path is never
			// treated as a file.
			final String file = item.isSafScheme() ? ProviderUtils.findRootPath(item.path) : item.isOnDisk() ? item.path : null;
			// By precedence the test below reads (isFile && not an archive type) || archive entry,
			// so an archive entry always goes to OpenAsDlg. A local archive file is opened at its
			// root "/" through an "arch" item. Both branches post to the main thread, which is why
			// any thread may call this.
			final boolean isFile = file != null && new File(file).isFile();
			// A file that no app opens, and that is no archive, is offered to be opened as some kind.
			if (isFile && ArchiveUtils.getArchiveType(file) < 0 || item.isArchiveEntry())
				BackgroundTask.post(() -> startActivity(new Intent(ZArchiver.this, OpenAsDlg.class).putExtra("file", item)));
			else
				BackgroundTask.post(() -> navigateTo(isFile ? new FileItem("arch", file, "/") : item));
		}
	}

	/** The resumed main screen, or null while none is in the foreground. */
	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}

	/** The main screen while it exists. */
	public static ZArchiver getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the views and tasks below, so AppReceiver and the tasks started here can
		// already find the screen.
		instance = this;
		setContentView(getLayoutRes(getResources().getConfiguration()));
		progressView = findViewById(R.id.pbLoading);
		titleView = findViewById(R.id.llTitle);
		titleView.setOnClickListener(new PopupMenuClickListener(this, titleView));
		searchView = findViewById(R.id.svSearch);
		searchView.submitListener = new SearchSubmitListener(this);
		fabMenu = findViewById(R.id.fabMenu);
		fabMenu.itemCount = 1;
		fabMenu.setTag(R.id.menuSearch);
		fabMenu.setOnClickListener(new FabClickListener(this));
		findViewById(R.id.bRetry).setOnClickListener(new ArchiveButtonClickListener(this));
		emptyText = findViewById(R.id.tvEmpty);
		adapter = new FileListAdapter(this, false, false);
		// A saved layout of 0 means none was chosen, and then the detailed item layout is used.
		adapter.layoutRes = Settings.listLayout != 0 ? Settings.listLayout : R.layout.item_file_detail;
		final ListView list = findViewById(R.id.lvFiles);
		list.setAdapter(adapter);
		// The empty view holds emptyText, which showList fills with the panel's message.
		list.setEmptyView(findViewById(R.id.llEmpty));
		list.setOnItemClickListener(new ItemClickListener(this));
		list.setOnItemLongClickListener(new ItemLongClickListener(this));
		// The sort must be in place before the first navigateTo, because listFolder sorts by
		// panel.sort.
		session.panel.sort = Settings.sortMode;
		// Starts at the configured storage root; onBackPressed stops going up there outside
		// archives.
		navigateTo(new FileItem(Settings.storageRoot));
		final IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		media.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry a file URI for the volume. Without a data scheme in the filter,
		// they would not match.
		media.addDataScheme("file");
		AndroidUtils.registerReceiverCompat(this, receiver, media);
		// At the start the storages are only read: the panel was just opened.
		new RefreshCacheTask(1, null).start(this, helper);
		// Runs after the storage root's listing has started, so whatever the intent opens comes on
		// top of it.
		openIntent(getIntent());
		// A screen without access still starts, and onStorageAccess lists the folder again once
		// access is granted.
		if (!AndroidUtils.hasStoragePermission(this))
			askStorageAccess();
	}

	/**
	 * Asks for the access that AndroidUtils.hasStoragePermission reads: all-files access in the
	 * system's settings screen, or else the storage permissions.
	 */
	private void askStorageAccess()
	{
		// Below API 30, or on 30 to 32 while the app uses legacy storage, the runtime read and
		// write permissions are requested. Otherwise the all-files access screen for this package
		// opens.
		final int api = Build.VERSION.SDK_INT;
		if (api < 30 || (api < 33 && AppStorage.usesLegacyStorage(this)))
			requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
		else
			startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())), REQUEST_STORAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not read. onStorageAccess checks the access itself, so this path and the
		// permission path share one check.
		onStorageAccess(requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		onStorageAccess(requestCode);
	}

	/** Back with storage access, the folder shown is listed again. */
	private void onStorageAccess(int requestCode)
	{
		// The listing is forced, so a folder listed empty before access was granted is read again.
		if (requestCode == REQUEST_STORAGE && AndroidUtils.hasStoragePermission(this))
			updateList(session.currentPath, "", null, true);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored, so getIntent returns the latest intent rather than the one that created the
		// screen.
		setIntent(intent);
		openIntent(intent);
	}

	/** Opens what another app or a shortcut hands over, or lists the files shared with the app. */
	private void openIntent(Intent intent)
	{
		// A SEND without ClipData matches no branch unless it also carries the ZA_SHORTCUT
		// category, and it is then ignored.
		if ((Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) && intent.getClipData() != null)
			new ClipDataPathsTask(0, intent.getClipData()).start(this, helper);
		else if (Intent.ACTION_VIEW.equals(intent.getAction()) || intent.hasCategory("ZA_SHORTCUT"))
			new IntentOpenTask(0, intent, intent.getData(), false, false).start(this, helper);
		else if ("ru.dornezo.zarchiver.APP_INSTALL_RESULT".equals(intent.getAction()))
		{
			// The installer's answer: it may need the user's confirmation first.
			final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			// On STATUS_PENDING_USER_ACTION, the installer's own confirmation activity arrives in
			// EXTRA_INTENT and is started. Any status other than success is shown as an error with
			// the installer's message.
			if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
				startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
			else if (status == PackageInstaller.STATUS_SUCCESS)
				ZApp.showMessage(getString(R.string.MES_INSTALL_DONE));
			else
				ZApp.showError(String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
		}
	}

	@Override
	protected void onDestroy()
	{
		// Paired with the registration in onCreate; the receiver is registered once per instance.
		unregisterReceiver(receiver);
		// Another instance may already be current, so only its own reference is cleared.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		currentActivity = this;
		// Each return to the foreground starts both the stale cache cleanup and a reload of the
		// mount table.
		new StaleCacheCleanupTask(this).start(this, helper);
		new MountsReloadTask().start(this, helper);
	}

	@Override
	public void onPause()
	{
		// Compared first, so a pause of an older screen does not clear a newer one that already
		// resumed.
		if (currentActivity == this)
		{
			currentActivity = null;
		}
		super.onPause();
	}

	/** Shows dir in the panel: its labels, its listing and the free space of its storage. */
	public void navigateTo(FileItem dir)
	{
		final PanelListing panel = session.panel;
		// currentPath and panel.path are set together before listing, so a listing still running
		// for the old folder fails the equals check in updateList and is dropped.
		session.currentPath = dir;
		panel.path = dir;
		// Flag 4 marks an archive folder. The flags are replaced here, not merged, so leaving an
		// archive clears the mark.
		panel.flags = dir.isArchive() ? 4 : 0;
		setPathLabels(titleView, dir.getFullPath());
		updateList(dir, "", null, true);
		new DiskStatTask(dir, 0).start(this, helper);
	}

	/**
	 * Lists path in the panel: a search for the query when there is one, an archive's folder
	 * through ListingTask, any other folder through its back-end.
	 */
	public void updateList(FileItem path, String query, String[] types, boolean force)
	{
		final PanelListing panel = session.panel;
		// Work still pending for this panel's id, of the two kinds, is cancelled before a new
		// listing starts.
		helper.cancel(2, panel.id, -1);
		helper.cancel(13, panel.id, -1);
		progressView.setVisibility(View.VISIBLE);
		// Reset so an old error text is not shown on the new listing; listFolder or the archive
		// result branch set it again.
		panel.message = 0;
		if (!PathUtil.isEmpty(query))
		{
			// For a search the panel is emptied and shown at once, which also hides the progress
			// bar, before ListEntriesTask starts.
			panel.list = new FileList(0);
			showList();
			new ListEntriesTask(panel, query, types).start(this, helper);
		}
		else if (path.isArchive())
			new ListingTask(panel, true, force).start(this, helper);
		else
		{
			// A plain folder is listed on a worker thread. The list is posted back and shown only
			// if session.currentPath still equals path. For example, a slow folder A is dropped
			// when the user has already opened B.
			BackgroundTask.runAsync(() -> {
				final FileList list = panel.listFolder(path);
				BackgroundTask.post(() -> {
					if (path.equals(session.currentPath))
						showListing(list);
				});
			});
		}
	}

	/** Puts a new listing in the panel, and starts the pass that gives each entry its path and id. */
	private void showListing(FileList list)
	{
		final PanelListing panel = session.panel;
		panel.list = list;
		// SearchTask gets its own EntryList holding the listing's entries, together with the
		// folder of the panel.
		final EntryList entries = new EntryList();
		entries.addAll(list.entries);
		new SearchTask(panel.path, entries, 256 | 512, 0).start(this, helper);
		// Shown right away after SearchTask starts, without waiting for that pass to end.
		showList();
	}

	private void showList()
	{
		final PanelListing panel = session.panel;
		progressView.setVisibility(View.GONE);
		// The adapter takes the panel list's entries object itself, so notifyDataSetChanged shows
		// whatever that list holds now.
		adapter.entries = panel.list.entries;
		adapter.highlight = highlight;
		adapter.notifyDataSetChanged();
		// A message id of 0 means no message, and the empty view then shows no text.
		emptyText.setText(panel.message != 0 ? getString(panel.message) : "");
	}

	@Override
	public void onTaskResult(ChangeHelper.Result result)
	{
		final PanelListing panel = session.panel;
		// Each branch casts the result to the class that its type carries, so a type and its class
		// must match.
		switch (result.getType())
		{
			case 4:
				final ErrorResult error = (ErrorResult) result;
				// Error text comes from the message when there is one, otherwise from the string
				// id.
				ZApp.showError(error.message != null ? error.message : getString(error.messageId));
				break;
			case 7:
				final long size = ((SizeResult) result).size;
				// A negative size stands for a failed count and shows the error text instead of a
				// formatted size.
				ZApp.showMessage(size < 0 ? getString(R.string.MES_END_WITH_ERROR) : Formatter.formatFileSize(this, size));
				break;
			case 1:
				for (File edited : ((FileListResult) result).files)
					askWriteBack(edited);
				break;
			case 3:
				// The code is used as an index into writeBack, where askWriteBack stored the file
				// under the same index it gave ArchiveCommandTask. The file's path then goes to
				// DeleteHashTask.
				new DeleteHashTask(0, writeBack.get(((CodeResult) result).code).getPath()).start(this, helper);
				break;
			case 10:
				updateList(session.currentPath, "", null, true);
				break;
			case 12:
				final OpenResult open = (OpenResult) result;
				// Set before navigateTo, so showList marks this entry in the new folder's list.
				highlight = open.path;
				navigateTo(open.target);
				break;
			case 20:
				// Files shared with the app are shown as one flat list. Each entry keeps its real
				// parent, so taps open it in place. currentPath is left unchanged.
				final FileList shared = new FileList(0);
				for (FileItem file : ((FileItemListResult) result).files)
				{
					final File f = new File(file.path);
					// A directory gets type 4 and anything else -1. For a path that does not
					// exist, File.length and lastModified give 0.
					shared.add(new ParentedFileEntry(file.getParent(), file.getName(), null, f.isDirectory() ? (byte) 4 : (byte) -1, f.length(), f.lastModified()));
				}
				panel.message = 0;
				showListing(shared);
				break;
			case 11:
				final RemountResult remount = (RemountResult) result;
				// A result of 0 means the remount succeeded. Otherwise the error reported by the
				// shell is shown, or a general failure text when there is none.
				if (remount.result == 0)
					ZApp.showMessage(getString(R.string.MES_REMOUNT_DONE, remount.path, remount.writable ? "rw" : "ro"));
				else
					ZApp.showError(remount.error != null ? remount.error : getString(R.string.MES_END_WITH_ERROR));
				break;
			case 6:
				final ArchiveUtil.DiskStat stat = ((DiskStatResult) result).stat;
				// Free and total space are formatted by Formatter, and the label is the current
				// folder's name.
				showStorageInfo(stat.label, Formatter.formatFileSize(this, stat.free) + " / " + Formatter.formatFileSize(this, stat.total),
						session.currentPath.getName(), "", stat.free, stat.total);
				break;
			// On an empty list, the first back-end that supports the panel's path gives the
			// message. On a non-empty list the test never matches, so the message stays at the 0
			// that updateList set.
			case 9:
				// The archive's listing is in; an empty one shows what its back-end reported.
				for (FileSystem fs : ArchiveUtil.getFileSystems())
					if (panel.list.size == 0 && fs.supports(panel.path))
					{
						panel.message = fs.getErrorMessage();
						break;
					}
				showListing(panel.list);
				break;
			case 17:
				// Only a progress of 100 refreshes the list; earlier values are ignored here.
				if (((ProgressResult) result).progress == 100)
					showList();
				break;
			case 18:
				// A single entry is appended to the current list and the adapter is told to
				// redraw.
				panel.list.add(((FileActionResult) result).file);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	/** Opens the tapped folder or location, or hands the tapped file on to be opened. */
	public static void onListItemClick(ZArchiver z, AdapterView<?> parent, int position)
	{
		final Object item = parent.getItemAtPosition(position);
		// A FileListItem is a location rather than an entry of the folder, and it is opened
		// through the navigator.
		if (item instanceof FileListItem)
		{
			z.controller.panel.navigator.open(new FileItem(((FileListItem) item).path), 0);
			return;
		}
		// While picking entries a tap checks or unchecks one, which the list does itself.
		if (z.list().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
			return;
		// Anything that is not a location is taken to be a ParentedFileEntry, so the list must
		// hold only these two kinds.
		final ParentedFileEntry entry = (ParentedFileEntry) item;
		final FileItem target = itemOf(entry);
		if (entry.isDirectory())
		{
			z.navigateTo(target);
			return;
		}
		// Only inside an archive is the entry looked up in the ArchiveManager's open archive, by
		// its parsed alias. This tells OpenItemTask whether it is encrypted.
		final NArc arc = target.isArchive() ? ArchiveManager.getInstance().getArc() : null;
		final NArc.NArcItem inArchive = arc == null ? null : arc.getItem(ArchiveUtils.parseInt(-1, entry.alias));
		// Archive entries never go to install; a disk file that install takes is not opened
		// further.
		if (!target.isArchive() && z.install(target))
			return;
		new OpenItemTask(target, position, inArchive != null && inArchive.encrypted, 0, z.session.panel.sort, (byte) 0).start(z, z.helper);
	}

	/** The item of a listed entry; in an archive, of the entry itself (its path and index). */
	public static FileItem itemOf(ParentedFileEntry entry)
	{
		// For a file inside an archive, innerDir loses its first character and becomes entryName.
		// For example, "/docs/a.txt" becomes "docs/a.txt", with the alias as entryId and innerDir
		// cleared.
		final FileItem item = new FileItem(entry.name, entry.parent);
		if (item.isArchive() && !entry.isDirectory())
		{
			item.entryName = item.innerDir.substring(1);
			item.entryId = entry.alias;
			item.innerDir = null;
		}
		return item;
	}

	/**
	 * Starts installing a tapped APK (with the other APKs of its folder, as splits), APK set or
	 * XAPK; false for other files.
	 */
	private boolean install(FileItem file)
	{
		final String ext = ArchiveUtils.getExtension(file.path);
		// An XAPK goes to InstallApksDlg. Only apk, apks and apkm continue to the background
		// install, and any other extension returns false.
		if (ext.equals("xapk"))
			startActivity(new Intent(this, InstallApksDlg.class).putExtra("apk_path", file));
		else if (!ext.equals("apk") && !ext.equals("apks") && !ext.equals("apkm"))
			return false;
		else
			BackgroundTask.runAsync(() -> {
				try
				{
					// Lists every ".apk" name in the tapped file's folder. list returns null when
					// the folder cannot be read.
					final String[] apks = new File(file.path).getParentFile().list((dir, name) -> name.endsWith(".apk"));
					// apks and apkm files are installed from the archive. For a plain apk, a
					// folder holding two or more ".apk" files, such as base.apk and
					// split_config.apk, is installed as one set; otherwise the file is installed
					// alone.
					if (!ext.equals("apk"))
						ApkInstallHelper.installFromArchive(file, ZArchiver.class);
					else if (apks != null && apks.length > 1)
						ApkInstallHelper.installDirectory(file.getParent(), apks);
					else
						ApkInstallHelper.installApkFile(file);
				}
				catch (ApkInstallHelper.InstallRequiredException e)
				{
					// The helper throws this when the install first needs an intent started. The
					// intent is started back on the main thread.
					BackgroundTask.post(() -> startActivity(e.intent));
				}
			});
		// Returns true as soon as the install is started, before it finishes or fails.
		return true;
	}

	/** Opens the item menu of a long-pressed entry; locations have none. */
	public static boolean onListItemLongClick(ZArchiver z, AdapterView<?> parent, int position)
	{
		final Object item = parent.getItemAtPosition(position);
		// Locations are not ParentedFileEntry, so false leaves the long press unhandled.
		if (!(item instanceof ParentedFileEntry))
			return false;
		z.showItemMenu((ParentedFileEntry) item, position);
		return true;
	}

	/** The operations of the item menu, each by its title. */
	private static final int[] ITEM_ACTIONS = {R.string.MENU_SELECT, R.string.MENU_RENAME, R.string.MENU_INFO, R.string.MENU_COPY, R.string.MENU_MOVE,
			R.string.MENU_DELETE, R.string.MENU_OPEN_AS, R.string.MENU_SHARE, R.string.MENU_PERMISSIONS, R.string.MENU_REMOUNT, R.string.MENU_ADD_FAVORITE};

	private void showItemMenu(ParentedFileEntry entry, int position)
	{
		final ArrayList<MenuItemData> items = new ArrayList<>();
		// Each string id serves both as the action and as the shown title.
		for (int action : ITEM_ACTIONS)
			items.add(new MenuItemData(action, getString(action), null));
		final ChoiceDialog menu = new ChoiceDialog(this, items, entry.name, 9);
		menu.positiveListener = d -> {
			onItemAction(menu.selectedIndex, entry, position);
			return true;
		};
		menu.showList();
	}

	/** Runs an operation of the item menu, or of the selection's menu, on the entries picked. */
	private void onItemAction(int action, ParentedFileEntry entry, int position)
	{
		final FileItem dir = entry.parent;
		final FileItem item = new FileItem(entry.name, dir);
		// Collected before any branch runs, so copy, move and delete keep the entries checked when
		// the menu opened, even though the copy branch then clears the checks.
		final ArrayList<FileItem> picked = selection(position);
		if (action == R.string.MENU_SELECT)
			select(position);
		else if (action == R.string.MENU_OPEN_AS)
			startActivity(new Intent(this, OpenAsDlg.class).putExtra("file", itemOf(entry)));
		else if (action == R.string.MENU_RENAME)
			askText(R.string.MENU_RENAME, entry.name, name -> new RenameTask(0, adapter, dir, entry, name).start(this, helper));
		else if (action == R.string.MENU_INFO && entry.isDirectory())
			new FileSizeTask(item, 0).start(this, helper);
		else if (action == R.string.MENU_INFO)
			BackgroundTask.runAsync(() -> {
				// Loaded on a worker thread with a 16384-byte buffer; the dialog is built back on
				// the main thread.
				final ThumbnailLoader.PreviewResult info = ThumbnailLoader.loadFileThumbnail(itemOf(entry), entry.size, ArchiveUtils.getFileType(entry.name), 3, IconUtils.getIconSize(8), new byte[16384]);
				final StringBuilder text = new StringBuilder(Formatter.formatFileSize(this, entry.size));
				// After the size line, a "label: value" line is added for each label that has a
				// non-null value. A null info or label array leaves only the size.
				for (int i = 0; info != null && info.labelIds != null && i < info.labelIds.length; i++)
					if (info.values[i] != null)
						text.append('\n').append(getString(info.labelIds[i])).append(": ").append(info.values[i]);
				BackgroundTask.post(() -> {
					final AlertDialog.Builder shown = new AlertDialog.Builder(this).setTitle(entry.name).setMessage(text);
					if (info != null && info.bitmap != null)
						shown.setIcon(new BitmapDrawable(getResources(), info.bitmap));
					shown.show();
				});
			});
		else if (action == R.string.MENU_COPY || action == R.string.MENU_MOVE)
		{
			session.mode = action == R.string.MENU_COPY ? 1 : 2;
			// The pending action reads session.currentPath and session.mode when it is applied, so
			// the target is the folder shown at that moment.
			session.pendingAction = (z, confirmed) -> {
				runOperation(picked, session.currentPath, session.mode);
				return true;
			};
			// Checks are cleared and the action mode is started when none is open, so ending it
			// also drops the pending action. The floating button then reads Paste.
			list().clearChoices();
			if (actionMode == null)
				startActionMode(selectionMode);
			fabMenu.setText(R.string.BTN_PASTE);
		}
		else if (action == R.string.MENU_DELETE)
		{
			// With more than one entry the question shows their count, for example "3"; with one
			// it shows the entry's name.
			final QuestionDialog ask = new QuestionDialog(6, this, getString(R.string.MES_QUESTION_DELETE, picked.size() > 1 ? String.valueOf(picked.size()) : entry.name), dialogManager);
			ask.positiveListener = d -> {
				// The selection ends before the delete starts. picked was already taken, so the
				// cleared checks do not affect it.
				closeActionMode();
				runOperation(picked, null, 0);
				return true;
			};
			ask.show();
		}
		else if (action == R.string.MENU_SHARE)
		{
			// Sharing takes the checked positions, or only the pressed one, against a copy of the
			// listed entries. An exception thrown while setting up the task is ignored, and the
			// selection still closes.
			final int[] positions = checkedPositions(position);
			try
			{
				final EntryList listed = new EntryList();
				listed.addAll(session.panel.list.entries);
				new OpenItemTask(new FileSelection(listed, dir, positions)).start(this, helper);
			}
			catch (Exception ignored)
			{
			}
			closeActionMode();
		}
		else if (action == R.string.MENU_PERMISSIONS)
			askRoot(() -> askText(R.string.MENU_PERMISSIONS, "644", mode -> {
				final PermissionsDialog.ChmodOptions options = new PermissionsDialog.ChmodOptions();
				options.flags = 1;
				options.mode = mode;
				new ChmodTask(new FileItem[] {dir}, new String[] {entry.name}, options).start(this, helper);
			}));
		else if (action == R.string.MENU_REMOUNT)
			askRoot(() -> {
				final Mounts.MountInfo mount = Mounts.find(item.getFullPath(), true);
				// The new state is the opposite of the current one: read-write when no mount was
				// found, it has no options, or its options lack "rw". Otherwise the mount goes
				// read-only.
				new RemountTask(item.getFullPath(), mount == null || mount.options == null || !mount.options.contains("rw")).start(this, helper);
			});
		else if (action == R.string.MENU_ADD_FAVORITE)
		{
			final AddFavoriteDialog favorite = new AddFavoriteDialog(dialogManager, this, 0, entry.name, item);
			// The favorite is saved with the name and icon chosen in the dialog and the item's
			// full path.
			favorite.confirmListener = d -> Settings.addFavorite(this, favorite.name, favorite.iconIndex, item.getFullPath());
			favorite.dialog.show();
		}
	}

	private ListView list()
	{
		return findViewById(R.id.lvFiles);
	}

	/** The positions checked in the selection, or position alone when none is. */
	private int[] checkedPositions(int position)
	{
		// Returns null while the list has no choice mode, which is then handled as nothing
		// checked.
		final SparseBooleanArray checked = list().getCheckedItemPositions();
		int n = 0;
		final int[] positions = new int[checked == null ? 0 : checked.size()];
		for (int i = 0; i < positions.length; i++)
			if (checked.valueAt(i))
				positions[n++] = checked.keyAt(i);
		// Checked positions are packed to the front. For example, keys 2, 5 and 7 with 5 unchecked
		// give {2, 7}, and none checked gives {position}.
		return n == 0 ? new int[] {position} : Arrays.copyOf(positions, n);
	}

	private ArrayList<FileItem> selection(int position)
	{
		final ArrayList<FileItem> picked = new ArrayList<>();
		for (int i : checkedPositions(position))
		{
			// Positions index the panel's current entries, so the list must not have changed since
			// the checks were made.
			final ParentedFileEntry e = session.panel.list.entries.get(i);
			picked.add(new FileItem(e.name, e.parent));
		}
		return picked;
	}

	/** Starts picking several entries: taps then check and uncheck them. */
	private void select(int position)
	{
		// CHOICE_MODE_MULTIPLE makes further taps check and uncheck entries; onListItemClick
		// returns early in this mode.
		list().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list().setItemChecked(position, true);
		if (actionMode == null)
			startActionMode(selectionMode);
	}

	/** The selection, and the wait for a copy's or move's target; ending it drops both. */
	private final ActionMode.Callback selectionMode = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Returning true lets the action mode start; it shows no items of its own.
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Ending the mode resets all selection state: the pending copy or move, the button
			// text, the checks and the choice mode.
			actionMode = null;
			session.mode = 0;
			session.pendingAction = null;
			fabMenu.setText(R.string.MENU_SEARCH);
			list().clearChoices();
			list().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	};

	/** Root operations warn first, unless the warning was turned off. */
	private void askRoot(Runnable then)
	{
		// When settings flag 32 is set, the action runs at once without the warning dialog.
		if (Settings.hasFlag(32))
		{
			then.run();
			return;
		}
		final RootWarningDialog warning = new RootWarningDialog(dialogManager, this);
		warning.confirmListener = d -> then.run();
		warning.dialog.show();
	}

	/** Asks for a line of text, starting from text; done gets what was entered. */
	private void askText(int title, String text, java.util.function.Consumer<String> done)
	{
		final EditText edit = new EditText(this);
		edit.setText(text);
		// OK hands the edited text to done; Cancel closes the dialog without calling it.
		new AlertDialog.Builder(this).setTitle(title).setView(edit)
				.setPositiveButton(R.string.BTN_OK, (d, w) -> done.accept(edit.getText().toString()))
				.setNegativeButton(R.string.BTN_CANCEL, null).show();
	}

	/**
	 * Copies (kind 1) or moves (2) the items into target, through the root shell where target
	 * needs it, or deletes them (0); an existing target entry is asked about. The list is
	 * refreshed after.
	 */
	private void runOperation(ArrayList<FileItem> items, FileItem target, int kind)
	{
		// Only a copy or move whose target needs root takes the shell path; a delete has a null
		// target and never does.
		if (target != null && Settings.needsRoot(target.getFullPath()))
		{
			askRoot(() -> BackgroundTask.runAsync(() -> {
				final RootShell shell = RootShell.open(Settings.rootMode);
				// A shell that is not available leaves done false, so the loop stops before its
				// first item.
				boolean done = shell.isAvailable();
				for (FileItem item : items)
				{
					if (!done)
						break;
					// A move uses moveFiles. A folder copy uses copyFiles, and a single file copy
					// uses copyEntry with the target folder joined to the file's name.
					if (kind == 2)
						done = ArchiveOps.moveFiles(shell, item, target, 0) >= 0;
					else if (new File(item.path).isDirectory())
						done = ArchiveOps.copyFiles(shell, item, target, 0) >= 0;
					else
						done = ArchiveOps.copyEntry(shell, target.path, item.path, target.path, ArchiveUtils.joinPath(target.path, item.getName()));
				}
				shell.close();
				ZApp.showError(getString(done ? R.string.MES_FILE_SAVED : shell.isAvailable() ? R.string.MES_END_WITH_ERROR : R.string.OPT_ROOT_NOT_FOUND));
				// The list is refreshed on the main thread after the whole batch, whether or not
				// it succeeded.
				BackgroundTask.post(() -> updateList(session.currentPath, "", null, true));
			}));
			return;
		}
		final OperationTask op = new OperationTask(this);
		// Conflict questions are posted to the main thread, and the answer goes back to the task
		// through askOverwrite.
		op.asker = (task, src, dst) -> BackgroundTask.post(() -> askOverwrite(task, dst.getName()));
		BackgroundTask.runAsync(() -> {
			for (FileItem item : items)
			{
				// The parent's path length plus one for the separator. For example, a parent of
				// "/sdcard/Download" gives 17, so relative names start after its slash.
				final int prefix = item.getParent().getFullPath().length() + 1;
				// Checked before each item, so a cancel chosen in a conflict question stops the
				// remaining items.
				if (op.isCancelled())
					break;
				if (kind == 0)
					FileOps.deleteTree(op, ArchiveFile.of(item), prefix);
				else if (kind == 2)
					FileOps.moveTo(op, item, target, 0, prefix);
				else
					FileOps.copyTree(op, ArchiveFile.of(item), target, 0, prefix, 0);
			}
			// Each collected error goes on its own line under the general failure text.
			if (!op.errors.isEmpty())
				ZApp.showError(getString(R.string.MES_END_WITH_ERROR) + "\n" + String.join("\n", op.errors));
			BackgroundTask.post(() -> updateList(session.currentPath, "", null, true));
		});
	}

	/**
	 * Asks whether to write a file taken out of an archive, and changed since, back into the
	 * archive its record names; no drops the copy.
	 */
	private void askWriteBack(File edited)
	{
		final QuestionDialog ask = new QuestionDialog(6, this, edited.getName() + "\n" + getString(R.string.MES_QUESTION_SAVE), dialogManager);
		ask.positiveListener = d -> {
			try
			{
				// The ".hash" file beside the copy is read. Its second line becomes the archive's
				// item, and its third, without a leading slash, is the path inside it. A missing
				// file or a record of fewer than three lines ends in the catch.
				final List<String> record = Files.readAllLines(new File(edited.getPath() + ".hash").toPath());
				// Added before the task starts, so size minus 1 is this file's index, which the
				// result branch of type 3 reads back.
				writeBack.add(edited);
				// For example, a record path of "/docs/a.txt" and a copy at "/x/a.txt" give the
				// command "u\docs/a.txt\/x/a.txt".
				new ArchiveCommandTask(writeBack.size() - 1, "u\\" + record.get(2).replaceFirst("^/", "") + "\\" + edited.getPath(), new FileItem(record.get(1))).start(this, helper);
			}
			catch (Exception e)
			{
				ZApp.showError(getString(R.string.MES_END_WITH_ERROR));
			}
			return true;
		};
		// Answering no deletes the copy through DeleteHashTask, without writing it back.
		ask.negativeListener = d -> new DeleteHashTask(0, edited.getPath()).start(this, helper);
		ask.show();
	}

	/** Asks whether to overwrite name, skip it, keep both or cancel all, and hands the answer on. */
	private void askOverwrite(OperationTask task, String name)
	{
		final ArrayList<MenuItemData> answers = new ArrayList<>();
		answers.add(new MenuItemData(0, getString(R.string.BTN_OVERWRITE), null));
		answers.add(new MenuItemData(2, getString(R.string.BTN_SKIP), null));
		answers.add(new MenuItemData(4, getString(R.string.BTN_KEEP_BOTH), null));
		answers.add(new MenuItemData(8, getString(R.string.BTN_CANCEL), null));
		final ChoiceDialog ask = new ChoiceDialog(this, answers, getString(R.string.MES_FILE_EXISTS, name), 9);
		ask.positiveListener = d -> {
			// The chosen entry's selectedIndex is handed to the task as the answer.
			task.answer(ask.selectedIndex);
			return true;
		};
		ask.showList();
	}

	@Override
	public void onBackPressed()
	{
		final FileItem current = session.currentPath;
		final FileItem up = current.getParent();
		// Leaves the screen when there is no parent, or at the storage root outside an archive;
		// anywhere else it goes one folder up.
		if (up == null || !current.isArchive() && current.path.equals(Settings.storageRoot))
			super.onBackPressed();
		else
			navigateTo(up);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, R.id.menuSearch, 0, R.string.MENU_SEARCH);
		menu.add(0, R.id.menuView, 0, R.string.MENU_VIEW);
		menu.add(0, R.id.menuAbout, 0, R.string.MENU_ABOUT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item is reported as handled, even ids that onMenuAction does not match.
		onMenuAction(item.getItemId());
		return true;
	}

	/** Runs a menu or floating button action by its id. */
	public void onMenuAction(int id)
	{
		if (id == R.id.menuAbout)
			startActivity(new Intent(this, AboutDlg.class));
		else if (id == R.id.menuSearch)
		{
			searchView.setVisibility(View.VISIBLE);
			searchView.requestFocus();
		}
		else if (id == R.id.menuView)
		{
			final ViewModeMenu menu = new ViewModeMenu(this, adapter.layoutRes, Settings.showHidden, session.panel.sort);
			menu.listener = (layout, sort, hidden) -> {
				// The choice is saved first. The adapter is then set on the list again so rows use
				// the new layout, and the folder is listed again with the new sort.
				Settings.saveView(this, layout, sort, hidden);
				adapter.layoutRes = layout;
				((ListView) findViewById(R.id.lvFiles)).setAdapter(adapter);
				session.panel.sort = sort;
				updateList(session.currentPath, "", null, true);
			};
			menu.showAtView(getWindow(), titleView);
		}
	}
}
