/*
 * Provides a flat list of documents in one of two modes, chosen by the constructor. One mode is a
 * sorted list of sibling names under parentPath with a starting index; the other is a single
 * document given by uri and name. fromPath builds the first mode: it queries the parent folder
 * through SAF, keeps non-directory entries whose file type is 9, and locates the starting name
 * among them. Each accessor checks uri first and names second, so a list with neither reports no
 * items.
 */
package vfs.saf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import fs.FileItem;
import fs.FileList;

import model.OpResult;

import app.util.NameComparator;

import storage.PathParser;
import storage.ProviderUtils;

import fileio.IoUtils;

import common.ArchiveUtils;

import ru.dornezo.zarchiver.io.SAF;
import ru.dornezo.zarchiver.provider.FileProvider;

import java.util.ArrayList;
import java.util.Collections;

public final class SafFileList implements FileList
{
    /**
     * Each constructor fills one group of fields and nulls the other: uri and name, or names,
     * parentPath and index.
     */
    public final Uri uri;
    public final ArrayList<String> names;
    public final String parentPath, name;
    /**
     * Position of the starting name in names; remove does not adjust it.
     */
    public final int index;

    public SafFileList(ArrayList<String> names, String parentPath, int index)
    {
        this.uri = null;
        this.name = null;
        this.names = names;
        this.parentPath = parentPath;
        this.index = index;
    }

    /**
     * Single-document mode; getCount reports 1 whenever uri is non-null.
     */
    public SafFileList(Uri uri, String name)
    {
        this.uri = uri;
        this.name = name;
        this.names = null;
        this.parentPath = null;
        this.index = 0;
    }

    public static SafFileList fromPath(String path)
    {
        String name = ArchiveUtils.getName(path);
        String parent = ArchiveUtils.getParent(path);
        FileItem fi = null;
        // Elements 0 and 2 of the parsed parent are passed to SAF.findItem; a null parse takes the
        // storage check instead.
        String[] typePath = PathParser.parse(parent);
        if (typePath == null)
        {
            ProviderUtils.VolumeInfo sinfo = ProviderUtils.findStorage(parent);
            if (sinfo == null)
                return null;
            // A known volume without flag 4 stops here.
            if (!ArchiveUtils.hasFlag(sinfo.flags, 4))
                return null;
        }
        else
            fi = SAF.findItem(typePath[0], typePath[2], false, false);
        // fi stays null unless the parent parsed and findItem found it, and then null is returned.
        if(fi==null)
            return null;
        Cursor csr = null;
        try
        {
            Uri uri = SAF.findUri(1, fi.path);
            if (uri != null)
                csr = SAF.query(uri, SAF.LIST_PROJECTION);
            if (csr == null)
                return null;
            ArrayList<String> names = new ArrayList<String>();
            while (csr.moveToNext())
            {
                // Directories are skipped by MIME type, and only names whose getFileType is 9 are
                // kept, so the starting name must pass the same test to be found.
                if ("vnd.android.document/directory".equals(csr.getString(1)))
                    continue;
                String entryName = csr.getString(0);
                if (ArchiveUtils.getFileType(entryName) == 9)
                    names.add(entryName);
            }
            // Sorted before the search, so index refers to the same order that later calls see.
            Collections.sort(names, new NameComparator(1));
            int index = -1;
            for (int i = 0, len = names.size(); i < len; i++)
                if (name.equals(names.get(i)))
                {
                    index = i;
                    break;
                }
            // A name that is missing or filtered out leaves index at -1, and the method returns
            // null.
            if (index >= 0)
                return new SafFileList(names, fi.path, index);
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            // The cursor is closed whether the listing succeeded, returned early or threw;
            // exceptions yield null.
            IoUtils.closeQuietly(csr);
        }
        return null;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public String getName(int index)
    {
        // In single-document mode the index is ignored. A null name falls through and, with no
        // names either, yields an empty string.
        if (name != null)
            return name;
        // names.get throws for an index outside the list.
        if (this.names != null)
            return this.names.get(index);
        return "";
    }

    @Override
    public int getCount()
    {
        if (uri != null)
            return 1;
        if (names != null)
            return names.size();
        return 0;
    }

    @Override
    public boolean remove(int index)
    {
        // Only the listing can shrink; later names shift down while index keeps its value.
        if (names != null)
        {
            names.remove(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean isFlat()
    {
        return true;
    }

    @Override
    public OpResult getFileItem(int index)
    {
        if (uri != null)
            return new OpResult(uri, null, null);
        if (names != null)
        {
            try
            {
                // The Uri for a listed name is resolved only on demand, from parentPath joined
                // with the name. A null Uri is turned into an exception so that its message
                // reaches the error OpResult.
                Uri docUri = SAF.findUri(0, ArchiveUtils.joinPath(parentPath, names.get(index)));
                if (docUri == null)
                    throw new NullPointerException("Uri must not be null");
                return new OpResult(docUri, null, null);
            }
            catch (Exception e)
            {
                String msg = e.getMessage();
                // Uses the exception text, or a fixed text when it has none.
                return new OpResult(msg == null ? "Failed to get Uri for document" : msg);
            }
        }
        return new OpResult("Error");
    }

    @Override
    public FileItem getFolder()
    {
        // Only a file-scheme Uri gives a folder, the parent of its path; any other scheme gives
        // null.
        if (uri != null)
            return "file".equals(uri.getScheme()) ? new FileItem(ArchiveUtils.getParent(uri.getPath())) : null;
        return parentPath != null ? new FileItem(parentPath) : null;
    }

    @Override
    public Uri getUri(Context ctx, int index)
    {
        if (uri != null)
            return uri;
        if (names != null)
        {
            String name = names.get(index);
            // Listed names are exposed through FileProvider by their joined path, not by a SAF
            // Uri.
            return FileProvider.getUriForPath(ArchiveUtils.joinPath(parentPath, name));
        }
        return null;
    }
}
