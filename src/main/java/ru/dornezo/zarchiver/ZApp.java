package ru.dornezo.zarchiver;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.UUID;

import settings.Settings;

/**
 * The application. Its statics are set in onCreate; the show methods may be called from any
 * thread.
 */
public class ZApp extends Application
{
	public static ZApp instance;
	public static Context appContext;
	/** Seals the file URIs the app hands out in this run. */
	public static final String sessionId = UUID.randomUUID().toString();

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		Settings.load(this, true, null);
	}

	public static ZApp getInstance()
	{
		return instance;
	}

	public static Context getContext()
	{
		return appContext;
	}

	/** Tells the user an install was handed to the installer, which asks for confirmation. */
	public void onInstallStarted()
	{
		showToast(R.string.MES_INSTALLING);
	}

	public static ContentResolver getResolver()
	{
		return appContext.getContentResolver();
	}

	private static void toast(String text, int duration)
	{
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, duration).show());
	}

	public static void showToast(int resId)
	{
		showMessage(appContext.getString(resId));
	}

	public static void showMessage(String text)
	{
		toast(text, Toast.LENGTH_SHORT);
	}

	/** Errors stay on screen longer than messages. */
	public static void showError(String text)
	{
		toast(text, Toast.LENGTH_LONG);
	}
}
