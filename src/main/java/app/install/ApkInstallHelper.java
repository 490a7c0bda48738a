/*
 * Installs APK packages through the platform PackageInstaller and pulls app icons and expansion
 * files out of APK and XAPK archives. The install entry points check install permission first and
 * throw InstallRequiredException with a prepared dialog Intent when it is missing. Otherwise they
 * stream every APK into one install session, commit it with a PendingIntent for the result, and
 * abandon the session on any failure. Icon reading opens the archive, parses the inner APK, and
 * then tries adaptive or vector XML icons before plain bitmaps. installXapk reads manifest.json,
 * filters expansion entries, checks storage access per destination, and hands extraction to a
 * bound service.
 */
package app.install;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.activity.InstallApkDlg;
import ru.dornezo.zarchiver.archiver.NArc;
import ru.dornezo.zarchiver.io.SAF;

/**
 * Stateless holder of static helpers; nothing here keeps state between calls, so the methods can
 * be called in any order.
 */
public final class ApkInstallHelper {

    /** Отменяет все сессии PackageInstaller этого приложения. */
    public static void abandonAllSessions(Context context) {
        // Any exception ends the loop silently, so sessions after the failing one stay open.
        try {
            PackageInstaller pi = context.getPackageManager().getPackageInstaller();
            // getMySessions lists only sessions created by this app, so other apps' installs are
            // untouched.
            for (PackageInstaller.SessionInfo info : pi.getMySessions()) {
                pi.abandonSession(info.getSessionId());
            }
        } catch (Exception ignored) {
        }
    }

