/*
 * Starts the app under Robolectric, the Android host here, and plays the web layer: each line of
 * the calls file (property "calls") is one JSON object, {"method": …, "options": {…}}, posted to
 * the bridge as the WebView would; "addListener" adds a listener for options.eventName. Every
 * answer and event that the page would receive is printed. A string that an answer carried (a
 * handle, a location) can be used in later lines as ${name}.
 * Run: mvn -B test -Dtest=StartExample [-Dcalls=FILE]
 */
package com.priratec.nativebridge;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "src/test/resources/sample-calls.jsonl");
        WebLayer web = WebLayer.launch();
        System.out.println("started " + web.activity.getClass().getName() + " with plugin "
                + web.activity.getBridge().getPlugin("RaptorNative").getInstance().getClass().getName());
        Map<String, String> values = new HashMap<>();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            for (Map.Entry<String, String> v : values.entrySet()) line = line.replace("${" + v.getKey() + "}", v.getValue());
            JSObject request = new JSObject(line);
            String method = request.getString("method");
            JSObject options = request.getJSObject("options", new JSObject());
            System.out.println("-> " + method + " " + options);
            if ("addListener".equals(method)) {
                web.listen(options.getString("eventName"));
            } else {
                JSObject answer = web.call(method, options.toString());
                JSObject data = answer.getJSObject("data", new JSObject());
                System.out.println("<- " + (answer.getBool("success") ? data : "rejected " + answer.getJSObject("error")));
                for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                    String key = keys.next();
                    if (data.get(key) instanceof String) values.put(key, data.getString(key));
                }
            }
            web.settle();
            for (; printed < web.events.size(); printed++) System.out.println("event " + web.events.get(printed));
        }
    }
}
