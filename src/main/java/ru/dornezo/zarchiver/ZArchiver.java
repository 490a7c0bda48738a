package ru.dornezo.zarchiver;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import activity.BaseActivity;
import app.task.ArchiveButtonClickListener;
import app.task.ErrorResult;
import app.task.FabClickListener;
import app.task.FileActionResult;
import app.task.HandleResult;
import app.task.IntResult2;
import app.task.ItemClickListener;
import app.task.ItemLongClickListener;
import app.task.ListEntriesTask;
import app.task.ListingTask;
import app.task.OpenArchiveTask;
import app.task.OpenArchiveTask2;
import app.task.PopupMenuClickListener;
import app.task.SearchResultListener;
import app.task.SearchTask;
import app.viewmenu.ViewModeMenu;
import common.ArchiveUtils;
import entries.EntryList;
import entries.FileEntry;
import entries.FileEntry2;
import filelist.FileListAdapter;
import filelist.FileListItem;
import fs.ArchiveUtil;
import fs.FileItem;
import fs.FileSystem;
import manager.ArchiveManager;
import model.FileList;
import ru.dornezo.zarchiver.archiver.NArc;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;
import ru.dornezo.zarchiver.ui.text.ExSearchView;
import settings.Settings;
import storage.ProviderUtils;
import util.PathUtil;
import worker.BackgroundTask;
import worker.ChangeHelper;

/**
 * The main screen: one panel listing a folder of a storage or of an archive, its path and
 * storage bar, search, the view menu and the floating action button.
 */
public class ZArchiver extends BaseActivity
{
	private static Activity currentActivity;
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

	/** The panel's state and the operation waiting for its target (mode not 0). */
	public static final class Session
	{
		private final ArchiveEntry panel = new ArchiveEntry();
		public FileItem currentPath;
		public int mode;
		public PendingAction pendingAction;

		public ArchiveEntry getCurrent()
		{
			return panel;
		}
	}

