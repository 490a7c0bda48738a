/*
 * Sorts either file entries by directory title or plain name strings, depending on the mode fixed
 * at construction.
 */
package app.util;

import java.util.Comparator;

import common.ArchiveUtils;
import entries.FileEntry;
import entries.ParentedFileEntry;

/**
 * Mode 0 sorts FileEntry items, and every directory must be a ParentedFileEntry or the cast throws. Any
 * other mode sorts plain Strings.
 */
public final class NameComparator implements Comparator {

    public final int mode;

    public NameComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 0:
                FileEntry l = (FileEntry) a;
                FileEntry r = (FileEntry) b;
                int x;
                // Here files come before directories: a directory against a file returns 1, and a
                // file against a directory returns -1.
                if (l.isDirectory()) {
                    if (r.isDirectory()) {
                        // Two directories compare by info.title ignoring case, then by entry name
                        // when the titles match.
                        x = ((ParentedFileEntry) l).info.title.compareToIgnoreCase(((ParentedFileEntry) r).info.title);
                        if (x == 0) {
                            x = l.name.compareToIgnoreCase(r.name);
                        }
                    } else {
                        x = 1;
                    }
                } else {
                    if (r.isDirectory()) {
                        x = -1;
                    } else {
                        x = l.name.compareToIgnoreCase(r.name);
                    }
                }
                return x;
            default:
                return ArchiveUtils.compareNames((String) a, (String) b);
        }
    }
}
