/*
 * Stand-in for the device's storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have. A document is a file
 * below a folder of this machine, and its id is "primary:" and its path below that folder. It
 * serves only what DocumentFile and DocumentsContract call here: query a document (and so a
 * tree's root), create, open and delete. install registers it the way a device has it. It
 * answers the documents contract itself rather than extending DocumentsProvider, whose query
 * Robolectric's ContentResolver cannot reach.
 */
package com.android.externalstorage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * All instances share the static root that install sets, so every call resolves ids against the
 * folder passed to the latest install.
 */
public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
    private static File root;

    /** Serves the given folder under AUTHORITY, listed as a documents provider. */
    public static void install(Context context, File folder) {
        root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = info;
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        File file = file(id);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (!file.exists()) return cursor;
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_MIME_TYPE, mime(file));
        row.add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(DocumentsContract.getDocumentId(uri));
        return file.exists() ? mime(file) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument and deleteDocument arrive here. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                // This stub creates only an empty file, ignoring the requested MIME type, and
                // fails when the name is taken; the device's provider makes a folder for the
                // directory MIME type and picks a unique name instead.
                if (!file(child).createNewFile()) throw new IOException(child + " exists");
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                        ? DocumentsContract.buildDocumentUriUsingTree(uri, child)
                        : DocumentsContract.buildDocumentUri(AUTHORITY, child));
            } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                // File.delete removes only files and empty folders, while the device's provider
                // also deletes a folder's contents.
                if (!file(id).delete()) throw new IOException(id + " not deleted");
            } else {
                throw new UnsupportedOperationException(method + " is not served here");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return out;
    }

    /** Like a device's documents provider, rows are not deleted through the resolver. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    private static String mime(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime != null ? mime : "application/octet-stream";
    }

    private static File file(String documentId) {
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }
}
