/*
 * Builds previews for a file list: a scaled bitmap, a list of resource-id labels with string
 * values, or both, for images, video, audio, book files, APK files, installed applications, PDF
 * files and a fallback icon reader. loadFileThumbnail picks a loader from a numeric type code, and
 * each loader reads the mode bits (1 for a bitmap, 2 for the full info list, 4 for a one-entry
 * list) and returns a PreviewResult or null. Sources are on-disk paths, descriptors or streams,
 * with archive entries read through the archive held by ArchiveManager or, via
 * openStreamForPreview, a separately opened NArc. openPdfDescriptor and openStreamForPreview cap
 * the size of the archive entries they will open. Most failures, often including running out of
 * memory, are caught and turned into null or a partial result. The caller's tempBuf is handed to
 * the bitmap decoders as scratch storage.
 */
package app.install;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import apk.PathApkInfo;
import apk.StreamApkInfo;
import manager.ArchiveManager;
import common.ArchiveUtils;
import common.MetadataReader;
import filesystem.DirectoryReader;
import fs.ArchiveFile;
import fs.ArchiveUtil;
import fs.FileItem;
import ui.IconUtils;
import fileio.IoUtils;
import manifest.ApkMeta;
import storage.ProviderUtils;
import root.RootShell;
import stream.ArchiveStream;
import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.archiver.NArc;

/**
 * Loads thumbnail/preview data for various file types.
 */
public final class ThumbnailLoader {

    /** Result carrying an optional bitmap and optional info fields. */
    public static final class PreviewResult {
        /**
         * Decoded preview, or null when only info was requested or no picture could be made.
         */
        public final Bitmap   bitmap;
        /**
         * String resource ids naming each entry of values; the loaders create both arrays together
         * with the same length, and a value slot stays null when the source had no such field.
         */
        public final int[]    labelIds;
        public final String[] values;
        public int orientation = 0;

        public PreviewResult(Bitmap bitmap, int[] labelIds, String[] values) {
            this.bitmap   = bitmap;
            this.labelIds = labelIds;
            this.values   = values;
        }
    }

    // ================================================================
    //  Main dispatch
    // ================================================================

    public static PreviewResult loadFileThumbnail(FileItem file, long fileSize,
                                                  int type, int mode, int maxSize, byte[] tempBuf) {
        // Type codes map one-to-one to the loaders below, and any other code yields null. mode is
        // a bit set shared by all loaders: bit 1 asks for a bitmap, bit 2 for the full info list
        // and bit 4 for a one-entry list, with bit 2 taking precedence where the two lists differ.
        switch (type) {
            case 9:
                return loadImageThumbnail(file, fileSize, mode, maxSize, tempBuf);
            case 14:
                return loadVideoThumbnail(file, mode, maxSize);
            case 15:
                return loadBookThumbnail(file, mode, maxSize, tempBuf);
            case 6:
                return loadApkThumbnail(file, fileSize, mode, maxSize);
            case 13:
                return loadPdfThumbnail(file, fileSize, mode, maxSize);
            case 7:
                return loadAudioThumbnail(file, mode, maxSize, tempBuf);
            case 4:
                return loadInstalledAppThumbnail(file, mode, maxSize);
            case 20:
                return loadSimpleThumbnail(mode, maxSize, file);
            default:
                return null;
        }
    }

    // ================================================================
    //  Simple thumbnail
    // ================================================================

    public static PreviewResult loadSimpleThumbnail(int mode, int maxSize, FileItem file) {
        // Only on-disk files with the bitmap bit set are read; any other call returns null at
        // once.
        if (!file.isOnDisk() || !ArchiveUtils.hasFlag(mode, 1))
            return null;
        Bitmap bitmap = null;
        String filename = file.getFullPath();
        try {
            // Files with the apks extension go through readApkIcon, which receives maxSize itself;
            // any other file has its icon entry read and is scaled to a maxSize square only when
            // its width is at most maxSize.
            if ("apks".equals(ArchiveUtils.getExtension(filename)))
                bitmap = ApkInstallHelper.readApkIcon(maxSize, filename);
            else {
                bitmap = ApkInstallHelper.readIconEntry(filename);
                if (bitmap != null && bitmap.getWidth() <= maxSize)
                    bitmap = Bitmap.createScaledBitmap(bitmap, maxSize, maxSize, true);
            }
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
            // An out-of-memory error returns null here, while other exceptions fall through and
            // return whatever bitmap was assigned before the failure.
            return null;
        }
        return bitmap != null ? new PreviewResult(bitmap, null, null) : null;
    }

    // ================================================================
    //  Book thumbnails
    // ================================================================

