package filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import common.ArchiveUtils;

import fs.ArchiveFile;
import fs.FileItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dornezo.zarchiver.io.ZAIO;

import vfs.saf.ZaioFile;

@RunWith(RobolectricTestRunner.class)
public class PathListTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The content URI handed out for a file opens again as a read-only archive source. */
	@Test
	public void aHandedOutFileReadsBackThroughItsContentUri() throws Exception
	{
		final File dir = tmp.newFolder("my dir");
		Files.write(new File(dir, "a b.zip").toPath(), "12345".getBytes());
		final PathList list = new PathList(new ArrayList<>(List.of("a b.zip")), dir.getPath(), 0);
		final Uri uri = list.getUri(RuntimeEnvironment.getApplication(), 0);
		final String path = ZAIO.resolveUri(uri);
		assertEquals("a b.zip", ArchiveUtils.getName(path));
		final ArchiveFile file = ArchiveFile.of(new FileItem("arch", path, "/"));
		assertTrue(file instanceof ZaioFile);
		assertEquals(5, file.length());
		try (InputStream in = file.openInputStream())
		{
			assertEquals("12345", new String(in.readAllBytes()));
		}
	}
}
