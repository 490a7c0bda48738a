/*
 * Tests the storage-access-framework back end against real files served by
 * ExternalStorageProvider. setUp writes a small tree into a temporary folder, serves that folder
 * as the provider's primary volume and takes a persistable read and write grant on the volume's
 * tree. That grant makes /SAF/primary paths reach the files. The tests list and size a folder
 * through whichever file system claims it, write, overwrite, read, rename and delete a document,
 * and check that a missing document fails. Results are confirmed against java.io.File on the docs
 * folder.
 */
package vfs.saf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import entries.EntryList;
import entries.FileEntry;

import fs.ArchiveFile;
import fs.ArchiveUtil;
import fs.ArchiveUtil.FileDetails;
import fs.FileItem;
import fs.FileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

import documents.ExternalStorageProvider;

import ru.dornezo.zarchiver.ZApp;

import settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class SafFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File docs;

	/** The storage volume holds docs/a.txt (3 bytes), docs/.h (1) and docs/sub/b.dat (5); the app holds a grant on all of it. */
	@Before
	public void setUp() throws Exception
	{
		// Set before the provider is created, so the served root and the app's storage root agree.
		Settings.storageRoot = tmp.getRoot().getPath();
		docs = tmp.newFolder("docs");
		Files.write(new File(docs, "a.txt").toPath(), "abc".getBytes());
		Files.write(new File(docs, ".h").toPath(), "h".getBytes());
		new File(docs, "sub").mkdir();
		Files.write(new File(docs, "sub/b.dat").toPath(), "12345".getBytes());
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.serve(tmp.getRoot()));
		// The tree for document id "primary:" covers the whole volume, so every /SAF/primary path
		// falls under this one grant.
		ZApp.getResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:"),
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	private static String read(InputStream in) throws Exception
	{
		try (InputStream s = in)
		{
			return new String(s.readAllBytes());
		}
	}

	@Test
	public void theSafBackEndListsAndSizesATreeFolder()
	{
		final FileItem dir = new FileItem("/SAF/primary/docs");
		final EntryList out = new EntryList();
		FileSystem served = null;
		// The first file system that lists the folder wins, and it must be the SAF one.
		for (FileSystem fs : ArchiveUtil.getFileSystems())
			if (fs.listDirectory(dir, out, 4))
			{
				served = fs;
				break;
			}
		assertTrue(served instanceof SafFileSystem);
		final ArrayList<String> names = new ArrayList<>();
		for (FileEntry e : out)
			names.add(e.name + (e.type == 4 ? "/" : ""));
		Collections.sort(names);
		// The hidden .h is left out and a ".." entry is added. Type 4 marks the folder, shown here
		// as "sub/".
		assertEquals("[.., a.txt, sub/]", names.toString());
		final FileDetails details = ArchiveUtil.getDetails(dir, null);
		// The size is 3 + 1 + 5 = 9 bytes, and the count of 3 files includes .h even though the
		// listing hides it.
		assertEquals(9, details.size);
		assertEquals(3, details.count);
		assertTrue(details.hasFolders);
	}

	@Test
	public void aDocumentIsWrittenOverwrittenReadRenamedAndDeleted() throws Exception
	{
		final FileItem item = new FileItem("/SAF/primary/docs/new.txt");
		final ArchiveFile created = ArchiveFile.of(item);
		assertTrue(created instanceof SafFile);
		try (OutputStream out = created.openOutputStream(5))
		{
			out.write("hello".getBytes());
		}
		// A second stream on the same path writes over the document. The length of 2 below shows
		// that nothing of "hello" stays behind.
		try (OutputStream out = ArchiveFile.of(item).openOutputStream(2))
		{
			out.write("hi".getBytes());
		}
		// The list holds a single new.txt, so the overwrite reused the document instead of
		// creating a second one.
		assertEquals("[.h, a.txt, new.txt, sub]", sorted(docs.list()));
		final ArchiveFile file = ArchiveFile.of(item);
		assertTrue(file.isFile());
		assertEquals(2, file.length());
		assertEquals("hi", read(file.openInputStream()));
		// a descriptor opened to read and write changes the bytes in place
		try (ParcelFileDescriptor pfd = file.openDescriptor(ParcelFileDescriptor.MODE_READ_WRITE))
		{
			// The byte goes to offset 0, so "hi" becomes "Hi" on disk.
			new FileOutputStream(pfd.getFileDescriptor()).write('H');
		}
		assertEquals("Hi", new String(Files.readAllBytes(new File(docs, "new.txt").toPath())));
		// The rename keeps the parent folder, so the document is then found at docs/b.txt.
		assertTrue(file.renameTo("b.txt"));
		final ArchiveFile renamed = ArchiveFile.of(new FileItem("/SAF/primary/docs/b.txt"));
		assertTrue(renamed.exists());
		assertTrue(renamed.delete());
		assertEquals("[.h, a.txt, sub]", sorted(docs.list()));
	}

	@Test
	public void aMissingDocumentCannotBeOpenedOrRenamed() throws Exception
	{
		final ArchiveFile missing = ArchiveFile.of(new FileItem("/SAF/primary/docs/missing.txt"));
		assertFalse(missing.exists());
		// A missing document must report false here rather than throw. Only opening it below
		// throws FileNotFoundException, and any other result fails the test.
		assertFalse(missing.renameTo("other.txt"));
		try
		{
			missing.openInputStream();
			throw new AssertionError("opened");
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	private static String sorted(String[] names)
	{
		final ArrayList<String> list = new ArrayList<>(java.util.Arrays.asList(names));
		Collections.sort(list);
		return list.toString();
	}
}
