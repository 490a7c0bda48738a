package app.dialogs;

/**
 * Holds the chmod/chown choices a permissions change applies.
 */
public final class PermissionsDialog
{
	public static final class ChmodOptions
	{
		/** 1 applies mode, 2 applies user and group. */
		public int flags;
		/** chmod's mode argument, e.g. "755". */
		public String mode;
		public int user;
		public int group;
	}
}
