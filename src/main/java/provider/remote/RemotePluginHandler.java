/*
 * Connects content-provider-backed locations to the file system layer; most methods first check
 * that the item is a plugin item and otherwise decline with false or null. listDirectory and find
 * turn provider cursors into list entries or callback hits, while single-file details and size
 * totals are read through objects from ArchiveFile.of. getSpaceInfo asks the provider for used and
 * free space through a "disk" call. errorMessage is the one piece of state, written by
 * listDirectory and read back through getErrorMessage.
 */
package provider.remote;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.Bundle;

import common.ArchiveUtils;

import entries.EntryList;
import entries.FileEntry;
import entries.FileEntryList;

import fs.ArchiveFile;
import fs.ArchiveUtil;
import fs.ArchiveUtil.DiskStat;
import fs.ArchiveUtil.FileDetails;
import fs.FileItem;
import fs.FileSystem;

import provider.ProviderClient;
import provider.ProviderClient.RemoteDiskInfo;

import util.CancelSignal;
import util.PathUtil;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;

public final class RemotePluginHandler implements FileSystem {
    /**
     * String resource id from the last listing: 0 when entries were added, the empty-folder
     * message when none were, access denied when listing threw; other methods leave it unchanged.
     */
    public int errorMessage = 0;

    @Override
    public final int lookup(String name, FileItem dir) {
        return -1;
    }

    @Override
    public final FileEntryList refresh(FileEntryList fileEntryList) {
        return null;
    }

    @Override
    public final int getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public final boolean supports(FileItem file) {
        return file.isPlugin();
    }

    @Override
    public final boolean listDirectory(FileItem file, EntryList entryList, int flags) {
        if (!file.isPlugin()) {
            return false;
        }
        this.errorMessage = 0;
        entryList.clear();
        // ".." goes to index 0 only below the root, meaning a path longer than one character, and
        // only with flag 4.
        if (file.path.length() > 1 && ArchiveUtils.hasFlag(flags, 4)) {
            entryList.add(0, new FileEntry("..", (byte) 3));
        }
        // Count before the query, 0 or 1, so the emptiness check below ignores a ".." row.
        int entryCount = entryList.size();
        // Dot-prefixed names are skipped unless flag 32 is set; an empty name is kept because the
        // charAt test is guarded.
        boolean hideDotFiles = !ArchiveUtils.hasFlag(flags, 32);

        // Sent as the only selection argument: "1" normally, "3" when flag 1 is set.
        int listMode = 1;
        if (ArchiveUtils.hasFlag(flags, 1)) {
            listMode = 1 | 2;
        }

        try {
            Cursor query;
            ContentProviderClient client = ProviderClient.acquireClient(file);
            if (client != null) {
                try {
                    query = client.query(ProviderClient.getUri(file), ProviderClient.PROJECTION, "get=list", new String[]{String.valueOf(listMode)}, null);
                } catch (Exception e) {
                    query = null;
                } finally {
                    // The client is released as soon as query returns, before any rows are read.
                    ProviderClient.releaseClient(client);
                }
            } else {
                query = null;
            }

            if (query != null) {
                // The extra slot covers a ".." entry already in the list.
                entryList.ensureCapacity(query.getCount() + 1);
                while (query.moveToNext()) {
                    String name = query.getString(0);
                    if (hideDotFiles && !name.isEmpty() && name.charAt(0) == '.') {
                        continue;
                    }
                    // Type byte is 4 when column 3 equals 1 and -1 otherwise; column 1 becomes the
                    // entry id, and columns 4 and 2 the time and size.
                    entryList.add(new FileEntry(name, query.getString(1), (byte) (query.getInt(3) != 1 ? -1 : 4), (byte) 0, query.getLong(4), query.getLong(2)));
                }
                query.close();
            } else {
                // With no cursor, the provider's last error is shown if there is one, and the
                // count check below still sets the empty-folder message.
                String error = ProviderClient.getLastError(file);
                if (error != null) {
                    ZApp.showError(error);
                }
            }

            // A list holding only ".." counts as empty.
            if (entryList.size() <= entryCount) {
                this.errorMessage = R.string.MES_EMPTY_FOLDER;
            }
        } catch (Exception e) {
            // Rows added before the exception stay in the list.
            this.errorMessage = R.string.MES_ACCESS_DENIED;
            return false;
        }
        // The scheme is set only after a successful listing.
        file.setScheme("plugin");
        return true;
    }

