/*
 * Implements the FileSystem operations for the saf scheme on top of the SAF helper. Paths become
 * document Uris with SAF.findUri, which are queried through cursors or looked up as SAF.SafEntry
 * records. listDirectory turns a listing cursor into FileEntry rows and records a message id in
 * lastError for getErrorMessage; a folder it cannot open moves the endpoint to the root scheme
 * unless flag 2 asks for an access-denied message. find walks the tree depth-first through
 * searchDirectory, reporting matches and progress and stopping on cancel. The size and info
 * methods sum or copy entry fields.
 */
package vfs.saf;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;

import filesystem.FileSystemProvider;

import fs.ArchiveUtil;
import fs.ArchiveUtil.FileDetails;
import fs.ArchiveUtil.FindCallback;
import fs.FileItem;
import fs.FileSystem;

import entries.EntryList;
import entries.FileEntry;
import entries.ParentedFileEntry;
import entries.FileEntryList;

import storage.ProviderUtils;

import fileio.IoUtils;

import util.CancelSignal;
import util.PathUtil;

import common.ArchiveUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;

public final class SafFileSystem implements FileSystem
{
    /**
     * Message resource id from the last listDirectory, 0 when none; only listDirectory sets it.
     */
    public int lastError = 0;

    @Override
    public boolean supports(FileItem endpoint)
    {
        return endpoint.isSafScheme();
    }

    @Override
    public int getFeatures(FileItem endpoint)
    {
        // The same fixed feature bits for every endpoint.
        return 17;
    }

    @Override
    public int lookup(String name, FileItem endpoint)
    {
        // Counts the rows of the child's listing query. -1 means the Uri or cursor could not be
        // obtained, while 0 is a real empty result.
        int count = -1;

        Uri uri = SAF.findUri(1, ArchiveUtils.joinPath(endpoint.path, name));
        if (uri != null)
        {
            Cursor csr = SAF.query(uri, SAF.COUNT_PROJECTION);
            if (csr != null)
            {
                count = csr.getCount();
                IoUtils.closeQuietly(csr);
            }
        }

        return count;
    }

    @Override
    public boolean listDirectory(FileItem endpoint, EntryList entries, int listFlags)
    {
        if (!endpoint.isSafScheme())
            return false;

        lastError = 0;
        entries.clear();

        // Flag 4 puts a ".." row first, and initialListSize records it so it does not count as
        // content.
        if (ArchiveUtils.hasFlag(listFlags, 4))
            entries.add(0, new FileEntry("..", (byte) 3));

        int initialListSize = entries.size();

        // Dot files are hidden unless flag 32 is set.
        boolean hideDotFiles = !ArchiveUtils.hasFlag(listFlags, 32);
        Cursor csr = null;

        try
        {
            Uri uri = SAF.findUri(1, endpoint.path);
            if (uri != null)
                csr = SAF.query(uri, SAF.LIST_PROJECTION);

            // With no cursor and flag 2 set, the call reports success with an access-denied
            // message and only the rows already added. Otherwise the endpoint is rewritten to the
            // root scheme, on its root path when one is found, and false is returned.
            if (csr == null)
            {
                if (ArchiveUtils.hasFlag(listFlags, 2))
                {
                    lastError = R.string.MES_ACCESS_DENIED;
                    return true;
                }

                String rootPath = ProviderUtils.findRootPath(endpoint.path);
                if (rootPath != null)
                    endpoint.setPath(rootPath);
                endpoint.setScheme("root");

                return false;
            }
            entries.ensureCapacity(csr.getCount() + 1);
            byte context = 0;
            try
            {
                // The folder context only feeds directory labels; if it cannot be worked out it
                // stays 0.
                context = FileSystemProvider.folderContext(endpoint.getFullPath(), true);
            }
            catch (Exception ignored)
            {
            }

            while (csr.moveToNext())
            {
             // columns follow the SAF listing projection
                String displayName = csr.getString(0);
                // An empty name passes the filter; the isEmpty test keeps charAt from throwing.
                if (!hideDotFiles || displayName.isEmpty() || displayName.charAt(0) != '.')
                {
                    byte type = -1;
                    byte label = 0;
                    // Directories get type 4 and a label; every other row keeps type -1 and label
                    // 0.
                    if ("vnd.android.document/directory".equals(csr.getString(1)))
                    {
                        type = 4;
                        label = FileSystemProvider.labelOfName(displayName, context);
                    }

                    entries.add(new FileEntry(displayName, type, label, csr.getLong(3), csr.getLong(2)));
                }
            }
            // Example: with flag 4 set, flag 32 unset and a folder holding only ".cache", just the
            // ".." row remains. Size 1 is not above the initial 1, so the folder is reported
            // empty.
            if (entries.size() <= initialListSize)
                lastError = R.string.MES_EMPTY_FOLDER;
        }
        catch (Exception ex)
        {
            // A failure while reading returns false, leaves the scheme as it was, and keeps the
            // rows read so far in entries.
            lastError = R.string.MES_ACCESS_DENIED;
            return false;
        }
        finally
        {
            IoUtils.closeQuietly(csr);
        }

        // Reached only on success, marking the endpoint as saf.
        endpoint.setScheme("saf");
        return true;
    }

