/*
 * Launches MainActivity through WebLayer under Robolectric and checks start and teardown. The
 * launcher intent of the app package must resolve to MainActivity, and the bridge's RaptorNative
 * plugin must be the object held in RaptorNativePlugin.instance. After pause, stop and destroy,
 * that field must be null and no network callback may remain. The second test walks both generated
 * R classes by reflection and requires each field's id to resolve to a resource whose type and
 * entry name match.
 */
package com.priratec.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.priratec.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheBridgeWithThePluginLoadedAndDestroyReleasesIt() {
        WebLayer web = WebLayer.launch();
        assertEquals(MainActivity.class.getName(), web.activity.getPackageManager()
                .getLaunchIntentForPackage("com.priratec.app").getComponent().getClassName());
        Object plugin = web.activity.getBridge().getPlugin("RaptorNative").getInstance();
        assertSame(plugin, RaptorNativePlugin.instance);

        web.controller.pause().stop().destroy();
        assertNull(RaptorNativePlugin.instance);
        assertTrue(shadowOf(web.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void committedResourceIdsAreTheResourceTable() throws Exception {
        Resources res = WebLayer.launch().activity.getResources();
        for (Class<?> r : new Class<?>[]{com.priratec.app.R.class, R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                for (Field f : type.getDeclaredFields()) {
                    int id = f.getInt(null);
                    assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                    // Resource entry names may hold dots while Java fields use underscores, so an
                    // entry named a.b is compared as a_b.
                    assertEquals(f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                }
            }
        }
    }
}