    @Override
    public final FileDetails getInfo(FileItem file, CancelSignal cancelSignal) {
        if (!file.isPlugin()) {
            return null;
        }
        try {
            // A missing item gives null rather than empty details.
            ArchiveFile archiveFile = ArchiveFile.of(file);
            if (archiveFile.exists()) {
                FileDetails fileDetails = new FileDetails();
                fileDetails.isFile = archiveFile.isFile();
                fileDetails.modified = archiveFile.getDateModified();
                fileDetails.size = archiveFile.length();
                return fileDetails;
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    @Override
    public final FileDetails getTotalSize(FileItem file, String[] paths, CancelSignal cancelSignal) {
        if (!file.isPlugin()) {
            return null;
        }
        FileDetails details = new FileDetails();
        for (String path : paths) {
            // Each name is resolved under file; only length is added, so directories contribute
            // their own reported size and are not walked.
            FileItem child = new FileItem(path, file);
            ArchiveFile archiveFile = ArchiveFile.of(child);
            details.size += archiveFile.length();
        }
        return details;
    }

    @Override
    public final FileDetails getTotalSizeMulti(FileItem[] paths, String[] name, CancelSignal cancelSignal) {
        // Only the first item is checked; paths and name pair by index and name.length sets the
        // count, so paths needs at least that many elements.
        if (!paths[0].isPlugin()) {
            return null;
        }
        FileDetails details = new FileDetails();
        FileItem file;
        for (int i = 0; i < name.length; i++) {
            file = paths[i];
            String path = name[i];
            ArchiveFile archiveFile = ArchiveFile.of(new FileItem(path, file));
            details.size += archiveFile.length();
        }
        return details;
    }

    @Override
    public final int getFeatures(FileItem file) {
        // 32 is always set, 1 is added with capability 512 and 2 with capability 256; capabilities
        // holding both give 35.
        int caps = ProviderClient.getCapabilities(file);
        int flags = !ArchiveUtils.hasFlag(caps, 512) ? 32 : 33;
        if (ArchiveUtils.hasFlag(caps, 256)) {
            flags |= 2;
        }
        return flags;
    }

    @Override
    public final DiskStat getSpaceInfo(FileItem file) {
        if (!file.isPlugin()) {
            return null;
        }
        RemoteDiskInfo diskInfo = null;
        ContentProviderClient client = ProviderClient.acquireClient(file);
        if (client != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("_account", file.account);
                bundle.putParcelable("_uri", ProviderClient.getUri(file));
                // The reply counts only when _ret reads 0, which includes a reply without _ret
                // since getInt defaults to 0.
                Bundle call = client.call("disk", null, bundle);
                if (call != null && call.getInt("_ret") == 0) {
                    long used = call.getLong("_used");
                    long free = call.getLong("_free");
                    String fsType = call.getString("_fs_type");
                    diskInfo = new RemoteDiskInfo(fsType, used, free);
                }

            } catch (Exception ignored) {
            } finally {
                ProviderClient.releaseClient(client);
            }
        }
        if (diskInfo != null) {
            // The total is derived from the two reported values: used 3000 plus free 1000 gives
            // total 4000, returned with free 1000.
            long diskTotal = diskInfo.used + diskInfo.free;
            String name = diskInfo.fsType;
            if (name == null) {
                // Used when the provider reports no file system type.
                name = "Remote";
            }
            // With used 3000 and free 1000 from the provider, this returns free 1000 and total
            // 4000.
            return new DiskStat(name, diskInfo.free, diskTotal);
        }
        return null;
    }

    @Override
    public final boolean find(FileItem root, String query, int[] types, int options, final ArchiveUtil.FindCallback callback, final CancelSignal cancelSignal) {
        if (!root.isPlugin()) {
            return false;
        }
        try {
            ContentProviderClient client = ProviderClient.acquireClient(root);
            Cursor cursor;
            if (client != null) {
                try {
                    // The search text is the only selection argument; column 5 of each row holds
                    // the hit's parent path.
                    cursor = client.query(ProviderClient.getUri(root), ProviderClient.SEARCH_PROJECTION, "get=search", new String[]{query}, null);
                } catch (Exception e) {
                    cursor = null;
                } finally {
                    ProviderClient.releaseClient(client);
                }
            } else {
                cursor = null;
            }
            if (cursor != null) {
                // A new parent item is built only when a hit's parent path differs from the
                // current one, so consecutive hits in one folder share the same object.
                FileItem parentItem = new FileItem(root);
                while (cursor.moveToNext()) {
                    // Checked before each row; cancelling closes the cursor and reports false.
                    if (cancelSignal != null && cancelSignal.isCancelled()) {
                        cursor.close();
                        return false;
                    }
                    String name = cursor.getString(0);
                    if (ArchiveUtil.matchesFilter(name, types)) {
                        FileDetails fileDetails = new FileDetails();
                        // Here a hit is a file only when column 3 is 0.
                        fileDetails.isFile = cursor.getInt(3) == 0;
                        fileDetails.modified = cursor.getLong(4);
                        fileDetails.size = cursor.getLong(2);
                        String id = cursor.getString(1);
                        String parentPath = cursor.getString(5);
                        // An empty parent path reports the hit directly under root.
                        if (PathUtil.isEmpty(parentPath)) {
                            callback.onFound(fileDetails, root, name, id);
                        } else {
                            if (!parentItem.path.equals(parentPath)) {
                                parentItem = new FileItem(root);
                                parentItem.setPath(parentPath);
                            }
                            callback.onFound(fileDetails, parentItem, name, id);
                        }
                    }
                }
                cursor.close();
            } else {
                String error = ProviderClient.getLastError(root);
                if (error != null) {
                    ZApp.showError(error);
                }
            }
            // Also true when the cursor was null and only an error was shown.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