    @Override
    public FileEntryList refresh(FileEntryList entries)
    {
        // Sized for the input, since at most every entry survives.
        FileEntryList list = new FileEntryList(entries.size());

        for (FileEntry entry : entries)
        {
            // Every entry must be a ParentedFileEntry or the cast throws. Entries whose URI cannot be
            // found are dropped, and the rest keep their order.
            ParentedFileEntry fe = (ParentedFileEntry) entry;
            String path = fe.parent.path + "/" + fe.name;
            boolean found = false;

            Uri uri = SAF.findUri(0, path);

            if (uri != null)
                found = SAF.exists(uri);
            if (found)
                list.append(fe);
        }

        return list;
    }

    @Override
    public FileDetails getInfo(FileItem item, CancelSignal cancel)
    {
        if (!item.isSafScheme())
            return null;

        try
        {
            FileDetails info = new FileDetails();

            SAF.SafEntry entry = SAF.getEntry(item.path);
            if (entry == null)
                return null;

            // Folders get totals from SAF.collectDetails over the MIME type, size and document id
            // columns, with cancel passed along; files copy the cached fields directly.
            if (entry.isDirectory)
            {
                Uri uri = entry.uri;
                // A directory entry without a Uri is resolved by path; if that also fails, info is
                // returned with only its defaults.
                if (uri == null)
                    uri = SAF.findUri(0, item.path);

                if (uri != null)
                {
                    SAF.collectDetails(uri, new String[]
                    {
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID
                    }, info, cancel, 0);
                }
            }
            else
            {
                info.isFile = true;
                info.modified = entry.modified;
                info.size = entry.size;
                info.hasFolders = false;
            }
            return info;
        }
        catch (Exception e)
        {
        }
        // An exception or a missing entry gives null.
        return null;
    }

    @Override
    public FileDetails getTotalSizeMulti(FileItem[] items, String[] names, CancelSignal c)
    {
        // items and names are parallel arrays: names[i] lives under items[i]. items must be
        // non-empty and hold at least names.length elements, and only items[0] is checked for the
        // scheme.
        if (!items[0].isSafScheme())
            return null;

        FileDetails fd = new FileDetails();
        for (int i = 0; i < names.length; i++)
        {
            // Missing entries add nothing; only size is filled in.
            SAF.SafEntry e = SAF.getEntry(ArchiveUtils.joinPath(items[i].path, names[i]));
            if (e != null)
                fd.size += e.size;
        }
        return fd;
    }

    @Override
    public ArchiveUtil.DiskStat getSpaceInfo(FileItem endpoint)
    {
        if (!endpoint.isSafScheme())
            return null;

        ArchiveUtil.DiskStat ds = null;
        Uri uri = SAF.findUri(0, endpoint.path);
        if (uri == null)
            return null;
        ParcelFileDescriptor pfd = null;
        try
        {
            pfd = ZApp.getResolver().openFileDescriptor(uri, "r");
            if (pfd == null)
                return null;
            // The figures come from fstatvfs on an open descriptor of the document, so they
            // describe the filesystem behind that descriptor. Example: f_bsize 4096 and f_bavail
            // 1000 give 4096000 free bytes.
            StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
            ds = new ArchiveUtil.DiskStat("Storage Access Framework", stats.f_bsize * stats.f_bavail, stats.f_bsize * stats.f_blocks);
        }
        catch (Exception e)
        {
            // nothing to do
        }
        finally
        {
            // Closed on every path; a failure leaves ds null.
            IoUtils.closeQuietly(pfd);
        }
        return ds;
    }

