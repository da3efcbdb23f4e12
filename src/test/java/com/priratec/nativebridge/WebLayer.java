/*
 * Plays the web layer, which is not part of this repository, for the tests and the start example.
 * It launches MainActivity as Android does, posts plugin calls to the bridge's "androidBridge"
 * interface exactly as Capacitor's native-bridge.js does, and reads what the bridge sends back to
 * the page through window.Capacitor.fromNative(...): answers to calls, and events for listeners.
 */
package com.priratec.nativebridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.android.externalstorage.ExternalStorageProvider;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.priratec.app.MainActivity;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class WebLayer {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every event delivered to a listener, in order, as {event, data}. */
    public final List<JSObject> events = new ArrayList<>();
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, JSObject> answers = new HashMap<>();
    private String lastScript;
    private int nextId;

    private WebLayer(Intent intent) {
        // A device has a WebView package; Capacitor checks its version on start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FileProvider keeps its roots in a static cache, while Robolectric gives each test new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A device has a documents provider for its shared storage.
        ExternalStorageProvider.install(RuntimeEnvironment.getApplication(), Environment.getExternalStorageDirectory());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        pump();
    }

    /** Starts the app from the launcher, or with the given intent. */
    public static WebLayer launch(Intent intent) {
        return new WebLayer(intent);
    }

    public static WebLayer launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Calls a RaptorNative method and waits for its answer: {success, data} or {success, error}. */
    public JSObject call(String method, String options) {
        return answer(post(method, options));
    }

    /** Waits for the answer to a call that post sent. */
    public JSObject answer(String id) {
        await(() -> answers.containsKey(id), "an answer to " + id);
        return answers.remove(id);
    }

    /** Runs the main thread until the condition holds; fails after 10 s. */
    public void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
            pump();
            sleep();
        }
    }

    /** What a call resolved with; fails when it was rejected. */
    public JSObject data(String method, String options) {
        JSObject answer = call(method, options);
        if (!answer.getBool("success")) throw new AssertionError(method + " rejected: " + answer);
        JSObject data = answer.getJSObject("data");
        return data == null ? new JSObject() : data;
    }

    /** The message a call was rejected with; fails when it resolved. */
    public String error(String method, String options) {
        JSObject answer = call(method, options);
        if (answer.getBool("success")) throw new AssertionError(method + " resolved: " + answer);
        return answer.getJSObject("error").getString("message");
    }

    /** Adds a listener as the web layer's addListener does, and waits until the plugin holds it. */
    public void listen(String event) {
        String id = post("addListener", "{\"eventName\":\"" + event + "\"}");
        listeners.put(id, event);
        await(() -> activity.getBridge().getSavedCall(id) != null, "the " + event + " listener");
        // Retained events go out right after the listener is saved.
        settle();
    }

    /** The data of the events of that name received so far. */
    public List<JSObject> events(String event) {
        List<JSObject> out = new ArrayList<>();
        for (JSObject e : events) if (event.equals(e.getString("event"))) out.add(e.getJSObject("data"));
        return out;
    }

    /** Runs what is due on the main thread for a short while, taking in what reaches the page. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            pump();
            sleep();
        }
    }

    /** Sends a call without waiting for its answer; gives the call's id. */
    public String post(String method, String options) {
        String id = "web-" + (++nextId);
        String message = "{\"callbackId\":\"" + id + "\",\"pluginId\":\"RaptorNative\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}";
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(message);
        return id;
    }

    /** Runs the main looper's due tasks one by one, reading each script the bridge evaluates. */
    private void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                receive(script);
            }
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }

    private void receive(String script) {
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return;
        try {
            JSObject message = new JSObject(script.substring(prefix.length(), script.length() - 1));
            String id = message.getString("callbackId");
            String event = listeners.get(id);
            if (event == null) {
                answers.put(id, message);
                return;
            }
            JSObject e = new JSObject();
            e.put("event", event);
            e.put("data", message.getJSObject("data", new JSObject()));
            events.add(e);
        } catch (JSONException ex) {
            throw new AssertionError(ex);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
