/*
 * Serves local files through the content provider interface, read-only. Only openFile does any
 * work: it opens the path part of the URI and ignores the authority, and when the file cannot be
 * found it logs the error and returns null. Query, insert, update, delete and getType each throw
 * UnsupportedOperationException, and onCreate reports success without any setup.
 */
package m.client.android.library.core.managers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import app.util2.Logger;

public class LocalFileContentProvider extends ContentProvider {

    /**
     * Both branches return the input unchanged: a relative url is appended to the empty string,
     * and an absolute one is returned as is. Uri.parse only decides which branch runs.
     */
    public static String constructUri(final String url) {
        final Uri uri = Uri.parse(url);

        String retVal = "";

        if (!uri.isAbsolute()) {
            retVal += url;
        } else {
            // is absolute, return the actual URL.
            retVal = url;
        }

        return retVal;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // Opens the file at the uri's path read-only.
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {

        Logger.info("", "--> ParcelFileDescriptor uri path[" + uri.getPath() + "], mode[" + mode + "]");

        // The requested mode is only logged; the file is always opened MODE_READ_ONLY, whatever
        // the caller asked for.
        final File file = new File(uri.getPath());
        ParcelFileDescriptor parcel = null;
        try {
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (final FileNotFoundException e) {
            Logger.error("", "Error finding: " + file.getPath() + "\n" + e.toString());
        }
        return parcel;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

}
