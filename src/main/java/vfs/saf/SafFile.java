/*
 * Presents a Storage Access Framework document as an ArchiveFile. Queries are answered from a
 * cached SAF.SafEntry, and changes are sent through the SAF helper or the content resolver. The
 * entry is either given up front (listFiles does this for each child) or looked up once by path
 * through refresh(), which the query and open methods call first. delete, moveTo and renameTo drop
 * the entry on success. Failed operations store an errno text through checkResult, and
 * getLastError returns it. Streams and descriptors open on the entry's Uri, while mkdir, mkdirs,
 * move and rename go to SAF by path.
 */
package vfs.saf;

import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;

import fs.ArchiveFile;
import fs.FileItem;

import storage.ProviderUtils;

import streams.DescriptorInputStream;

import common.ArchiveUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.io.SAF;

public final class SafFile extends ArchiveFile
{
    /**
     * Cached description of the document; null means not looked up yet, not found, or dropped
     * after a change.
     */
    public SAF.SafEntry entry;
    /**
     * True only while a path lookup is still pending; see refresh.
     */
    public boolean      resolved;
    /**
     * Last text set by checkResult; null before any checked call and after an EPERM result.
     */
    public String       lastErrorMsg;

    /**
     * The entry is supplied by the caller, so refresh never makes a lookup; a null entry passed
     * here stays null.
     */
    public SafFile(FileItem item, SAF.SafEntry entry)
    {
        super(item);
        this.entry = entry;
        this.resolved = false;
        this.lastErrorMsg = null;
    }

    /**
     * Starts with no entry and resolved set, so the first refresh resolves item.path.
     */
    public SafFile(FileItem item)
    {
        super(item);
        this.entry = null;
        this.resolved = true;
        this.lastErrorMsg = null;
    }

    // looks the entry up once when it was not given on construction
    public void refresh()
    {
        // Returns at once when an entry is already known or the one lookup has been spent.
        if (!this.resolved || this.entry != null)
            return;

        this.entry = SAF.getEntry(item.path);
        // Cleared even when getEntry returned null, so once this lookup has run a missing document
        // is not looked up again, and an entry nulled later by delete, moveTo or renameTo stays
        // null.
        this.resolved = false;
    }

    @Override
    public String getLastError()
    {
        return this.lastErrorMsg;
    }

    @Override
    public boolean isLink()
    {
        return false;
    }

    @Override
    public FileItem createChild(String name)
    {
        // The child path is built by plain concatenation with '/'; the Uri returned by findUri is
        // not kept.
        FileItem fi = new FileItem("saf", item.path + "/" + name);
        SAF.findUri(2, fi.path);
        return fi;
    }

    @Override
    public boolean delete() throws FileNotFoundException
    {
        boolean res = false;
        // With a known Uri the document is deleted through DocumentsContract, but when
        // ProviderUtils.safDisabled is set, res stays false. Without an entry or Uri, the
        // path-based SAF.remove is used, where 0 means success.
        if (this.entry != null && this.entry.uri != null)
        {
            if (!ProviderUtils.safDisabled)
            {
                Uri uri = this.entry.uri;
                if (uri != null)
                    res = DocumentsContract.deleteDocument(ZApp.getResolver(), uri);
            }
        }
        else
            res = SAF.remove(item.path) == 0;
        // The cached entry describes the removed document, so it is dropped.
        if (res)
            this.entry = null;
        return res;
    }

    @Override
    public boolean exists()
    {
        this.refresh();
        return this.entry != null;
    }

    @Override
    public boolean hasChild(String name)
    {
        boolean res = false;
        this.refresh();
        // Only a directory can have children; the child Uri is found by the joined path and then
        // checked with SAF.exists.
        if (this.entry != null && this.entry.isDirectory)
        {
            Uri u = SAF.findUri(0, ArchiveUtils.joinPath(item.path, name));
            if (u != null)
                res = SAF.exists(u);
        }
        return res;
    }

