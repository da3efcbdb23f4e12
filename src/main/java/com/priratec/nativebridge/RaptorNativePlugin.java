/*
 * Gives a Capacitor web app the Android features it cannot reach from the WebView. These cover
 * streaming saves into shared storage or a user-picked folder, opening, reading and deleting those
 * saved files, share-sheet input, notifications, wake locks, battery settings, push tokens and
 * network details. The web layer calls the @PluginMethod methods and receives events through
 * notifyListeners: backButton, networkChange, shareReceived, wake and pushToken. Saving is a fixed
 * sequence: openWriter returns a handle, write appends base64 chunks, and closeWriter or
 * abortWriter ends it. Only locations recorded by closeWriter in SharedPreferences are later
 * accepted by openFile, showFile, readFile and deleteFile. A static instance, set in load and
 * cleared on destroy, lets package code call wake and pushTokenChanged.
 */
package com.priratec.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Raptor's native capabilities. The WebView keeps the whole UI and networking;
 * this plugin only does what a web page cannot: write into Downloads, open
 * files and their folder, hold a wake lock and minimize the app.
 */
@CapacitorPlugin(name = "RaptorNative")
public class RaptorNativePlugin extends Plugin {
    /**
     * SharedPreferences file name; every key below lives in this one file, which load opens in
     * private mode.
     */
    private static final String PREFS = "raptor";
    /**
     * Tree URI of the user-picked folder, written by folderPicked; when present, openWriter
     * creates files there and openFolderOf shows it.
     */
    private static final String KEY_TREE = "downloadTreeUri";
    /**
     * Display label for the picked folder, stored together with the URI so getSettings can report
     * it without querying the provider.
     */
    private static final String KEY_TREE_LABEL = "downloadTreeLabel";
    /**
     * String set of every location closeWriter finished; knownFile checks membership in it, so
     * this set is the allow-list for opening, reading, showing and deleting files.
     */
    private static final String KEY_FILES = "receivedFiles";
    /**
     * Server address saved by setServerUrl; when absent, getSettings falls back to the
     * raptor_default_server string resource.
     */
    private static final String KEY_SERVER = "serverUrl";

    /** Set while the plugin is loaded, so push wakes can reach it. */
    static volatile RaptorNativePlugin instance;

    /**
     * Assigned in load; every plugin method that reads it relies on load having run first.
     */
    private SharedPreferences prefs;
    /**
     * Kept so handleOnDestroy can unregister the very same callback object that load registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Created lazily by keepAwake and not reference-counted; it is separate from the short-lived
     * lock that wake acquires.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Cleared by wake and set by ackWake, then read by a main-looper callback 15 s later; volatile
     * so that read sees the write from the plugin call.
     */
    private volatile boolean wakeAnswered;
    /**
     * Each notify call posts under the next id starting at 100, so notifications stack instead of
     * replacing one another; the count restarts whenever a new plugin object is created.
     */
    private int notificationId = 100;

    /** Open write streams, keyed by an opaque handle the WebView talks to. */
    private static class Writer {
        /**
         * Content URI being written; closeWriter returns it as the file's location and adds it to
         * the allow-list.
         */
        Uri uri;
        /**
         * Stream opened from uri by openWriter; closeWriter and abortWriter remove the map entry
         * before closing it, so it is closed at most once through them.
         */
        OutputStream out;
        /**
         * Set only on the MediaStore branch of openWriter; closeWriter then clears IS_PENDING so
         * other apps can see the finished file.
         */
        boolean pending; // MediaStore row still flagged is_pending
    }

    /**
     * Maps each handle from openWriter until closeWriter or abortWriter removes it; a concurrent
     * map lets plugin calls add and remove entries without extra locking.
     */
    private final Map<String, Writer> writers = new ConcurrentHashMap<>();

    @Override
    public void load() {
        // Published first so wake and pushTokenChanged can reach this plugin from the moment it
        // loads.
        instance = this;
        prefs = getContext().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

        // Keep the renderer at important priority, also while the app is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // WebView methods must be called on the main thread, hence executeOnMainThread; the
            // false argument stops the priority from being waived when the view is not visible.
            getBridge().executeOnMainThread(() -> {
                WebView web = getBridge().getWebView();
                if (web != null) {
                    web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
                }
            });
        }

