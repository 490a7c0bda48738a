package access;

import root.RootShell;

import settings.Settings;

/** Reaches app folders that storage policy hides from the app, through the privileged shell. */
public final class AccessHelper
{
	public static boolean isAvailable()
	{
		return Settings.isRootEnabled() && RootShell.isAvailable(Settings.rootMode);
	}
}
