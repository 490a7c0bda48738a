/*
 * Selects the tapped entry of the open-as list on the first tap and confirms it on a second tap of
 * the same entry.
 */
package activity;

import android.view.View;
import android.widget.AdapterView;

import ru.dornezo.zarchiver.activity.OpenAsDlg;

public final class OpenAsItemClickListener implements AdapterView.OnItemClickListener {
    public final OpenAsDlg dialog;

    public OpenAsItemClickListener(OpenAsDlg dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a list, the clicked position becomes the selection at once, so the first click
        // confirms it. With a list, selected 2 and a click on 5 selects 5 and refreshes, and a
        // further click on 5 confirms.
        if (this.dialog.list == null) {
            this.dialog.selectedPosition = position;
        }

        // A second click on the selected item confirms it
        if (this.dialog.selectedPosition == position) {
            this.dialog.confirmButton.onClick(null);
        } else {
            this.dialog.selectedPosition = position;
            this.dialog.refresh(true);
        }
    }
}
