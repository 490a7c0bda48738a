/*
 * Checks what ThumbnailLoader returns for pictures, books, PDFs, media and APKs, read from plain
 * files and from entries inside an archive registered with ArchiveManager. Shadows replace the
 * platform PDF renderer with two fixed blank pages. Robolectric's media retriever shadow is fed
 * metadata and a frame. Each check folds a result into one string: the preview size, or "-" when
 * there is no bitmap, followed by the info values. This lets type and mode choices be compared in
 * a single assertion. Picture, zip and APK builders come from ApkInstallTest.
 */
package app.install;

import static app.install.ApkInstallTest.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

import android.graphics.*;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import fs.FileItem;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import manager.ArchiveManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import ru.dornezo.zarchiver.archiver.NArc;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ThumbnailLoaderTest.Pdf.class, ThumbnailLoaderTest.Page.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailLoaderTest
{
	/** Android's PDF reader: every PDF has 2 pages of 100 x 200, drawn as nothing. */
	@Implements(PdfRenderer.class)
	public static class Pdf
	{
		/**
		 * Accepts any descriptor without reading it, so even a truncated file opens as a two-page
		 * document.
		 */
		@Implementation
		protected void __constructor__(ParcelFileDescriptor in)
		{
		}

		@Implementation
		protected int getPageCount()
		{
			return 2;
		}

		@Implementation
		protected PdfRenderer.Page openPage(int i)
		{
			// Shadow.newInstance builds a Page through its shadowed constructor, here with a null
			// renderer and the requested index.
			return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {null, i});
		}
	}

	@Implements(PdfRenderer.Page.class)
	public static class Page
	{
		@Implementation
		protected void __constructor__(PdfRenderer r, int i)
		{
		}

		@Implementation
		protected int getWidth()
		{
			return 100;
		}

		@Implementation
		protected int getHeight()
		{
			return 200;
		}

		@Implementation
		protected void render(Bitmap b, Rect r, Matrix m, int mode)
		{
		}

		@Implementation
		protected void close()
		{
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ThumbnailLoader.PreviewResult load(FileItem item, long size, int type, int mode)
	{
		return ThumbnailLoader.loadFileThumbnail(item, size, type, mode, 10, null);
	}

	/** The size of the preview and its info fields. */
	private static String load(File file, int type, int mode)
	{
		final ThumbnailLoader.PreviewResult r = load(new FileItem(file.getPath()), file.length(), type, mode);
		// A null result gives null, a result without a bitmap gives "-", and otherwise the result
		// is formatted as width x height followed by the values, for example "20x10 [40x20]".
		return r == null ? null : (r.bitmap == null ? "-" : r.bitmap.getWidth() + "x" + r.bitmap.getHeight()) + " " + Arrays.toString(r.values);
	}

	private static int pixel(Bitmap b, float x, float y)
	{
		// Samples at fractions of the width and height, so the color checks hold whatever size the
		// preview has.
		return b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y));
	}

	@Test
	public void picturesGiveTheirPreviewSizeAndCamera() throws Exception
	{
		final File jpg = tmp.newFile("a.jpg");
		final Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(jpg));
		final ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute("Orientation", "6");
		exif.setAttribute("Make", "Cam");
		exif.setAttribute("Model", "M1");
		exif.saveAttributes();
		// Sampled down by 2 and turned upright
		assertEquals("10x20 [40x20, Cam, M1]", load(jpg, 9, 3));
		final File png = write(tmp.newFile("b.png"), png(Color.RED));
		// Type 9 in mode 5 reports only the original 40 x 20 size, without camera fields.
		assertEquals("20x10 [40x20]", load(png, 9, 5));
		final File zip = zip(tmp.newFile("c.zip"), "d/b.png", png(Color.RED));
		ArchiveManager.getInstance().set(zip.getPath(), NArc.open(zip.getPath()), null);
		// The item points into the registered zip under the folder /d, and entryName picks the
		// file within the archive.
		final FileItem entry = new FileItem("arch", zip.getPath(), "/d");
		entry.entryName = "d/b.png";
		assertEquals(Color.RED, load(entry, 100, 9, 1).bitmap.getPixel(5, 5));
		// Bytes that do not decode as a picture give no result, as does an unhandled type such as
		// 99.
		assertNull(load(write(tmp.newFile("e.jpg"), "junk".getBytes()), 9, 1));
		assertNull(load(png, 99, 3));
	}

	@Test
	public void booksAndPdfsGiveCoverTitleAuthorAndPages() throws Exception
	{
		final File fb2 = write(tmp.newFile("a.fb2"), ("<FictionBook xmlns:l=\"x\"><description><title-info><genre>sf</genre><author><first-name>Ann</first-name>"
				+ "<last-name>Lee</last-name></author><book-title>Sky</book-title><sequence name=\"S\"/><coverpage><image l:href=\"#c\"/></coverpage></title-info>"
				+ "</description><binary id=\"c\">" + Base64.encodeToString(png(Color.RED), 0) + "</binary></FictionBook>").getBytes());
		// For a book, mode 3 gives author, title and genre, and mode 4 gives the sequence name
		// joined to the title with a dash. In both, the cover comes from the base64 binary that
		// the coverpage references.
		assertEquals("20x10 [Ann Lee, Sky, sf]", load(fb2, 15, 3));
		assertEquals("20x10 [S - Sky]", load(fb2, 15, 4));
		final File epub = zip(tmp.newFile("b.epub"), "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"o/c.opf\"/></rootfiles></container>",
				"o/c.opf", "<package xmlns:dc=\"x\"><metadata><dc:title>Sea</dc:title><dc:creator>Bo</dc:creator><meta name=\"cover\" content=\"i\"/></metadata>"
						+ "<manifest><item id=\"i\" href=\"../p.png\"/></manifest></package>", "p.png", png(Color.RED));
		// The cover href "../p.png" resolves from folder o/ to the archive root. A book without a
		// genre reports null in that slot.
		assertEquals("20x10 [Bo, Sea, null]", load(epub, 15, 3));
		final File pdf = write(tmp.newFile("c.pdf"), "%PDF-1.4\n%%EOF\n".getBytes());
		// The shadow's two 100 x 200 pages produce a 10 x 20 preview. Mode 3 adds the page count,
		// while mode 1 gives no values.
		assertEquals("10x20 [2]", load(pdf, 13, 3));
		assertEquals("10x20 null", load(pdf, 13, 1));
		// The shadowed renderer accepts anything, so this null comes from the loader itself
		// rejecting a file that lacks the end marker.
		assertNull(load(write(tmp.newFile("d.pdf"), "%PDF-1.4 cut".getBytes()), 13, 3));
	}

	@Test
	public void mediaGiveDurationTitleAndAFrame() throws Exception
	{
		final File mp3 = tmp.newFile("a.mp3"), mp4 = tmp.newFile("b.mp4");
		// Keys 9, 7 and 20 are MediaMetadataRetriever's duration, title and bitrate. A duration of
		// 125000 ms shows as 02:05, and 3725000 ms shows as 01:02:05 with hours.
		addMetadata(mp3.getPath(), 9, "125000");
		addMetadata(mp3.getPath(), 7, "Song");
		assertEquals("- [02:05, Song, null, null, null]", load(mp3, 7, 3));
		addMetadata(mp4.getPath(), 9, "3725000");
		addMetadata(mp4.getPath(), 20, "2048000");
		addScaledFrame(DataSource.toDataSource(mp4.getPath()), -1, 10, 10, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
		// A bitrate of 2048000 divided by 1024 gives "2000 kb/s". The 16 x 9 frame registered at
		// time -1 comes back as the preview.
		assertEquals("16x9 [01:02:05, null, 2000 kb/s]", load(mp4, 14, 3));
	}

	@Test
	public void apksGiveTheirIconPackageVersionAndSdk() throws Exception
	{
		// All three test APKs share this info: package, version name, version code, minimum SDK
		// and a null last field.
		final String info = " [a.b, 1.2, 7, API 21+, null]";
		final File png = apk(tmp.newFolder(), "@drawable/p");
		assertEquals("10x10" + info, load(png, 6, 3));
		// Mode 2 keeps the info but gives no bitmap.
		assertEquals("-" + info, load(png, 6, 2));
		// Read from inside an archive: the vector icon and the adaptive icon drawn, a blue circle on a red picture
		final File zip = zip(tmp.newFile("a.zip"), "v.apk", Files.readAllBytes(apk(tmp.newFolder(), "@drawable/v").toPath()),
				"a.apk", Files.readAllBytes(apk(tmp.newFolder(), "@mipmap/a").toPath()));
		ArchiveManager.getInstance().set(zip.getPath(), NArc.open(zip.getPath()), null);
		for (String name : new String[] {"v.apk", "a.apk"})
		{
			final FileItem entry = new FileItem("arch", zip.getPath(), "/");
			entry.entryName = name;
			final ThumbnailLoader.PreviewResult r = load(entry, 10000, 6, 3);
			assertEquals(info, " " + Arrays.toString(r.values));
			assertEquals(Color.BLUE, pixel(r.bitmap, 0.5f, 0.5f));
			// Near the top edge, outside the circle, the vector icon reads black while the
			// adaptive icon shows its red background picture.
			assertEquals(name.equals("a.apk") ? Color.RED : Color.BLACK, pixel(r.bitmap, 0.5f, 0.1f));
		}
		// An APK set shows the icon of its base APK
		final File apks = zip(tmp.newFile("b.apks"), "split_x.apk", "x", "base.apk", Files.readAllBytes(png.toPath()));
		// In the set the split comes first, yet the preview shows the base APK's red picture icon.
		assertEquals(Color.RED, pixel(load(new FileItem(apks.getPath()), 0, 20, 1).bitmap, 0.5f, 0.5f));
	}
}
