package entries;

import java.util.ArrayList;

/** The entries of one folder. */
public final class EntryList extends ArrayList<FileEntry>
{
}
