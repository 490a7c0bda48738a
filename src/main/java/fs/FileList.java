package fs;

import android.content.Context;
import android.net.Uri;

import model.OpResult;

/** Names of files in one folder, handed out one by one, e.g. to share them or to step through them. */
public interface FileList
{
	FileItem getFolder();

	/** The content Uri or the path of file index, or an error. */
	OpResult getFileItem(int index);

	String getName(int index);

	/** The file the list was opened at. */
	int getIndex();

	/** Whether every file is right in the folder. */
	boolean isFlat();

	int getCount();

	/** A content Uri of file index other apps can open. */
	Uri getUri(Context context, int index);

	boolean remove(int index);
}
