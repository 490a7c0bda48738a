/*
 * Holds a set of selected entries together with the parent location or locations they belong to.
 * It can be built from an indexed listing, from FileItem handles or from path strings, and it is
 * passed between components as a Parcelable. Accessors resolve each entry's parent either from the
 * shared root or from the entry itself, so callers can get full handles, plain names, or only the
 * names under a given parent. In the parcel the root is written first, and whether it is null
 * decides which per-entry format follows, so writeToParcel and the Parcel constructor must stay in
 * step.
 */
package app.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import entries.EntryList;
import entries.FileEntry;
import entries.ParentedFileEntry;
import entries.FileEntryList;
import fs.FileItem;
import common.ArchiveUtils;

/**
 * Two layouts: with root set, every entry shares that parent; with root null, each entry is a
 * ParentedFileEntry carrying its own parent. Methods branch on root and cast to match.
 */
public final class FileSelection implements Parcelable {
	public final FileItem root;
	public final ArrayList<FileEntry> entries;
	/**
	 * Each non-parcel constructor sets this to false, and it travels through the parcel as a
	 * single byte.
	 */
	public boolean flag;

	/**
	 * Shared-root layout: copies source as the root and takes the entry of lst at each selected
	 * index. An empty selection, a null or empty list, or a null source throws.
	 */
	public FileSelection(EntryList lst, FileItem source, int[] selection) throws Exception {
		if(selection.length == 0 || lst == null || lst.size() < 1 || source == null)
			throw new Exception("Fill failed");
		flag = false;
		root = new FileItem(source);
		entries = new ArrayList<>(selection.length);
		for(int i : selection)
			entries.add(lst.get(i));
	}

	/**
	 * Per-entry layout built from handles: each entry gets the handle's parent and its name, with
	 * the type byte and the two longs set to zero. Handles without a parent are dropped, so
	 * getCount() can be lower than sel.size().
	 */
	public FileSelection(ArrayList<FileItem> sel, int flag) {
		this.flag = false;
		root = null;
		entries = new ArrayList<>(sel.size());
		for(FileItem handle : sel) {
			FileItem root = handle.getParent();
			if(root != null)
				entries.add(new ParentedFileEntry(root, ArchiveUtils.getName(handle.path), null, (byte) 0, 0, 0));
		}
	}

	/**
	 * A single index gives the shared-root layout, using that entry's own parent; for example,
	 * selection {3} makes root the parent of entry 3. Several indices keep each ParentedFileEntry
	 * as it is and leave root null.
	 */
	public FileSelection(int[] selection, FileEntryList lst) throws Exception {
		if(selection.length == 0 || lst == null || lst.size() < 1)
			throw new Exception("Fill failed");
		flag = false;
		if(selection.length == 1) {
			ParentedFileEntry fe = lst.get(selection[0]);
			root = fe.parent;
			entries = new ArrayList<>(1);
			entries.add(fe);
		} else {
			root = null;
			entries = new ArrayList<>(selection.length);
			for(int i : selection)
				entries.add(lst.get(i));
		}
	}

	public FileSelection(ArrayList<String> selection) throws Exception {
		if(selection.size()<1)
			throw new Exception("Fill failed");
		flag = false;
		// More than one path, or a single path starting with /uri/, uses the per-entry layout.
		// Only a single plain path gets a root from ArchiveUtils.getParent and one entry named by
		// getName.
		if(selection.size() != 1 || selection.get(0).startsWith("/uri/")) {
			root = null;
			entries = new ArrayList<>(selection.size());
			for(String fn : selection) {
				FileItem handle = new FileItem(ArchiveUtils.getParent(fn));
				entries.add(new ParentedFileEntry(handle, ArchiveUtils.getName(fn), null, (byte) 0, 0, 0));
			}
		} else {
			String fn = selection.get(0);
			root = new FileItem(ArchiveUtils.getParent(fn));
			entries = new ArrayList<>(1);
			entries.add(new FileEntry(ArchiveUtils.getName(fn), (byte) 0));
		}
	}

	////////////////////////////////////////////////////////////////////
	//
	// public methods
	//
	////////////////////////////////////////////////////////////////////
	public FileItem getFirstHandle() {
		// In the per-entry layout, the first entry's parent stands for the whole selection. With
		// no entries, get(0) throws IndexOutOfBoundsException.
		return root != null ? root : ((ParentedFileEntry) entries.get(0)).parent;
	}

	public FileItem getRootHandle(int num) {
		FileEntry file = entries.get(num);
		FileItem fh = root == null ? ((ParentedFileEntry)file).parent : root;
		// The entry's name and alias, together with its resolved parent, are passed to a new
		// FileItem.
		return new FileItem(file.name, fh, file.alias);
	}

