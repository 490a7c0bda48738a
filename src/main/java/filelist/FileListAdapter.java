package filelist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.install.ThumbnailLoader;
import app.util.SyncSparseArray;
import common.ArchiveUtils;
import entries.FileEntry;
import entries.ParentedFileEntry;
import fs.FileItem;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZArchiver;
import settings.Settings;
import storage.ProviderUtils;
import ui.IconUtils;
import worker.BackgroundTask;

/**
 * The entries of the panel's folder, or, as a locations list, the folders on the way to the
 * current one followed by the storages and the favorites.
 */
public final class FileListAdapter extends BaseAdapter
{
	private final Activity activity;
	private final boolean locations;
	private final ArrayList<FileListItem> items = new ArrayList<>();
	public List<? extends FileEntry> entries = new ArrayList<>();
	/** The row layout of the entries, one of ViewModeMenu.viewModeLayouts. */
	public int layoutRes = R.layout.item_file_detail;
	/** The name of the entry shown marked, or null. */
	public String highlight;
	/** The entries' previews by entry id, loaded in the background as the rows are shown. */
	public final SyncSparseArray<ThumbnailLoader.PreviewResult> thumbnails = new SyncSparseArray<>();

	/** The select screen's form lists the same locations. */
	public FileListAdapter(Activity activity, boolean selectScreen, boolean locations)
	{
		this.activity = activity;
		this.locations = locations;
		if (locations)
			setPath(null);
	}

	/** Lists the folders from path up to "/", then the storages. */
	public void setPath(FileItem path)
	{
		items.clear();
		for (String dir = path == null ? "" : path.path; !dir.isEmpty(); dir = ArchiveUtils.getParent(dir))
			items.add(new FileListItem(ArchiveUtils.getName(dir).isEmpty() ? dir : ArchiveUtils.getName(dir), dir, -3));
		for (ProviderUtils.VolumeInfo volume : ProviderUtils.getVolumes())
			items.add(new FileListItem(volume.rootPath, volume.rootPath, -3));
		for (String[] favorite : Settings.favorites)
			items.add(new FileListItem(favorite[0], favorite[2], Integer.parseInt(favorite[1])));
		notifyDataSetChanged();
	}

	/** Shows the entry's preview, loading it first in the background for the types that have one. */
	private void showThumbnail(ImageView icon, ParentedFileEntry entry)
	{
		final int id = entry.getId(entry.parent);
		final ThumbnailLoader.PreviewResult preview = thumbnails.get(id);
		icon.setImageBitmap(preview == null ? null : preview.bitmap);
		final int type = ArchiveUtils.getFileType(entry.name);
		if (preview != null || entry.thumbnail != null || type == 0 || entry.isDirectory())
			return;
		entry.thumbnail = Boolean.TRUE;
		final FileItem item = ZArchiver.itemOf(entry);
		BackgroundTask.runAsync(() -> {
			final ThumbnailLoader.PreviewResult loaded = ThumbnailLoader.loadFileThumbnail(item, entry.size, type, 1, IconUtils.getIconSize(4), new byte[16384]);
			if (loaded != null)
			{
				thumbnails.put(id, loaded);
				BackgroundTask.post(this::notifyDataSetChanged);
			}
		});
	}

	@Override
	public int getCount()
	{
		return locations ? items.size() : entries.size();
	}

	@Override
	public Object getItem(int position)
	{
		return locations ? items.get(position) : entries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
			view = activity.getLayoutInflater().inflate(locations ? android.R.layout.simple_list_item_1 : layoutRes, parent, false);
		final TextView name = view.findViewById(locations ? android.R.id.text1 : R.id.tvName);
		name.setText(locations ? items.get(position).name : entries.get(position).name);
		view.setActivated(!locations && entries.get(position).name.equals(highlight));
		if (!locations && entries.get(position) instanceof ParentedFileEntry)
			showThumbnail(view.findViewById(R.id.ivIcon), (ParentedFileEntry) entries.get(position));
		if (locations)
			name.setCompoundDrawablesRelativeWithIntrinsicBounds(items.get(position).icon < -2 ? 0 : IconUtils.getIconId(Settings.getIconTheme(), items.get(position).icon), 0, 0, 0);
		return view;
	}
}