    @Override
    public boolean find(FileItem endpoint, String pattern, int[] exTypes, int options, FindCallback callback, CancelSignal cancel)
    {
        if (!endpoint.isSafScheme())
            return false;

        SAF.SafEntry e = SAF.getEntry(endpoint.path);
        if (e == null || !e.isDirectory)
            return false;

        // Only the first part of the split mask is used. It is compiled as a case-sensitive regex
        // and matched against lower-cased names, so literal upper-case letters in it never match.
        pattern = PathUtil.splitMask(pattern, false)[0];
        Pattern regEx = Pattern.compile(pattern);

        try
        {
            ArrayList<SAF.SafEntry> entries = SAF.listEntries(e.uri, null); // Top level

            if (entries != null)
            {
                // Progress is counted per top-level entry: with 3 entries the callback gets 33, 66
                // and 100. An empty listing skips the loop, so fileCount is never a zero divisor.
                int fileCount = entries.size();
                int counter = 0;

                for (SAF.SafEntry subEntry : entries)
                {
                    searchDirectory(subEntry, endpoint.path, regEx, exTypes, options, callback, cancel);
                    // A cancel returns false; every other outcome, including exceptions swallowed
                    // below, ends in true.
                    if (cancel != null && cancel.isCancelled())
                        return false;
                    callback.onProgress(++counter * 100 / fileCount);
                }
            }
        }
        catch (Exception ignored)
        {
        }
        return true;
    }

    @Override
    public FileDetails getTotalSize(FileItem endpoint, String[] paths, CancelSignal cancel)
    {
        if (!endpoint.isSafScheme())
            return null;

        FileDetails fd = new FileDetails();
        for (String path : paths)
        {
            // Same summing as getTotalSizeMulti, with every path under the one endpoint.
            SAF.SafEntry e = SAF.getEntry(ArchiveUtils.joinPath(endpoint.path, path));
            if (e != null)
                fd.size += e.size;
        }
        return fd;
    }

    @Override
    public int getErrorMessage()
    {
        return lastError;
    }

    /**
     * Reports entry when its lower-cased name matches regEx and passes the type filter. For
     * directories, unless option bit 1 is set, it then recurses depth-first into the children with
     * entry.name appended to parentPath. Matches are reported as the parent folder item plus the
     * name, and an exception ends only the subtree where it was thrown.
     */
    public static void searchDirectory(SAF.SafEntry entry, String parentPath, Pattern regEx, int[] exTypes, int options, FindCallback callback, CancelSignal cancel)
    {
        try
        {
            // Checked on entry and after each child, so a cancel stops the walk at the next step.
            if (cancel != null && cancel.isCancelled())
                return;

            String lowerName = entry.name.toLowerCase(Locale.getDefault());
            if (regEx.matcher(lowerName).matches() && ArchiveUtil.matchesFilter(lowerName, exTypes))
            {
                FileDetails fd = new FileDetails();
                fd.isFile = !entry.isDirectory;
                fd.modified = entry.modified;
                fd.size = entry.size;
                callback.onFound(fd, new FileItem("saf", parentPath), entry.name, null);
            }

            if (entry.isDirectory && !ArchiveUtils.hasFlag(options, 1))
            {
                ArrayList<SAF.SafEntry> entries = SAF.listEntries(entry.uri, null);
                if (entries == null)
                    return;

                for (SAF.SafEntry se : entries)
                {
                    String path = parentPath + "/" + entry.name;
                    searchDirectory(se, path, regEx, exTypes, options, callback, cancel);
                    if (cancel != null && cancel.isCancelled())
                        return;
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