    /** Композитор иконки из фона и переднего плана (AdaptiveIconDrawable на API 26+). */
    public static Bitmap composeIcon(Drawable bg, Drawable fg, int size) {
        // On API 26+ the platform class applies the adaptive mask and its own layer inset, so each
        // layer is only given the full square bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AdaptiveIconDrawable icon = new AdaptiveIconDrawable(bg, fg);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            icon.setBounds(0, 0, size, size);
            icon.draw(canvas);
            return bmp;
        }
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Before API 26 the layers are scaled by 1.6 about the centre to enlarge the foreground
        // and crop its margins. For size 192 the pivot is (96, 96); integer division means an odd
        // size 191 pivots at (95, 95).
        canvas.scale(1.6f, 1.6f, size / 2, size / 2);
        // bg may be null, as extractIcon passes for plain vectors, but fg must not be.
        if (bg != null) {
            bg.setBounds(0, 0, size, size);
            bg.draw(canvas);
        }
        fg.setBounds(0, 0, size, size);
        fg.draw(canvas);
        return bmp;
    }

    /** Загрузка Drawable из ресурса APK. */
    public static Drawable loadDrawable(apk.StreamApkInfo zip, String resource, byte[] data) {
        try {
            // XML resources are compiled vector drawables; with null data this and the next branch
            // are skipped.
            if (data != null && resource.endsWith(".xml")) {
                return parseVectorDrawable(zip, data);
            }
            // Any other file under res/ is treated as an encoded bitmap.
            if (data != null && resource.startsWith("res/")) {
                return new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
            // Иначе строка — hex-цвет без альфа-канала.
            int color = (int) Long.parseLong(resource, 16) | 0xFF000000;
            return new ColorDrawable(color);
        } catch (Exception e) {
            return null;
        }
    }

    /** Извлекает иконку приложения из разобранного APK. */
    public static Bitmap extractIcon(apk.StreamApkInfo zip, int size) {
        // Every failure inside is swallowed, so callers see only a Bitmap or null.
        try {
            // An APK without a declared manifest icon or without collected icon entries yields no
            // bitmap.
            if (zip.manifest == null || zip.manifest.icon == null || zip.icons.isEmpty())
                return null;

            // XML icons are tried only on API 24+; on older versions the loop is skipped and only
            // bitmap entries are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                /* Адаптивные и векторные иконки */
                for (apkinfo.IconEntry entry : zip.icons) {
                    if (entry.path.endsWith(".xml")) {
                        byte[] data = zip.readFile(entry.path);
                        if (data == null)
                            continue;
                        // AdaptiveIconInfo receives parse events and records the foreground and
                        // background resource strings it finds.
                        axml.AdaptiveIconInfo layers = new axml.AdaptiveIconInfo();
                        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                        axml.BinaryXmlParser parser = new axml.BinaryXmlParser(byteBuffer, zip.resources);
                        // A fixed locale keeps resource resolution independent of the device
                        // language.
                        parser.locale = Locale.US;
                        parser.handler = layers;
                        parser.parse();
                        // Finding at least one layer means an adaptive icon; otherwise the same
                        // bytes are tried as a plain vector drawable.
                        if (layers.foreground != null || layers.background != null) {
                            Drawable foreground = null, background = null;
                            if (layers.foreground != null) {
                                byte[] in = zip.readFile(layers.foreground);
                                if (in != null)
                                    foreground = loadDrawable(zip, layers.foreground, in);
                            }
                            // The background is read only after a foreground loaded, and its bytes
                            // are passed even when null. With null data loadDrawable skips both
                            // file branches and parses the background string as a hex colour. If
                            // that also fails, background is null and the pre-O path draws the
                            // foreground alone.
                            if (foreground != null) {
                                byte[] in = zip.readFile(layers.background);
                                background = loadDrawable(zip, layers.background, in);
                                return composeIcon(background, foreground, size);
                            }
                        } else {
                            // A vector is drawn as a foreground with no background layer.
                            Drawable d = parseVectorDrawable(zip, data);
                            if (d != null)
                                return composeIcon(null, d, size);
                        }
                    }
                }
            }

            // Fallback: the first non-XML icon entry that can be read is decoded. A failed decode
            // returns null without trying later entries.
            for (apkinfo.IconEntry entry : zip.icons) {
                if (!entry.path.endsWith(".xml")) {
                    byte[] data = zip.readFile(entry.path);
                    if (data != null)
                        return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the icon of an APK-bundle archive at path, or null on any failure. It first looks
     * for a prebuilt icon.png, then parses the first non-split inner APK.
     */
    public static Bitmap readApkIcon(int size, String path) {
        ZipFile zipFile = null;
        apk.StreamApkInfo zip = null;
        try {
            // ZipFile gives random access to entries, so icon.png can be fetched without reading
            // the rest of the archive.
            zipFile = new ZipFile(new File(path), ZipFile.OPEN_READ);
            // Quick path: ready icon.png at the archive root
            ZipEntry iconEntry = zipFile.getEntry("icon.png");
            if (iconEntry != null) {
                return BitmapFactory.decodeStream(zipFile.getInputStream(iconEntry));
            }
            // Fallback: first *.apk entry that is not a split_*
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry en = entries.nextElement();
                String name = en.getName();
                if (name.startsWith("split_"))
                    continue;
                if (name.endsWith(".apk")) {
                    zip = new apk.StreamApkInfo(zipFile.getInputStream(en), 1);
                    break;
                }
            }
            // extractIcon runs before the finally block closes the streams, so the inner APK is
            // still readable.
            if (zip != null)
                return extractIcon(zip, size);
        } catch (Exception ignored) {
        } finally {
            // The finally block runs after a return inside try too, so both resources are closed
            // on every path.
            fileio.IoUtils.closeQuietly(zipFile);
            fileio.IoUtils.closeQuietly(zip);
        }
        return null;
    }

    /**
     * Читает только иконку "icon.png" из корня архива без разбора APK.
     */
    public static Bitmap readIconEntry(String path) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(new File(path), ZipFile.OPEN_READ);
            ZipEntry iconEntry = zipFile.getEntry("icon.png");
            if (iconEntry != null)
                return BitmapFactory.decodeStream(zipFile.getInputStream(iconEntry));
        } catch (Exception ignored) {
        } finally {
            fileio.IoUtils.closeQuietly(zipFile);
        }
        return null;
    }

    /** Устанавливает один APK-файл. */
    public static boolean installApkFile(fs.FileItem file) throws InstallRequiredException {
        // On API 26+ installs need the request-install permission; without it the caller gets an
        // Intent for InstallApkDlg carrying the file under "apk_path".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.util.AndroidUtils.canInstallPackages()) {
            Intent i = new Intent(ZApp.appContext, InstallApkDlg.class);
            i.putExtra("apk_path", file);
            throw new InstallRequiredException(i);
        }
        // A single APK is both the file named in the result Intent and the only entry written to
        // the session.
        return installSplits(file, new fs.FileItem[] { file });
    }

    /** Устанавливает пакет из массива файлов через PackageInstaller. */
    public static boolean installSplits(fs.FileItem file, fs.FileItem[] apkList) {
        // These are kept outside try so the catch block can abandon whatever was created before a
        // failure.
        PackageInstaller packageInstaller = null;
        PackageInstaller.Session session = null;
        int sessionId = 0;
        try {
            Context context = ZApp.getContext();
            packageInstaller = context.getPackageManager().getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE);
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO);
            // Total size is a hint for the installer; entries with unknown or zero length (<= 0)
            // add nothing. Example: lengths 20 MB, 0 and 3 MB give 23 MB.
            long size = 0;
            for (fs.FileItem f : apkList) {
                long length = fs.ArchiveFile.of(f).length();
                if (length > 0) {
                    size += length;
                }
            }
            params.setSize(size);

            // One 64 KiB buffer (65536 bytes) is reused for every APK copied into the session.
            byte[] buffer = new byte[64 * 1024];
            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            // onInstallStarted is called only after a session exists, so a failure while building
            // params does not signal a start.
            ZApp application = ZApp.getInstance();
            if (application != null) {
                application.onInstallStarted();
            }

            // Each file is written under its own name; names within one session must differ, or
            // openWrite fails and the whole install is abandoned.
            for (fs.FileItem apkFile : apkList) {
                fs.ArchiveFile af = fs.ArchiveFile.of(apkFile);
                long s = af.length();
                // A length of -1 tells openWrite the size is unknown.
                if (s <= 0) {
                    s = -1;
                }
                try (InputStream in = af.openInputStream(); OutputStream out = session.openWrite(apkFile.getName(), 0, s)) {
                    int c;
                    while ((c = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, c);
                    }
                    // fsync makes sure the written bytes are stored before the stream closes and
                    // the session is committed.
                    session.fsync(out);
                }
            }

            // The result Intent targets the archiver activity with the file URI as data, so the
            // result can be matched to the installed file.
            Intent intent = new Intent("ru.dornezo.zarchiver.APP_INSTALL_RESULT", file.toUri(), context,
                    ZArchiver.class);
            // FLAG_MUTABLE lets the installer add its status extras to the Intent;
            // FLAG_UPDATE_CURRENT replaces extras of a matching pending Intent created earlier.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the outcome arrives later through the PendingIntent, so true
            // means only that the session was submitted.
            session.commit(pendingIntent.getIntentSender());
            return true;
        } catch (Throwable e) {
            // Throwable is caught so that errors as well as exceptions still release the session
            // and return false.
            if (session != null) {
                try {
                    session.abandon();
                } catch (Exception ignored) {
                }
            }
            if (packageInstaller != null) {
                // A sessionId of 0 is treated as "not created"; abandoning by id also covers a
                // session that was created but failed to open.
                if (sessionId != 0) {
                    try {
                        packageInstaller.abandonSession(sessionId);
                    } catch (Exception ignored) {
                    }
                }
            }
            return false;
        } finally {
            // close runs after commit or abandon; it releases this process's handle without
            // cancelling a committed session.
            if (session != null)
                session.close();
        }
    }

    /** Установка split-APK из каталога по списку имён файлов. */
    public static boolean installDirectory(fs.FileItem dir, String[] fileList)
            throws InstallRequiredException {
        // A null directory returns false before the permission check, so no dialog Intent is
        // produced.
        if (dir == null)
            return false;
        // The dialog Intent carries both the directory and the name list so the install can be
        // retried with the same inputs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.util.AndroidUtils.canInstallPackages()) {
            Intent i = new Intent(ZApp.appContext, InstallApkDlg.class);
            i.putExtra("dir_path", dir);
            i.putExtra("name_list", fileList);
            throw new InstallRequiredException(i);
        }
        // Основным считается файл с самым длинным именем
        String firstFile = fileList[0];
        List<fs.FileItem> apkList = new ArrayList<>(fileList.length);
        for (String fileName : fileList) {
            // Strict "<" keeps the earliest name on ties. Example: ["base.apk",
            // "split_config.en.apk"] picks split_config.en.apk as the result file. An empty
            // fileList throws at fileList[0] before this loop.
            if (firstFile.length() < fileName.length())
                firstFile = fileName;
            apkList.add(new fs.FileItem(fileName, dir));
        }
        fs.FileItem[] apkArray = apkList.toArray(new fs.FileItem[0]);
        // The chosen file only supplies the result Intent's URI; every listed file is written to
        // the session.
        return installSplits(new fs.FileItem(firstFile, dir), apkArray);
    }

    /**
     * Устанавливает все *.apk из архива напрямую через PackageInstaller.
     */
    public static boolean installFromArchive(fs.FileItem file, Class<?> cls)
            throws InstallRequiredException {
        // Same permission gate as installApkFile, but the Intent is built from the application
        // instance rather than appContext.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.util.AndroidUtils.canInstallPackages()) {
            Intent i = new Intent(ZApp.getInstance(), InstallApkDlg.class);
            i.putExtra("apk_path", file);
            throw new InstallRequiredException(i);
        }
        NArc nArc = null;
        PackageInstaller packageInstaller = null;
        PackageInstaller.Session session = null;
        int sessionId = 0;
        try {
            Context context = ZApp.getContext();
            packageInstaller = context.getPackageManager().getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE);
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO);

            byte[] buffer = new byte[64 * 1024];
            // A null archive returns false; the finally block still runs, but nothing else was
            // opened yet.
            nArc = NArc.open(file.getFullPath());
            if (nArc == null)
                return false;

            // First pass sums sizes of .apk entries only, using the same filter as the write pass
            // below so the hint matches what is written.
            int itemCount = nArc.getItemCount();
            long totalSize = 0;
            for (int i = 0; i < itemCount; i++) {
                NArc.NArcItem ni = nArc.getItem(i);
                if (ni != null) {
                    String path = ni.getPath();
                    if (path != null && path.endsWith(".apk")) {
                        long sz = ni.getSize();
                        if (sz > 0)
                            totalSize += sz;
                    }
                }
            }
            // Example: entries a.apk (5 MB), b.apk (size unknown, -1) and readme.txt (1 KB) give a
            // total of 5 MB.
            params.setSize(totalSize);

            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            ZApp application = ZApp.getInstance();
            if (application != null) {
                application.onInstallStarted();
            }

            // Second pass streams each .apk entry into the session under its archive path, read by
            // index.
            for (int i = 0; i < itemCount; i++) {
                NArc.NArcItem ni = nArc.getItem(i);
                if (ni == null)
                    continue;
                String path = ni.getPath();
                if (path == null || !path.endsWith(".apk"))
                    continue;
                long sz = ni.getSize();
                if (sz <= 0)
                    sz = -1;
                // The entry path is also the session write name, so two entries with the same path
                // would collide.
                try (stream.ArchiveStream as = nArc.openEntry(i, path); OutputStream out = session.openWrite(path, 0, sz)) {
                    int c;
                    while ((c = as.read(buffer)) >= 0) {
                        out.write(buffer, 0, c);
                    }
                    session.fsync(out);
                }
            }

            // cls lets the caller choose which activity receives the install result.
            Intent intent = new Intent("ru.dornezo.zarchiver.APP_INSTALL_RESULT", file.toUri(), context, cls);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pendingIntent.getIntentSender());
            return true;
        } catch (Throwable e) {
            // Cleanup matches installSplits: abandon by handle, then by id, ignoring secondary
            // failures.
            if (session != null) {
                try {
                    session.abandon();
                } catch (Exception ignored) {
                }
            }
            if (packageInstaller != null) {
                if (sessionId != 0) {
                    try {
                        packageInstaller.abandonSession(sessionId);
                    } catch (Exception ignored) {
                    }
                }
            }
            return false;
        } finally {
            // The archive is closed before the session; both are released whether the method
            // committed, failed or returned early.
            if (nArc != null)
                nArc.close();
            if (session != null)
                session.close();
        }
    }

    /** Exception requiring user interaction for permission. */
    public static final class InstallRequiredException extends Exception {
        /**
         * Intent prepared by the install methods for the permission dialog; the exception carries
         * no message.
         */
        public final Intent intent;
        public InstallRequiredException(Intent intent) {
            this.intent = intent;
        }
    }

    /**
     * Builds a VectorIcon from compiled vector-drawable XML, or returns null on any failure. It
     * walks the XML with a group stack, fills root, group, path and clip-path properties, and
     * registers named nodes in renderer.targets.
     */
    public static vector.VectorIcon parseVectorDrawable(apk.StreamApkInfo zip, byte[] srcData) {
        try {
            String tag_group = "group";
            String tag_path = "path";
            String tag_clip_path = "clip-path";

            // XmlBlock is reached by reflection to get an XmlPullParser over compiled binary XML
            // bytes.
            Class<?> class_XmlBlock = Class.forName("android.content.res.XmlBlock");
            Constructor<?> constructor = class_XmlBlock.getConstructor(byte[].class);
            Method method = class_XmlBlock.getDeclaredMethod("newParser");
            constructor.setAccessible(true);
            method.setAccessible(true);

            // The block wraps srcData, and the parser it returns reads from that block.
            Object block = constructor.newInstance(srcData);
            XmlPullParser parser = (XmlPullParser) method.invoke(block);
            if (parser == null)
                return null;

            AttributeSet attrs = Xml.asAttributeSet(parser);
            // Advances past START_DOCUMENT so the parser sits on the root tag, whose attributes
            // are read next.
            while (parser.next() == XmlPullParser.START_DOCUMENT) {
            }

            // Attributes are resolved against the APK's resource table; with no table the resolver
            // stays null and the first obtain call throws, which the catch turns into null.
            arsc.ResourceTable resources = zip.resources;
            apk.AttributeResolver resolver = null;
            if (resources != null) {
                resolver = new apk.AttributeResolver(resources);
            }

            vector.VectorIcon vectorDrawable = new vector.VectorIcon();
            vector.VectorIcon.VectorState vectorState = vectorDrawable.state;
            vectorState.renderer = new vector.VectorIcon.Renderer();
            // The numbers passed to the getters are indexes into these attribute arrays; the first
            // argument is the default returned when the attribute is absent.
            apk.ResolvedAttributes typedArray = resolver.obtain(
                    attrs,
                    vector.VectorStyleable.vectorAttrs,
                    vector.VectorStyleable.vectorIds);
            vectorDrawable.state.renderer.viewportWidth = typedArray.getFloat(vectorDrawable.state.renderer.viewportWidth, 4);

            vectorDrawable.state.renderer.viewportHeight = typedArray.getFloat(vectorDrawable.state.renderer.viewportHeight, 5);

            // Non-positive viewport or size values throw, and the catch returns null.
            if (vectorDrawable.state.renderer.viewportWidth <= 0) {
                throw new XmlPullParserException("<vector> tag requires viewportWidth > 0");
            } else if (vectorDrawable.state.renderer.viewportHeight <= 0) {
                throw new XmlPullParserException("<vector> tag requires viewportHeight > 0");
            }

            vectorDrawable.state.renderer.baseWidth = typedArray.getDimension(vectorDrawable.state.renderer.baseWidth, 2);

            vectorDrawable.state.renderer.baseHeight = typedArray.getDimension(vectorDrawable.state.renderer.baseHeight, 1);

            if (vectorDrawable.state.renderer.baseWidth <= 0) {
                throw new XmlPullParserException("<vector> tag requires width > 0");
            } else if (vectorDrawable.state.renderer.baseHeight <= 0) {
                throw new XmlPullParserException("<vector> tag requires height > 0");
            }

            // Alpha is stored as 0–255 but read as a 0–1 float; the default 255 round-trips to
            // 255, and 0.5 becomes (int) 127.5 = 127.
            float alphaRaw = vectorDrawable.state.renderer.rootAlpha / 255f;
            alphaRaw = typedArray.getFloat(alphaRaw, 3);
            vectorDrawable.state.renderer.rootAlpha = (int) (alphaRaw * 255);

            // A named root registers the renderer itself, so a name can refer to the whole
            // drawing.
            String name = typedArray.getString(0);
            if (name != null) {
                vectorDrawable.state.renderer.rootName = name;
                vectorDrawable.state.renderer.targets.put(name, vectorDrawable.state.renderer);
            }

            vectorState.changingConfigurations = vectorDrawable.getChangingConfigurations();
            vectorState.cacheDirty = true;

            final vector.VectorIcon.Renderer renderer = vectorState.renderer;
            // The top of the stack is the group that receives new children; the root group stays
            // at the bottom for the whole parse.
            final ArrayDeque<vector.VectorIcon.Group> groupStack = new ArrayDeque<>();
            groupStack.push(renderer.rootGroup);

            int eventType = parser.getEventType();
            // The depth of the root tag plus one; the loop stops at an END_TAG shallower than
            // this, which is the closing root tag, or at END_DOCUMENT.
            final int innerDepth =
                    parser.getDepth() + 1;
            boolean noPathDefined = true;

            while (eventType != XmlPullParser.END_DOCUMENT
                    && (parser.getDepth() >= innerDepth
                            || eventType != XmlPullParser.END_TAG)) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String tagName = parser.getName();
                    // The root group is never popped, so the stack is non-empty as long as group
                    // tags are balanced.
                    final vector.VectorIcon.Group currentGroup = groupStack.peek();
                    if (currentGroup == null)
                        continue;
                    // Tag names are compared exactly; unknown tags are ignored, but their nested
                    // children are still processed.
                    if (tag_path.equals(tagName)) {
                        final vector.VectorIcon.FullPath path =
                                new vector.VectorIcon.FullPath();
                        final apk.ResolvedAttributes pathTypedArray =
                                resolver.obtain(
                                        attrs,
                                        vector.VectorStyleable.pathAttrs,
                                        vector.VectorStyleable.pathIds);
                        // Path data is required for all other path attributes; a path without it
                        // is still added with default values.
                        final String pathData = pathTypedArray.getString(2);
                        if (pathData != null) {
                            path.nodes = pathdata.PathDataParser.parse(pathData);
                            String pathName = pathTypedArray.getString(0);
                            if (pathName != null) {
                                path.pathName = pathName;
                            }
                            path.fillColor = pathTypedArray.getColor(1, path.fillColor);
                            path.fillAlpha = pathTypedArray.getFloat(path.fillAlpha, 12);
                            // A cap or join value outside 0–2, including the -1 used when the
                            // attribute is missing, keeps the path's current setting.
                            int lineCap = pathTypedArray.getInt(8, -1);
                            Paint.Cap mStrokeLineCap = path.strokeLineCap;
                            switch (lineCap) {
                                case 0:
                                    mStrokeLineCap = Paint.Cap.BUTT;
                                    break;
                                case 1:
                                    mStrokeLineCap = Paint.Cap.ROUND;
                                    break;
                                case 2:
                                    mStrokeLineCap = Paint.Cap.SQUARE;
                                    break;
                            }
                            path.strokeLineCap = mStrokeLineCap;
                            int lineJoin = pathTypedArray.getInt(9, -1);
                            Paint.Join mStrokeLineJoin = path.strokeLineJoin;
                            switch (lineJoin) {
                                case 0:
                                    mStrokeLineJoin = Paint.Join.MITER;
                                    break;
                                case 1:
                                    mStrokeLineJoin = Paint.Join.ROUND;
                                    break;
                                case 2:
                                    mStrokeLineJoin = Paint.Join.BEVEL;
                                    break;
                            }
                            path.strokeLineJoin = mStrokeLineJoin;
                            // Each property is read with the path's own field as the default, so
                            // absent attributes keep the FullPath defaults.
                            path.strokeMiterLimit = pathTypedArray.getFloat(path.strokeMiterLimit, 10);
                            path.strokeColor = pathTypedArray.getColor(3, path.strokeColor);
                            path.strokeAlpha = pathTypedArray.getFloat(path.strokeAlpha, 11);
                            path.strokeWidth = pathTypedArray.getFloat(path.strokeWidth, 4);
                            path.trimPathEnd = pathTypedArray.getFloat(path.trimPathEnd, 6);
                            path.trimPathOffset = pathTypedArray.getFloat(path.trimPathOffset, 7);
                            path.trimPathStart = pathTypedArray.getFloat(path.trimPathStart, 5);
                            path.fillType = pathTypedArray.getInt(13, path.fillType);
                        }
                        // Paths join the group on top of the stack, which is the innermost open
                        // group element.
                        currentGroup.children.add(path);
                        if (path.pathName != null) {
                            renderer.targets.put(path.pathName, path);
                        }
                        vectorState.changingConfigurations |= path.changingConfigurations;
                        // Only real paths clear this flag; a vector with clip paths alone still
                        // fails the check after the loop.
                        noPathDefined = false;
                    } else if (tag_clip_path.equals(tagName)) {
                        final vector.VectorIcon.PathBase path =
                                new vector.VectorIcon.ClipPath();
                        final apk.ResolvedAttributes pathTypedArray =
                                resolver.obtain(
                                        attrs,
                                        vector.VectorStyleable.clipPathAttrs,
                                        vector.VectorStyleable.clipPathIds);
                        // A clip path has only a name and path data.
                        final String pathName = pathTypedArray.getString(0);
                        if (pathName != null) {
                            path.pathName = pathName;
                        }
                        final String pathData = pathTypedArray.getString(1);
                        if (pathData != null) {
                            path.nodes = pathdata.PathDataParser.parse(pathData);
                        }
                        currentGroup.children.add(path);
                        if (path.pathName != null) {
                            renderer.targets.put(path.pathName, path);
                        }
                        vectorState.changingConfigurations |= path.changingConfigurations;
                    } else if (tag_group.equals(tagName)) {
                        final vector.VectorIcon.Group newChildGroup =
                                new vector.VectorIcon.Group();
                        final apk.ResolvedAttributes groupTypedArray =
                                resolver.obtain(
                                        attrs,
                                        vector.VectorStyleable.groupAttrs,
                                        vector.VectorStyleable.groupIds);
                        // Transform attributes default to the new group's current field values
                        // when absent.
                        newChildGroup.rotate = groupTypedArray.getFloat(newChildGroup.rotate, 5);
                        newChildGroup.pivotX = groupTypedArray.getFloat(newChildGroup.pivotX, 1);
                        newChildGroup.pivotY = groupTypedArray.getFloat(newChildGroup.pivotY, 2);
                        newChildGroup.scaleX = groupTypedArray.getFloat(newChildGroup.scaleX, 3);
                        newChildGroup.scaleY = groupTypedArray.getFloat(newChildGroup.scaleY, 4);
                        newChildGroup.translateX = groupTypedArray.getFloat(newChildGroup.translateX, 6);
                        newChildGroup.translateY = groupTypedArray.getFloat(newChildGroup.translateY, 7);
                        final String groupName = groupTypedArray.getString(0);
                        if (groupName != null) {
                            newChildGroup.groupName = groupName;
                        }
                        // Локальная матрица группы: сдвиг к опорной точке, масштаб, поворот, перенос
                        Matrix localMatrix = newChildGroup.localMatrix;
                        // Example: pivot (12, 12), scale 2, no rotation or translation. Point (13,
                        // 12) goes to (1, 0), then (2, 0), then (14, 12), while the pivot (12, 12)
                        // stays fixed.
                        localMatrix.reset();
                        localMatrix.postTranslate(-newChildGroup.pivotX, -newChildGroup.pivotY);
                        localMatrix.postScale(newChildGroup.scaleX, newChildGroup.scaleY);
                        localMatrix.postRotate(newChildGroup.rotate, 0.0f, 0.0f);
                        localMatrix.postTranslate(newChildGroup.translateX + newChildGroup.pivotX,
                                newChildGroup.translateY + newChildGroup.pivotY);
                        currentGroup.children.add(newChildGroup);
                        // Pushed after being added to its parent, so children of this group attach
                        // to it until the matching end tag.
                        groupStack.push(newChildGroup);
                        if (newChildGroup.groupName != null) {
                            renderer.targets.put(newChildGroup.groupName, newChildGroup);
                        }
                        vectorState.changingConfigurations |= newChildGroup.changingConfigurations;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    final String tagName = parser.getName();
                    if (tag_group.equals(tagName)) {
                        // Only group end tags pop, keeping the stack in step with nested group
                        // elements.
                        groupStack.pop();
                    }
                }
                eventType = parser.next();
            }
            // Reached after the closing root tag; a drawing with no path is rejected and ends as
            // null.
            if (noPathDefined) {
                throw new XmlPullParserException("no path defined");
            }
            return vectorDrawable;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Splits on "/" or "\" and reports whether any trimmed segment is exactly "..". Example:
     * "Android/obb/../x" returns true, "a..b/c" returns false.
     */
    private static boolean hasParentSegment(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part.trim()))
                return true;
        }
        return false;
    }

    /** Exception for XAPK format errors. */
    public static final class XapkFormatException extends Exception {
        /**
         * Carries a message describing which XAPK check failed.
         */
        public XapkFormatException(String msg) {
            super(msg);
        }
    }

    /**
     * Распаковывает expansion-файлы (OBB) из XAPK по manifest.json.
     * Возвращает 0 — распаковывать нечего, 1 — распаковка запущена,
     * 2 — нет доступа к каталогу назначения, 3 — не передана связь с сервисом.
     */
    public static int installXapk(ru.dornezo.zarchiver.ServiceLink serviceLink, fs.FileItem file)
            throws XapkFormatException {
        // Returns 0 when nothing is to be extracted, 1 when the service was called, 2 when a
        // destination lacks access, and 3 when there is no service. Manifest and JSON problems are
        // reported by throwing XapkFormatException instead.
        NArc xapk = null;
        String manifest_text = null;
        stream.ArchiveStream manifest = null;
        try {
            // The file is opened explicitly as zip regardless of its extension.
            xapk = NArc.openAs(file.getFullPath(), "zip", null);
            if (xapk == null)
                throw new XapkFormatException("XAPK file not found");
            // Index -1 with a name asks for the entry by name.
            manifest = xapk.openEntry(-1, "manifest.json");
            if (manifest == null)
                throw new XapkFormatException("manifest.json not found");
            // Lines are rejoined with '\n', so the text stays valid JSON whatever line endings the
            // file used.
            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(manifest));
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s).append('\n');
            }
            manifest_text = sb.toString();
        } catch (Exception e) {
            // Любая ошибка чтения приводит к "Bad manifest.json" ниже
        } finally {
            // The manifest stream is closed through the archive, so both are released even when
            // reading failed.
            try {
                if (xapk != null)
                    xapk.close(manifest);
            } catch (Exception e) {
            }
        }
        // manifest_text stays null on any open or read failure, which turns every such case into
        // this one message.
        if (manifest_text == null)
            throw new XapkFormatException("Bad manifest.json");

        // Install paths from the manifest are resolved relative to the root of the primary storage
        // volume.
        storage.ProviderUtils.VolumeInfo xapkRoot = storage.ProviderUtils.getPrimary();
        fs.FileItem destroot = new fs.FileItem(xapkRoot.rootPath);
        int threads = settings.Settings.getThreadCount();
        String baseParams;
        // Example: 4 threads give "\-y\-mmt=4"; 0 or fewer give "\-y" alone.
        if (threads > 0)
            baseParams = "\\-y\\-mmt=" + threads;
        else
            baseParams = "\\-y";

        java.util.ArrayList<String> nameList = null;
        java.util.ArrayList<String> fileList = null;
        java.util.ArrayList<fs.FileItem> destList = null;
        java.util.ArrayList<String> paramList = null;

        try {
            JSONTokener tokener = new JSONTokener(manifest_text);
            JSONObject root = new JSONObject(tokener);
            // A missing "expansions" key leaves all lists null, so the method returns 0 below.
            JSONArray expansions = (JSONArray) root.opt("expansions");
            if (expansions != null) {
                int n = expansions.length();
                nameList = new java.util.ArrayList<>(n);
                fileList = new java.util.ArrayList<>(n);
                destList = new java.util.ArrayList<>(n);
                paramList = new java.util.ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    JSONObject item = expansions.getJSONObject(i);
                    // A missing "install_location", "file" or "install_path" key throws
                    // JSONException, which becomes XapkFormatException.
                    String installLocation = item.getString("install_location");
                    if (!"EXTERNAL_STORAGE".equalsIgnoreCase(installLocation))
                        continue;
                    String entryPath = item.getString("file");
                    String installPath = item.getString("install_path");
                    // Paths shorter than two characters are skipped, as are entries stored
                    // anywhere other than external storage.
                    if (entryPath.length() < 2 || installPath.length() < 2)
                        continue;
                    // An install path with a ".." segment is skipped so files cannot land outside
                    // the volume root.
                    if (hasParentSegment(installPath))
                        continue;
                    // The four lists grow together, one element each per accepted entry, so index
                    // i refers to the same expansion file in all of them.
                    nameList.add(common.ArchiveUtils.normalizeName(entryPath));
                    fileList.add("\\" + entryPath);
                    destList.add(new fs.FileItem(common.ArchiveUtils.normalizePath(installPath), destroot));
                    // Only an entry path with a '/' after its first character gets the extra "\-z"
                    // parameter holding its normalized path.
                    if (entryPath.indexOf('/') > 0) {
                        paramList.add(baseParams + "\\-z" + common.ArchiveUtils.normalizePath(entryPath));
                    } else {
                        paramList.add(baseParams);
                    }
                }
            }
        } catch (JSONException e) {
            // The JSON error text is kept in the message after a "manifest.json: " prefix.
            throw new XapkFormatException("manifest.json: " + e.getMessage());
        }

        // This is checked before serviceLink, so a null service link still returns 0 when there is
        // nothing to extract.
        if (fileList == null || fileList.size() == 0)
            return 0;
        // Returned after the access checks would be skipped, so no directories are created without
        // a service.
        if (serviceLink == null)
            return 3;

        // Bits collected here are passed to the service together with each extraction.
        int flags = 0;
        for (int i = 0; i < destList.size(); i++) {
            fs.FileItem item = destList.get(i);
            String item_path = item.path;

            // Only destinations on a known mount go through the access checks below; others just
            // get their directories created.
            storage.ProviderUtils.VolumeInfo mp = storage.PathParser.findMount(item_path);
            if (mp != null) {
                // When settings flag 67108864 is set, bit 1 is added and the entry skips both the
                // access checks and directory creation.
                if (settings.Settings.hasFlag(67108864)) {
                    flags |= 1;
                    continue;
                }
                // Before API 33, or for paths outside /Android/obb/, writing needs a granted SAF
                // tree; on API 33+ obb paths go straight to mkdirs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || !item_path.contains("/Android/obb/")) {
                    String mpc = mp.getRelativePath(item_path);
                    // The relative path is mapped to a tree path; no mapping or no access for it
                    // returns 2 at once, leaving earlier entries already changed.
                    String usr = SAF.getTreePath(mpc);
                    if (usr == null || !mp.hasAccess(usr)) {
                        return 2;
                    }
                    item = SAF.getFile(mp, mpc);
                    if (item == null)
                        return 2;
                    // The list element is updated rather than the local item, because destList is
                    // what gets handed to the service. Later entries then extract to the SAF
                    // location.
                    destList.get(i).setPath(item.path);
                    destList.get(i).setScheme(item.scheme);
                    continue;
                }
            }
            // Reached for paths off any mount and for obb paths on API 33+; mkdirs creates the
            // target directory before extraction.
            fs.ArchiveFile.of(item).mkdirs(null);
        }

        // Bit 0x40 is set for every XAPK extraction request.
        flags |= 0x40;
        ru.dornezo.zarchiver.service.ServiceApi service = serviceLink.service.get();
        if (service != null) {
            try {
                // One entry uses the single-archive call; several use the multi call with parallel
                // lists.
                if (nameList.size() == 1) {
                    service.archiveExtract(nameList.get(0), file,
                            paramList.get(0), fileList.get(0), destList.get(0), flags);
                } else {
                    // The same XAPK file is repeated once per entry so archiveList lines up index
                    // by index with the other four lists.
                    java.util.ArrayList<fs.FileItem> archiveList = new java.util.ArrayList<>();
                    int m = nameList.size();
                    for (int i = 0; i < m; i++) {
                        archiveList.add(file);
                    }
                    service.archiveExtractMulti(nameList, archiveList,
                            paramList, fileList, destList, flags);
                }
            } catch (Exception e) {
            }
        }
        // 1 is returned even when the extract call threw. The caller only learns that the request
        // was attempted. A service that is gone gives 3, as a missing link does, so it is bound again.
        return service != null ? 1 : 3;
    }
}
