package ru.dornezo.zarchiver.activity;

import activity.OpenAsItemClickListener;
import activity.SlidingPanelListener;
import activity.TouchDismissListener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fileio.IoUtils;

import fs.FileItem;

import java.io.File;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ZTextEditor;

import util.FileOpener;

/**
 * Lets the user choose what to open the file ("file", a FileItem) as, in a sliding panel: a first
 * tap selects a kind, a second tap or the OK button opens the file that way. A touch above the
 * panel, or sliding it down, closes the screen without opening anything.
 */
public class OpenAsDlg extends Activity
{
	public static final int DIALOG_ID = 2;
	/** The kinds' titles, and the type each opens as; null opens the file as an archive in the main list. */
	private static final int[] TITLES = {R.string.OPENAS_TEXT, R.string.OPENAS_ARCHIVE, R.string.OPENAS_IMAGE, R.string.OPENAS_AUDIO,
			R.string.OPENAS_VIDEO, R.string.OPENAS_OTHER};
	private static final String[] TYPES = {"text/plain", null, "image/*", "audio/*", "video/*", "*/*"};

	public ListView list;
	public int selectedPosition = -1;
	public final View.OnClickListener confirmButton = v -> open();
	private SlidingUpPanelLayout panel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sheet_list);
		((TextView) findViewById(android.R.id.title)).setText(R.string.MENU_OPEN_AS);
		final Button ok = new Button(this);
		ok.setText(R.string.BTN_OK);
		ok.setOnClickListener(confirmButton);
		((ViewGroup) findViewById(android.R.id.title).getParent()).addView(ok);

		final String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(TITLES[i]);
		list = findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
		list.setOnItemClickListener(new OpenAsItemClickListener(this));

		panel = findViewById(R.id.sup_sliding);
		panel.setAnchorOffset(getResources().getDisplayMetrics().heightPixels / 2);
		panel.setScrollableView(list);
		panel.setPanelSlideListener(new SlidingPanelListener(this));
		findViewById(R.id.outside).setOnTouchListener(new TouchDismissListener(this));
	}

	/** Marks the selected kind. */
	public final void refresh(boolean checked)
	{
		list.setItemChecked(selectedPosition, checked);
	}

	/** Slides the panel down first when slide is set; the screen closes once it is down. */
	public final void closePanel(boolean slide)
	{
		if (slide)
			panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		else
			finish();
	}

	private void open()
	{
		if (selectedPosition < 0)
			return;
		final FileItem item = getIntent().getParcelableExtra("file");
		// Files that are not on the device are taken out into the cache folder first.
		final Uri uri = FileOpener.getShareUri(this, item, item.entryName, null);
		if (uri == null)
		{
			ZApp.showError(getString(R.string.MES_FILE_NOT_FOUND));
			return;
		}
		final String type = TYPES[selectedPosition];
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		if (type == null)
			intent.setClass(this, ZArchiver.class).putExtra("isZA", true)
					.setData(Uri.fromFile(item.isOnDisk() ? item.toFile() : new File(IoUtils.getCacheDir(), item.getName())));
		else
		{
			intent.setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (type.startsWith("text/"))
				intent.setClass(this, ZTextEditor.class);
		}
		try
		{
			startActivity(intent);
			finish();
		}
		catch (ActivityNotFoundException e)
		{
			ZApp.showError(getString(R.string.OPENAS_NO_APP));
		}
	}
}