    @Override
    public boolean isDirectory()
    {
        this.refresh();
        return this.entry != null && this.entry.isDirectory;
    }

    @Override
    public boolean isFile()
    {
        this.refresh();
        return this.entry != null && !this.entry.isDirectory;
    }

    @Override
    public long getDateModified()
    {
        this.refresh();
        return this.entry == null ? 0 : this.entry.modified;
    }

    @Override
    public long length()
    {
        this.refresh();
        return this.entry == null ? 0 : this.entry.size;
    }

    @Override
    public ArchiveFile[] listFiles()
    {
        this.refresh();
        if(this.entry==null)
            return new ArchiveFile[0];
        // Each child gets its SafEntry directly, so children never make their own path lookup.
        ArrayList<SAF.SafEntry> entries = SAF.listEntries(this.entry.uri, item.path);
        // A null listing gives an empty array, as a missing entry does above.
        if (entries == null)
            return new ArchiveFile[0];
        int i = 0;
        ArchiveFile[] children = new ArchiveFile[entries.size()];
        for (SAF.SafEntry e : entries)
        {
            FileItem fi = new FileItem(e.name, item);
            children[i++] = new SafFile(fi, e);
        }
        return children;
    }

    /**
     * Takes a result in a negative-errno form: 0 is success, -EACCES a failure. EPERM leaves
     * lastErrorMsg null so callers use their own text; any other code, including 0, stores
     * Os.strerror of its magnitude. Example: res = -EACCES stores the EACCES text and returns
     * false.
     */
    public boolean checkResult(int res)
    {
        if (res != -OsConstants.EPERM)
            this.lastErrorMsg = Os.strerror(-res);
        else
            this.lastErrorMsg = null;
        return res == 0;
    }

    @Override
    public boolean mkdir(String name)
    {
        // The integer from SAF.mkdir becomes both the boolean and the error text through
        // checkResult.
        return this.checkResult(SAF.mkdir(ArchiveUtils.joinPath(item.path, name)));
    }

    @Override
    public void createDirectory(String path) throws Exception
    {
        int res;
        String fullPath = ArchiveUtils.joinPath(item.path, path);
        // When SAF is usable, the result is set to 0 without checking findUri, and the bare "/SAF"
        // path is skipped. A disabled SAF or a null joined path maps to -EACCES, so the thrown
        // message carries the EACCES text.
        if (!ProviderUtils.safDisabled && fullPath != null)
        {
            res = 0;
            if (!"/SAF".equals(fullPath))
                SAF.findUri(3, fullPath);
        }
        else
            res = -OsConstants.EACCES;
        if (!this.checkResult(res))
        {
            // Falls back to a fixed text when checkResult left no message.
            String msg = this.lastErrorMsg == null ? "Failed to create" : this.lastErrorMsg;
            throw new Exception(ArchiveUtils.joinPath(item.path, path) + ": " + msg);
        }
    }

    @Override
    public boolean mkdirs(String name)
    {
        // A null name makes the path of this item itself instead of a child.
        return this.checkResult(SAF.mkdirs(name == null ? item.path : ArchiveUtils.joinPath(item.path, name), 0));
    }

    @Override
    public boolean moveTo(FileItem dst)
    {
        boolean result = false;
        // Only SAF destinations are handled; any other destination returns false without setting
        // an error.
        if (!dst.isSafScheme())
            return result;
        try
        {
            result = SAF.move(ArchiveUtils.getParent(item.path), item.getName(), dst.path);
        }
        catch (Exception ex)
        {
            // The exception is mapped to an errno by SAF.errorCode and negated into checkResult's
            // form, so getLastError reports the reason while false is returned.
            this.checkResult(-SAF.errorCode(ex));
        }
        // On success the cached entry still describes the old location, so it is dropped.
        if (result)
            this.entry = null;
        return result;
    }