	/** An operation run once its target folder is chosen; true when it is done. */
	public interface PendingAction
	{
		boolean apply(ZArchiver screen, boolean confirmed);
	}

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
			final String file = item.isSafScheme() ? ProviderUtils.findRootPath(item.path) : item.isOnDisk() ? item.path : null;
			final FileItem target = file != null && new File(file).isFile() ? new FileItem("arch", file, "/") : item;
			BackgroundTask.post(() -> navigateTo(target));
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
		instance = this;
		setContentView(getLayoutRes(getResources().getConfiguration()));
		progressView = findViewById(R.id.pbLoading);
		titleView = findViewById(R.id.llTitle);
		titleView.setOnClickListener(new PopupMenuClickListener(this, titleView));
		searchView = findViewById(R.id.svSearch);
		searchView.submitListener = new SearchResultListener(this);
		fabMenu = findViewById(R.id.fabMenu);
		fabMenu.itemCount = 1;
		fabMenu.setTag(R.id.menuSearch);
		fabMenu.setOnClickListener(new FabClickListener(this));
		findViewById(R.id.bRetry).setOnClickListener(new ArchiveButtonClickListener(this));
		emptyText = findViewById(R.id.tvEmpty);
		adapter = new FileListAdapter(this, false, false);
		adapter.layoutRes = Settings.listLayout != 0 ? Settings.listLayout : R.layout.item_file_detail;
		final ListView list = findViewById(R.id.lvFiles);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.llEmpty));
		list.setOnItemClickListener(new ItemClickListener(this));
		list.setOnItemLongClickListener(new ItemLongClickListener(this));
		session.panel.sort = Settings.sortMode;
		navigateTo(new FileItem(Settings.storageRoot));
	}

	@Override
	protected void onDestroy()
	{
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		currentActivity = this;
	}

	@Override
	public void onPause()
	{
		if (currentActivity == this)
		{
			currentActivity = null;
		}
		super.onPause();
	}

	/** Shows dir in the panel: its labels, its listing and the free space of its storage. */
	public void navigateTo(FileItem dir)
	{
		final ArchiveEntry panel = session.panel;
		session.currentPath = dir;
		panel.path = dir;
		panel.flags = dir.isArchive() ? 4 : 0;
		setPathLabels(titleView, dir.getFullPath());
		updateList(dir, "", null, true);
		new OpenArchiveTask(dir, 0).start(this, helper);
	}

	/**
	 * Lists path in the panel: a search for the query when there is one, an archive's folder
	 * through ListingTask, any other folder through its back-end.
	 */
	public void updateList(FileItem path, String query, String[] types, boolean force)
	{
		final ArchiveEntry panel = session.panel;
		helper.cancel(2, panel.id, -1);
		helper.cancel(13, panel.id, -1);
		progressView.setVisibility(View.VISIBLE);
		panel.message = 0;
		if (!PathUtil.isEmpty(query))
		{
			panel.list = new FileList(0);
			showList();
			new ListEntriesTask(panel, query, types).start(this, helper);
		}
		else if (path.isArchive())
			new ListingTask(panel, true, force).start(this, helper);
		else
		{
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
		final ArchiveEntry panel = session.panel;
		panel.list = list;
		final EntryList entries = new EntryList();
		entries.addAll(list.entries);
		new SearchTask(panel.path, entries, 256 | 512, 0).start(this, helper);
		showList();
	}

	private void showList()
	{
		final ArchiveEntry panel = session.panel;
		progressView.setVisibility(View.GONE);
		adapter.entries = panel.list.entries;
		adapter.notifyDataSetChanged();
		emptyText.setText(panel.message != 0 ? getString(panel.message) : "");
	}

	@Override
	public void onTaskResult(ChangeHelper.Result result)
	{
		final ArchiveEntry panel = session.panel;
		switch (result.getType())
		{
			case 4:
				final ErrorResult error = (ErrorResult) result;
				ZApp.showError(error.message != null ? error.message : getString(error.messageId));
				break;
			case 6:
				final ArchiveUtil.DiskStat stat = ((HandleResult) result).handle;
				showStorageInfo(stat.label, Formatter.formatFileSize(this, stat.free) + " / " + Formatter.formatFileSize(this, stat.total),
						session.currentPath.getName(), "", stat.free, stat.total);
				break;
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
				if (((IntResult2) result).progress == 100)
					showList();
				break;
			case 18:
				panel.list.add(((FileActionResult) result).file);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	/** Opens the tapped folder or location, or hands the tapped file on to be opened. */
	public static void onListItemClick(ZArchiver z, AdapterView<?> parent, int position)
	{
		final Object item = parent.getItemAtPosition(position);
		if (item instanceof FileListItem)
		{
			z.controller.panel.navigator.open(new FileItem(((FileListItem) item).path), 0);
			return;
		}
		final FileEntry entry = (FileEntry) item;
		final FileItem dir = entry instanceof FileEntry2 ? ((FileEntry2) entry).parent : z.session.currentPath;
		final FileItem target = new FileItem(entry.name, dir);
		if (entry.isDirectory())
		{
			z.navigateTo(target);
			return;
		}
		boolean encrypted = false;
		if (target.isArchive())
		{
			target.entryName = target.innerDir.substring(1);
			target.entryId = entry.alias;
			target.innerDir = null;
			final NArc arc = ArchiveManager.getInstance().getArc();
			final NArc.NArcItem inArchive = arc == null ? null : arc.getItem(ArchiveUtils.parseInt(-1, entry.alias));
			encrypted = inArchive != null && inArchive.encrypted;
		}
		new OpenArchiveTask2(target, position, encrypted, 0, z.session.panel.sort, (byte) 0).start(z, z.helper);
	}

	/** The item menu comes with the item operations; until then nothing is done. */
	public static boolean onListItemLongClick(ZArchiver z, AdapterView<?> parent, int position)
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		final FileItem current = session.currentPath;
		final FileItem up = current.getParent();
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
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		onMenuAction(item.getItemId());
		return true;
	}

	/** Runs a menu or floating button action by its id. */
	public void onMenuAction(int id)
	{
		if (id == R.id.menuSearch)
		{
			searchView.setVisibility(View.VISIBLE);
			searchView.requestFocus();
		}
		else if (id == R.id.menuView)
		{
			final ViewModeMenu menu = new ViewModeMenu(this, adapter.layoutRes, Settings.showHidden, session.panel.sort);
			menu.listener = (layout, sort, hidden) -> {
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
