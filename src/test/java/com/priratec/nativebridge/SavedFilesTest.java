/*
 * Exercises the plugin's file saving through WebLayer. A writer is opened with openWriter, fed
 * base64 chunks with write and finished with closeWriter, whose location uri is what readFile,
 * openFile, showFile and deleteFile take. Files go to MediaStore Downloads under Download/Raptor
 * or, after chooseDownloadDir, become documents in the picked folder served by the external
 * storage documents provider. The helpers build JSON by string concatenation, so names and handles
 * must not contain quotes.
 */
package com.priratec.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.externalstorage.ExternalStorageProvider;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the picker returns, matching the tree document id primary:Download/Picked on the
     * external storage provider.
     */
    private final File picked = new File(Environment.getExternalStorageDirectory(), "Download/Picked");
    private WebLayer web;

    @Before
    public void start() {
        // A fresh launch per test means the download folder starts at its default.
        web = WebLayer.launch();
    }

    private static String base64(String text) {
        // NO_WRAP keeps the base64 on one line, as the JSON string built around it needs.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private String open(String name) {
        return web.data("openWriter", "{\"name\":\"" + name + "\",\"mime\":\"text/plain\"}").getString("handle");
    }

    private JSObject write(String handle, String text) {
        return web.call("write", "{\"handle\":\"" + handle + "\",\"data\":\"" + base64(text) + "\"}");
    }

    private String save(String name, String... chunks) {
        String handle = open(name);
        // Each chunk must succeed, in order; the location from closeWriter is the handle-free
        // reference every later call uses.
        for (String chunk : chunks) assertTrue(write(handle, chunk).getBool("success"));
        return web.data("closeWriter", "{\"handle\":\"" + handle + "\"}").getString("location");
    }

    private static String at(String location) {
        return "{\"location\":\"" + location + "\"}";
    }

    /** The system folder picker, answered as the user would: a folder, or cancel. */
    private JSObject choose(Intent result) {
        // Posted without waiting because the answer only comes after the picker result; await runs
        // the looper until the plugin starts the tree picker.
        String id = web.post("chooseDownloadDir", "{}");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        web.await(() -> (started[0] = shadowOf(web.activity).getNextStartedActivityForResult()) != null, "the folder picker");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started[0].intent.getAction());
        shadowOf(web.activity).receiveResult(started[0].intent,
                result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        JSObject answer = web.answer(id);
        assertTrue(answer.getBool("success"));
        // A cancelled pick resolves with no data, given back as an empty object so callers can
        // test its length.
        return answer.has("data") ? answer.getJSObject("data") : new JSObject();
    }

    private void pickFolder() {
        // mkdirs must succeed, so the folder must not exist yet and each test can pick it only
        // once.
        assertTrue(picked.mkdirs());
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/Picked");
        assertEquals("Picked", choose(new Intent().setData(tree)).getJSObject("dir").getString("label"));
    }

    private String label() {
        return web.data("getSettings", "{}").getJSObject("downloadDir").getString("label");
    }

    @Test
    public void pickedFolderIsKeptWithItsLabelAndCancelKeepsIt() {
        // Default label Download/Raptor; cancelling the picker keeps the picked folder instead of
        // resetting it.
        assertEquals("Download/Raptor", label());
        pickFolder();
        assertEquals("Picked", label());
        assertEquals(0, choose(null).length());
        assertEquals("Picked", label());
    }

    @Test
    public void chunksAreSavedInOrderToDownloadRaptorAndReadBack() {
        String location = save("note.txt", "Hello, ", "Raptor!");
        try (Cursor row = app.getContentResolver().query(Uri.parse(location), new String[]{
                MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.IS_PENDING}, null, null, null)) {
            // The row must sit under Download/Raptor with IS_PENDING 0, so closing the writer is
            // what publishes the entry.
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith("Download/Raptor"));
            assertEquals(0, row.getInt(1));
        }
        JSObject read = web.data("readFile", at(location));
        assertEquals(base64("Hello, Raptor!"), read.getString("data"));
        assertEquals("text/plain", read.getString("mime"));

        // With maxBytes 4 the 14-byte file is too big, and the answer resolves without data
        // instead of rejecting.
        JSObject tooBig = web.data("readFile", "{\"location\":\"" + location + "\",\"maxBytes\":4}");
        assertFalse(tooBig.has("data"));
    }

    @Test
    public void savingIntoThePickedFolderWritesADocument() throws Exception {
        pickFolder();
        String location = save("note.txt", "Hello, ", "Raptor!");
        // In the picked folder the location is a document uri and the chunks land in a real file
        // under picked.
        assertTrue(DocumentsContract.isDocumentUri(app, Uri.parse(location)));
        assertEquals("Hello, Raptor!", new String(Files.readAllBytes(new File(picked, "note.txt").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(base64("Hello, Raptor!"), web.data("readFile", at(location)).getString("data"));
    }

    @Test
    public void abortRemovesThePartialFileAndEndedHandlesAreRejected() {
        String handle = open("partial.txt");
        write(handle, "half");
        web.data("abortWriter", "{\"handle\":\"" + handle + "\"}");
        try (Cursor rows = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Aborting a MediaStore writer removes its row, leaving no Downloads entries.
            assertEquals(0, rows.getCount());
        }
        // An ended handle is forgotten, so both write and closeWriter reject it as unknown.
        assertEquals("Unknown file handle", web.error("write", "{\"handle\":\"" + handle + "\",\"data\":\"\"}"));
        assertEquals("Unknown file handle", web.error("closeWriter", "{\"handle\":\"" + handle + "\"}"));

        pickFolder();
        handle = open("partial.txt");
        write(handle, "half");
        // In the picked folder the partial file exists while writing, and abort deletes it.
        assertTrue(new File(picked, "partial.txt").exists());
        web.data("abortWriter", "{\"handle\":\"" + handle + "\"}");
        assertFalse(new File(picked, "partial.txt").exists());
    }

    @Test
    public void aFolderThatCannotBeReachedIsToBeChosenAgain() {
        pickFolder();
        // Removing the picked directory makes the next openWriter reject with a request to choose
        // again; it does not fall back to Download/Raptor.
        assertTrue(picked.delete());
        assertEquals("Raptor can no longer write to the chosen folder. Choose it again in Settings.",
                web.error("openWriter", "{\"name\":\"a.txt\"}"));
    }

    @Test
    public void openFileViewsOnlySavedFilesAndRejectsWithoutAViewer() {
        String location = save("note.txt", "Hi");
        // Only locations the plugin saved itself are accepted, so an arbitrary downloads uri is
        // rejected.
        assertEquals("Not a file received by Raptor", web.error("openFile", at("content://media/external/downloads/99")));
        web.data("openFile", at(location));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(location, view.getDataString());
        assertEquals("text/plain", view.getType());
        // The viewer gets a read grant for the content uri and the mime saved with the file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(app).checkActivities(true);
        // With activity checking on and no viewer registered, starting the view fails and the call
        // rejects.
        assertEquals("No app on this device can open this file", web.error("openFile", at(location)));
    }

    @Test
    public void showFileTriesTheFolderThenTheDownloadsScreen() {
        String location = save("note.txt", "Hi");
        web.data("showFile", at(location));
        Intent folder = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        // showFile first opens the Download/Raptor folder as a document of the external storage
        // provider.
        assertEquals(DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/Raptor"),
                folder.getData());

        shadowOf(app).checkActivities(true);
        // When nothing resolves, showFile resolves with shown false rather than rejecting.
        assertFalse(web.data("showFile", at(location)).getBool("shown"));

        ResolveInfo downloads = new ResolveInfo();
        downloads.activityInfo = new ActivityInfo();
        downloads.activityInfo.packageName = "com.android.providers.downloads.ui";
        downloads.activityInfo.name = "DownloadList";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), downloads);
        // With a downloads screen registered, the folder view still cannot resolve, so showFile
        // falls back to ACTION_VIEW_DOWNLOADS and reports shown true.
        assertTrue(web.data("showFile", at(location)).getBool("shown"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void deleteRemovesStoredAndPickedFilesAndForgetsThem() {
        // One file is saved before the folder is picked and one after, so deletion is checked for
        // both a MediaStore row and a document.
        String stored = save("a.txt", "A");
        pickFolder();
        String document = save("b.txt", "B");
        assertTrue(web.data("deleteFile", at(stored)).getBool("deleted"));
        assertTrue(web.data("deleteFile", at(document)).getBool("deleted"));
        assertFalse(new File(picked, "b.txt").exists());
        try (Cursor rows = app.getContentResolver().query(Uri.parse(stored), null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // Deleted locations are forgotten: openFile treats both as not received.
        assertEquals("Not a file received by Raptor", web.error("openFile", at(stored)));
        assertEquals("Not a file received by Raptor", web.error("openFile", at(document)));
    }

    @Test
    public void openCopyOpensTheBytesFromTheCacheThroughTheFileProvider() throws Exception {
        // openCopy writes the decoded bytes to cache/open under the given name and views them
        // through the FileProvider, so the uri ends in open/photo.jpg with the given mime.
        web.data("openCopy", "{\"name\":\"photo.jpg\",\"mime\":\"image/jpeg\",\"data\":\"" + base64("JPEG") + "\"}");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.priratec.app.fileprovider/open/photo.jpg", view.getDataString());
        assertEquals("image/jpeg", view.getType());
        File copy = new File(app.getCacheDir(), "open/photo.jpg");
        assertEquals("JPEG", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }
}
