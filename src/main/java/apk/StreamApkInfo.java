package apk;

import apkinfo.IconEntry;

import arsc.ResourceTable;

import axml.BinaryXmlParser;

import common.ArchiveUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import manifest.ApkMeta;

/**
 * An APK read from a stream: its manifest, resource table and the files of its icon, best density
 * first. manifest stays null when the stream holds no APK.
 */
public class StreamApkInfo implements Closeable
{
	public ApkMeta manifest;
	public ResourceTable resources;
	public final List<IconEntry> icons = new ArrayList<>();
	private final HashMap<String, byte[]> files = new HashMap<>();

	/** flags 1 keeps the resource files too, for the icon; 0 only the manifest and the table. */
	public StreamApkInfo(InputStream in, int flags) throws IOException
	{
		final ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry e; (e = zip.getNextEntry()) != null; )
			if (e.getName().equals("AndroidManifest.xml") || e.getName().equals("resources.arsc") || flags == 1 && e.getName().startsWith("res/"))
				files.put(e.getName(), zip.readAllBytes());
		read();
	}

	protected StreamApkInfo()
	{
	}

	protected final void read()
	{
		final byte[] table = readFile("resources.arsc");
		resources = table == null ? null : new ResourceTable(ByteBuffer.wrap(table));
		final byte[] xml = readFile("AndroidManifest.xml");
		if (xml == null)
			return;
		final ApkMeta meta = new ApkMeta();
		final BinaryXmlParser parser = new BinaryXmlParser(ByteBuffer.wrap(xml), null);
		parser.handler = meta;
		parser.parse();
		manifest = meta;
		meta.versionName = resolve(meta.versionName);
		if (resources == null || meta.icon == null || !meta.icon.startsWith("@"))
			return;
		final ArrayList<ResourceTable.Value> list = new ArrayList<>(resources.getValues(ArchiveUtils.parseInt(0, meta.icon.substring(1))));
		list.sort((a, b) -> b.density - a.density);
		for (ResourceTable.Value v : list)
			icons.add(new IconEntry(resolve(v.toString())));
	}

	/** The value a reference "@id" stands for; other text as it is. */
	private String resolve(String value)
	{
		final ResourceTable.Value v = value != null && value.startsWith("@") && resources != null
				? resources.resolve(ArchiveUtils.parseInt(0, value.substring(1)), Locale.getDefault()) : null;
		return v != null ? v.toString() : value;
	}

	/** The bytes of the file at path in the APK, null when it was not kept or is not there. */
	public byte[] readFile(String path)
	{
		return files.get(path);
	}

	@Override
	public void close() throws IOException
	{
		files.clear();
	}
}
