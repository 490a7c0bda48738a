/*
 * Exposes one entry of a content-provider-backed location as an ArchiveFile. Metadata comes lazily
 * from a "get=file" query in loadInfo and is cached in info, which every attribute getter reads,
 * so one query serves exists, length, isDirectory and isFile. listFiles reads a "get=list" query
 * and gives each child its row as ready-made info, so children make no query of their own. Changes
 * such as delete, mkdir and renameTo are provider calls whose reply must carry _ret 0. Methods
 * that talk to the provider acquire a client, make one request and release it in finally, except
 * the stream openers, which hand the client to the returned stream and release it only when no
 * stream is made.
 */
package provider.remote;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import common.ArchiveUtils;

import fs.ArchiveFile;
import fs.FileItem;

import provider.ProviderClient;
import provider.ProviderClient.RemoteFileInfo;
import provider.RemoteInputStream;
import provider.RemoteOutputStream;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RemoteFile extends ArchiveFile {
    /**
     * Cached metadata, null until a constructor supplies it or loadInfo finds a row; nothing in
     * this class resets it, so values stay as first loaded even after delete or renameTo.
     */
    public ProviderClient.RemoteFileInfo info = null;

    public RemoteFile(FileItem path) {
        super(path);
    }

    /**
     * Used by listFiles so the child starts with its listing row and loadInfo skips the provider
     * query.
     */
    public RemoteFile(FileItem path, ProviderClient.RemoteFileInfo info) {
        super(path);
        this.info = info;
    }

    /**
     * Queries only while info is null; no client, a null cursor, an empty cursor or any exception
     * leaves info null, so the next call queries again, while a found row is cached for good.
     */
    public final boolean loadInfo() {
        if (info == null) {
            ContentProviderClient client = ProviderClient.acquireClient(this.item);
            RemoteFileInfo loaded = null;
            if (client != null) {
                try {
                    // Columns are read by index: 0 name, 1 id, 2 size, 3 directory flag, 4
                    // modification time; only the first row is used.
                    Cursor query = client.query(ProviderClient.getUri(this.item), ProviderClient.PROJECTION, "get=file", null, null);
                    if (query != null) {
                        RemoteFileInfo found = null;
                        if (query.moveToNext()) {
                            found = new RemoteFileInfo();
                            found.name = query.getString(0);
                            found.id = query.getString(1);
                            // Only exactly 1 marks a directory; any other value makes the entry a
                            // file.
                            found.isDirectory = query.getInt(3) == 1;
                            found.lastModified = query.getLong(4);
                            found.size = query.getLong(2);
                        }
                        query.close();
                        // Assigned only after the cursor is read, so an exception while reading
                        // rows leaves loaded null.
                        loaded = found;
                    }
                } catch (Exception ignored) {
                } finally {
                    ProviderClient.releaseClient(client);
                }
            }
            // Also writes null when nothing was found, which keeps later calls retrying.
            info = loaded;
        }
        return info != null;
    }

    @Override
    public boolean copyTo(FileItem outPath) {
        // Copies only within the same plugin account; any other destination returns false without
        // reaching the provider, and isPlugin is tested first so account is compared only for
        // plugin items.
        return outPath.isPlugin() && outPath.account.equals(this.item.account)
                && ProviderClient.copyOrMove(this.item, outPath, false);
    }

    @Override
    public boolean delete() {
        Bundle bundle;
        ContentProviderClient client = ProviderClient.acquireClient(this.item);
        if (client != null) {
            try {
                Bundle args = new Bundle();
                args.putString("_account", this.item.account);
                args.putParcelable("_uri", ProviderClient.getUri(this.item));
                // The "remove" call carries the account and URI; success needs a reply whose _ret
                // is 0, and since Bundle.getInt defaults to 0, a reply without _ret also counts as
                // success, while no reply, no client or an exception gives false.
                bundle = client.call("remove", null, args);
                if (bundle == null || bundle.getInt("_ret") != 0)
                    return false;
                else return true;
            } catch (Exception ignored) {
            } finally {
                ProviderClient.releaseClient(client);
            }
        }
        return false;
    }

    @Override
    public boolean exists() {
        // An entry whose query fails reports false here even if it exists on the provider side.
        return loadInfo();
    }

    @Override
    public boolean mkdirs(String path) {
        // Nested creation is not offered; single-level mkdir goes through a provider call instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setLastModified(long time, OutputStream written) {
        return false;
    }

    @Override
    public String getLastError() {
        return ProviderClient.getLastError(this.item);
    }

    @Override
    public long getDateModified() {
        // A missing item reports 0 here and in length rather than throwing.
        return loadInfo() ? info.lastModified : 0;
    }

    @Override
    public long length() {
        return loadInfo() ? info.size : 0;
    }

    @Override
    public boolean isDirectory() {
        // When metadata can't be loaded, both isDirectory and isFile return false.
        return loadInfo() && info.isDirectory;
    }

    @Override
    public boolean isFile() {
        return loadInfo() && !info.isDirectory;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public ArchiveFile[] listFiles() {
        // Any failure while querying yields an empty array rather than null.
        ContentProviderClient client = ProviderClient.acquireClient(this.item);
        List<RemoteFileInfo> list = null;
        if (client != null) {
            ArrayList<RemoteFileInfo> arrayList = new ArrayList<>(0);
            try {
                Cursor query = client.query(ProviderClient.getUri(this.item), ProviderClient.PROJECTION, "get=list", null, null);
                if (query != null) {
                    arrayList.ensureCapacity(query.getCount());
                    while (query.moveToNext()) {
                        RemoteFileInfo remoteFileInfo = new RemoteFileInfo();
                        remoteFileInfo.name = query.getString(0);
                        remoteFileInfo.id = query.getString(1);
                        remoteFileInfo.isDirectory = query.getInt(3) == 1;
                        remoteFileInfo.lastModified = query.getLong(4);
                        remoteFileInfo.size = query.getLong(2);
                        arrayList.add(remoteFileInfo);
                    }
                    query.close();
                }
                // Set only after the whole cursor is read, so an exception midway drops the
                // partial rows and an empty array is returned.
                list = arrayList;
            } catch (Exception ignored) {
            } finally {
                ProviderClient.releaseClient(client);
            }
        }
        if (list == null) {
            return new ArchiveFile[0];
        }
        ArchiveFile[] fileArr = new ArchiveFile[list.size()];
        Iterator<RemoteFileInfo> it = list.iterator();
        int i = 0;
        while (it.hasNext()) {
            RemoteFileInfo childInfo = it.next();
            // Each child is nested under this item, keeps the provider id as entryId and carries
            // its row as info.
            FileItem path = new FileItem(childInfo.name, this.item);
            path.entryId = childInfo.id;
            fileArr[i] = new RemoteFile(path, childInfo);
            i++;
        }
        return fileArr;
    }

    @Override
    public FileItem createChild(String entryName) {
        return null;
    }

    @Override
    public boolean hasChild(String child) {
        return false;
    }

    @Override
    public boolean mkdir(String name) {
        Bundle bundle;
        ContentProviderClient client = ProviderClient.acquireClient(this.item);
        if (client != null) {
            try {
                Bundle args = new Bundle();
                args.putString("_account", this.item.account);
                args.putParcelable("_uri", ProviderClient.getUri(this.item));
                args.putString("_name", name);
                // This item is the parent; the new name travels in _name, and the reply is judged
                // as in delete.
                bundle = client.call("mkdir", null, args);
                if (bundle == null || bundle.getInt("_ret") != 0)
                    return false;
                else return true;
            } catch (Exception ignored) {
            } finally {
                ProviderClient.releaseClient(client);
            }
        }
        return false;
    }

    @Override
    public boolean moveTo(FileItem outPath) {
        // Same account rule as copyTo; the final true selects a move.
        return outPath.isPlugin() && outPath.account.equals(this.item.account)
                && ProviderClient.copyOrMove(this.item, outPath, true);
    }

    @Override
    public ParcelFileDescriptor openDescriptor(int mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd;
        // When this flag test passes, the file is opened with "rt" and every failure leaves pfd
        // null, which ends in FileNotFoundException below.
        if (ArchiveUtils.hasFlag(mode, 36864)) {
            ContentProviderClient client = ProviderClient.acquireClient(this.item);
            pfd = null;
            if (client != null) {
                try {
                    pfd = client.openFile(ProviderClient.getUri(this.item), "rt");
                } catch (Exception ignored) {
                } finally {
                    ProviderClient.releaseClient(client);
                }
            }
        } else {
            // MODE_READ_WRITE contains the MODE_WRITE_ONLY bits, so it is tested first and opens
            // with "rw"; write-only requests open with "w".
            boolean isWriteable = (mode & ParcelFileDescriptor.MODE_WRITE_ONLY) == ParcelFileDescriptor.MODE_WRITE_ONLY;
            ContentProviderClient client = ProviderClient.acquireClient(this.item);
            // Unlike the first branch, a missing client throws at once.
            if (client == null) {
                throw new FileNotFoundException();
            }
            try {
                pfd = client.openFile(ProviderClient.getUri(this.item), (mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE ? "rw" : isWriteable ? "w" : "r");
            } catch (RemoteException e) {
                throw new FileNotFoundException();
            } finally {
                ProviderClient.releaseClient(client);
            }
        }
        // Also covers a provider that returns null instead of throwing.
        if (pfd == null) {
            throw new FileNotFoundException();
        }
        return pfd;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        // Read before the client is acquired, so on a first call loadInfo may query with a
        // separate client; unknown metadata passes size 0 to the stream.
        long size = length();
        ContentProviderClient contentProviderClient = ProviderClient.acquireClient(item);
        RemoteInputStream remoteInputStream = null;
        if (contentProviderClient != null) {
            try {
                ParcelFileDescriptor pfd = contentProviderClient.openFile(ProviderClient.getUri(item), "r");
                if (pfd != null) {
                    // The client is not released on success; it is handed to the stream together
                    // with the descriptor.
                    remoteInputStream = new RemoteInputStream(contentProviderClient, item, pfd, size);
                }
            } catch (Exception e) {
            }
            if (remoteInputStream == null) {
                ProviderClient.releaseClient(contentProviderClient);
            }
        }
        if (remoteInputStream != null) {
            return remoteInputStream;
        } else {
            throw new FileNotFoundException();
        }
    }

    @Override
    public OutputStream openOutputStream(long size) throws FileNotFoundException {
        ContentProviderClient contentProviderClient = ProviderClient.acquireClient(item);
        RemoteOutputStream remoteOutputStream = null;
        if (contentProviderClient != null) {
            try {
                String s = "w";
                // A positive size is appended to the mode, so size 4096 opens with "w4096"; zero
                // or a negative size opens with plain "w".
                if (size > 0) {
                    s += size;
                }

                ParcelFileDescriptor pfd = contentProviderClient.openFile(ProviderClient.getUri(item), s);
                if (pfd != null) {
                    remoteOutputStream = new RemoteOutputStream(contentProviderClient, item, pfd);
                }
            } catch (Exception e) {
            }
            if (remoteOutputStream == null) {
                ProviderClient.releaseClient(contentProviderClient);
            }
        }
        if (remoteOutputStream != null) {
            return remoteOutputStream;
        } else {
            throw new FileNotFoundException();
        }
    }

    @Override
    public boolean renameTo(String newName) {
        Bundle bundle;
        ContentProviderClient client = ProviderClient.acquireClient(this.item);
        if (client != null) {
            try {
                Bundle args = new Bundle();
                args.putString("_account", this.item.account);
                args.putParcelable("_uri", ProviderClient.getUri(this.item));
                args.putString("_name", newName);
                // The new name goes in _name; the reply is judged as in delete.
                bundle = client.call("rename", null, args);
                if (bundle == null || bundle.getInt("_ret") != 0)
                    return false;
                else return true;
            } catch (Exception ignored) {
            } finally {
                ProviderClient.releaseClient(client);
            }
        }
        return false;
    }
}
