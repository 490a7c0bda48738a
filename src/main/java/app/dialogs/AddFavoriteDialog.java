/*
 * Builds a dialog for naming a favorite entry for a file item and choosing one of sixteen icons.
 * The chosen name and icon index are kept in public fields. The constructor fills an icon spinner
 * whose positions are the icon index plus 2, then registers the dialog. On an OK or Cancel click,
 * readInputs copies the edit text and spinner back into name and iconIndex before the listeners
 * run. release then dismisses and unregisters the dialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fs.FileItem;
import menu.IconListAdapter;
import menu.MenuItemData;
import ru.dornezo.zarchiver.DialogOwner;
import ru.dornezo.zarchiver.R;
import settings.Settings;
import ui.DrawableHelper;
import ui.IconUtils;
import util.PathUtil;

public final class AddFavoriteDialog extends BaseDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
	public AlertDialog dialog;
	public final String title;
    public final FileItem item;
	public String name;
	public int iconIndex;

	public AddFavoriteDialog(DialogOwner fragment, Context context, int iconIndex, String title, FileItem item)
	{
		this.owner = fragment;
		// An empty title falls back to the add-favorite string for the dialog title. name keeps
		// the raw argument, so the edit box starts empty in that case.
		this.title = PathUtil.isEmpty(title) ? context.getString(R.string.ADDF_TTL_ADD_FAVORITE) : title;
		this.name = title;
        this.item = item;
		this.iconIndex = iconIndex;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(this.title);

		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dlg_add_to_favotite, null, false);
		builder.setView(view);

        IconListAdapter iadapter = new IconListAdapter(context);
        Resources res = context.getResources();
        Resources.Theme rt = context.getResources().newTheme();
        rt.applyStyle(Settings.themeStyle, true);
        // The loop adds sixteen entries, for indices -2 through 13, so adapter position 0 holds
        // index -2 and position 15 holds index 13.
        for (int i = -2; i <= 13; i++)
        {
            int iconTheme = Settings.getIconTheme();
            int id = IconUtils.getIconId(iconTheme, i);
            Drawable d;
            // Icon theme 4096 loads the drawable straight from resources; every other theme goes
            // through DrawableHelper with the styled theme rt.
            if (iconTheme != 4096)
                d = DrawableHelper.getDrawable(res, rt, id);
            else
                d = res.getDrawable(id);
            MenuItemData mi = new MenuItemData(d);
            iadapter.items.add(mi);
        };
        // An index whose position falls outside 0..15 is reset to 13. For example, 20 gives
        // position 22, which is above 15, so the selection becomes position 15.
        if (this.iconIndex + 2 < 0 || this.iconIndex + 2 > 15)
            this.iconIndex = 13;

        TextView tv = view.findViewById(R.id.tv_text);
        String str = tv.getText().toString();
        // Fills the %1 placeholder in the layout's prompt text with the item's name.
        str = str.replace("%1", this.item.getName());
        tv.setText(str);
		EditText edt = view.findViewById(R.id.edt_text);
		edt.setText(this.name);

        Spinner spn = view.findViewById(R.id.spn_icon);
        spn.setAdapter(iadapter);
		spn.setSelection(this.iconIndex + 2);

		builder.setPositiveButton(R.string.BTN_OK, this);
		builder.setNegativeButton(R.string.BTN_CANCEL, this);
		builder.setOnCancelListener(this);

		dialog = builder.create();

		register();
	}
	
	@Override public final int getType()
	{
		return 11;
	}
	
	@Override public final void release()
	{
		readInputs();

		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		};

		unregister();
	}
	@Override public final void onCancel(DialogInterface di)
	{
		// The cancel listener runs before release, and release is where readInputs is called, so
		// the listener sees the fields as they were before this read.
		if (cancelListener != null)
			cancelListener.onDialogCancel(this);

		release();
	}
	@Override public final void onClick(DialogInterface di, int which)
	{
		// Reading first lets the confirm listener see the edited name and the newly selected icon.
		readInputs();

		if (which == DialogInterface.BUTTON_POSITIVE)
			if (confirmListener != null)
				confirmListener.onDialogConfirm(this);

		if (which == DialogInterface.BUTTON_NEGATIVE)
			if (cancelListener != null)
				cancelListener.onDialogCancel(this);

		release();
	}

	public final void readInputs()
	{
		// Once release has nulled the dialog, later calls keep the last values read.
		if (dialog == null)
			return;
		EditText edt = dialog.findViewById(R.id.edt_text);
		name = edt.getText().toString();

		Spinner spn = dialog.findViewById(R.id.spn_icon);
		// Turns the spinner position back into an icon index, for example position 0 becomes -2.
		iconIndex = spn.getSelectedItemPosition() - 2;
	}
}