	public int getCount() {
		return entries.size();
	}

	public String getName(int num) {
		return entries.get(num).name;
	}

	public FileItem[] getHandles() {
		FileItem[] handles = new FileItem[entries.size()];
		// Every slot holds the same root reference; there is one root object shared by all slots.
		if(root != null) {
			for(int i = 0; i < handles.length; i++)
				handles[i] = root;
		} else {
			for(int i = 0; i < handles.length; i++)
				handles[i] = ((ParentedFileEntry) entries.get(i)).parent;
		}
		return handles;
	}

	public String[] getNames() {
		String[] stringArray = new String[entries.size()];
		int index = 0;
		for(FileEntry fileEntry : entries) {
			stringArray[index] = fileEntry.name;
			++index;
		}
		return stringArray;
	}

	/**
	 * With a shared root, this returns all names if handle equals root, otherwise an empty list.
	 * In the per-entry layout, it returns in entry order the names whose parent equals handle.
	 */
	public ArrayList getNamesFor(FileItem handle) {
		if(root != null)
			return root.equals(handle)?getNameList():new ArrayList<>(0);
		ArrayList out = new ArrayList<>(entries.size());
		for(FileEntry fe : entries) {
			if(handle.equals(((ParentedFileEntry)fe).parent))
				out.add(fe.name);
		}
		return out;
	}

	public boolean isFile(int num) {
		return entries.get(num).isFile();
	}

	public ArrayList getNameList() {
		ArrayList out = new ArrayList<>(entries.size());
		for(FileEntry fe : entries)
			out.add(fe.name);
		return out;
	}

	/**
	 * Only the shared-root layout with a local root can match. The path's parent must equal
	 * root.path, and its name must equal the name of some entry.
	 */
	public boolean containsPath(String path) {
		if(path == null || root == null || !root.isLocal())
			return false;
		String rootname = ArchiveUtils.getParent(path);
		if(!rootname.equals(root.path))
			return false;
		String filename = ArchiveUtils.getName(path);
		for(FileEntry fe : entries) {
			if(filename.equals(fe.name))
				return true;
		}
		return false;
	}

	/**
	 * Returns true when the shared root, or the parent of any entry, is an archive or a plugin
	 * location.
	 */
	public boolean hasFolders() {
		if(root != null)
			return root.isArchive() || root.isPlugin();
		else {
			for(FileEntry file : entries) {
				FileItem item = ((ParentedFileEntry) file).parent;
				if(item.isArchive() || item.isPlugin())
					return true;
			}
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////
	//
	// Parcelable methods
	//
	////////////////////////////////////////////////////////////////////
	public FileSelection(Parcel in) {
		// Reads in the same order that writeToParcel writes: root, flag byte, count, then
		// per-entry fields whose format depends on whether root is null.
		root = in.readParcelable(FileItem.class.getClassLoader());
		flag = in.readByte() != 0;
		int size = in.readInt();
		if(root != null) {
			entries = new ArrayList<>(size);
			for(int i = 0; i < size; i++)
				entries.add(new FileEntry(in.readString(), in.readString(), in.readByte(), (byte) 0, 0L, in.readLong()));
		} else {
			entries = new ArrayList<>(size);
			for(int i = 0; i < size; i++)
				entries.add(new ParentedFileEntry((FileItem) in.readParcelable(FileItem.class.getClassLoader()), in.readString(), null, in.readByte(), in.readLong(), 0L));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(root, flags);
		dest.writeByte((byte) (flag ? 1 : 0));
		dest.writeInt(entries.size());
		if(root != null) {
			for(FileEntry file : entries) {
				dest.writeString(file.name);
				dest.writeString(file.alias);
				dest.writeByte(file.getType());
				// Entries whose kind is 28 are written with 0 in place of their size; the other
				// layout below does the same.
				if(file.kind == 28)
					dest.writeLong(0);
				else
					dest.writeLong(file.size);
			}
		} else {
			for(FileEntry file : entries) {
				dest.writeParcelable(((ParentedFileEntry) file).parent, flags);
				dest.writeString(file.name);
				dest.writeByte(file.getType());
				if(file.kind == 28)
					dest.writeLong(0);
				else
					dest.writeLong(file.size);
			}
		}
	}

	public static final Creator<FileSelection> CREATOR = new Creator<FileSelection>() {
		@Override
		public FileSelection createFromParcel(Parcel in) {
			return new FileSelection(in);
		}

		@Override
		public FileSelection[] newArray(int size) {
			return new FileSelection[size];
		}
	};
}
