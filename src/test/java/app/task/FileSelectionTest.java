/*
 * Round-trips a FileSelection through a Parcel. The check is that every entry keeps its own parent
 * folder, name, type and size, and that the index array decides order. After reading, selection
 * position 0 is list entry 1 (y under /SAF/primary/b), and the entries come back in selection
 * order.
 */
package app.task;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import entries.ParentedFileEntry;
import entries.FileEntryList;
import fs.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSelectionTest {

    @Test
    public void parcelKeepsPerEntryParentsAndSizes() throws Exception {
        FileEntryList list = new FileEntryList(2);
        list.append(new ParentedFileEntry(new FileItem("/a"), "x.txt", null, (byte) -1, 5L, 100L));
        list.append(new ParentedFileEntry(new FileItem("/SAF/primary/b"), "y", null, (byte) 4, 0L, 200L));
        FileSelection sel = new FileSelection(new int[]{1, 0}, list);

        Parcel p = Parcel.obtain();
        sel.writeToParcel(p, 0);
        // Rewinding to the start is needed before the creator can read back what was written.
        p.setDataPosition(0);
        FileSelection back = FileSelection.CREATOR.createFromParcel(p);
        p.recycle();

        assertEquals(new FileItem("/SAF/primary/b/y"), back.getRootHandle(0));
        assertEquals("x.txt", back.getName(1));
        assertEquals(5L, back.entries.get(1).size);
        assertEquals(4, back.entries.get(0).getType());
    }
}