    @Override
    public ParcelFileDescriptor openDescriptor(int mode) throws FileNotFoundException
    {
        // Requests carrying MODE_CREATE are refused before any lookup.
        if ((mode & ParcelFileDescriptor.MODE_CREATE) == ParcelFileDescriptor.MODE_CREATE)
            throw new FileNotFoundException("Create file not supported");
        this.refresh();
        if (this.entry == null || this.entry.uri == null)
            throw new FileNotFoundException();
        // MODE_READ_WRITE (0x30000000) contains the MODE_WRITE_ONLY bit (0x20000000), so it must
        // be tested first, or a read-write request would open as "w". A mode with neither bit
        // opens as "r".
        ParcelFileDescriptor pfd = ZApp.getResolver().openFileDescriptor(this.entry.uri, (mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE ? "rw" : (mode & ParcelFileDescriptor.MODE_WRITE_ONLY) == ParcelFileDescriptor.MODE_WRITE_ONLY ? "w" : "r");
        if (pfd == null)
            throw new FileNotFoundException();
        return pfd;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException
    {
        this.refresh();
        if (this.entry == null || this.entry.uri == null)
            throw new FileNotFoundException();
        // Any exception while opening, and a null descriptor, end in the same
        // FileNotFoundException below.
        DescriptorInputStream is = null;
        try
        {
            ParcelFileDescriptor pfd = ZApp.getResolver().openFileDescriptor(this.entry.uri, "r");
            // The cached entry size is handed to the stream along with the descriptor.
            if (pfd != null)
                is = new DescriptorInputStream(pfd, this.entry.size);
        }
        catch (Exception ignore)
        {
        }
        if (is == null)
            throw new FileNotFoundException();
        return is;
    }

    @Override
    public OutputStream openOutputStream(long sz) throws FileNotFoundException
    {
        this.refresh();
        // A missing document gets a placeholder entry with the expected size and no Uri. Since
        // refresh will not look it up again, exists and isFile then report true and length reports
        // sz.
        if (this.entry == null)
        {
            this.entry = new SAF.SafEntry();
            this.entry.name = null;
            this.entry.isDirectory = false;
            this.entry.modified = 0L;
            this.entry.size = sz;
            this.entry.uri = null;
        }

        OutputStream stream;
        // From API level R the path-based SAF.openOutputStream is used, told whether a Uri is
        // already known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            stream = SAF.openOutputStream(item.path, this.entry.uri != null);
        else
        {
            // Earlier levels need a Uri, so it is resolved by path and kept in the entry before
            // the resolver opens the stream.
            if (this.entry.uri == null)
                this.entry.uri = SAF.findUri(2, item.path);
            stream = ZApp.getResolver().openOutputStream(this.entry.uri);
        }
        return stream;
    }

    @Override
    public boolean renameTo(String name)
    {
        boolean result = false;
        try
        {
            // Renames within the same parent; failures are reported as in moveTo, and the stale
            // entry is dropped on success.
            result = SAF.rename(ArchiveUtils.getParent(item.path), item.getName(), name);
        }
        catch (Exception e)
        {
            this.checkResult(-SAF.errorCode(e));
        }
        if (result)
            this.entry = null;
        return result;
    }

    @Override
    public boolean setLastModified(long time, OutputStream stream)
    {
        int fd = ArchiveUtils.getDescriptor(stream);
        // A descriptor of 0 or less means none could be taken from the stream.
        if (fd <= 0)
            return false;
        // The native library is loaded on first need, and a failed load gives -1. Milliseconds are
        // truncated to whole seconds before the int cast, e.g. 1234567 ms becomes 1234 s; counts
        // past Integer.MAX_VALUE seconds wrap.
        int res = !C2JBridge.nativeLoaded && !C2JBridge.tryLoad() ? -1 : C2JBridge.cSetMTime(fd, (int) (time / 1000L));
        return res == 0;
    }
}
