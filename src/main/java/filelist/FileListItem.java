package filelist;

/** A location of the locations list: a folder on the way to the current one, or a storage. */
public final class FileListItem
{
	public final String name;
	public final String path;

	public FileListItem(String name, String path)
	{
		this.name = name;
		this.path = path;
	}
}
