package ru.dornezo.zarchiver;

import android.app.Activity;

import activity.BaseActivity;
import worker.ChangeHelper;

/**
 * The main screen. So far it holds only what the dialogs call: the screen in the foreground.
 */
public class ZArchiver extends BaseActivity
{
	private static Activity currentActivity;
	public final DialogOwner dialogManager = new DialogOwner();

	/** The resumed main screen, or null while none is in the foreground. */
	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		currentActivity = this;
	}

	@Override
	public void onPause()
	{
		if (currentActivity == this)
		{
			currentActivity = null;
		}
		super.onPause();
	}

	@Override
	public void onTaskResult(ChangeHelper.Result result)
	{
	}
}
