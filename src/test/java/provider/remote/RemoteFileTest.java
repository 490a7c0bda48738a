/*
 * Checks that a folder served by a plugin content provider can be listed, written and read through
 * the app's file-system registry and ArchiveFile. Before each test, setUp points FolderPlugin at a
 * temporary folder holding a.txt, .hidden and sub, then creates the provider under the authority
 * "test.plugin". item() builds the FileItems that carry that authority as their account. The tests
 * cover listing, a write followed by reads through fresh objects, and a missing file or provider.
 */
package provider.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import entries.EntryList;
import entries.FileEntry;

import fs.ArchiveFile;
import fs.ArchiveUtil;
import fs.FileItem;
import fs.FileSystem;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plugin.FolderPlugin;

@RunWith(RobolectricTestRunner.class)
public class RemoteFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception
	{
		// FolderPlugin.root is static, so each test points it at its own temporary folder before
		// the provider is created.
		FolderPlugin.root = tmp.getRoot();
		Files.write(tmp.newFile("a.txt").toPath(), "abc".getBytes());
		tmp.newFile(".hidden");
		tmp.newFolder("sub");
		// The provider's authority is the one that item() stores as each FileItem's account.
		Robolectric.buildContentProvider(FolderPlugin.class).create("test.plugin");
	}

	private static FileItem item(String path)
	{
		// Items use the "plugin" scheme, and the account picks the provider;
		// missingFileOrPluginFails changes the account to one that no provider answers.
		final FileItem item = new FileItem("plugin", path);
		item.account = "test.plugin";
		return item;
	}

	@Test
	public void listsAPluginFolderThroughTheRegistry()
	{
		final EntryList out = new EntryList();
		FileSystem answered = null;
		// Each registered file system is offered the item in turn, and the first whose
		// listDirectory returns true has filled out; the test requires that one to be
		// RemotePluginHandler.
		for (FileSystem fs : ArchiveUtil.getFileSystems())
			if (fs.listDirectory(item("/"), out, 0))
			{
				answered = fs;
				break;
			}
		assertTrue(answered instanceof RemotePluginHandler);
		final ArrayList<String> names = new ArrayList<>();
		// Type 4 marks a folder and gets a trailing slash. Sorting makes the check independent of
		// listing order. The expected "[a.txt, sub/]" leaves .hidden out.
		for (FileEntry e : out)
			names.add(e.name + (e.type == 4 ? "/" : ""));
		Collections.sort(names);
		assertEquals("[a.txt, sub/]", names.toString());
	}

	@Test
	public void writesAndReadsAFileThroughRemoteFile() throws Exception
	{
		final ArchiveFile file = ArchiveFile.of(item("/sub/new.txt"));
		assertSame(RemoteFile.class, file.getClass());
		// The length passed to openOutputStream is 5, the byte count of "hello" written next.
		try (OutputStream out = file.openOutputStream(5))
		{
			out.write("hello".getBytes());
		}
		assertEquals("hello", new String(Files.readAllBytes(new File(tmp.getRoot(), "sub/new.txt").toPath())));
		// A second ArchiveFile for the same path, so length and content come from the plugin's
		// copy and not from the writer object.
		final ArchiveFile again = ArchiveFile.of(item("/sub/new.txt"));
		assertTrue(again.isFile());
		assertEquals(5, again.length());
		try (InputStream in = again.openInputStream())
		{
			final byte[] buf = new byte[16];
			// A single read into the 16-byte buffer is expected to return all 5 bytes.
			assertEquals("hello", new String(buf, 0, in.read(buf)));
		}
		// a read-write descriptor reads what is there
		try (ParcelFileDescriptor pfd = again.openDescriptor(ParcelFileDescriptor.MODE_READ_WRITE))
		{
			assertEquals("hello", new String(new FileInputStream(pfd.getFileDescriptor()).readAllBytes()));
		}
	}

	@Test
	public void missingFileOrPluginFails() throws Exception
	{
		final ArchiveFile missing = ArchiveFile.of(item("/none.txt"));
		assertFalse(missing.exists());
		try
		{
			missing.openInputStream();
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		// After the failed open, getLastError holds the path followed by ": not found".
		assertEquals("/none.txt: not found", missing.getLastError());

		final FileItem gone = item("/a.txt");
		// No provider is registered under this authority, so the item does not exist even though
		// a.txt is in the folder.
		gone.account = "no.such.plugin";
		assertFalse(ArchiveFile.of(gone).exists());
	}
}
