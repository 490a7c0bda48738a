/*
 * Orders FileEntry items by one of seven sort modes chosen at construction, with a direction
 * factor applied to the main key. In every mode directories come before files, and in all modes
 * except 1 a parent link sorts ahead of the other directories. Paired modes share a key: time (0,
 * 1), name (2, 3), size (4, 5) and extension (6, default). The even modes compare names with
 * ArchiveUtils.compareNames, and the others use case-insensitive String comparison. compare()
 * casts its arguments and delegates to compareEntries.
 */
package app.util;

import java.util.Comparator;

import common.ArchiveUtils;
import entries.FileEntry;

public final class EntryComparator implements Comparator {

    public final int sortMode;
    /**
     * This is 1 for ascending and -1 when reversed. It multiplies only the main key's result, so
     * name tie-breaks stay ascending in both directions.
     */
    public final int order;

    public EntryComparator(int sortMode, boolean sortReverse) {
        this.sortMode = sortMode;
        order = !sortReverse ? 1 : -1;
    }

    /**
     * Returns -1 when l goes first and 1 when r goes first.
     */
    public int compareEntries(FileEntry l, FileEntry r) {
        final int left = -1;
        final int right = 1;
        final int o = order;

        switch (sortMode) {
            case 0: {
                if (l.isDirectory()) {
                    if (!r.isDirectory() || l.isParentLink()) {
                        return left;
                    }
                    if (r.isParentLink()) {
                        return right;
                    }
                } else {
                    if (r.isDirectory()) {
                        return right;
                    }
                }
                // Worked example: with order 1, l time 200 and r time 100 give 1, so the older
                // entry comes first; with sortReverse the result is -1 and the newer one leads.
                final long lv = l.getTime();
                final long rv = r.getTime();
                if (lv == rv) {
                    return ArchiveUtils.compareNames(l.name, r.name);
                }
                if (lv > rv) {
                    return o;
                } else {
                    return -o;
                }
            }

            // Same as mode 0 but without the parent-link rule, and ties are broken by
            // case-insensitive name.
            case 1: {
                if (l.isDirectory()) {
                    if (!r.isDirectory()) {
                        return left;
                    }
                } else {
                    if (r.isDirectory()) {
                        return right;
                    }
                }
                final long lv = l.getTime();
                final long rv = r.getTime();
                if (lv == rv) {
                    return l.name.compareToIgnoreCase(r.name);
                }
                if (lv > rv) {
                    return o;
                } else {
                    return -o;
                }
            }

            case 2: {
                if (l.isDirectory()) {
                    if (!r.isDirectory() || l.isParentLink()) {
                        return left;
                    }
                    if (r.isParentLink()) {
                        return right;
                    }
                } else {
                    if (r.isDirectory()) {
                        return right;
                    }
                }
                // The name is the main key here, so reversing flips the order within the directory
                // group and within the file group, never between them.
                return ArchiveUtils.compareNames(l.name, r.name) * o;
            }

            case 3: {
                if (l.isDirectory()) {
                    if (!r.isDirectory() || l.isParentLink()) {
                        return left;
                    }
                    if (r.isParentLink()) {
                        return right;
                    }
                } else {
                    if (r.isDirectory()) {
                        return right;
                    }
                }
                return l.name.compareToIgnoreCase(r.name) * o;
            }

            // Sizes are compared only between two files, and two ordinary directories compare by
            // name ascending whatever the direction. The final return right covers a file against
            // a directory and a directory against a parent link.
            case 4: {
                if (l.isDirectory()) {
                    if (!r.isDirectory() || l.isParentLink()) {
                        return left;
                    }
                    // directories are ordered by name only
                    if (!r.isParentLink()) {
                        return ArchiveUtils.compareNames(l.name, r.name);
                    }
                } else if (!r.isDirectory()) {
                    final long ls = l.size;
                    final long rs = r.size;
                    if (ls == rs) {
                        return ArchiveUtils.compareNames(l.name, r.name);
                    }
                    // For example, sizes 10 and 20 with order 1 return -1, so the smaller file
                    // comes first.
                    if (ls > rs) {
                        return o;
                    } else {
                        return -o;
                    }
                }
                return right;
            }

            case 5: {
                if (l.isDirectory()) {
                    if (!r.isDirectory() || l.isParentLink()) {
                        return left;
                    }
                    // directories are ordered by name only
                    if (!r.isParentLink()) {
                        return l.name.compareToIgnoreCase(r.name);
                    }
                } else if (!r.isDirectory()) {
                    final long ls = l.size;
                    final long rs = r.size;
                    if (ls == rs) {
                        return l.name.compareToIgnoreCase(r.name);
                    }
                    if (ls > rs) {
                        return o;
                    } else {
                        return -o;
                    }
                }
                return right;
            }

            case 6: {
                if (l.isDirectory()) {
                    if (!r.isDirectory() || l.isParentLink()) {
                        return left;
                    }
                    if (!r.isParentLink()) {
                        return ArchiveUtils.compareNames(l.name, r.name);
                    }
                } else if (!r.isDirectory()) {
                    // Extensions from ArchiveUtils.getExtension compare case-sensitively and take
                    // the direction factor; equal extensions fall back to ascending full-name
                    // order.
                    final String lext = ArchiveUtils.getExtension(l.name);
                    final String rext = ArchiveUtils.getExtension(r.name);
                    int x = lext.compareTo(rext) * o;
                    if (x == 0) {
                        x = ArchiveUtils.compareNames(l.name, r.name);
                    }
                    return x;
                }
                return right;
            }

            // Any mode outside 0 to 6 lands here and behaves like mode 6 with case-insensitive
            // names.
            default: {
                if (l.isDirectory()) {
                    if (!r.isDirectory() || l.isParentLink()) {
                        return left;
                    }
                    if (!r.isParentLink()) {
                        return l.name.compareToIgnoreCase(r.name);
                    }
                } else if (!r.isDirectory()) {
                    final String lext = ArchiveUtils.getExtension(l.name);
                    final String rext = ArchiveUtils.getExtension(r.name);
                    int x = lext.compareTo(rext) * o;
                    if (x == 0) {
                        x = l.name.compareToIgnoreCase(r.name);
                    }
                    return x;
                }
                return right;
            }
        }
    }

    @Override
    public int compare(Object a, Object b) {
        // Both arguments are cast, so sorting anything other than FileEntry throws
        // ClassCastException.
        return compareEntries((FileEntry) a, (FileEntry) b);
    }
}
