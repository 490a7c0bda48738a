/*
 * Shared base for the app's activities. It picks the main list layout from configuration and
 * settings, colours the action bar and status bar for the current display mode, and runs either on
 * the system action bar or on a custom toolbar whose back and menu buttons and selection action
 * mode it wires itself. AppStorage.hasCustomToolbar decides which of the two paths runs
 * throughout. The current action mode is kept in actionMode, so startActionMode, closeActionMode
 * and the toolbar buttons all see the same one. A thin progress bar is added over the window on
 * first use, and onStart hides it.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import worker.ChangeHelper;
import ru.dornezo.zarchiver.R;
import settings.Settings;
import ui.AppStorage;
import ui.DrawableHelper;
import uiutil.SelectionActionMode;

public abstract class BaseActivity extends Activity implements ChangeHelper.ChangeListener
{
	/**
	 * Registered with this activity as its listener in onResume and unregistered in onPause, so
	 * change callbacks arrive only between those two calls.
	 */
	public final ChangeHelper helper = new ChangeHelper();

	/**
	 * Set by startActionMode and cleared by closeActionMode; the toolbar buttons check whether it
	 * is a SelectionActionMode.
	 */
	public ActionMode  actionMode;
	/**
	 * Created lazily by showProgress and added to the window's decor view; it stays null until the
	 * first call.
	 */
	public ProgressBar progressBar;

	/**
	 * Display mode that setMode compares against; modes 1 and 2 use the primary colour, and
	 * entering or leaving mode 2 rebuilds the options menu.
	 */
	public byte mode = 1;
	/**
	 * Caches the first non-cancel navigation icon so updateNavIcon can restore it after showing
	 * the cancel icon.
	 */
	public Drawable navIcon;

	/**
	 * Splits a path at its last slash into a folder subtitle and a name title. For example
	 * "/sdcard/Download" gives folder "/sdcard" and name "Download". "/file" keeps folder "/", "/"
	 * gives name "/", and a path with no slash keeps folder "/".
	 */
	public static void setPathLabels(View view, String path)
	{
		if (view == null)
		{
			return;
		}
		String folder = "/";
		String name   = path;
		int i = path.lastIndexOf('/');
		if (i >= 0 && path.length() > 1)
		{
			name   = path.substring(i + 1);
			folder = i > 0 ? path.substring(0, i) : folder;
		}
		final TextView tvSubtitle = view.findViewById(R.id.nSubtitle);
		if (null != tvSubtitle)
		{
			try
			{
				tvSubtitle.setText(folder);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// Retries the subtitle with ellipsizing turned off and text aligned to the end.
				tvSubtitle.setEllipsize(null);
				tvSubtitle.setGravity(Gravity.END);
				tvSubtitle.setText(folder);
			}
		}

		final TextView tvTitle = view.findViewById(R.id.nTitle);
		if (null != tvTitle)
		{
			tvTitle.setText(name);
		}
	}

	public final void finishCompat()
	{
		// Below Android N the task is removed from recents as well; from N on only the activity is
		// finished.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			finishAndRemoveTask();
		}
		else
		{
			finish();
		}
	}

	public final void closeActionMode()
	{
		if (actionMode != null)
		{
			actionMode.finish();
			actionMode = null;
		}
	}

	public final int getLayoutRes(Configuration newConfig)
	{
		if (AppStorage.hasCustomToolbar(this))
		{
			return R.layout.dlg_main_list_tv;
		}
		// Only the size bits of screenLayout are kept, so they can be compared against
		// SCREENLAYOUT_SIZE_LARGE.
		int screenLayout = newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Landscape on a non-tablet uses the landscape layouts only when settings flag 2 is set;
		// without it the plain layout is returned.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !AppStorage.isTablet(this))
		{
			if (!Settings.hasFlag(2))
			{
				return R.layout.dlg_main_list;
			}
			if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
				return R.layout.dlg_main_list_land_large;
			}
			return R.layout.dlg_main_list_land;
		}
		if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			return R.layout.dlg_main_list_large;
		}
		return R.layout.dlg_main_list;
	}

	@Override
	public final void finishAndRemoveTask()
	{
		super.finishAndRemoveTask();
	}

	/**
	 * Moves titled menu items to the overflow once the action bar would hold more buttons than it
	 * can show. base reserves extra slots on top of one already counted.
	 */
	public final void limitActionButtons(int base, Menu menu)
	{
		try
		{
			int maxNumButtons;
			@SuppressLint("DiscouragedApi") int resId = Resources.getSystem().getIdentifier("max_action_buttons", "integer", "android");
			if (resId != 0)
			{
				maxNumButtons = getResources().getInteger(resId);
			}
			else
			{
				// Alternate way is to just determine from resolution
				Configuration configuration = getResources().getConfiguration();
				int width  = configuration.screenWidthDp;
				int height = configuration.screenHeightDp;
				// Fallback estimate from dp size, for example a 360x640 phone: the smallest width
				// is 360 and the screen is not wide or tall enough for 5 buttons, it is neither
				// 500 wide nor above 480x640, and it is at least 360 wide, so 3 buttons.
				if (configuration.smallestScreenWidthDp <= 600 &&
					(width <= 960 || height <= 720) && (width <= 720 || height <= 960))
				{
					if (width >= 500 || (width > 480 && height > 640))
					{
						maxNumButtons = 4;
					}
					else if (width >= 360)
					{
						maxNumButtons = 3;
					}
					else
					{
						maxNumButtons = 2;
					}
				}
				else
				{
					maxNumButtons = 5;
				}
			}
			// Untitled visible items are counted first, because they always take a slot. Titled
			// items then fill what is left. With max 3, base 0 and one untitled item, cnt reaches
			// 2, the first titled item makes 3 and stays, and the second makes 4 and goes to the
			// overflow.
			int cnt = base + 1;
			int num = menu.size();
			if (maxNumButtons > 1 && num >= maxNumButtons)
			{
				for (int i = 0; i < num; ++i)
				{
					MenuItem mi = menu.getItem(i);
					if (mi.isVisible() && mi.getTitle() == null)
					{
						++cnt;
					}
				}
				for (int i = 0; i < num; ++i)
				{
					MenuItem mi = menu.getItem(i);
					if (mi.isVisible() && mi.getTitle() != null)
					{
						if (++cnt > maxNumButtons)
						{
							mi.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
						}
					}
				}
			}
		}
		catch (Exception ignore)
		{
		}
	}

	@Override
	public final MenuInflater getMenuInflater()
	{
		return super.getMenuInflater();
	}

	/**
	 * With a custom toolbar, the first call captures the back button's current drawable as navIcon
	 * and then shows either the cancel icon or navIcon. Otherwise the icon is built by
	 * AppStorage.buildNavIcon with an ok or cancel description, and the first icon built is
	 * cached.
	 */
	public final void updateNavIcon(boolean showCancel)
	{
		Drawable drawable;
		int resDesc;

		if (showCancel)
		{
			drawable = DrawableHelper.getAttrDrawable(this, R.attr.menuIconCancel);
			resDesc  = android.R.string.cancel;
		}
		else
		{
			drawable = navIcon;
			resDesc  = android.R.string.ok;
		}
		if (AppStorage.hasCustomToolbar(this))
		{
			ImageView bBack = findViewById(R.id.bBack);
			if (navIcon == null)
			{
				navIcon = bBack.getDrawable();
			}
			bBack.setImageDrawable(showCancel ? drawable : navIcon);
		}
		else
		{
			drawable = AppStorage.buildNavIcon(this, drawable, resDesc);
			if (navIcon == null)
			{
				navIcon = drawable;
			}
		}
	}

	public final void setMode(byte mode)
	{
		if (this.mode == mode)
		{
			return;
		}
		// The options menu is rebuilt on entering or leaving mode 2, or whenever the settings ask
		// for a refresh; a call that keeps the same mode returns before this.
		if (2 == mode || 2 == this.mode || Settings.needsMenuRefresh(null))
		{
			invalidateOptionsMenu();
		}
		this.mode = mode;

		int bgAttr = mode == 1 || mode == 2 ? R.attr.colorPrimary : R.attr.actionBarBackgroundInRoot;

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			int bg;
			// Settings flag 1024 replaces the primary colour with the dark AMOLED action bar
			// colour.
			if (bgAttr == R.attr.colorPrimary && Settings.hasFlag(1024))
			{
				bg = getResources().getColor(R.color.ab_background_material_dark_amoled);
			}
			else
			{
				bg = DrawableHelper.getAttrColor(this, bgAttr);
			}
			// Only the low byte of statusBarColorMode is read; values above 1 colour the status
			// bar with the action bar background.
			boolean isColoredStatusBar = (Settings.statusBarColorMode & 0xff) > 1;
			if (isColoredStatusBar)
			{
				getWindow().setStatusBarColor(bg);
			}
			// With the primary colour, no coloured status bar and no flag 1024, the theme's own
			// action bar backgrounds are restored. If the theme names no action bar style, the
			// device default solid style is used, light or dark to match isLightActionBar.
			if (bgAttr == R.attr.colorPrimary && !isColoredStatusBar && !Settings.hasFlag(1024))
			{
				// Fall back to the theme's action bar background
				TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.actionBarStyle});
				int styleResId = a.getResourceId(0, 0);
				if (styleResId == 0)
				{
					if (DrawableHelper.getAttrBoolean(this, R.attr.isLightActionBar))
					{
						styleResId = android.R.style.Widget_DeviceDefault_Light_ActionBar_Solid;
					}
					else
					{
						styleResId = android.R.style.Widget_DeviceDefault_ActionBar_Solid;
					}
				}
				// The first TypedArray must be recycled before the variable is reused for the
				// style's background attributes.
				a.recycle();
				a = obtainStyledAttributes(styleResId, new int[]{android.R.attr.background, android.R.attr.backgroundSplit});
				actionBar.setBackgroundDrawable(a.getDrawable(0));
				actionBar.setSplitBackgroundDrawable(a.getDrawable(1));
				a.recycle();
			}
			else
			{
				// One colour drawable is used for both the main bar and the split bar.
				ColorDrawable cd = new ColorDrawable(bg);
				actionBar.setBackgroundDrawable(cd);
				actionBar.setSplitBackgroundDrawable(cd);
			}
		}
	}

	/**
	 * Each view is optional and is skipped when the current layout does not contain it.
	 */
	public final void showStorageInfo(String storage, String storageSpace, String folder, String folderSize, long freeBytes, long totalBytes)
	{
		TextView textView = findViewById(R.id.tvStorage);
		if (textView != null)
		{
			textView.setText(storage);
		}

		textView = findViewById(R.id.tvStorageSpace);
		if (textView != null)
		{
			textView.setText(storageSpace);
		}

		textView = findViewById(R.id.tvFolder);
		if (textView != null)
		{
			textView.setText(folder);
		}

		textView = findViewById(R.id.tvFolderSize);
		if (textView != null)
		{
			textView.setText(folderSize);
		}

		ProgressBar pb = findViewById(R.id.pbFree);
		if (pb != null)
		{
			// A negative free or total value empties the bar instead of showing a wrong fill.
			if (freeBytes < 0 || totalBytes < 0)
			{
				pb.setMax(0);
				pb.setProgress(0);
			} else
			{
				// Scale down to KiB when the value does not fit into an int
				if (totalBytes > Integer.MAX_VALUE)
				{
					// Both values are shifted by 10 bits so their ratio holds. For example a 64
					// GiB total of 68,719,476,736 bytes becomes a maximum of 67,108,864.
					pb.setMax((int) (totalBytes >> 10));
					pb.setProgress((int) (freeBytes >> 10));
				} else
				{
					pb.setMax((int) totalBytes);
					pb.setProgress((int) freeBytes);
				}
			}
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		if (featureId == Window.FEATURE_ACTION_BAR)
		{
			// AppStorage.fixOverflowMenu adjusts the menu only when it is the action bar's
			// overflow menu.
			AppStorage.fixOverflowMenu(menu);
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		helper.unregister(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		helper.register(this, this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Hides any progress bar left visible from before the activity was stopped.
		hideProgress();
	}

	/**
	 * Same text and progress handling as showStorageInfo, but it updates only the free-space line
	 * and the bar.
	 */
	public final void showFreeSpace(String text, long freeBytes, long totalBytes)
	{
		TextView tvFreeSpace = findViewById(R.id.tvStorageSpace);
		if (tvFreeSpace != null)
		{
			tvFreeSpace.setText(text);
		}

		ProgressBar pvMemory = findViewById(R.id.pbFree);
		if (pvMemory != null)
		{
			if (freeBytes < 0 || totalBytes < 0)
			{
				pvMemory.setMax(0);
				pvMemory.setProgress(0);
			} else
			{
				if (totalBytes > Integer.MAX_VALUE)
				{
					pvMemory.setMax((int) (totalBytes >> 10));
					pvMemory.setProgress((int) (freeBytes >> 10));
				} else
				{
					pvMemory.setMax((int) totalBytes);
					pvMemory.setProgress((int) freeBytes);
				}
			}
		}
	}

	public final void setupButtons(ActionBar actionBar)
	{
		if (actionBar != null)
		{
			// The system action bar is hidden because the layout's own bBack and bMenu buttons
			// take its place; both views must exist in the layout.
			actionBar.hide();
		}
		findViewById(R.id.bBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				if (actionMode instanceof SelectionActionMode)
				{
					closeActionMode();
				}
				else
				{
					// Acts as the back key by calling onKeyUp with a null event, so any override
					// must not read the event.
					onKeyUp(KeyEvent.KEYCODE_BACK, null);
				}
			}
		});

		findViewById(R.id.bMenu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				final PopupMenu popupMenu;

				if (actionMode instanceof SelectionActionMode)
				{
					// In selection mode the action mode's own popup menu is reused; otherwise a
					// fresh popup is filled by onCreateOptionsMenu.
					popupMenu = ((SelectionActionMode)actionMode).popupMenu;
				}
				else
				{
					popupMenu = new PopupMenu(BaseActivity.this, view);
					onCreateOptionsMenu(popupMenu.getMenu());
				}

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public final boolean onMenuItemClick(MenuItem item)
					{
						// Popup clicks go through onOptionsItemSelected, so they are handled the
						// same way as action bar items.
						return onOptionsItemSelected(item);
					}
				});
				popupMenu.show();
			}
		});
	}

	@Override
	public final void recreate()
	{
		// Before Android O the activity relaunches its own intent without animation and then ends
		// the process with System.exit; from O on the framework recreate is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			final Intent intent = getIntent();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			System.exit(0);
		}
		else
		{
			super.recreate();
		}
	}

	public final void showProgress(int percent)
	{
		if (progressBar == null)
		{
			// The bar is placed below the status bar when the system exposes its height; otherwise
			// it starts at the top.
			int offsetToPlaceViewBelow = 0;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0)
			{
				//noinspection DiscouragedApi,InternalInsetResource
				offsetToPlaceViewBelow = getResources().getDimensionPixelSize(resourceId);
			}
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
			progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setLayoutParams(params);
			// The bar's maximum is 10000, so a value of 5000 fills half of it; any negative value
			// switches to indeterminate mode.
			progressBar.setMax(10000);
			AppStorage.tintProgressBar(this, progressBar, DrawableHelper.getAttrBoolean(this, R.attr.isLightActionBar) ? Color.BLACK : Color.WHITE);
			ViewGroup viewGroup = (ViewGroup)getWindow().getDecorView();
			viewGroup.addView(progressBar);
			progressBar.setY(offsetToPlaceViewBelow);
		}

		if (percent < 0)
		{
			progressBar.setIndeterminate(true);
		}
		else
		{
			progressBar.setIndeterminate(false);
			progressBar.setProgress(percent);
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final ActionMode startActionMode(ActionMode.Callback callback)
	{
		// Any previous action mode is finished first, so only one is active at a time.
		if (actionMode != null)
		{
			actionMode.finish();
		}
		if (AppStorage.hasCustomToolbar(this))
		{
			// With a custom toolbar the selection mode is run by SelectionActionMode instead of
			// the framework.
			actionMode = new SelectionActionMode(this, callback);
		}
		else
		{
			actionMode = super.startActionMode(callback);
		}
		return actionMode;
	}

	public final void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
