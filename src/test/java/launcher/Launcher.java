package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import documents.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plugin.FolderPlugin;

import ru.dornezo.zarchiver.ZApp;

import server.ProcessServer;

import settings.Settings;

/**
 * Does the Android host's part for a run of the app: registers the stand-ins that play other apps,
 * starts an activity of the app and follows a script of the user's actions, printing the texts
 * on the screen after each step. Not part of the test suite; README says how to run it.
 * System properties: script (the script file), storageRoot, activity (class name, ZArchiver by
 * default), action, data, type and extras ("key=value,key=value").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	private Activity activity;
	private Toast toast;

	@Test
	public void run() throws Exception
	{
		AndroidKeyStoreProvider.install();
		ProcessServer.handOver();
		final List<String> script = Files.readAllLines(new File(System.getProperty("script")).toPath());
		if (System.getProperty("storageRoot") != null)
			Settings.storageRoot = System.getProperty("storageRoot");
		for (String line : script)
			if (line.startsWith("set storageRoot "))
				Settings.storageRoot = line.substring(16);
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.serve(new File(Settings.storageRoot)));
		FolderPlugin.root = new File(Settings.storageRoot);
		Robolectric.buildContentProvider(FolderPlugin.class).create("launcher.plugin");

		final Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
		intent.setClassName(ZApp.getContext(), System.getProperty("activity", "ru.dornezo.zarchiver.ZArchiver"));
		if (System.getProperty("data") != null)
			intent.setDataAndType(Uri.parse(System.getProperty("data")), System.getProperty("type"));
		for (String extra : System.getProperty("extras", "").split(","))
			if (extra.contains("="))
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		settle();
		print("start");
		for (String line : script)
		{
			if (line.isBlank() || line.startsWith("#") || line.startsWith("set "))
				continue;
			step(line.trim());
			settle();
			print(line.trim());
		}
	}

	private void step(String line) throws Exception
	{
		final String verb = line.split(" ")[0], arg = line.substring(verb.length()).trim();
		final View top = topWindow();
		switch (verb)
		{
			case "tap":
				if (!clickItem(top, arg, false))
					clickable(find(top, arg)).performClick();
				break;
			case "long":
				if (!clickItem(top, arg, true))
					clickable(find(top, arg)).performLongClick();
				break;
			case "menu":
				final RoboMenu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++)
					if (arg.contentEquals(menu.getItem(i).getTitle()))
						activity.onOptionsItemSelected(menu.getItem(i));
				break;
			case "type":
				final View focused = top.findFocus();
				if (focused instanceof TextView)
				{
					((TextView) focused).setText(arg.replace("\\n", ""));
					if (arg.endsWith("\\n"))
						((TextView) focused).onEditorAction(((TextView) focused).getImeOptions() & 0xff);
				}
				else
					for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray()))
						focused.dispatchKeyEvent(key);
				break;
			case "button":
				clickable(find(top, arg)).performClick();
				break;
			case "back":
				if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
					ShadowDialog.getLatestDialog().onBackPressed();
				else
					activity.onBackPressed();
				break;
			case "wait":
				for (int i = 0; i < 200; i++, Thread.sleep(10))
					shadowOf(Looper.getMainLooper()).idle();
				break;
			case "shot":
				final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
				top.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(arg))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	/** Lets background work and the main thread settle. */
	private static void settle() throws Exception
	{
		for (int i = 0; i < 40; i++, Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** The root view of the window in front: a dialog, a popup or the activity. */
	private View topWindow() throws Exception
	{
		final Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		final Object instance = global.getMethod("getInstance").invoke(null);
		final java.lang.reflect.Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		final List<?> roots = (List<?>) views.get(instance);
		for (int i = roots.size() - 1; i >= 0; i--)
			if (((View) roots.get(i)).isShown())
				return (View) roots.get(i);
		return activity.getWindow().getDecorView();
	}

	/** Clicks the item of a list in view whose row shows text; false when none does. */
	private static boolean clickItem(View view, String text, boolean longClick)
	{
		if (view instanceof AdapterView && view.isShown())
		{
			final AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			{
				final View row = list.getAdapter().getView(i, null, list);
				if (find(row, text) != null)
				{
					if (!longClick)
						return list.performItemClick(row, i, i) || true;
					return list.getOnItemLongClickListener() != null && list.getOnItemLongClickListener().onItemLongClick(list, row, i, i) || true;
				}
			}
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (clickItem(((ViewGroup) view).getChildAt(i), text, longClick))
					return true;
		return false;
	}

	private static TextView find(View view, String text)
	{
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && (view.isShown() || view.getParent() == null || !view.isAttachedToWindow()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				final TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View clickable(View view)
	{
		if (view == null)
			throw new IllegalArgumentException("no such text on the screen");
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		return view;
	}

	private void print(String step) throws Exception
	{
		final ArrayList<String> texts = new ArrayList<>();
		collect(topWindow(), texts);
		System.out.println("== " + step + "\n   " + String.join(" | ", texts));
		// What the step showed or started beside the window: a toast, an activity.
		if (ShadowToast.getLatestToast() != toast)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		toast = ShadowToast.getLatestToast();
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
			System.out.println("   started: " + started + (started.getData() != null ? " " + started.getData() : ""));
	}

	private static void collect(View view, List<String> texts)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
