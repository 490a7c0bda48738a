/*
 * Exercises APK installation under Robolectric, from building real packages with the aapt tool to
 * committing an installer session. A shadowed installer session records every byte written to it.
 * Each install is judged by those bytes and by the result activity started when the session is
 * committed. Inputs come from small helpers that write files, encode PNGs, pack zips and build
 * APKs, and several tests reuse them. The cases cover single, split and archived packages, a
 * missing install right, expansion files extracted by a bound service first, a refused service
 * start, bad manifests and a staging folder for another volume.
 */
package app.install;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.PackageInstaller;
import android.graphics.*;
import android.os.Looper;

import app.task.*;
import app.util.AndroidUtils;

import archive.ArchiveTasksTest;
import archive.ops.TempWorkDir;

import fs.FileItem;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPackageInstaller;

import ru.dornezo.zarchiver.*;
import ru.dornezo.zarchiver.activity.*;
import ru.dornezo.zarchiver.service.ZArchiverService;

import settings.Settings;

import tasks.OperationTask;

import vfs.saf.SafFileTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkInstallTest.Session.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApkInstallTest
{
	/** The installer's session, keeping what is written to it. */
	@Implements(PackageInstaller.Session.class)
	public static class Session extends ShadowPackageInstaller.ShadowSession
	{
		/**
		 * Static, so the tests can read what any session wrote. Because it outlives a single test,
		 * setUp resets it before each one.
		 */
		static final ByteArrayOutputStream written = new ByteArrayOutputStream();

		@Override
		@Implementation
		protected OutputStream openWrite(String name, long offset, long length) throws IOException
		{
			// Wraps the real stream but overrides only write(int), and that override records the
			// byte without forwarding it. FilterOutputStream routes its array writes through
			// write(int) one byte at a time, so every written byte ends up in the buffer.
			return new FilterOutputStream(super.openWrite(name, offset, length))
			{
				@Override
				public void write(int b)
				{
					written.write(b);
				}
			};
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Namespace declaration spliced into the root element of each XML file below, so the android:
	 * attributes resolve when aapt compiles them.
	 */
	private static final String NS = "xmlns:android=\"http://schemas.android.com/apk/res/android\" ";

	/**
	 * Creates missing parent folders first, so nested resource paths such as res/drawable can be
	 * written directly. Returns the file so calls can be chained.
	 */
	static File write(File file, byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Encodes a 40 x 20 bitmap filled with one color as a PNG at full quality. The thumbnail tests
	 * rely on these dimensions when checking reported sizes and sampling.
	 */
	static byte[] png(int color) throws IOException
	{
		final Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A zip of entries: a name, then its bytes or text. */
	static File zip(File file, Object... entries) throws IOException
	{
		// Entries must come in name/content pairs. String content is turned into bytes with the
		// platform charset, and any other content is cast to a byte array.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				out.putNextEntry(new ZipEntry((String) entries[i]));
				out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
			}
		}
		return file;
	}

	/**
	 * An APK aapt builds: package a.b, version 1.2 (7), SDK 21+, a red picture p, a vector v of a blue
	 * circle (radius 2, in the middle of 10 x 10), an adaptive icon a of the two; icon is the app's.
	 */
	static File apk(File dir, String icon) throws Exception
	{
		write(new File(dir, "res/drawable/p.png"), png(Color.RED));
		write(new File(dir, "res/drawable/v.xml"), ("<vector " + NS + "android:width=\"24dp\" android:height=\"24dp\" android:viewportWidth=\"10\" android:viewportHeight=\"10\">"
				+ "<group android:translateX=\"1\"><path android:fillColor=\"#ff0000ff\" android:pathData=\"M2,5a2,2 0 1,0 4,0a2,2 0 1,0 -4,0z\"/></group></vector>").getBytes());
		write(new File(dir, "res/mipmap-anydpi-v26/a.xml"), ("<adaptive-icon " + NS + "><background android:drawable=\"@drawable/p\"/>"
				+ "<foreground android:drawable=\"@drawable/v\"/></adaptive-icon>").getBytes());
		write(new File(dir, "AndroidManifest.xml"), ("<manifest " + NS + "package=\"a.b\" android:versionCode=\"7\" android:versionName=\"1.2\">"
				+ "<uses-sdk android:minSdkVersion=\"21\"/><application android:icon=\"" + icon + "\"/></manifest>").getBytes());
		// Packages the manifest and resources against framework resources at a fixed path into
		// x.apk. waitFor blocks until the tool exits, so the file is there before it is returned.
		new ProcessBuilder("aapt", "p", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "x.apk")
				.directory(dir).start().waitFor();
		return new File(dir, "x.apk");
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		Session.written.reset();
		// Granting the right to request installs makes the helpers open a session instead of
		// throwing InstallRequiredException; the test for that case turns it back off.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		ZArchiverTest.withStorage();
	}

	/** The install's session got bytes, and committing it started the main screen with the result. */
	private void assertInstalled(byte[] bytes, FileItem item)
	{
		// The bytes must match exactly and in order, so with several files the session content is
		// their concatenation.
		assertArrayEquals(bytes, Session.written.toByteArray());
		// Committing the session is expected to have started an activity carrying the result
		// action and the installed item's URI as data.
		final Intent result = shadowOf(app).getNextStartedActivity();
		assertEquals("ru.dornezo.zarchiver.APP_INSTALL_RESULT", result.getAction());
		assertEquals(item.toUri(), result.getData());
	}

	@Test
	public void anApkIsWrittenToTheInstallerAndCommitted() throws Exception
	{
		final FileItem apk = new FileItem(apk(tmp.getRoot(), "@drawable/p").getPath());
		assertTrue(ApkInstallHelper.installApkFile(apk));
		assertInstalled(Files.readAllBytes(new File(apk.path).toPath()), apk);
	}

	@Test(timeout = 60000)
	public void tappingAnApkInTheMainListInstallsItAndTheResultIsShown() throws Exception
	{
		final File apk = apk(tmp.newFolder("root"), "@drawable/p");
		// Pointing the storage root at the folder that holds x.apk makes the main list open there,
		// so the APK shows up among its rows.
		Settings.storageRoot = apk.getParent();
		final org.robolectric.android.controller.ActivityController<ZArchiver> started = Robolectric.buildActivity(ZArchiver.class).setup();
		final ZArchiver screen = started.get();
		final android.widget.ListView list = screen.findViewById(R.id.lvFiles);
		// The listing arrives asynchronously, so this polls up to 200 rounds, 10 ms apart, until
		// there are at least 3 rows. Each round idles the main looper so posted results can land.
		for (int i = 0; i < 200 && list.getCount() < 3; i++, Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getCount(); i++)
			if (((entries.FileEntry) list.getItemAtPosition(i)).name.equals("x.apk"))
				list.performItemClick(null, i, i);
		// Waits up to about five seconds for the first bytes to reach the session, idling the main
		// looper in each round.
		for (int i = 0; i < 500 && Session.written.size() == 0; i++, Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		// The first byte does not mean the whole file is written, so an extra pause gives the
		// remaining bytes and the commit time to finish before the full comparison.
		Thread.sleep(200);
		assertInstalled(Files.readAllBytes(apk.toPath()), new FileItem(apk.getPath()));
		// Delivers the installer's success status as a new intent to the running screen, which
		// should answer with the install-done toast.
		started.newIntent(new Intent("ru.dornezo.zarchiver.APP_INSTALL_RESULT").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.MES_INSTALL_DONE), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void splitApksAreInstalledFromAFolderAndFromAnApksArchive() throws Exception
	{
		final File dir = tmp.newFolder();
		write(new File(dir, "base.apk"), "base".getBytes());
		write(new File(dir, "split_config.en.apk"), "en".getBytes());
		// The listed names are written in the given order, giving the bytes "base" then "en". The
		// result URI names the last listed file.
		assertTrue(ApkInstallHelper.installDirectory(new FileItem(dir.getPath()), new String[] {"base.apk", "split_config.en.apk"}));
		assertInstalled("baseen".getBytes(), new FileItem(dir.getPath() + "/split_config.en.apk"));

		Session.written.reset();
		// The archive also holds icon.png. Its bytes never reach the session, so only "baseen" is
		// expected.
		final FileItem apks = new FileItem(zip(tmp.newFile("a.apks"), "base.apk", "base", "icon.png", "png", "split_config.en.apk", "en").getPath());
		assertTrue(ApkInstallHelper.installFromArchive(apks, ZArchiver.class));
		assertInstalled("baseen".getBytes(), apks);
	}

	@Test
	public void withoutTheRightToInstallTheInstallScreenIsAskedFor() throws Exception
	{
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
		final FileItem apk = new FileItem("/x.apk");
		try
		{
			// Without the right, both helpers throw InstallRequiredException carrying an intent
			// for InstallApkDlg, with their inputs passed as extras.
			ApkInstallHelper.installApkFile(apk);
			fail();
		}
		catch (ApkInstallHelper.InstallRequiredException e)
		{
			assertEquals(InstallApkDlg.class.getName(), e.intent.getComponent().getClassName());
			assertEquals(apk, e.intent.getParcelableExtra("apk_path"));
		}
		try
		{
			ApkInstallHelper.installDirectory(apk, new String[] {"a.apk"});
			fail();
		}
		catch (ApkInstallHelper.InstallRequiredException e)
		{
			assertEquals(apk, e.intent.getParcelableExtra("dir_path"));
			assertArrayEquals(new String[] {"a.apk"}, e.intent.getStringArrayExtra("name_list"));
		}
		// Neither refused call opened or wrote a session.
		assertEquals(0, Session.written.size());
	}

	@Test
	public void anXapksExpansionsAreExtractedByTheServiceThenItsApkIsInstalled() throws Exception
	{
		Settings.storageRoot = tmp.newFolder("storage").getPath();
		final ZArchiverService service = Robolectric.setupService(ZArchiverService.class);
		// Handing the service's own binder to bindService makes every bind to that component
		// inside the app reach this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ZArchiverService.class), service.onBind(null));
		// The manifest lists one expansion file under Android/obb/a.b on external storage. The
		// archive holds that 3-byte obb file "obb" and an APK whose content is "apk".
		final FileItem xapk = new FileItem(zip(tmp.newFile("a.xapk"), "manifest.json", "{\"expansions\":[{\"file\":\"Android/obb/a.b/main.7.a.b.obb\","
				+ "\"install_location\":\"EXTERNAL_STORAGE\",\"install_path\":\"Android/obb/a.b\"}]}", "Android/obb/a.b/main.7.a.b.obb", "obb", "a.b.apk", "apk").getPath());
		Robolectric.buildActivity(InstallApksDlg.class, new Intent().putExtra("apk_path", xapk)).setup();
		final File obb = new File(Settings.storageRoot, "Android/obb/a.b/main.7.a.b.obb");
		// Waits until the session has bytes and the extracted obb has all 3 of its bytes, polling
		// up to 500 times.
		for (int i = 0; i < 500 && (Session.written.size() == 0 || obb.length() < 3); i++, Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals("obb", new String(Files.readAllBytes(obb.toPath())));
		assertEquals("apk", Session.written.toString());
	}

	@Test
	public void aServiceRefusedTwiceIsGivenUpWithoutACrash()
	{
		// A context whose startService throws SecurityException on every call.
		final ContextWrapper refusing = new ContextWrapper(app)
		{
			@Override
			public ComponentName startService(Intent service)
			{
				throw new SecurityException("refused");
			}
		};
		// A refused start still yields a non-null result. The main looper then runs a second of
		// scheduled work, which must finish without an exception.
		assertNotNull(AndroidUtils.startAndBindService(refusing, new Intent(app, ZArchiverService.class), null));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void anXapkWithoutAGoodManifestGivesItsMessage() throws Exception
	{
		final org.robolectric.android.controller.ActivityController<ZArchiver> started = Robolectric.buildActivity(ZArchiver.class).setup();
		final ZArchiver screen = started.get();
		// The task reaches the service through a link built on the api of a freshly set-up
		// service.
		final ServiceLink link = new ServiceLink(Robolectric.setupService(ZArchiverService.class).api);
		final FileItem none = new FileItem(zip(tmp.newFile("a.xapk"), "a.apk", "apk").getPath());
		// An archive without manifest.json gives the fixed "Bad manifest.json" message together
		// with the archive's path.
		XapkInstallResult r = (XapkInstallResult) ArchiveTasksTest.run(screen, new XapkInstallTask(link, none), null);
		assertEquals("Bad manifest.json", r.message);
		assertEquals(none, r.path);
		final FileItem bad = new FileItem(zip(tmp.newFile("b.xapk"), "manifest.json", "{\"expansions\":[{}]}").getPath());
		r = (XapkInstallResult) ArchiveTasksTest.run(screen, new XapkInstallTask(link, bad), null);
		// A manifest whose expansion has no fields gives a message starting with "manifest.json:
		// ", and the assertion reports the full text on failure.
		assertTrue(r.message, r.message.startsWith("manifest.json: "));
	}

	@Test
	public void tempWorkDirStagesOnTheSameVolumeAndMovesTheResultIn() throws Exception
	{
		final SafFileTest saf = new SafFileTest();
		// A JUnit rule only runs for the test class's own instance, so the borrowed test's
		// temporary folder is created by hand before its setUp runs.
		saf.tmp.create();
		saf.setUp();
		// For a SAF target the staging folder is made under the cache tmp path of the storage
		// root, so the result can later be moved on the same volume.
		final TempWorkDir temp = TempWorkDir.createTempDir(new FileItem("/SAF/primary/docs"), false);
		assertTrue(temp.path.startsWith(Settings.storageRoot + "/Android/data/ru.dornezo.zarchiver/cache/tmp"));
		write(new File(temp.path, "out.txt"), "done".getBytes());
		final OperationTask task = new OperationTask(app);
		// Cleanup moves what was staged into the target, which maps to docs under the storage
		// root, and removes the staging folder.
		assertTrue(temp.cleanup(task));
		assertEquals("done", new String(Files.readAllBytes(new File(Settings.storageRoot, "docs/out.txt").toPath())));
		assertFalse(new File(temp.path).exists());
	}
}
