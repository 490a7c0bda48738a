/*
 * Read-only ArchiveFile over a document reached through ZAIO, with its Uri fixed at construction
 * from the item path. Only length, openDescriptor and openInputStream touch the document. The
 * other methods answer with constants: it exists, is a file, has no children, no date and no link,
 * and each change is refused with false or null.
 */
package vfs.saf;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import fs.ArchiveFile;
import fs.FileItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dornezo.zarchiver.io.ZAIO;

public final class ZaioFile extends ArchiveFile
{
    public final Uri uri;
    /**
     * -1 means not fetched yet; if ZAIO itself returns -1, the next call asks again.
     */
    public long cachedSize;

    public ZaioFile(FileItem item)
    {
        super(item);
        this.uri = ZAIO.toUri(item.path);
        this.cachedSize = -1L;
    }

    @Override
    public long length()
    {
        if (this.cachedSize == -1L)
            this.cachedSize = ZAIO.getSize(this.uri);
        return this.cachedSize;
    }

    @Override
    public ParcelFileDescriptor openDescriptor(int f) throws FileNotFoundException
    {
        // Only read descriptors are opened; any request carrying the MODE_WRITE_ONLY bit is refused.
        if ((f & ParcelFileDescriptor.MODE_WRITE_ONLY) == ParcelFileDescriptor.MODE_WRITE_ONLY)
            throw new FileNotFoundException("Create file not supported");
        // Every accepted mode opens as "r"; MODE_READ_WRITE also carries the refused bit, so
        // read-write requests never reach this line.
        ParcelFileDescriptor pfd = ZAIO.openDescriptor(this.uri, "r");
        if (pfd == null)
            throw new FileNotFoundException();
        return pfd;
    }

    @Override
    public boolean isLink()
    {
        return false;
    }

    @Override
    public FileItem createChild(String name)
    {
        return null;
    }

    @Override
    public boolean delete()
    {
        return false;
    }

    @Override
    public boolean exists()
    {
        return true;
    }

    @Override
    public boolean hasChild(String name)
    {
        return false;
    }

    @Override
    public boolean isDirectory()
    {
        return false;
    }

    @Override
    public boolean isFile()
    {
        return true;
    }

    @Override
    public long getDateModified()
    {
        return 0;
    }

    @Override
    public ArchiveFile[] listFiles()
    {
        return new ArchiveFile[0];
    }

    @Override
    public boolean mkdir(String name)
    {
        return false;
    }

    @Override
    public boolean mkdirs(String name)
    {
        return false;
    }

    @Override
    public boolean moveTo(FileItem dst)
    {
        return false;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException
    {
        // MODE_READ_ONLY lacks the refused bit, so this always asks for a read descriptor.
        ParcelFileDescriptor pfd = this.openDescriptor(ParcelFileDescriptor.MODE_READ_ONLY);
        // A failed open throws before the stream is built, so a returned stream always has a
        // descriptor.
        return new FileInputStream(pfd.getFileDescriptor());
    }

    @Override
    public OutputStream openOutputStream(long sz)
    {
        // Writing is not offered; callers get null rather than an exception.
        return null;
    }

    @Override
    public boolean renameTo(String name)
    {
        return false;
    }

    @Override
    public boolean setLastModified(long time, OutputStream stream)
    {
        return false;
    }
}
