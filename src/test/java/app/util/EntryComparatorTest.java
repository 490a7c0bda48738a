/*
 * Sorts mixed file and folder entries with EntryComparator under three keys, with and without the
 * reverse flag, then with NameComparator in mode 0. The parent link ".." stays first throughout.
 * Folders come before files for EntryComparator and after them for NameComparator. Names
 * containing numbers compare by value, so b2 comes before b10.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import entries.FileEntry;
import entries.ParentedFileEntry;
import fs.FileItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EntryComparatorTest {

    private static String names(List<FileEntry> list) {
        StringBuilder sb = new StringBuilder();
        for (FileEntry e : list)
            sb.append(e.name).append(' ');
        return sb.toString().trim();
    }

    private static ParentedFileEntry dir(String name, String title) {
        // Type 4 marks a folder, and the title is stored in the entry's info, which NameComparator
        // reads.
        ParentedFileEntry e = new ParentedFileEntry(new FileItem("/"), name, null, (byte) 4, 0L, 0L);
        e.info = new ParentedFileEntry.Info();
        e.info.title = title;
        return e;
    }

    @Test
    public void foldersFirstParentLinkFirstReverseOnlyOnKey() {
        List<FileEntry> list = new ArrayList<>(Arrays.asList(
                new FileEntry("b10.txt", (byte) -1, (byte) 0, 1L, 30L),
                new FileEntry("zdir", (byte) 4, (byte) 0, 9L, 0L),
                new FileEntry("b2.txt", (byte) -1, (byte) 0, 2L, 30L),
                new FileEntry("adir", (byte) 4, (byte) 0, 5L, 0L),
                new FileEntry("..", (byte) 3),
                new FileEntry("c.txt", (byte) -1, (byte) 0, 3L, 10L)));

        list.sort(new EntryComparator(2, false));
        // Key 2 in ascending order sorts by name, putting the parent link, then folders, then
        // files.
        assertEquals(".. adir zdir b2.txt b10.txt c.txt", names(list));
        // By size, reversed: folders stay first by name, equal sizes by ascending name.
        list.sort(new EntryComparator(4, true));
        assertEquals(".. adir zdir b2.txt b10.txt c.txt", names(list));
        // Key 0 reversed orders by the fourth constructor value: 9 then 5 for the folders, 3, 2, 1
        // for the files.
        list.sort(new EntryComparator(0, true));
        assertEquals(".. zdir adir c.txt b2.txt b10.txt", names(list));

        // NameComparator mode 0: folders after files, folders by title.
        List<FileEntry> named = new ArrayList<>(Arrays.asList(
                dir("d1", "Zeta"), new FileEntry("f", (byte) -1), dir("d2", "alpha")));
        named.sort(new NameComparator(0));
        // "alpha" sorting before "Zeta" shows that the title comparison ignores case.
        assertEquals("f d2 d1", names(named));
    }
}
