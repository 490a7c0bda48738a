package ru.dornezo.zarchiver;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import activity.BaseActivity;
import app.task.DirectoryPopupListener;
import app.task.FabActionBgListener;
import app.task.FileActionResult;
import app.task.ProgressResult;
import app.task.ListEntriesTask;
import app.task.SearchButtonListener;
import app.task.SearchCloseListener;
import app.task.SelectFileSearchListener;
import app.task.SearchTask;
import app.task.SelectFileButtonClickListener;
import app.task.SelectFileItemClickListener;
import display.ViewUtils;
import entries.EntryAdapter;
import entries.EntryList;
import entries.EntryListView;
import entries.ParentedFileEntry;
import filelist.FileListAdapter;
import fs.FileItem;
import model.FileList;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;
import ru.dornezo.zarchiver.ui.text.ExSearchView;
import settings.Settings;
import util.FileOpener;
import worker.BackgroundTask;
import worker.ChangeHelper;

/**
 * The select-file screen, for another app's GET_CONTENT or PICK request. It lists folders and
 * searches through the back-ends as the main screen does; a tap on a file selects it, the OK
 * button returns content Uris of the selected files, and Back at the storage root returns no
 * choice. The floating button opens the locations list over a dimmed background.
 */
public class ZSelectFile extends BaseActivity
{
	public final ListState listState = new ListState();
	public View pathView;
	public ExSearchView searchView;
	public FloatingActionMenu fabMenu;
	public EntryListView listView;
	private View progressView;

	/** The listing the screen shows: a folder's, or in search mode the hits of a search in it. */
	public static final class ListState extends PanelListing
	{
		private boolean searchMode;

		public boolean isSearchMode()
		{
			return searchMode;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_select_file);
		progressView = findViewById(R.id.pbLoading);
		pathView = findViewById(R.id.llTitle);
		pathView.setOnClickListener(new DirectoryPopupListener(this));
		searchView = findViewById(R.id.svSearch);
		// Closing the field comes back as SearchCloseListener; a large screen keeps it shown.
		searchView.setIconifiedByDefault(true);
		searchView.setVisibility(ViewUtils.isCompact(this) ? View.GONE : View.VISIBLE);
		searchView.searchListener = new SelectFileSearchListener(this);
		searchView.setOnCloseListener(new SearchCloseListener(this));
		findViewById(R.id.bSearch).setOnClickListener(new SearchButtonListener(this));
		findViewById(R.id.bSelect).setOnClickListener(new SelectFileButtonClickListener(this));
		final FileListAdapter locations = new FileListAdapter(this, true, true);
		final ListView locationList = findViewById(R.id.lvLocations);
		locationList.setAdapter(locations);
		locationList.setOnItemClickListener(new SelectFileItemClickListener(this));
		fabMenu = findViewById(R.id.fabMenu);
		fabMenu.itemCount = locations.getCount();
		fabMenu.stateListener = new FabActionBgListener(this);
		fabMenu.setOnClickListener(v -> fabMenu.setMenuState(!fabMenu.isOpened()));
		listView = findViewById(R.id.lvFiles);
		listView.setAdapter(new EntryAdapter(this));
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			final ParentedFileEntry entry = (ParentedFileEntry) parent.getItemAtPosition(position);
			if (entry.isDirectory())
				navigateTo(null, new FileItem(entry.name, entry.parent), false);
			else
				listView.getListAdapter().toggle(position);
		});
		listState.sort = Settings.sortMode;
		navigateTo(null, new FileItem(Settings.storageRoot), false);
	}

	/**
	 * Shows the folder dir, leaving search mode; clear empties the list at once rather than when
	 * the new listing is in. The first argument (null at every call) is not used.
	 */
	public void navigateTo(Object from, FileItem dir, boolean clear)
	{
		listState.path = dir;
		fabMenu.setMenuState(false);
		setPathLabels(pathView, dir.getFullPath());
		updateList(false, clear);
	}

	/**
	 * Lists the current folder through its back-end, or with search true makes room for the hits
	 * of a search; clear empties the list at once. A running search is cancelled.
	 */
	public void updateList(boolean search, boolean clear)
	{
		final FileItem path = listState.path;
		helper.cancel(13, listState.id, -1);
		listState.searchMode = search;
		listState.message = 0;
		if (clear)
		{
			listState.list = new FileList(0);
			showList();
		}
		progressView.setVisibility(View.VISIBLE);
		if (!search)
		{
			// A search or another folder asked for in the meantime drops this listing.
			final FileList shown = listState.list;
			BackgroundTask.runAsync(() -> {
				final FileList list = listState.listFolder(path);
				BackgroundTask.post(() -> {
					if (path.equals(listState.path) && listState.list == shown)
					{
						listState.list = list;
						final EntryList entries = new EntryList();
						entries.addAll(list.entries);
						new SearchTask(path, entries, 256 | 512, 0).start(this, helper);
						showList();
					}
				});
			});
		}
	}

	/**
	 * Enters search mode: the initial call opens the search field, a later one searches the
	 * current folder for query among the given file types.
	 */
	public static void startSearch(ZSelectFile sf, String query, String[] types, boolean initial)
	{
		if (initial)
		{
			sf.listState.searchMode = true;
			sf.searchView.setIconified(false);
			return;
		}
		sf.updateList(true, true);
		new ListEntriesTask(sf.listState, query, types).start(sf, sf.helper);
	}

	private void showList()
	{
		progressView.setVisibility(View.GONE);
		listView.getListAdapter().setEntries(listState.list.entries);
		((TextView) findViewById(R.id.tvEmpty)).setText(listState.message != 0 ? getString(listState.message) : "");
	}

	@Override
	public void onTaskResult(ChangeHelper.Result result)
	{
		if (result.getType() == 18 && listState.searchMode)
		{
			listState.list.add(((FileActionResult) result).file);
			listView.getListAdapter().notifyDataSetChanged();
		}
		else if (result.getType() == 17 && ((ProgressResult) result).progress == 100)
			showList();
	}

	/** Returns content Uris of the entries at the given positions to the caller, and closes. */
	public void selectItems(int[] items)
	{
		if (items.length == 0)
			return;
		final Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		for (int i : items)
		{
			final ParentedFileEntry entry = listState.list.entries.get(i);
			final Uri uri = FileOpener.getShareUri(this, new FileItem(entry.name, entry.parent), null, null);
			if (result.getClipData() == null)
				result.setData(uri).setClipData(ClipData.newRawUri(entry.name, uri));
			else
				result.getClipData().addItem(new ClipData.Item(uri));
		}
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		final FileItem up = listState.path.getParent();
		if (up == null || listState.path.path.equals(Settings.storageRoot))
			super.onBackPressed();
		else
			navigateTo(null, up, false);
	}
}
