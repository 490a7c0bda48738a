/*
 * Checks how FileItem derives its scheme from a path, builds children and parents, and keeps a
 * folder inside an archive apart from the archive's own path. The last part writes a remote item
 * into a Parcel and reads it back to check that nothing is lost.
 */
package fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileItemTest {

    @Test
    public void schemesPathsAndParcel() {
        FileItem dir = new FileItem("/sdcard/Download");
        // A plain absolute path gets the file scheme and counts as on disk, local and part of the
        // file system.
        assertEquals("file", dir.scheme);
        assertTrue(dir.isOnDisk() && dir.isLocal() && dir.isFileSystem());
        // The /SAF/ prefix selects the saf scheme, and a /uri/ path is not on disk.
        assertEquals("saf", new FileItem("/SAF/primary/Music").scheme);
        assertFalse(new FileItem("/uri/1/a.zip").isOnDisk());

        FileItem child = new FileItem("a.zip", dir);
        // A child joins its name onto the parent's path, and the parent comes back equal.
        assertEquals("/sdcard/Download/a.zip", child.path);
        assertEquals(dir, child.getParent());
        // The root has no parent.
        assertNull(new FileItem("/").getParent());
        assertEquals(Uri.fromFile(new File(child.path)), child.toUri());

        // Inside an archive the path stays the archive's, the folder moves in innerDir.
        FileItem inArc = new FileItem("docs", new FileItem("arch", child.path, "/"));
        assertEquals("/docs", inArc.innerDir);
        assertEquals("/sdcard/Download/a.zip/docs", inArc.getFullPath());
        assertEquals("docs", inArc.getName());
        // An entry inside an archive is local but not on disk, so toFile gives null.
        assertTrue(inArc.isLocal() && !inArc.isOnDisk() && inArc.toFile() == null);
        assertEquals("/", inArc.getParent().innerDir);
        // The parent of the archive's root is the folder holding the archive.
        assertEquals(dir, inArc.getParent().getParent());

        FileItem plugin = new FileItem("plglocal", "/x");
        // plglocal counts as a plugin that is not remote only.
        assertTrue(plugin.isPlugin() && !plugin.isRemoteOnly());

        // The third argument becomes entryId.
        FileItem remote = new FileItem("b.txt", new FileItem("plugin", "/docs"), "id7");
        remote.account = "acc";
        Parcel p = Parcel.obtain();
        p.writeParcelable(remote, 0);
        // The read position must go back to the start before the item can be read.
        p.setDataPosition(0);
        FileItem back = p.readParcelable(FileItem.class.getClassLoader());
        p.recycle();
        // The item read back equals the one written and keeps its id and its remote-only state.
        assertEquals(remote, back);
        assertEquals("id7", back.entryId);
        assertTrue(back.isRemoteOnly());
    }
}
