/*
 * Unlike a real storage provider, query ignores the selection, its arguments and the order. It
 * fills only DISPLAY_NAME and leaves SIZE or any other asked column null. openFile opens the file
 * read-only whatever mode is asked.
 */
package com.syrivik.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

// Stand-in for the phone's storage as the system picker hands it out: serves the files of the
// app's files folder as content://com.syrivik.standin.storage/NAME, with their type, their
// DISPLAY_NAME and their bytes.
public class PickerStorage extends ContentProvider {

    public static final String AUTHORITY = "com.syrivik.standin.storage";

    private File file(Uri uri) {
        return new File(getContext().getFilesDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = file(uri);
        if (!file.isFile()) return cursor;

        Object[] row = new Object[projection.length];
        for (int i = 0; i < row.length; i++)
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the picker only reads");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("the picker only reads");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("the picker only reads");
    }
}
