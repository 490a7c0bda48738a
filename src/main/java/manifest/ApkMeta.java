package manifest;

import axml.BinaryXmlParser;

import common.ArchiveUtils;

import dom.Element;

/** What an APK's manifest says of it. */
public final class ApkMeta implements BinaryXmlParser.Handler
{
	public String packageName;
	public String versionName;
	public int versionCode;
	/** 1 when the manifest names none. */
	public int minSdk = 1;
	/** The split's name, null for a base APK. */
	public String splitName;
	/** The application's icon, a reference "@id" to the APK's resources. */
	public String icon;

	@Override
	public void onElement(Element element)
	{
		if ("manifest".equals(element.name))
		{
			packageName = element.getAttribute("package");
			splitName = element.getAttribute("split");
			versionName = element.getAttribute("versionName");
			versionCode = ArchiveUtils.parseInt(0, element.getAttribute("versionCode"));
		}
		else if ("uses-sdk".equals(element.name))
			minSdk = ArchiveUtils.parseInt(minSdk, element.getAttribute("minSdkVersion"));
		else if ("application".equals(element.name))
			icon = element.getAttribute("icon");
	}
}
