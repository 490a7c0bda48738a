/*
 * Checks that files handed out through PathList content URIs lead back to the same files. Each URI
 * is resolved to a path, opened as an archive source and compared byte for byte with the file on
 * disk.
 */
package filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ArchiveUtils;

import fs.ArchiveFile;
import fs.FileItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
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

	@Before
	public void keyStore()
	{
		// The keystore provider is installed before each test.
		AndroidKeyStoreProvider.install();
	}

	/** The content URIs handed out for files open again as read-only archive sources. */
	@Test
	public void handedOutFilesReadBackThroughTheirContentUris() throws Exception
	{
		// Spaces in the folder and file name check that the URI survives encoding and decoding.
		final File dir = tmp.newFolder("my dir");
		Files.write(new File(dir, "a b.zip").toPath(), "12345".getBytes());
		Files.write(new File(dir, "c.zip").toPath(), "678".getBytes());
		// The list holds bare names and the folder they live in.
		final PathList list = new PathList(new ArrayList<>(List.of("a b.zip", "c.zip")), dir.getPath(), 0);
		for (int i = 0; i < 2; i++)
		{
			// resolveUri turns the handed-out URI back into a path whose last name must equal the
			// listed one.
			final String path = ZAIO.resolveUri(list.getUri(RuntimeEnvironment.getApplication(), i));
			assertEquals(list.getName(i), ArchiveUtils.getName(path));
			final ArchiveFile file = ArchiveFile.of(new FileItem("arch", path, "/"));
			// Such a path opens as a ZaioFile rather than as a plain file.
			assertTrue(file instanceof ZaioFile);
			final byte[] data = Files.readAllBytes(new File(dir, list.getName(i)).toPath());
			// The length and content read through the URI must equal the bytes on disk.
			assertEquals(data.length, file.length());
			try (InputStream in = file.openInputStream())
			{
				assertEquals(new String(data), new String(in.readAllBytes()));
			}
		}
	}
}
