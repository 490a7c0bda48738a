package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import documents.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import plugin.FolderPlugin;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.service.ZArchiverService;

import server.ProcessServer;

import settings.Settings;

/**
 * Does the Android host's part for a run of the app: registers the stand-ins that play other apps,
 * starts an activity of the app and follows a script of the user's actions, printing the texts
 * on the screen after each step. It keeps the app's activities in a stack, as the host's task
 * does, answers the system's screens and the package installer, and binds the app's service.
 * Not part of the test suite; README says how to run it.
 * System properties: script (the script file), storageRoot, activity (class name, ZArchiver by
 * default), action, data, type and extras ("key=value,key=value").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.InstallerSession.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	/** The package installer: each session the app commits is answered as installed. */
	@Implements(PackageInstaller.Session.class)
	public static class InstallerSession extends ShadowPackageInstaller.ShadowSession
	{
		@Override
		@Implementation
		protected void commit(IntentSender statusReceiver)
		{
			try
			{
				statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
						new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
			}
			catch (IntentSender.SendIntentException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** The app's activities, the one in front last. */
	private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** The intent each activity of the stack was started with when the one below asked for its result. */
	private final HashMap<Activity, Intent> requests = new HashMap<>();
	/** The intents started for a result. */
	private final HashSet<Intent> forResult = new HashSet<>();
	/** The last intent started that no activity in front took: what `open` and `grant` answer. */
	private Intent lastStarted;
	/** What the last step started or finished, printed after its texts. */
	private final ArrayList<String> events = new ArrayList<>();
	private Toast toast;
	/** Whether the last activity has finished. */
	private boolean over;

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
			else if (line.startsWith("set rootMode "))
				Settings.rootMode = Integer.parseInt(line.substring(13).trim());
		final Application app = RuntimeEnvironment.getApplication();
		// Robolectric's native graphics take their class references (JniConstants) at their first use of
		// a buffer or file descriptor. Taken on a thumbnail thread, that failed at times ("Class not
		// found: java/nio/FloatBuffer") and aborted the JVM; here they are taken on the main thread first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// The primary storage that a device always has; all-files access is the permission's, as on a
		// device (Robolectric allows the operation by default).
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		final ResolveInfo documents = new ResolveInfo();
		documents.providerInfo = ExternalStorageProvider.serve(new File(Settings.storageRoot));
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(documents.providerInfo);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
		FolderPlugin.root = new File(Settings.storageRoot);
		Robolectric.buildContentProvider(FolderPlugin.class).create("launcher.plugin");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZArchiverService.class),
				Robolectric.setupService(ZArchiverService.class).onBind(new Intent(app, ZArchiverService.class)));

		final Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
		intent.setClassName(ZApp.getContext(), System.getProperty("activity", "ru.dornezo.zarchiver.ZArchiver"));
		final String data = System.getProperty("data");
		if (data != null && Intent.ACTION_SEND.equals(intent.getAction()))
		{
			// A sending app puts its file into the clip data and the stream extra.
			intent.setType(System.getProperty("type"));
			intent.setClipData(ClipData.newRawUri(null, Uri.parse(data)));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(data));
		}
		else if (data != null)
			intent.setDataAndType(Uri.parse(data), System.getProperty("type"));
		for (String extra : System.getProperty("extras", "").split(","))
			if (extra.contains("="))
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
		follow();
		print("start");
		for (String line : script)
		{
			if (line.isBlank() || line.startsWith("#") || line.startsWith("set "))
				continue;
			step(line.trim());
			follow();
			print(line.trim());
		}
	}

	private Activity front()
	{
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException
	{
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
				// The options menu as the host builds it, submenus included.
				final MenuBuilder menu = new MenuBuilder(front());
				front().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
				front().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
				final MenuItem item = menuItem(menu, arg);
				if (item == null)
					throw new IllegalArgumentException("no such menu item");
				front().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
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
				// The back key, to the window in front: a popup closes, a dialog is cancelled, else the activity's back.
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "open":
				open();
				break;
			case "grant":
				grant();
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

	/** The visible item of menu, or of its submenus, titled title. */
	private static MenuItem menuItem(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			final MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.contentEquals(item.getTitle()))
				return item;
			final MenuItem inner = item.isVisible() && item.hasSubMenu() ? menuItem(item.getSubMenu(), title) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** Starts the app's activity that the last step asked for and puts it in front; the one below stops. */
	private void open() throws Exception
	{
		final Intent intent = lastStarted;
		final ResolveInfo resolved = intent == null ? null : ZApp.getContext().getPackageManager().resolveActivity(intent, 0);
		if (resolved == null || !resolved.activityInfo.packageName.equals(ZApp.getContext().getPackageName()))
			throw new IllegalArgumentException("no activity of the app was asked for");
		lastStarted = null;
		stack.get(stack.size() - 1).pause().stop();
		final ActivityController<? extends Activity> next = Robolectric.buildActivity(
				activityClass(new Intent(intent).setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)), intent);
		stack.add(next);
		if (forResult.contains(intent))
			requests.put(next.get(), intent);
		next.setup();
	}

	/**
	 * The user allows, in the system's settings screen that the app opened last, what it asked
	 * for, and comes back: the activity in front gets the screen's result when it asked for one.
	 */
	private void grant() throws Exception
	{
		final Intent asked = lastStarted;
		final String action = asked == null ? "" : String.valueOf(asked.getAction());
		final Application app = RuntimeEnvironment.getApplication();
		if (action.equals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION))
			shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		else if (action.equals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
			shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		else
			throw new IllegalArgumentException("no settings screen was opened");
		lastStarted = null;
		final ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
		controller.pause().stop().restart();
		if (forResult.contains(asked))
			shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, null);
		controller.resume();
	}

	/**
	 * Does the host's part after a step, until nothing more happens: a finished activity goes, and
	 * the one below comes back with its result; an intent for the activity in front, when that is
	 * singleTop, reaches it as a new intent; the others are noted for `open`.
	 */
	private void follow() throws Exception
	{
		for (boolean changed = true; changed; )
		{
			settle();
			changed = false;
			while (stack.size() > 1 && front().isFinishing())
			{
				final ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
				final ShadowActivity result = shadowOf(finished.get());
				events.add("finished: " + finished.get().getClass().getSimpleName() + " " + describe(result));
				finished.pause().stop().destroy();
				// As the host does, the windows the activity left open (its dialogs) go with it.
				WindowManagerGlobal.getInstance().closeAll(finished.get().getActivityToken(), finished.get().getClass().getName(), "Activity");
				final ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart();
				final Intent request = requests.remove(finished.get());
				if (request != null)
					shadowOf(below.get()).receiveResult(request, result.getResultCode(), result.getResultIntent());
				below.resume();
				changed = true;
			}
			if (stack.size() == 1 && front().isFinishing() && !over)
			{
				over = true;
				events.add("finished: " + front().getClass().getSimpleName() + " " + describe(shadowOf(front())));
			}
			for (ShadowActivity.IntentForResult started; (started = shadowOf(front()).getNextStartedActivityForResult()) != null; )
				forResult.add(started.intent);
			for (Intent started; (started = shadowOf(front()).getNextStartedActivity()) != null; changed = true)
			{
				final ComponentName target = started.getComponent();
				final boolean toFront = target != null && target.getClassName().equals(front().getClass().getName())
						&& ZApp.getContext().getPackageManager().getActivityInfo(target, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
				events.add((toFront ? "new intent: " : "started: ") + started + (started.getData() != null ? " " + started.getData() : ""));
				if (toFront)
					stack.get(stack.size() - 1).newIntent(started);
				else
					lastStarted = started;
			}
		}
	}

	/** An activity's result: its code, data and clip data. */
	private static String describe(ShadowActivity activity)
	{
		final Intent data = activity.getResultIntent();
		return "result " + activity.getResultCode() + (data == null ? "" : " " + data + (data.getData() != null ? " " + data.getData() : "")
				+ (data.getClipData() != null ? " " + data.getClipData() : ""));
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
		final java.lang.reflect.Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
		views.setAccessible(true);
		final List<?> roots = (List<?>) views.get(WindowManagerGlobal.getInstance());
		for (int i = roots.size() - 1; i >= 0; i--)
			if (((View) roots.get(i)).isShown())
				return (View) roots.get(i);
		return front().getWindow().getDecorView();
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
		// What the step showed, started or finished beside the window: a toast, an activity.
		if (ShadowToast.getLatestToast() != toast)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		toast = ShadowToast.getLatestToast();
		for (String event : events)
			System.out.println("   " + event);
		events.clear();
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