    public static PreviewResult loadBookThumbnail(FileItem file, int mode, int maxSize, byte[] tempBuf) {
        // Bit 2 selects three labels (author, title, genre) and bit 4 a single title; with
        // neither, info stays null and only a cover can be returned.
        int[] infoLabels = null;
        String[] info = null;
        if (ArchiveUtils.hasFlag(mode, 2)) {
            infoLabels = new int[]{R.string.FINFO_BOOK_AUTOR, R.string.FINFO_BOOK_TITLE, R.string.FINFO_MEDIA_GENRE};
            info = new String[3];
        } else if (ArchiveUtils.hasFlag(mode, 4)) {
            infoLabels = new int[]{R.string.FINFO_BOOK_TITLE};
            info = new String[1];
        }
        InputStream stream = null;
        Bitmap bitmap = null;
        String filename = file.getName();
        try {
            // Archive entries are read from the archive currently held by ArchiveManager,
            // addressed by the entry id parsed with -1 as fallback and by the entry name; without
            // an open archive there is nothing to read.
            if (file.isArchiveEntry()) {
                NArc arc = ArchiveManager.getInstance().getArc();
                if (arc == null)
                    return null;
                stream = arc.openEntry(ArchiveUtils.parseInt(-1, file.entryId), file.entryName);
            } else if (file.isVirtual()) {
                stream = ArchiveFile.of(file).openInputStream();
            } else {
                stream = ArchiveFile.of(file).openInputStream();
            }
            if (stream == null) {
                return null;
            }
            // The reader parses the stream using the file extension and keeps any cover image
            // bytes in thumbnail, which BitmapUtils.decodeThumbnail then decodes with maxSize and
            // tempBuf.
            MetadataReader parser = new MetadataReader(1);
            parser.read(stream, ArchiveUtils.getExtension(filename), true);
            byte[] coverData = parser.thumbnail;
            if (coverData != null)
                bitmap = BitmapUtils.decodeThumbnail(coverData, maxSize, tempBuf);
            if (infoLabels != null) {
                // For the full list, reader fields 0, 2 and 3 fill the author, title and genre
                // slots in that order.
                if (infoLabels.length > 1) {
                    info[0] = parser.getField(0);
                    info[1] = parser.getField(2);
                    info[2] = parser.getField(3);
                } else {
                    // The one-line form joins fields 1 and 2 with a separator: "Saga" and "Part
                    // One" give "Saga - Part One", a lone field is used as is, and with both null
                    // info[0] stays null.
                    String album = parser.getField(1);
                    String title = parser.getField(2);
                    if (title != null || album != null) {
                        StringBuilder sb = new StringBuilder();
                        if (album != null) {
                            sb.append(album);
                            if (title != null)
                                sb.append(" - ").append(title);
                        } else sb.append(title);
                        info[0] = sb.toString();
                    }
                }
            }
            // A result is returned whenever info was requested, even if every field and the cover
            // came back empty, so callers must accept null values and a null bitmap.
            return bitmap != null || infoLabels != null ? new PreviewResult(bitmap, infoLabels, info) : null;
        } catch (OutOfMemoryError ignored) {
        } catch (Exception ignored) {
        } finally {
            // The stream is closed on every path, including the early returns inside the try.
            IoUtils.closeQuietly(stream);
        }
        return null;
    }

    // ================================================================
    //  Image thumbnails
    // ================================================================