        // Android back: let the web app navigate back on its own history stack.
        getBridge().executeOnMainThread(() ->
                getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Because this callback is always enabled, the system's default back
                        // action never runs; the retain flag true keeps the event until a listener
                        // consumes it.
                        notifyListeners("backButton", new JSObject(), true);
                    }
                }));

        // Share-to-Raptor can also start the app, so the launch intent has to
        // be checked on load too.
        deliverShare(getActivity().getIntent());

        // Every change of the default network (gained, lost or addresses changed) sends an empty
        // networkChange event, so details must be fetched separately with networkInfo.
        ConnectivityManager cm = getContext().getSystemService(ConnectivityManager.class);
        cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { notifyListeners("networkChange", new JSObject()); }
            @Override public void onLost(Network network) { notifyListeners("networkChange", new JSObject()); }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                notifyListeners("networkChange", new JSObject());
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the static only if no newer plugin object has already replaced it.
        if (instance == this) instance = null;
        // Releases the transfer lock from keepAwake; the lock taken in wake ends on its own 60 s
        // timeout.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (networkCallback != null) {
            getContext().getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        }
    }

    /** What the web layer cannot read on its own: the server URL (stored or
     *  the build's default resource) and the label of the download folder. */
    @PluginMethod
    public void getSettings(PluginCall call) {
        JSObject out = new JSObject();
        // A stored value wins over the resource; when both are missing, defaultServer gives null
        // and serverUrl is left out of the result.
        String server = prefs.getString(KEY_SERVER, defaultServer());
        if (server != null && !server.isEmpty()) out.put("serverUrl", server);

        JSObject dir = new JSObject();
        dir.put("label", folderLabel());
        out.put("downloadDir", dir);
        call.resolve(out);
    }

    /** Remember the server address (scheme and host only). */
    @PluginMethod
    public void setServerUrl(PluginCall call) {
        // The empty default makes a missing url fail the pattern below and reject.
        String url = call.getString("url", "");
        if (!url.matches("^https?://[^/]+$")) {
            call.reject("Invalid server address");
            return;
        }
        prefs.edit().putString(KEY_SERVER, url).apply();
        call.resolve();
    }

    private String defaultServer() {
        // Looks the resource up by name at runtime; getIdentifier returns 0 when this package
        // defines no such string, which becomes null.
        int id = getContext().getResources().getIdentifier(
                "raptor_default_server", "string", getContext().getPackageName());
        if (id == 0) return null;
        return getContext().getString(id);
    }

    private String folderLabel() {
        String label = prefs.getString(KEY_TREE_LABEL, null);
        if (label != null) return label;
        // Without a picked folder, the label describes where openWriter falls back to on this
        // Android version.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Download/Raptor" : "Raptor (app files)";
    }

    /** Let the user pick a Downloads folder instead of the default Download/Raptor. */
    @PluginMethod
    public void chooseDownloadDir(PluginCall call) {
        // Opens the system folder picker; startActivityForResult routes the result to folderPicked
        // by its method name.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "folderPicked");
    }

    /**
     * Cancelling, or getting no URI back, resolves with an empty object instead of rejecting, so
     * the web side detects it by the missing dir key.
     */
    @ActivityCallback
    private void folderPicked(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.resolve(new JSObject()); // cancelled
            return;
        }
        Uri uri = data.getData();
        // Persist access across restarts, otherwise the folder is forgotten.
        getContext().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DocumentFile doc = DocumentFile.fromTreeUri(getContext(), uri);
        // Prefers the folder's display name and falls back to the URI's last path segment when the
        // document or its name is unavailable.
        String label = doc != null && doc.getName() != null ? doc.getName() : uri.getLastPathSegment();
        // Both keys go into one edit, so the stored label and URI are saved together.
        prefs.edit().putString(KEY_TREE, uri.toString()).putString(KEY_TREE_LABEL, label).apply();

        JSObject dir = new JSObject();
        dir.put("label", label);
        JSObject out = new JSObject();
        out.put("dir", dir);
        call.resolve(out);
    }

    /**
     * Create a file for writing and hand back an opaque handle. Into the
     * user-picked folder if there is one, else `Download/Raptor` on Android 10+,
     * else the app-specific Downloads dir.
     */
    @PluginMethod
    public void openWriter(PluginCall call) {
        // The sanitized name is used unchanged by all three storage branches below.
        String name = safeName(call.getString("name", "file"));
        String mime = call.getString("mime");
        // An absent or empty mime falls back to a generic binary type, which all three branches
        // accept.
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";

        ContentResolver resolver = getContext().getContentResolver();
        try {
            Writer writer = new Writer();
            // A stored tree URI takes precedence over the platform default location.
            String treeUri = prefs.getString(KEY_TREE, null);
            if (treeUri != null) {
                DocumentFile dir = DocumentFile.fromTreeUri(getContext(), Uri.parse(treeUri));
                // canWrite is false when the persisted permission is gone or the folder can no
                // longer be reached, so the user is told to pick it again.
                if (dir == null || !dir.canWrite()) {
                    call.reject("Raptor can no longer write to the chosen folder. Choose it again in Settings.");
                    return;
                }
                DocumentFile created = dir.createFile(mime, name);
                if (created == null) throw new IOException("Could not create " + name);
                writer.uri = created.getUri();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Raptor");
                // IS_PENDING=1 keeps the row hidden from other apps while bytes are still
                // arriving; closeWriter sets it back to 0.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                writer.uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (writer.uri == null) throw new IOException("Could not create " + name);
                // Only this branch marks the writer pending, so closeWriter updates only
                // MediaStore rows.
                writer.pending = true;
            } else {
                // Pre-scoped-storage devices: writing straight into Download needs
                // WRITE_EXTERNAL_STORAGE, so use the app-specific Downloads dir.
                File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // uniqueFile picks a free name such as "a (1).txt", so an earlier save with the
                // same name is not overwritten.
                File file = uniqueFile(dir, name);
                // Serving the file through the app's FileProvider gives this branch a content URI
                // too, so the same ContentResolver code opens, remembers and later shares every
                // kind of result; openCopy uses the same authority string.
                writer.uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", file);
            }

            // One stream-opening path serves document, MediaStore and FileProvider URIs alike.
            writer.out = resolver.openOutputStream(writer.uri);
            if (writer.out == null) throw new IOException("Could not open " + name);

            // A random UUID keeps handles of concurrent saves distinct.
            String handle = UUID.randomUUID().toString();
            // The handle is registered only after the stream opened, so a failed openWriter
            // returns no usable handle.
            writers.put(handle, writer);
            JSObject out = new JSObject();
            out.put("handle", handle);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Could not save the file: " + e.getMessage(), e);
        }
    }

    /** Append one base64 chunk. */
    @PluginMethod
    public void write(PluginCall call) {
        // A missing, unknown or already closed handle is rejected, not silently ignored.
        Writer writer = writers.get(call.getString("handle", ""));
        if (writer == null) {
            call.reject("Unknown file handle");
            return;
        }
        try {
            // Each call decodes one whole chunk into memory before writing, so the chunk size
            // chosen by the web side bounds memory per call.
            byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            writer.out.write(bytes);
            call.resolve();
        } catch (IOException e) {
            call.reject("Could not write the file: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void closeWriter(PluginCall call) {
        // Removed before closing, so a second close on the same handle gets "Unknown file handle"
        // rather than closing twice.
        Writer writer = writers.remove(call.getString("handle", ""));
        if (writer == null) {
            call.reject("Unknown file handle");
            return;
        }
        try {
            // Closed first so all bytes are flushed before the row is made visible.
            writer.out.close();
            if (writer.pending) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                getContext().getContentResolver().update(writer.uri, values, null, null);
            }
            // Only finished files enter the allow-list; the returned location is exactly the
            // string knownFile later compares against.
            remember(writer.uri);
            JSObject out = new JSObject();
            out.put("location", writer.uri.toString());
            call.resolve(out);
        } catch (IOException e) {
            call.reject("Could not finish the file: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void abortWriter(PluginCall call) {
        // Resolves even for unknown handles, so calling abort twice, or after close, still
        // succeeds.
        Writer writer = writers.remove(call.getString("handle", ""));
        if (writer != null) {
            try { writer.out.close(); } catch (IOException ignored) {}
            // Best-effort cleanup of the partial file.
            try {
                // ContentResolver.delete handles MediaStore and FileProvider URIs; if it throws,
                // the URI is deleted as a document instead.
                getContext().getContentResolver().delete(writer.uri, null, null);
            } catch (Exception e) {
                DocumentFile doc = DocumentFile.fromSingleUri(getContext(), writer.uri);
                if (doc != null) doc.delete();
            }
        }
        call.resolve();
    }

    /** Open a file Raptor received with the default app for its type. */
    @PluginMethod
    public void openFile(PluginCall call) {
        // knownFile has already rejected the call when it returns null, so this only needs to
        // return.
        Uri uri = knownFile(call);
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes from the provider that owns the URI; if it reports none, the intent
        // carries a null type and receivers match on the data alone.
        intent.setDataAndType(uri, getContext().getContentResolver().getType(uri));
        // The read grant passes temporary access to the viewing app; NEW_TASK starts the viewer in
        // its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app on this device can open this file");
        }
    }

    /**
     * Open bytes handed over by the web layer: they are copied into the app
     * cache, served through our own FileProvider, and opened with the default
     * app for the type.
     */
    @PluginMethod
    public void openCopy(PluginCall call) {
        String data = call.getString("data", "");
        String mime = call.getString("mime", null);
        try {
            // Copies go to a fixed cache subfolder, and a copy with the same sanitized name
            // overwrites the earlier one, unlike the uniqueFile naming in openWriter.
            File dir = new File(getContext().getCacheDir(), "open");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create a folder for the file");
            File file = new File(dir, safeName(call.getString("name", "file")));
            try (OutputStream out = new FileOutputStream(file)) {
                // The whole payload is decoded in memory at once; malformed base64 throws
                // IllegalArgumentException, which is caught below.
                out.write(Base64.decode(data, Base64.DEFAULT));
            }
            // getUriForFile throws IllegalArgumentException when the cache folder is not among the
            // FileProvider's configured roots; that case also lands in the catch below.
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An explicit mime from the caller wins over the provider's guess from the file name.
            intent.setDataAndType(uri, mime != null && !mime.isEmpty()
                    ? mime : getContext().getContentResolver().getType(uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app on this device can open this file");
        } catch (IOException | IllegalArgumentException e) {
            call.reject("Could not open the file: " + e.getMessage(), e);
        }
    }

    /** Show the folder a file was saved in (Files / downloads app). */
    @PluginMethod
    public void showFile(PluginCall call) {
        Uri uri = knownFile(call);
        if (uri == null) return;
        JSObject out = new JSObject();
        // shown is false only when no candidate intent could be started; once the file is known,
        // the call never rejects.
        out.put("shown", openFolderOf(uri));
        call.resolve(out);
    }

    /**
     * Builds an ordered list of intents and starts the first one some app accepts, returning
     * whether any did.
     */
    private boolean openFolderOf(Uri fileUri) {
        List<Intent> candidates = new ArrayList<>();
        String treeUri = prefs.getString(KEY_TREE, null);

        Uri folder = null;
        // The picked folder is used only for document URIs, and it is the tree stored now, that
        // is, whichever folder was picked last.
        if (treeUri != null && DocumentsContract.isDocumentUri(getContext(), fileUri)) {
            Uri tree = Uri.parse(treeUri);
            // getTreeDocumentId gives the tree's root document, rebuilt as a document URI under
            // the same persisted tree grant.
            folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore URIs have no resolvable path in scoped storage; the
            // Downloads folder where Raptor writes is known and reachable.
            folder = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                    "primary:" + Environment.DIRECTORY_DOWNLOADS + "/Raptor");
        }

        // Below Android 10 without a picked folder, folder stays null and only the system
        // Downloads screen is tried.
        if (folder != null) {
            candidates.add(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(folder, DocumentsContract.Document.MIME_TYPE_DIR));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Fallback: the document picker opened at that folder.
                candidates.add(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder));
            }
        }
        // Last resort: the system Downloads screen.
        candidates.add(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));

        // Every candidate carries the read grant; a SecurityException from a handler that refuses
        // the folder URI moves on just like a missing app.
        for (Intent intent : candidates) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getActivity().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                // try next
            }
        }
        return false;
    }

    /**
     * Return a received file's bytes (base64) to the WebView. Only files Raptor
     * wrote itself are readable, and only up to `maxBytes`.
     */
    @PluginMethod
    public void readFile(PluginCall call) {
        Uri uri = knownFile(call);
        if (uri == null) return;
        // The default limit is 20 MiB, that is 20 × 1024 × 1024 = 20,971,520 bytes.
        // Read from the data itself: the web layer's numbers arrive as Integer, which getLong
        // would ignore.
        long maxBytes = call.getData().optLong("maxBytes", 20L * 1024 * 1024);
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            // Read in chunks so an oversized file is refused before it can
            // exhaust memory, not after.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[64 * 1024];
            // A null stream ends the loop at once and yields an empty data string; a read
            // returning 0 or -1 also stops it.
            for (int read; in != null && (read = in.read(chunk)) > 0;) {
                buffer.write(chunk, 0, read);
                // Checked after every 64 KiB chunk, so at most maxBytes plus one chunk is buffered
                // before refusal; with maxBytes 0, any non-empty file is refused.
                if (buffer.size() > maxBytes) {
                    // Refusal is a resolve, not a reject, so callers must test for the missing
                    // data key.
                    call.resolve(new JSObject()); // empty without "data"
                    return;
                }
            }
            JSObject out = new JSObject();
            // NO_WRAP keeps the base64 text on a single line with no inserted newlines.
            out.put("data", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
            out.put("mime", getContext().getContentResolver().getType(uri));
            call.resolve(out);
        } catch (IOException e) {
            call.reject("Could not read the file: " + e.getMessage(), e);
        }
    }

    /** Remove a received file from the phone itself, not just from the list. */
    @PluginMethod
    public void deleteFile(PluginCall call) {
        Uri uri = knownFile(call);
        if (uri == null) return;
        try {
            boolean deleted;
            // isDocumentUri tells a file in the picked tree apart from a MediaStore or
            // FileProvider URI, because each kind needs its own delete call.
            if (DocumentsContract.isDocumentUri(getContext(), uri)) {
                // A file in a picked folder is a document, not a MediaStore
                // row, so it is deleted as a document.
                deleted = DocumentsContract.deleteDocument(getContext().getContentResolver(), uri);
            } else {
                // A row count of 0 reports deleted as false rather than failing.
                deleted = getContext().getContentResolver().delete(uri, null, null) > 0;
            }
            // Forgotten even when deleted is false, so the URI leaves the allow-list either way.
            forget(uri);
            JSObject out = new JSObject();
            out.put("deleted", deleted);
            call.resolve(out);
        } catch (FileNotFoundException e) {
            // Already gone: treat as done, and make sure no dead URI survives.
            forget(uri);
            call.resolve();
        } catch (RuntimeException e) {
            // Other runtime failures, such as a SecurityException from the provider, reject the
            // call and leave the URI in the allow-list.
            call.reject("Could not delete the file: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void minimize(PluginCall call) {
        // moveTaskToBack(true) sends the whole task to the background without finishing the
        // activity, so the WebView keeps running.
        getActivity().moveTaskToBack(true);
        call.resolve();
    }

    /**
     * Stay connected while the app is in the background: a foreground service
     * keeps the process alive.
     */
    @PluginMethod
    public void startBackground(PluginCall call) {
        // Android 13 (API 33) requires POST_NOTIFICATIONS at runtime; because the flag is saved
        // before asking, the prompt appears at most once until app data is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                && !prefs.getBoolean("askedNotifications", false)) {
            prefs.edit().putBoolean("askedNotifications", true).apply();
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7301);
            // Asked only once; the service is started either way.
        }
        try {
            // Reached whether or not permission was granted; only a runtime failure while starting
            // the service rejects.
            ReceiveService.start(getContext());
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("Could not stay connected in the background: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void stopBackground(PluginCall call) {
        ReceiveService.stop(getContext());
        call.resolve();
    }

    /** Whether Raptor is exempt from battery optimizations, plus the device maker. */
    @PluginMethod
    public void getBackgroundStatus(PluginCall call) {
        PowerManager power = getContext().getSystemService(PowerManager.class);
        JSObject out = new JSObject();
        // True once the user has exempted this package from battery optimization, for example
        // through allowBackground.
        out.put("unrestricted", power.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        out.put("manufacturer", Build.MANUFACTURER);
        call.resolve(out);
    }

    /** Open the system page where the user allows Raptor to run unrestricted:
     *  by default the battery optimization dialog, with `appSettings` the app's
     *  detail page, which is also the fallback. */
    @PluginMethod
    public void allowBackground(PluginCall call) {
        Uri uri = Uri.parse("package:" + getContext().getPackageName());
        // Boolean.TRUE.equals turns a missing or null option into false.
        boolean detailPage = Boolean.TRUE.equals(call.getBoolean("appSettings", false));
        try {
            if (!detailPage) {
                getActivity().startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri));
            } else {
                getActivity().startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
            }
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Whichever page failed, the app detail page is tried once more, even when it was the
            // page that just failed; only if that also has no handler does the call reject.
            try {
                getActivity().startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
                call.resolve();
            } catch (ActivityNotFoundException e2) {
                call.reject("This phone has no setting for this");
            }
        }
    }

    /** FCM device token; null when Firebase is not configured in this build. */
    @PluginMethod
    public void getPushToken(PluginCall call) {
        JSObject out = new JSObject();
        // Starts with an explicit null token, so every failure path resolves with token null
        // instead of omitting the key.
        out.put("token", JSONObject.NULL);
        // With no initialized FirebaseApp, FirebaseMessaging.getInstance would throw, so this
        // build resolves null right away.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.resolve(out);
            return;
        }
        // Resolves later from the task listener; a failed task also resolves with null and never
        // rejects.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                call.resolve(out);
                return;
            }
            JSObject result = new JSObject();
            result.put("token", task.getResult());
            call.resolve(result);
        });
    }

    /** Forwards a rotated FCM token to the web layer. */
    void pushTokenChanged(String token) {
        JSObject out = new JSObject();
        out.put("token", token);
        // Sent without the retain flag, so the token reaches only listeners already registered.
        notifyListeners("pushToken", out);
    }

    /**
     * Push: start the service AND have the running WebView make itself known.
     */
    boolean wake(Map<String, String> payload) {
        // A failure to start the service is swallowed so the wake lock and the event still go out.
        try { ReceiveService.start(getContext()); } catch (RuntimeException ignored) {}
        // A short hold covers the gap until the WebView reconnects.
        PowerManager.WakeLock lock = getContext().getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Raptor:wake");
        // A fresh lock on every call that is never released explicitly; it frees itself after 60
        // s.
        lock.acquire(60_000L);
        // Reset before the event is sent, so an ackWake answering this wake sets it afterwards.
        wakeAnswered = false;
        JSObject data = new JSObject();
        // Every payload entry is copied as a string field of the wake event.
        for (Map.Entry<String, String> e : payload.entrySet()) data.put(e.getKey(), e.getValue());
        notifyListeners("wake", data);

        // No answer from the WebView after 15 s -> a "waiting" notification
        // appears so that the user can act.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!wakeAnswered) {
                RaptorMessagingService.showWaiting(getContext(),
                        payload.get("reason"), payload.get("peer"));
            }
        }, 15_000L);
        return true;
    }

    /** WebView confirms the wake took effect. */
    @PluginMethod
    public void ackWake(PluginCall call) {
        // Only sets the flag; the timer in wake has already been scheduled and checks the flag
        // when it fires.
        wakeAnswered = true;
        call.resolve();
    }

    @PluginMethod
    public void getVersion(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // Reports versionName of this package; on NameNotFoundException the key is sent as
            // null rather than rejecting.
            out.put("version", getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            out.put("version", null);
        }
        call.resolve(out);
    }

    /** Hold a partial wake lock while transfers move. */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Created on first use and reused, so on and off calls toggle the same lock.
        if (wakeLock == null) {
            PowerManager pm = getContext().getSystemService(PowerManager.class);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Raptor:transfer");
            wakeLock.setReferenceCounted(false);
        }
        if (on) {
            // setReferenceCounted(false) makes acquire() idempotent; the 30 min
            // cap stops a stuck loop from draining the battery.
            wakeLock.acquire(30 * 60 * 1000L);
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        call.resolve();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Covers shares delivered to the already running activity, as load covers the intent that
        // launched it.
        super.handleOnNewIntent(intent);
        deliverShare(intent);
    }

    /**
     * Another app used the share sheet with Raptor as target. Hand the incoming
     * files to the web app. The metadata is read here, while we hold the
     * temporary permission.
     */
    private void deliverShare(Intent intent) {
        // Called from load with the launch intent and from handleOnNewIntent, so either entry
        // point passes through the same filter.
        if (intent == null) return;
        String action = intent.getAction();
        // Only SEND and SEND_MULTIPLE pass; any other intent, including one already reset to
        // ACTION_MAIN below, is ignored.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // The typed getParcelableArrayListExtra overload needs API 33, so the older form is
            // used and its warning suppressed.
            @SuppressWarnings("deprecation")
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        } else {
            @SuppressWarnings("deprecation")
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        }

        JSArray files = new JSArray();
        ContentResolver resolver = getContext().getContentResolver();
        // Metadata is read per URI while the sender's temporary grant is still in force.
        for (Uri uri : uris) {
            JSObject file = new JSObject();
            file.put("uri", uri.toString());
            file.put("mime", resolver.getType(uri));
            // Asks for display name and size; any failure, including a provider that refuses the
            // query, just leaves those fields unset.
            try (Cursor cur = resolver.query(uri, new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cur != null && cur.moveToFirst()) {
                    file.put("name", cur.getString(0));
                    // The size column may be null, in which case size is left out.
                    if (!cur.isNull(1)) file.put("size", cur.getLong(1));
                }
            } catch (Exception ignored) {}
            // Without a queried name, the URI's last path segment stands in.
            if (!file.has("name")) file.put("name", uri.getLastPathSegment());
            files.put(file);
        }

        // Shared text: write it to a file in the private cache so the chat can
        // send it like any other file.
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Text becomes a file only when no stream came with it; a share carrying both delivers
        // only the streams.
        if (uris.isEmpty() && text != null) {
            try {
                File dir = new File(getContext().getCacheDir(), "shared");
                // The mkdirs result is ignored; a failure shows up as an IOException from the
                // stream, and the text is then dropped.
                dir.mkdirs();
                // Fixed name, so every shared text overwrites the previous one.
                File txt = new File(dir, "Shared text.txt");
                try (OutputStream out = new FileOutputStream(txt)) {
                    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                }
                JSObject file = new JSObject();
                file.put("uri", Uri.fromFile(txt).toString());
                file.put("name", txt.getName());
                file.put("mime", "text/plain");
                file.put("size", txt.length());
                files.put(file);
            } catch (IOException ignored) {}
        }

        // Clear the share action, so the same intent is not delivered again.
        intent.setAction(Intent.ACTION_MAIN);

        // Nothing usable arrived, so no event is sent.
        if (files.length() == 0) return;
        JSObject out = new JSObject();
        out.put("files", files);
        // Retained so a web app that is still starting, as on a share-triggered launch, gets the
        // files once it listens.
        notifyListeners("shareReceived", out, true);
    }

    /** Optional system notification. */
    @PluginMethod
    public void notify(PluginCall call) {
        // createChannels runs before the builder uses a channel id obtained from fileChannel.
        ReceiveService.createChannels(getContext());
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        // Disabled notifications resolve quietly instead of rejecting.
        if (!nm.areNotificationsEnabled()) {
            call.resolve(); // notifications are off
            return;
        }
        // The chosen sound name, eagle-cry when none is given, is stored under the key sound; the
        // same default feeds fileChannel below.
        prefs.edit().putString("sound", call.getString("sound", "eagle-cry")).apply();
        // Element 1 of the returned array is the channel id passed to the builder, and element 3
        // selects the sound.
        String[] ch = ReceiveService.fileChannel(call.getString("sound", "eagle-cry"));
        NotificationCompat.Builder b = new NotificationCompat.Builder(getContext(), ch[1])
                .setSmallIcon(R.drawable.ic_stat_raptor)
                .setColor(ReceiveService.ACCENT);
        // An empty string means silent, any other string a custom sound from ReceiveService.sound,
        // and null the default sound.
        if ("".equals(ch[3])) b.setSilent(true);
        else if (ch[3] != null) b.setSound(ReceiveService.sound(getContext(), ch[3]));
        else b.setDefaults(NotificationCompat.DEFAULT_SOUND);
        Notification note = b.setContentTitle(call.getString("title", "Raptor"))
                .setContentText(call.getString("body", ""))
                .setContentIntent(ReceiveService.openAppIntent(getContext()))
                .setAutoCancel(true)
                .build();
        try {
            // Post-increment gives each post a new id, 100, 101 and so on; a SecurityException is
            // swallowed and the call still resolves.
            nm.notify(notificationId++, note);
        } catch (SecurityException ignored) {
            // Permission revoked between check and post.
        }
        call.resolve();
    }

    /** Open an external http(s) link in the system browser. Only real web
     *  links are accepted, so no other app can be launched this way. */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url", "");
        // Plain prefix check: any other scheme, including intent: or file:, is rejected before an
        // Intent is built.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            call.reject("Only web addresses can be opened");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required when startActivity is called from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No browser found on this device", e);
        }
    }

    /**
     * Type and addresses of the active network (loopback and link-local
     * addresses left out, zone ids stripped).
     */
    @PluginMethod
    public void networkInfo(PluginCall call) {
        ConnectivityManager cm = getContext().getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        // With no active network, caps and lp stay null, giving type none and an empty interfaces
        // list.
        NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
        LinkProperties lp = net == null ? null : cm.getLinkProperties(net);

        String type = "none";
        if (caps != null) {
            // Transports are checked in order wifi, ethernet, cellular; a network with both wifi
            // and cellular reports wifi, and one with none of the three reports unknown.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cellular";
            else type = "unknown";
        }

        JSArray interfaces = new JSArray();
        if (lp != null) {
            for (LinkAddress addr : lp.getLinkAddresses()) {
                InetAddress ip = addr.getAddress();
                if (ip.isLoopbackAddress() || ip.isLinkLocalAddress()) continue;
                String host = ip.getHostAddress();
                // IPv6 host strings may end in a scope suffix after '%'; everything from the first
                // '%' on is cut away.
                int zone = host == null ? -1 : host.indexOf('%');
                JSObject entry = new JSObject();
                entry.put("address", zone >= 0 ? host.substring(0, zone) : host);
                // The prefix length is the network mask size, for example 24 for a typical IPv4
                // home subnet.
                entry.put("prefixLength", addr.getPrefixLength());
                interfaces.put(entry);
            }
        }

        JSObject out = new JSObject();
        out.put("type", type);
        out.put("interfaces", interfaces);
        call.resolve(out);
    }

    // --- helpers -----------------------------------------------------------

    private static String safeName(String name) {
        // Replaces path separators, characters file systems reject and control characters with
        // '_', then turns a leading run of dots into one '_': "../a.txt" becomes ".._a.txt" and
        // then "__a.txt".
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").replaceAll("^\\.+", "_");
        // Capped at 200 characters, which can cut off the extension of a very long name.
        if (cleaned.length() > 200) cleaned = cleaned.substring(0, 200);
        // Only an empty input can come out empty, and it becomes "file".
        return cleaned.isEmpty() ? "file" : cleaned;
    }

    private static File uniqueFile(File dir, String name) {
        // dot > 0 keeps a name that starts with a dot from being split into an empty stem.
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(dir, name);
        // Counts up from 1: with report.pdf taken the result is "report (1).pdf", then "report
        // (2).pdf".
        int i = 1;
        while (f.exists()) f = new File(dir, stem + " (" + i++ + ")" + ext);
        return f;
    }

    private void remember(Uri uri) {
        // Copies the stored set because the instance SharedPreferences returns must not be
        // modified; adding a duplicate URI leaves the set unchanged.
        Set<String> files = new HashSet<>(prefs.getStringSet(KEY_FILES, new HashSet<>()));
        files.add(uri.toString());
        prefs.edit().putStringSet(KEY_FILES, files).apply();
    }

    /** Forget a received file (also after the user deleted it elsewhere). */
    private void forget(Uri uri) {
        // Removing a URI that is not in the set is a harmless no-op that still rewrites the set.
        Set<String> files = new HashSet<>(prefs.getStringSet(KEY_FILES, new HashSet<>()));
        files.remove(uri.toString());
        prefs.edit().putStringSet(KEY_FILES, files).apply();
    }

    /** Only URIs Raptor itself wrote are opened. */
    private Uri knownFile(PluginCall call) {
        // The match is exact: the caller must pass the location string closeWriter returned, and
        // any other spelling of the same URI is rejected.
        String location = call.getString("location", "");
        // Rejects the call itself and returns null, so callers only need to return when they get
        // null.
        if (!prefs.getStringSet(KEY_FILES, new HashSet<>()).contains(location)) {
            call.reject("Not a file received by Raptor");
            return null;
        }
        return Uri.parse(location);
    }
}
