package filelist;

/** A location of the locations list: a folder on the way to the current one, a storage or a favorite. */
public final class FileListItem
{
	public final String name;
	public final String path;
	/** The icon number, as IconUtils takes it, of a favorite; -3 for none. */
	public final int icon;

	public FileListItem(String name, String path, int icon)
	{
		this.name = name;
		this.path = path;
		this.icon = icon;
	}
}
