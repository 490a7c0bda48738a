package filelist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import common.ArchiveUtils;
import entries.FileEntry;
import fs.FileItem;
import ru.dornezo.zarchiver.R;
import settings.Settings;
import storage.ProviderUtils;
import ui.IconUtils;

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
		for (ProviderUtils.SignatureInfo volume : ProviderUtils.getVolumes())
			items.add(new FileListItem(volume.rootPath, volume.rootPath, -3));
		for (String[] favorite : Settings.favorites)
			items.add(new FileListItem(favorite[0], favorite[2], Integer.parseInt(favorite[1])));
		notifyDataSetChanged();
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
		if (locations)
			name.setCompoundDrawablesRelativeWithIntrinsicBounds(items.get(position).icon < -2 ? 0 : IconUtils.getIconId(Settings.getIconTheme(), items.get(position).icon), 0, 0, 0);
		return view;
	}
}
