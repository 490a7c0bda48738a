/*
 * A popup menu for choosing the file layout, the sort field, descending order and whether hidden
 * files show. The constructor splits the incoming sort mode into field bits (0xf0) and the
 * descending bit (8), checks the matching toggles and wires the click handlers. The view and sort
 * groups act as radio groups. Any click sets changed, and when the menu is dismissed with a
 * listener set, apply gets the recombined values.
 */
package app.viewmenu;

import android.content.Context;
import android.view.View;

import common.ArchiveUtils;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ui.ctrl.MenuToggleButton;

public final class ViewModeMenu extends BasePopupMenu
{
	/**
	 * viewModeIds and viewModeLayouts are parallel arrays: the button at index i selects the
	 * layout at index i.
	 */
	public static final int viewModeIds[] = new int[]{R.id.viewListDetail, R.id.viewList, R.id.viewGrid};
	public static final int viewModeLayouts[] = new int[]{R.layout.item_file_detail, R.layout.item_file_compact, R.layout.item_file_grid};
	public static final int sortIds[] = new int[]{R.id.sortByName, R.id.sortByType, R.id.sortBySize, R.id.sortByDate};
	/**
	 * These values are sort field codes, and they all lie inside 0xf0, so they survive the
	 * constructor's mask.
	 */
	public static final int sortModes[] = new int[]{0, 16, 32, 48};

	public final View.OnClickListener viewModeClickListener = v -> {
		View view = popup.getContentView();
		for (int i = 0; i < 3; i++)
		{
			if (viewModeIds[i] == v.getId())
			{
				((MenuToggleButton)v).setChecked(true);
				viewMode = viewModeLayouts[i];
			}
			else
			{
                ((MenuToggleButton)view.findViewById(viewModeIds[i])).setChecked(false);
			}
		}
		changed = true;
	};
	public final View.OnClickListener sortClickListener = v -> {
		View view = popup.getContentView();
		for (int i = 0; i < 4; i++)
		{
			if (sortIds[i] == v.getId())
			{
				((MenuToggleButton)v).setChecked(true);
				sortMode = sortModes[i];
			}
			else
			{
                ((MenuToggleButton)view.findViewById(sortIds[i])).setChecked(false);
			}
		}
		changed = true;
	};
	public OnMenuChangeListener listener;

	public ViewModeMenu(Context context, int curViewMode, boolean showHidden, int sortMode)
	{
		// A hideMenuFlags of 0 hides nothing.
		this(context, curViewMode, showHidden, sortMode, 0);
	}

	public ViewModeMenu(Context context, int curViewMode, boolean showHidden, int sortMode, int hideMenuFlags)
	{
		super(context);

		this.viewMode = curViewMode;
		this.showHidden = showHidden;
		/* bits 0xf0 hold the sort field, bit 8 the descending order */
		this.sortMode = sortMode & 0xf0;
		this.sortDesc = ArchiveUtils.hasFlag(sortMode, 8);

        View view = popup.getContentView();

		/* init view mode buttons */
		for (int i = 0; i < 3; i++)
		{
			View v = view.findViewById(viewModeIds[i]);
            v.setOnClickListener(viewModeClickListener);
			// If curViewMode matches no layout, no view button starts checked.
			if (viewModeLayouts[i] == this.viewMode)
				((MenuToggleButton)v).setChecked(true);
		}

		/* hide view mode */
		if (ArchiveUtils.hasFlag(hideMenuFlags, 1))
		{
			// INVISIBLE hides the grid button and its label but keeps their space in the layout.
			view.findViewById(R.id.viewGrid).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.showGridLabel).setVisibility(View.INVISIBLE);
		}

		/* init sort mode buttons */
		for (int i = 0; i < 4; i++)
		{
			View v = view.findViewById(sortIds[i]);
            v.setOnClickListener(sortClickListener);
			if (sortModes[i] == this.sortMode)
				((MenuToggleButton)v).setChecked(true);
		}

		/* sort desc button */
		View v = view.findViewById(R.id.sortDesc);
		if (this.sortDesc)
			((MenuToggleButton)v).setChecked(true);
		v.setOnClickListener(v2 -> {
				// Reads the toggle's state after its own click has flipped it.
				sortDesc = ((MenuToggleButton)v2).isChecked();
				changed = true;
				});

		/* show hidden button */
		v = view.findViewById(R.id.showHidden);
		if (this.showHidden)
			((MenuToggleButton)v).setChecked(true);
		v.setOnClickListener(v3 -> {
				this.showHidden = ((MenuToggleButton)v3).isChecked();
				changed = true;
				});
	}

	@Override public final void onDismiss()
	{
		if (changed && listener != null)
			listener.apply(viewMode, sortMode | (sortDesc ? 8 : 0), showHidden);
	}

	public int          viewMode;
	public boolean      showHidden;
	public int          sortMode;
	public boolean      sortDesc;
	/**
	 * Stays false when nothing was clicked, so dismissing the menu without any clicks reports
	 * nothing. Clicking the already-selected option still counts as a change.
	 */
	public boolean      changed = false;

	public interface OnMenuChangeListener
	{
		public void apply(int viewMode, int sortMode, boolean showHidden);
	};
}
