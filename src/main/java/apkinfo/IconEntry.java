package apkinfo;

/** One file of an APK's icon: a picture or an XML drawable, by its path in the APK. */
public final class IconEntry
{
	public final String path;

	public IconEntry(String path)
	{
		this.path = path;
	}
}