    public static PreviewResult loadImageThumbnail(FileItem file, long fileSize,
                                                   int mode, int maxSize, byte[] tempBuf) {
        // Bit 2 requests size, camera make and model; bit 4 only the size.
        int[] infoLabels = null;
        String[] info = null;
        if (ArchiveUtils.hasFlag(mode, 2)) {
            infoLabels = new int[]{R.string.FINFO_IMAGE_SIZE, R.string.FINFO_IMAGE_CAMERA_MAKE, R.string.FINFO_IMAGE_CAMERA_MODEL};
            info = new String[3];
        } else if (ArchiveUtils.hasFlag(mode, 4)) {
            infoLabels = new int[]{R.string.FINFO_IMAGE_SIZE};
            info = new String[1];
        }
        String filename = file.getName();
        Bitmap bitmap;
        InputStream inputStream = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // Remote-only files whose flags from ArchiveUtil lack bit 1 skip local decoding: they
            // get a direct descriptor decode when a bitmap was asked for, and null otherwise.
            if (file.isRemoteOnly() && !ArchiveUtils.hasFlag(ArchiveUtil.getFlags(file), 1))
                return ArchiveUtils.hasFlag(mode, 1) ? loadRemoteImageThumbnail(file, infoLabels, info) : null;
            if (file.isArchiveEntry()) {
                NArc arc = ArchiveManager.getInstance().getArc();
                if (arc == null)
                    return null;
                inputStream = arc.openEntry(ArchiveUtils.parseInt(-1, file.entryId), file.entryName);
            } else if (file.isVirtual()) {
                inputStream = ArchiveFile.of(file).openInputStream();
            } else {
                // Plain files get a read-only descriptor unless the device is below API 24, the
                // full list is wanted and the file is on disk; that case falls back to rawPath,
                // which ExifInterface accepts on every API level. A failed open is ignored so the
                // same path fallback applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || infoLabels == null || infoLabels.length == 1 || !file.isOnDisk()) {
                    try {
                        parcelFileDescriptor = ArchiveFile.of(file).openDescriptor(ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (Exception ignored) {
                    }
                }
                // The descriptor is rewound and must report offset 0; one that cannot seek is
                // rejected, since the code below rewinds it between EXIF reading, the bounds pass
                // and the full decode.
                if (parcelFileDescriptor != null && Os.lseek(parcelFileDescriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET) != 0)
                    throw new Exception("Seek error! Unsupported path!");
            }
            // rawPath is only the last choice: it is set when neither a stream nor a descriptor
            // was opened and the file is on disk.
            String rawPath = inputStream == null && parcelFileDescriptor == null && file.isOnDisk() ? file.getFullPath() : null;
            if (inputStream == null && parcelFileDescriptor == null && rawPath == null) {
                return null;
            } else {
                final boolean exifType = ArchiveUtils.isExifType(filename);
                // Streams are wrapped so they can be reset after the EXIF and bounds reads. Large
                // or archived EXIF images on API 24+ get a 128 KiB buffer with a 5 MiB mark limit.
                // Seekable types above 128 KiB, or archived, are buffered whole plus one byte and
                // refused above 5 MiB: a 3,000,000-byte file gets a 3,000,001-byte buffer.
                if (inputStream == null || inputStream.markSupported()) {
                    // Nothing to buffer
                } else if ((fileSize > 2 * 1024 * 1024 || file.isArchiveEntry()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && exifType) {
                    inputStream = new BufferedInputStream(inputStream, 131072);
                    inputStream.mark(5242880);
                } else if ((fileSize > 131072 || file.isArchiveEntry()) && ArchiveUtils.isSeekableType(filename)) {
                    if (fileSize > 5242880)
                        return null;
                    inputStream = new BufferedInputStream(inputStream, (int) fileSize + 1);
                    inputStream.mark(5242880);
                }

                int orientation = 0;
                // EXIF is read only when the source can be rewound afterwards: a path, a
                // descriptor, or a stream that supports mark.
                if (exifType && (inputStream == null || inputStream.markSupported())) {
                    ExifInterface exif = null;
                    if (rawPath != null)
                        exif = new ExifInterface(rawPath);
                    else {
                        // Below API 24 without a path no ExifInterface is built, so exif stays
                        // null and the image is decoded directly. On API 24 to 27 the descriptor
                        // is wrapped in a FileInputStream, and from API 28 it is passed as is.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (parcelFileDescriptor != null) {
                                FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                    exif = new ExifInterface(fd);
                                else
                                    exif = new ExifInterface(new FileInputStream(fd));
                            } else
                                exif = new ExifInterface(inputStream);
                        }
                    }
                    if (exif != null) {
                        if (info != null) {
                            // The EXIF dimensions are used only when both are positive; otherwise
                            // info[0] is filled later from the decoded bounds.
                            int w = exif.getAttributeInt("ImageWidth", 0);
                            int h = exif.getAttributeInt("ImageLength", 0);
                            if (w > 0 && h > 0)
                                info[0] = "" + w + "x" + h;
                            if (info.length > 1) {
                                info[1] = exif.getAttribute("Make");
                                info[2] = exif.getAttribute("Model");
                            }
                        }
                        // With the bitmap bit set, an embedded EXIF thumbnail ends the work early.
                        // Without it, a found size is enough for an info-only result; if the size
                        // is missing, the decode below still runs to read the bounds.
                        if (ArchiveUtils.hasFlag(mode, 1)) {
                            bitmap = loadExifThumbnail(exif, maxSize, tempBuf);
                            if (bitmap != null)
                                return new PreviewResult(bitmap, infoLabels, info);
                        } else if (info != null && info[0] != null)
                            return new PreviewResult(null, infoLabels, info);
                        // Reading EXIF consumed part of the source, so the stream and the
                        // descriptor are rewound before decoding; the orientation kept here
                        // rotates the decoded bitmap at the end.
                        orientation = getExifRotation(exif);
                        if (inputStream != null)
                            inputStream.reset();
                        if (parcelFileDescriptor != null)
                            Os.lseek(parcelFileDescriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
                    }
                }
                bitmap = null;
                // tempBuf serves as the decoder's scratch storage. Files without the png extension
                // are decoded as RGB_565, which uses half the memory of ARGB_8888 and drops the
                // alpha channel.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inTempStorage = tempBuf;
                if (!"png".equals(ArchiveUtils.getExtension(filename)))
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                // The bounds-only pass reads the dimensions without allocating pixels.
                opts.inJustDecodeBounds = true;
                if (rawPath != null) {
                    BitmapFactory.decodeFile(rawPath, opts);
                } else if (parcelFileDescriptor != null) {
                    BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, opts);
                } else {
                    // A stream that was not buffered above is wrapped here with a 128 KiB mark so
                    // the full decode can reset it to its start.
                    if (!inputStream.markSupported()) {
                        inputStream = new BufferedInputStream(inputStream, 131072);
                        inputStream.mark(131072);
                    }
                    BitmapFactory.decodeStream(inputStream, null, opts);
                }

                // outWidth stays -1 when the bounds pass could not parse the image, and then no
                // bitmap is produced.
                if (opts.outWidth != -1) {
                    if (info != null && info[0] == null)
                        info[0] = "" + opts.outWidth + "x" + opts.outHeight;
                    if (ArchiveUtils.hasFlag(mode, 1)) {
                        opts.inJustDecodeBounds = false;
                        // Both sides are divided by maxSize and the smaller ratio is requested.
                        // For 4000x3000 and maxSize 256 the ratios are 15 and 11, so 11 is asked
                        // for; BitmapFactory rounds it down to 8 and returns 500x375. A ratio of 0
                        // for small images is treated as 1.
                        opts.inSampleSize = Math.min(opts.outWidth / maxSize, opts.outHeight / maxSize);
                        if (rawPath != null)
                            bitmap = BitmapFactory.decodeFile(rawPath, opts);
                        else if (parcelFileDescriptor != null) {
                            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                            // The bounds pass advanced the descriptor, so it is rewound before the
                            // full decode.
                            Os.lseek(fd, 0, OsConstants.SEEK_SET);
                            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);
                        } else {
                            if (inputStream.markSupported())
                                inputStream.reset();
                            bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                        }
                    }
                }
                // With info requested a result is returned even when the bitmap is null; the EXIF
                // rotation is applied only to a decoded bitmap.
                if (bitmap != null || infoLabels != null)
                    return new PreviewResult(orientation != 0 && bitmap != null ? BitmapUtils.rotate(bitmap, orientation) : bitmap, infoLabels, info);
            }
        } catch (OutOfMemoryError ignored) {
        } catch (Exception ignored) {
        } finally {
            // Both sources are closed on every path, including the early returns above.
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(parcelFileDescriptor);
        }
        return null;
    }

    /** Convert EXIF orientation to rotation degrees. */
    public static int getExifRotation(ExifInterface exif) {
        // Any other orientation value, including the default 1 for a missing tag, yields 0.
        return switch (exif.getAttributeInt("Orientation", 1)) {
            case 6 -> 90;
            case 3 -> 180;
            case 8 -> 270;
            default -> 0;
        };
    }

    /** Extract thumbnail from EXIF, decode and rotate. */
    public static Bitmap loadExifThumbnail(ExifInterface exif, int maxSize, byte[] tempBuf) {
        try {
            // The thumbnail is rotated by the main image's orientation; a file without an embedded
            // thumbnail, or any read error, gives null.
            if (exif.hasThumbnail()) {
                byte[] thumb = exif.getThumbnail();
                if (thumb == null)
                    return null;
                Bitmap bitmap = BitmapUtils.decodeThumbnail(thumb, maxSize, tempBuf);
                if (bitmap != null) {
                    int angle = getExifRotation(exif);
                    return angle != 0 ? BitmapUtils.rotate(bitmap, angle) : bitmap;
                }
                return bitmap;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // ================================================================
    //  Video thumbnails
    // ================================================================

    private static PreviewResult loadVideoThumbnail(FileItem file, int mode, int maxSize) {
        // Only files on disk are read, since both APIs below take a path.
        if (!file.isOnDisk())
            return null;
        try {
            Bitmap bitmap = null;
            int[] infoLabels = null;
            String[] info = null;
            // Before API 27 only a bitmap can be made, a micro-kind frame from ThumbnailUtils that
            // does not use maxSize; without the bitmap bit the call returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                if (!ArchiveUtils.hasFlag(mode, 1))
                    return null;
                bitmap = ThumbnailUtils.createVideoThumbnail(file.getFullPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
            } else {
                MediaMetadataRetriever retriever = null;
                try {
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(file.getFullPath());
                        if (ArchiveUtils.hasFlag(mode, 1)) {
                            // Embedded cover art is preferred; otherwise a frame is fetched with
                            // time -1 and the previous sync frame option, scaled to fit a maxSize
                            // square.
                            byte[] coverData = retriever.getEmbeddedPicture();
                            if (coverData != null)
                                bitmap = BitmapUtils.decodeThumbnail(coverData, maxSize, null);
                            else
                                bitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC, maxSize, maxSize);
                        }
                    } catch (Exception ignored) {
                        // A file the retriever cannot open returns null before any info is
                        // gathered; the finally block still releases the retriever.
                        return null;
                    }
                    if (ArchiveUtils.hasFlag(mode, 2)) {
                        infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION, R.string.FINFO_IMAGE_SIZE, R.string.FINFO_MEDIA_BITRATE};
                        info = new String[3];
                    } else if (ArchiveUtils.hasFlag(mode, 4)) {
                        infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION};
                        info = new String[1];
                    }
                    if (infoLabels != null) {
                        try {
                            // Metadata failures are swallowed so a bitmap found earlier is still
                            // returned with whatever info was filled.
                            info[0] = formatDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            if (infoLabels.length > 1) {
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                if (height != null && width != null)
                                    info[1] = width + "x" + height;
                                // The retriever's bitrate is divided by 1024: 1,536,000 gives
                                // "1500 kb/s". Missing or unparsable values become 0 and leave the
                                // slot null.
                                long bitrate = ArchiveUtils.parseLong(0L, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1024L;
                                if (bitrate > 0)
                                    info[2] = bitrate + " kb/s";
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    if (retriever != null)
                        retriever.release();
                }
            }
            if (bitmap != null) {
                // A frame with a zero side is dropped; otherwise the icon square is half the
                // shorter side: a 320x240 frame gets a 120x120 square from (100,60) to (220,180).
                if (bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                    // Overlay a centered icon on the frame
                    Canvas canvas = new Canvas(bitmap);
                    int half = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4;
                    canvas.drawBitmap(IconUtils.getBitmap(ZApp.getContext(), 31), null,
                            new Rect(bitmap.getWidth() / 2 - half, bitmap.getHeight() / 2 - half,
                                    bitmap.getWidth() / 2 + half, bitmap.getHeight() / 2 + half), null);
                } else
                    bitmap = null;
            }
            if (bitmap != null || infoLabels != null)
                return new PreviewResult(bitmap, infoLabels, info);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Turns a millisecond string into MM:SS, or HH:MM:SS from one hour on. For "3725000", v is
     * 3725 seconds giving "05", then v 62 gives "02:05", then v 1 gives "01:02:05". Null gives
     * null, an unparsable string gives an empty string, and hours are taken modulo 60.
     */
    public static String formatDuration(String dur) {
        if (dur == null)
            return null;
        String res = "";
        try {
            int v = (int) (Long.parseLong(dur) / 1000);
            res = String.format(Locale.ENGLISH, "%02d", v % 60);
            res = String.format(Locale.ENGLISH, "%02d", (v /= 60) % 60) + ":" + res;
            if ((v /= 60) > 0)
                res = String.format(Locale.ENGLISH, "%02d", v % 60) + ":" + res;
        } catch (Exception ignored) {
        }
        return res;
    }

    // ================================================================
    //  APK thumbnails
    // ================================================================

    private static PreviewResult loadApkThumbnail(FileItem file, long fileSize, int mode, int maxSize) {
        // Bit 2 requests package name, version name, version code, minimum SDK and a split name;
        // bit 4 only the version name. Later code tells the two lists apart by comparing
        // infoLabels[0] with FINFO_APK_VERSION.
        int[] infoLabels = null;
        String[] info = null;
        if (ArchiveUtils.hasFlag(mode, 2)) {
            infoLabels = new int[]{R.string.FINFO_APK_NAME, R.string.FINFO_APK_VERSION, R.string.FINFO_APK_VERSION_CODE, R.string.FINFO_APK_SDK, R.string.FINFO_ARCHIVE_TYPE};
            info = new String[5];
        } else if (ArchiveUtils.hasFlag(mode, 4)) {
            infoLabels = new int[]{R.string.FINFO_APK_VERSION};
            info = new String[1];
        }
        InputStream inputStream = null;
        StreamApkInfo apkInfo = null;
        Bitmap bitmap = null;
        try {
            String rawPath = null;
            // On-disk files are read by path; any other file gets a stream, and an archive entry
            // is opened from its own separately opened archive when the full list is wanted.
            if (file.isOnDisk())
                rawPath = file.getFullPath();
            else
                inputStream = openStreamForPreview(file, fileSize, infoLabels != null && infoLabels.length > 1);
            if (ArchiveUtils.hasFlag(mode, 1)) {
                if (rawPath != null) {
                    final int sdk = Build.VERSION.SDK_INT;
                    PackageManager pm = null;
                    PackageInfo pi = null;
                    // Below API 30 files of 2 GiB and more are not handed to the package manager
                    if (sdk >= Build.VERSION_CODES.R || fileSize < 0x80000000L) {
                        pm = ZApp.getContext().getPackageManager();
                        pi = pm.getPackageArchiveInfo(rawPath, PackageManager.GET_ACTIVITIES);
                    }
                    Drawable icon = null;
                    if (pi != null) {
                        // Setting both source paths to the file lets loadIcon read the icon from
                        // the APK's resources, since archive info carries no installed location.
                        pi.applicationInfo.sourceDir = rawPath;
                        pi.applicationInfo.publicSourceDir = rawPath;
                        icon = pi.applicationInfo.loadIcon(pm);
                    } else if (sdk >= Build.VERSION_CODES.N && sdk < Build.VERSION_CODES.R) {
                        ProviderUtils.Info apkFileInfo = ProviderUtils.getInfo(rawPath);
                        if (apkFileInfo != null && ArchiveUtils.hasFlag(apkFileInfo.flags, 2))
                            inputStream = new FileInputStream(rawPath);
                    }
                    if (icon != null) {
                        // On API 26+ any icon that is not a BitmapDrawable is treated as adaptive
                        // and rendered at maxSize; bitmap icons are scaled to a maxSize square.
                        bitmap = sdk >= Build.VERSION_CODES.O && !(icon instanceof BitmapDrawable)
                                ? BitmapUtils.adaptiveToBitmap((AdaptiveIconDrawable) icon, maxSize)
                                : Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), maxSize, maxSize, true);
                        if (infoLabels != null) {
                            // PackageInfo values are copied only when an icon was found, where pi
                            // is non-null. ApplicationInfo.minSdkVersion exists from API 24, so
                            // below it the SDK and split slots stay null.
                            if (infoLabels[0] != R.string.FINFO_APK_VERSION) {
                                info[0] = pi.packageName;
                                info[1] = pi.versionName;
                                info[2] = "" + pi.versionCode;
                                if (sdk >= Build.VERSION_CODES.N) {
                                    info[3] = "API " + pi.applicationInfo.minSdkVersion + "+";
                                    info[4] = pi.splitNames != null && pi.splitNames.length > 0 ? pi.splitNames[0] : null;
                                }
                            } else
                                info[0] = pi.versionName;
                        }
                    }
                }
                // A stream from a non-disk file, or from the fallback above, is parsed by
                // StreamApkInfo, and an icon is extracted only when the manifest names a package.
                if (inputStream != null) {
                    apkInfo = new StreamApkInfo(inputStream, 1);
                    ApkMeta meta = apkInfo.manifest;
                    if (meta != null && meta.packageName != null)
                        bitmap = ApkInstallHelper.extractIcon(apkInfo, maxSize);
                }
            } else {
                // Without the bitmap bit the file is parsed only for info, by path when on disk
                // and by stream otherwise; with no info requested there is nothing to do.
                if (infoLabels != null) {
                    if (rawPath != null)
                        apkInfo = new PathApkInfo(rawPath);
                    else if (inputStream != null)
                        apkInfo = new StreamApkInfo(inputStream, 0);
                    else
                        return null;
                } else
                    return null;
            }
            // Manifest values, when parsed, replace any copied from PackageInfo, and here the
            // minimum SDK is filled on every API level.
            if (infoLabels != null && apkInfo != null) {
                ApkMeta meta = apkInfo.manifest;
                if (meta != null) {
                    if (infoLabels[0] != R.string.FINFO_APK_VERSION) {
                        info[0] = meta.packageName;
                        info[1] = meta.versionName;
                        info[2] = "" + meta.versionCode;
                        info[3] = "API " + meta.minSdk + "+";
                        info[4] = meta.splitName;
                    } else
                        info[0] = meta.versionName;
                }
            }
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(apkInfo);
        }
        // A failure still yields a result when info was requested, carrying whatever fields were
        // filled before it.
        return bitmap != null || infoLabels != null ? new PreviewResult(bitmap, infoLabels, info) : null;
    }

    // ================================================================
    //  Installed application thumbnails
    // ================================================================

    private static PreviewResult loadInstalledAppThumbnail(FileItem file, int mode, int maxSize) {
        // Either info bit requests just the application label.
        int[] infoLabels = null;
        String[] info = null;
        if (ArchiveUtils.hasAnyFlag(mode, 6)) {
            infoLabels = new int[]{R.string.FINFO_APK_NAME};
            info = new String[1];
        }
        try {
            PackageManager pm = ZApp.getContext().getPackageManager();
            String path = file.getFullPath();
            int sdk = Build.VERSION.SDK_INT;
            String packageName;
            String apkPath;
            // On API 30+ a path under /data/app is a parent directory whose first entry names the
            // package, cut at its first dash: a child named com.example.app-Ab12 gives
            // com.example.app. From API 34 the listing goes through a root shell, closed even when
            // listing fails.
            if (sdk >= Build.VERSION_CODES.R && path.startsWith("/data/app")) {
                if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    RootShell shell = RootShell.open(0);
                    ArrayList<String> names;
                    try {
                        names = DirectoryReader.listNames(path, shell);
                    } finally {
                        IoUtils.closeQuietly(shell);
                    }
                    packageName = !names.isEmpty() ? names.get(0) : null;
                } else {
                    String[] names = new File(path).list();
                    packageName = names != null && names.length >= 1 ? names[0] : null;
                }
                if (packageName == null)
                    return null;
                int dash = packageName.indexOf('-');
                if (dash > 0)
                    packageName = packageName.substring(0, dash);
                apkPath = null;
            } else if (!path.contains("/app/") && !path.contains("/priv-app/")) {
                packageName = ArchiveUtils.getName(path);
                apkPath = null;
                if (sdk <= Build.VERSION_CODES.O) {
                    apkPath = path + "/" + packageName + ".apk";
                    if (!IoUtils.pathExists(apkPath))
                        apkPath = null;
                }
                if (apkPath == null) {
                    int dash = packageName.indexOf('-');
                    if (dash > 0)
                        packageName = packageName.substring(0, dash);
                } else
                    packageName = null;
            } else {
                // Inside app or priv-app, a directory name with a dash points to base.apk and any
                // other name to an APK of the same name: Foo gives Foo/Foo.apk.
                String dirName = ArchiveUtils.getName(path);
                apkPath = path + "/" + (dirName.indexOf('-') > 0 ? "base" : dirName) + ".apk";
                packageName = null;
            }
            PackageInfo pkg;
            // Archive info gets its source paths set so the icon and label load from the file; an
            // installed package is looked up by name, and getPackageInfo throws when it is absent,
            // which ends in null.
            if (apkPath != null) {
                pkg = pm.getPackageArchiveInfo(apkPath, 0);
                if (pkg != null) {
                    ApplicationInfo appInfo = pkg.applicationInfo;
                    appInfo.sourceDir = apkPath;
                    appInfo.publicSourceDir = apkPath;
                }
            } else
                pkg = pm.getPackageInfo(packageName, 0);
            if (pkg != null) {
                // The icon is taken without badges and converted at the size from
                // IconUtils.getIconSize, so maxSize plays no part here.
                Drawable icon = pkg.applicationInfo.loadUnbadgedIcon(pm);
                Bitmap bitmap = IconUtils.toBitmap(IconUtils.getIconSize(4), icon);
                if (bitmap != null) {
                    if (info != null)
                        info[0] = pm.getApplicationLabel(pkg.applicationInfo).toString();
                    return new PreviewResult(bitmap, infoLabels, info);
                }
            }
        } catch (OutOfMemoryError | Exception ignored) {
        }
        return null;
    }

    // ================================================================
    //  Audio thumbnails
    // ================================================================

    private static PreviewResult loadAudioThumbnail(FileItem file, int mode, int maxSize, byte[] tempBuf) {
        // Only on-disk files are read, since the retriever is given a path.
        if (!file.isOnDisk())
            return null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFullPath());
            Bitmap bitmap = null;
            if (ArchiveUtils.hasFlag(mode, 1)) {
                // Only embedded cover art is used; audio without a picture gets no bitmap.
                byte[] covr = retriever.getEmbeddedPicture();
                if (covr != null)
                    bitmap = BitmapUtils.decodeThumbnail(covr, maxSize, tempBuf);
            }
            int[] infoLabels = null;
            String[] info = null;
            if (ArchiveUtils.hasFlag(mode, 2)) {
                infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION, R.string.FINFO_MEDIA_TITLE, R.string.FINFO_MEDIA_ARTIST, R.string.FINFO_MEDIA_GENRE, R.string.FINFO_MEDIA_BITRATE};
                info = new String[5];
            } else if (ArchiveUtils.hasFlag(mode, 4)) {
                infoLabels = new int[]{R.string.FINFO_MEDIA_DURATION};
                info = new String[1];
            }
            if (infoLabels != null) {
                // Unlike the video loader, the bitrate is stored as the raw string from the
                // retriever, without conversion.
                info[0] = formatDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (infoLabels.length > 1) {
                    info[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    info[4] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                }
            }
            return bitmap != null || infoLabels != null ? new PreviewResult(bitmap, infoLabels, info) : null;
        } catch (Exception ignored) {
        } finally {
            // release sits in its own try because it can throw IOException; the retriever is
            // released on every path.
            if (retriever != null)
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
        }
        return null;
    }

    // ================================================================
    //  PDF thumbnails
    // ================================================================

    private static PreviewResult loadPdfThumbnail(FileItem file, long fileSize, int mode, int maxSize) {
        PdfRenderer pdfRenderer = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // A descriptor exists only for on-disk files and small archive entries; anything else
            // returns null.
            parcelFileDescriptor = openPdfDescriptor(file, fileSize);
            if (parcelFileDescriptor == null)
                return null;
            boolean onDisk = file.isOnDisk();
            if (onDisk) {
                // Require a "%PDF" header and an "EOF" marker near the end of the file
                byte[] header = new byte[8];
                boolean ok = false;
                final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                // The first 8 bytes are read and need at least 4 matching the header; then the
                // last 8 bytes are read and the 3-byte marker may start at any offset from 0 to 4.
                // A file of 8 bytes or less fails, since the end seek must land past offset 0. The
                // descriptor is rewound for PdfRenderer.
                if (Os.read(fileDescriptor, header, 0, header.length) >= 4 && header[0] == 0x25 && header[1] == 0x50 && header[2] == 0x44 && header[3] == 0x46) {
                    if (Os.lseek(fileDescriptor, -8, OsConstants.SEEK_END) > 0 && Os.read(fileDescriptor, header, 0, header.length) >= 4) {
                        boolean found = false;
                        for (int i = 0; i < 5; i++) {
                            if (header[i] == 0x45 && header[i + 1] == 0x4f && header[i + 2] == 0x46) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            Os.lseek(fileDescriptor, 0, OsConstants.SEEK_SET);
                            ok = true;
                        }
                    }
                }
                if (!ok)
                    return null;
            }
            // Archive entries skip the check and rely on PdfRenderer, whose failure is caught and
            // returns null.
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            Bitmap bitmap = ArchiveUtils.hasFlag(mode, 1) ? renderPdfPage(pdfRenderer, maxSize) : null;
            // Without an info bit only the rendered page is returned; with either bit the page
            // count is added and a result comes back even if no bitmap was asked for or rendering
            // failed.
            if (!ArchiveUtils.hasAnyFlag(mode, 6))
                return bitmap != null ? new PreviewResult(bitmap, null, null) : null;
            int[] infoLabels = {R.string.FINFO_BOOK_PAGES};
            String[] info = {String.valueOf(pdfRenderer.getPageCount())};
            return new PreviewResult(bitmap, infoLabels, info);
        } catch (Exception ignored) {
        } finally {
            // The renderer is closed before its descriptor.
            IoUtils.closeQuietly(pdfRenderer);
            IoUtils.closeQuietly(parcelFileDescriptor);
        }
        return null;
    }

    /**
     * Render first page of a PdfRenderer at the given max size.
     * Returns null on failure or if document is empty.
     * The renderer should already be opened; this method does NOT close the renderer.
     */
    public static Bitmap renderPdfPage(PdfRenderer pdfRenderer, int maxSize) {
        try {
            // An empty document or a page with a zero side yields null.
            if (pdfRenderer.getPageCount() > 0) {
                PdfRenderer.Page page = pdfRenderer.openPage(0);
                if (page != null && page.getHeight() != 0 && page.getWidth() != 0) {
                    // The larger of the two ratios makes the page's shorter side equal maxSize: a
                    // 612x792 page with maxSize 200 uses 200/612, about 0.327, and renders at
                    // 200x258.
                    float scale = Math.max((float) maxSize / page.getHeight(), (float) maxSize / page.getWidth());
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    Bitmap tmpbmp = Bitmap.createBitmap((int) (page.getWidth() * scale), (int) (page.getHeight() * scale), Bitmap.Config.ARGB_8888);
                    page.render(tmpbmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    // Composite onto white background (PDFs may have transparent backgrounds)
                    Bitmap bmp = Bitmap.createBitmap(tmpbmp.getWidth(), tmpbmp.getHeight(), tmpbmp.getConfig());
                    bmp.eraseColor(Color.WHITE);
                    new Canvas(bmp).drawBitmap(tmpbmp, 0, 0, null);
                    tmpbmp.recycle();
                    return bmp;
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {
        }
        return null;
    }

    // ================================================================
    //  Descriptor / stream helpers
    // ================================================================

    public static ParcelFileDescriptor openPdfDescriptor(FileItem file, long fileSize) {
        // On-disk files get a plain read-only descriptor.
        try {
            if (file.isOnDisk())
                return ArchiveFile.of(file).openDescriptor(ParcelFileDescriptor.MODE_READ_ONLY);
            // Archive entries need API 26+ and a size from 1 byte to 512 KiB; they are read from
            // the archive held by ArchiveManager, by numeric id when one is stored and by name
            // otherwise, with the same 512 KiB value passed along. An id that fails to parse ends
            // in null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && file.isArchiveEntry() && fileSize != 0 && fileSize <= 524288) {
                NArc arc = ArchiveManager.getInstance().getArc();
                if (arc == null)
                    return null;
                String entryId = file.entryId;
                if (entryId != null)
                    return arc.openEntryDescriptor(Integer.parseInt(entryId), null, 524288);
                return arc.openEntryDescriptor(-1, file.entryName, 524288);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns a stream for on-disk files, or for archive entries on API 26+ of 1 byte to 30 MiB.
     * With ownArchive the entry's archive is opened separately from its path instead of the shared
     * one, and closing the returned stream then closes that archive too. Errors give null.
     */
    public static InputStream openStreamForPreview(FileItem file, long fileSize, boolean ownArchive) {
        try {
            if (file.isOnDisk())
                return ArchiveFile.of(file).openInputStream();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && file.isArchiveEntry() && fileSize != 0 && fileSize <= 31457280) {
                NArc arc;
                if (ownArchive)
                    arc = NArc.open(file.path);
                else
                    arc = ArchiveManager.getInstance().getArc();
                if (arc == null)
                    return null;
                ArchiveStream entryStream = null;
                try {
                    entryStream = arc.openEntry(ArchiveUtils.parseInt(-1, file.entryId), file.entryName);
                } finally {
                    // A separately opened archive with no stream is closed at once
                    if (ownArchive && entryStream == null)
                        arc.close();
                }
                // A separately opened archive is closed together with the stream
                if (entryStream != null && ownArchive)
                    entryStream.closeArchive = true;
                return entryStream;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // ================================================================
    //  Remote image thumbnail
    // ================================================================

    private static PreviewResult loadRemoteImageThumbnail(FileItem file, int[] infoLabels, String[] info) {
        // The whole image is decoded at full size, with no bounds pass or sampling; the label and
        // value arrays pass through untouched, so their slots stay null.
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = ArchiveFile.of(file).openDescriptor(36864);
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            return bitmap != null ? new PreviewResult(bitmap, infoLabels, info) : null;
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            IoUtils.closeQuietly(parcelFileDescriptor);
        }
        return null;
    }

}
