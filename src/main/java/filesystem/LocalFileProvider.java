/*
 * Lists a local directory into an EntryList for the file browser. On Android 11 and later it also
 * chooses an access mode from the split path, may redirect to a mount path, or rewrites the root
 * to a document-provider item. Names come from File.list or a fallback reader. Each name is then
 * checked with lstat/stat to build file or folder entries, and messageId reports an empty folder
 * or denied access. The other methods filter entries that no longer exist, add octal permission
 * digits to file details, and report free and total space through statvfs.
 */
package filesystem;

import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructStatVfs;

import entries.EntryList;
import entries.FileEntry;
import entries.ParentedFileEntry;
import entries.FileEntryList;

import fs.ArchiveUtil.DiskStat;
import fs.ArchiveUtil.FileDetails;
import fs.FileItem;

import common.ArchiveUtils;

import storage.PathParser;
import storage.ProviderUtils;

import settings.Settings;
import external.ExternalPaths;
import access.AccessHelper;
import ui.AppStorage;
import util.CancelSignal;

import java.io.File;

import ru.dornezo.zarchiver.R;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;

public final class LocalFileProvider extends FileSystemProvider
{

    @Override
    public final boolean listDirectory(FileItem root, EntryList outItems, int flags)
    {
        // The message is reset so that one from a previous listing does not linger.
        messageId = 0;
        File dir = root.toFile();
        if (dir == null)
            return false;
        String rootPath = dir.getAbsolutePath();
        String[] parts;
        // 0 - plain path, 1 - Android dir without direct access, 2 - Android dir on API 33+,
        // 3 - other dir on a storage volume, 10 - option 67108864 set, 11 - redirected to mount point
        int mode;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (parts = PathParser.split(rootPath)) != null )
        {
            // Only exact matches of these two subpaths count, not folders below them.
            boolean androidDir = "Android/data".equals(parts[2]) || "Android/obb".equals(parts[2]);
            if( Settings.hasFlag(67108864) )
                mode = 10;
            else if( ExternalPaths.isAccessible(parts) )
            {
                dir = new File(ExternalPaths.toRealPath(rootPath, parts[2]));
                mode = 11;
            }
            else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && androidDir )
            {
                // On API 33+, Android/data always gets mode 2, while Android/obb gets it only when
                // AccessHelper reports availability.
                if( !"Android/obb".equals(parts[2]) || AccessHelper.isAvailable() )
                    mode = 2;
                else
                    mode = 1;
            }
            else
            {
                String documentPath = SAF.toDocumentPath(parts[2]);
                ProviderUtils.VolumeInfo signatureInfo = ProviderUtils.findByRoot(parts[0]);
                // When the volume grants document access to this path, root is rewritten to that
                // item's path and scheme and false is returned, leaving outItems untouched.
                if (signatureInfo != null && signatureInfo.hasAccess(documentPath))
                {
                    FileItem item = SAF.findItem(signatureInfo.getRoot(), documentPath, true, false);
                    if (item != null)
                    {
                        root.setPath(item.path);
                        root.setScheme(item.scheme);
                        return false;
                    }
                }
                mode = androidDir ? 1 : 3;
            }
        }
        else
            mode = 0;

        // Mode 2 continues even when File does not see a directory, because its names can come
        // from DirectoryReader below.
        if( !dir.isDirectory() && mode != 2 )
            return false;

        outItems.clear();
        try
        {
            String[] list = dir.list();
            if( mode == 2 )
            {
                boolean fullLock = true;
                if( list != null )
                {
                    for( String s : list )
                    {
                        // The list counts as locked when it is null or holds only ".", "..", or
                        // this app's own package folder.
                        if( !(".".equals(s) || "..".equals(s) || "ru.dornezo.zarchiver".equals(s)) )
                        {
                            fullLock = false;
                            break;
                        }
                    }
                }

                if( fullLock )
                    list = DirectoryReader.listNames(rootPath, rootPath.startsWith(ProviderUtils.getPrimary().rootPath));
            }

            // With no names, flag 2 decides the outcome: without it the call fails; with it, the
            // call succeeds with at most a ".." entry and an access-denied message, and the scheme
            // is left unchanged.
            if( list == null )
            {
                if( !ArchiveUtils.hasFlag( flags, 2 ) )
                    return false;

                if( !"/".equals(rootPath) )
                {
                    if( ArchiveUtils.hasFlag( flags, 4 ) )
                        outItems.add( 0, new FileEntry("..", (byte)3) );
                }

                messageId = R.string.MES_ACCESS_DENIED;
                return true;
            }

            String path = ArchiveUtils.addTrailingSlash( dir.getAbsolutePath() );
            // Folder labels are computed on the path with the mount prefix removed, so redirected
            // mode-11 paths get the same labels.
            byte context = folderContext(rootPath.replace(ExternalPaths.mountPrefix, ""), false);
            boolean skipHidden = !ArchiveUtils.hasFlag( flags, 32 );
            byte label;
            int cnt = list.length + 1;
            outItems.ensureCapacity(cnt);
            // path ends with '/', so "/" gives index 0 and gets no "..", while "/a/" gives index 2
            // and gets one.
            if( path.lastIndexOf('/') > 1 )
            {
                if( ArchiveUtils.hasFlag( flags, 4 ) )
                    outItems.add( 0, new FileEntry("..", (byte)3) );
            }
            long size;
            // cnt is the baseline after the optional "..", and outItems.size() <= cnt later means
            // that no real entry was added.
            cnt = outItems.size();
            StructStat st;
            String fullname;

            boolean needLmode = !ArchiveUtils.hasFlag( flags, 2 );
            // stays set while no regular file was found
            boolean checkAccess = needLmode;
            boolean statFailed = false;
            for( String item : list )
            {
                if( item.isEmpty() )
                    continue;

                if( skipHidden )
                {
                    if( item.charAt(0) == '.' )
                        continue; // skip hidden
                }

                boolean link;

                try
                {
                    fullname = path + item;
                    // lstat detects a symlink, and stat then follows it; a broken link throws here
                    // like any other stat failure.
                    st = Os.lstat(fullname);
                    if( OsConstants.S_ISLNK(st.st_mode) )
                    {
                        st = Os.stat(fullname);
                        link = true;
                    }
                    else
                        link = false;
                }
                catch ( ErrnoException ee )
                {
                    // With flag 2 set, failed entries are skipped silently. Otherwise mode 10, or
                    // mode 0 on a root-only path, fails the whole listing.
                    if( !needLmode )
                        continue;

                    if( mode == 10 || (mode == 0 && Settings.needsRoot(rootPath)) )
                        return false;

                    // Mode 2 keeps the name as a folder with label 126, mtime -1 and size 0. Mode
                    // 3, and mode 1 below API 33, discard the list and report denial.
                    if( mode == 2 )
                        outItems.add(new FileEntry(item, (byte)4, (byte)126, -1L, 0L));
                    else if( (mode == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) || mode == 3 )
                    {
                        outItems.clear();
                        messageId = R.string.MES_ACCESS_DENIED;
                        return true;
                    }
                    else
                    {
                        // For remaining modes, the first failure switches off this handling, so
                        // later failures are skipped and the result is marked stat-failed.
                        needLmode = false;
                        statFailed = true;
                    }
                    continue;
                }

                // A size of -2 remains only for symlinks, whose size is not taken; folders get 0
                // and files get st_size, and mtime seconds are scaled to milliseconds.
                size = -2L;
                if( OsConstants.S_ISDIR(st.st_mode) )
                {
                    // A label from the name within the folder context takes priority, with the
                    // full path as the fallback.
                    label = labelOfName( item, context );
                    if( label == 0 )
                        label = labelOfPath(fullname);

                    if( !link )
                        size = 0;
                    outItems.add(new FileEntry(item, (byte)4, label, st.st_mtime*1000L, size));
                }
                else
                {
                    if( !link )
                        size = st.st_size;
                    checkAccess = false;
                    outItems.add(new FileEntry(item, (byte)-1, (byte)0, st.st_mtime*1000L, size));
                }
            }

            // If no regular file was seen and flag 2 is unset, the result is discarded as access
            // denied on API 33+, or on API 30-32 without write access, unless the app has
            // all-files access.
            if( checkAccess && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !AppStorage.hasWriteAccess(ZApp.appContext))) && !Environment.isExternalStorageManager() )
            {
                outItems.clear();
                messageId = R.string.MES_ACCESS_DENIED;
            }
            else if( outItems.size() <= cnt )
                messageId = (statFailed) ? R.string.MES_ACCESS_DENIED: R.string.MES_EMPTY_FOLDER;
            else if( mode == 11 )
                root.setPath(dir.getAbsolutePath());
        }
        catch( Exception ignored )
        {
            return false;
        }
        // The scheme is set to "file" only on these normal success paths.
        root.setScheme("file");
        return true;
    }

    /**
     * Every item must be a ParentedFileEntry. The order is kept, and an entry is dropped when its
     * parent path plus "/" plus name fails an existence check or throws.
     */
    @Override
    public final FileEntryList refresh(FileEntryList items)
    {
        FileEntryList outList = new FileEntryList(items.size());
        for( FileEntry item: items )
        {
            ParentedFileEntry cand = (ParentedFileEntry)item;
            String path = cand.parent.path + "/" + cand.name;
            try
            {
                if( android.system.Os.access(path, OsConstants.F_OK) )
                    outList.append(cand);
            }
            catch( ErrnoException ignored ) { }
        }
        return outList;
    }

    /**
     * Folds the low nine mode bits into decimal digits: mode 0100755 gives 5, then 5*10, then
     * 7*100, so permissions becomes 755. A failed stat leaves the parent's details as they are.
     */
    @Override
    public final FileDetails getInfo(FileItem item, CancelSignal cancel)
    {
        FileDetails ret = super.getInfo(item, cancel);
        if( ret != null && item != null )
        {
            try
            {
                StructStat st = Os.stat(item.path);
                if( st != null )
                {
                    int num = 0;
                    int mode = st.st_mode;
                    int p = 1;
                    for( int i = 0; i < 3; i++, p *= 10, mode /= 8 )
                        num += p*(mode%8);
                    ret.permissions = num;
                }
            }
            catch( Exception ignored ) { }
        }
        return ret;
    }

    /**
     * Free space is f_bavail*f_bsize, the blocks available to unprivileged users, and total is
     * f_blocks*f_bsize. Null is returned for archives, non-local items or any failure.
     */
    @Override
    public final DiskStat getSpaceInfo(FileItem item)
    {
        if( item.isLocal() && !item.isArchive() ) {
            try {
                StructStatVfs stat = android.system.Os.statvfs(item.getFullPath());
                return new DiskStat("Local", stat.f_bavail*stat.f_bsize, stat.f_blocks*stat.f_bsize);
            }
            catch( Exception ignored ) { }
        }
        return null;
    }
}
