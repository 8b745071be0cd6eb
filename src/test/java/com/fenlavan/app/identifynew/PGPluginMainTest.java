/*
 * Calls PGPluginMain methods directly: JS-style methods get a webview that records every evalJS
 * string in callbacks, activity-style ones get a PermissionMainActivity built afresh for each
 * test. Permission requests are read off the shadow activity's last request, and grants are made
 * on the shadow application.
 */
package com.fenlavan.app.identifynew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PGPluginMainTest {
    private final List<String> callbacks = new ArrayList<>();
    /**
     * Each JS string the plugin sends is appended to callbacks in order.
     */
    private final IWebview webview = callbacks::add;
    private final PGPluginMain plugin = new PGPluginMain();
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        plugin.setApplicationContext(app);
        activity = Robolectric.buildActivity(PermissionMainActivity.class).setup().get();
    }

    /**
     * Expects that a request was made, checks its code and returns the permissions asked for.
     */
    private String[] lastAsked(int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        return request.requestedPermissions;
    }

    @Test
    public void echoCallbackFillsMissingItems() throws Exception {
        // Items after the callback id are padded with empty strings to four: ["cb1","a","b"]
        // reports ["a","b","",""] with status 1 and keep false.
        plugin.PluginTestFunction(webview, new JSONArray("[\"cb1\",\"a\",\"b\"]"));
        assertEquals(Collections.singletonList("execCallback(\"cb1\",1,[\"a\",\"b\",\"\",\"\"],false);"), callbacks);
    }

    @Test
    public void arrayCallbackJoinsFourItemsElseNull() throws Exception {
        // The second item is the text of a JSON array; four items come back joined by '-', three
        // give null, written as JS null.
        plugin.PluginTestFunctionArrayArgu(webview, new JSONArray().put("cb2").put("[\"a\",\"b\",\"c\",\"d\"]"));
        plugin.PluginTestFunctionArrayArgu(webview, new JSONArray().put("cb3").put("[\"a\",\"b\",\"c\"]"));
        assertEquals("execCallback(\"cb2\",1,\"a-b-c-d\",false);", callbacks.get(0));
        assertEquals("execCallback(\"cb3\",1,null,false);", callbacks.get(1));
    }

    @Test
    public void clearScanDropsPendingResult() throws Exception {
        // Seeds a pending result in the same place CaptureActivity stores one.
        app.getSharedPreferences("SCAN_CAMERA", Context.MODE_PRIVATE).edit().putString("camera", "x").commit();
        plugin.clearScan(webview, new JSONArray());
        assertEquals("\"\"", plugin.PluginScanFunctionSync(webview, new JSONArray()));
    }

    @Test
    public void setUserJsonKeepsOnlyTheArgumentText() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("USER_JSON", Context.MODE_PRIVATE);
        prefs.edit().putString("old", "1").commit();
        // The key old disappears, and userJson holds the whole argument array as compact JSON
        // text, callback id included.
        plugin.setUserJson(webview, new JSONArray("[\"u\",{\"id\":7}]"));
        assertEquals(Collections.singletonMap("userJson", "[\"u\",{\"id\":7}]"), prefs.getAll());
    }

    @Test
    public void screenshotIsSavedInTheAppFolder() {
        assertTrue(plugin.setDecorViewImage(activity));
        // Exactly one JPEG file must appear in that folder of external storage.
        String[] files = new File(Environment.getExternalStorageDirectory(), "广告标识小觅").list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".jpg"));
    }

    @Test
    public void permissionsAreAskedOneAtATime() {
        // With nothing granted only WRITE_EXTERNAL_STORAGE is asked, with code 1; after every
        // entry of requestPermissions is granted the same call returns true.
        assertFalse(plugin.setPermissions(activity));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, lastAsked(1));
        shadowOf(app).grantPermissions(PGPluginMain.requestPermissions);
        assertTrue(plugin.setPermissions(activity));

        // An empty list needs nothing and returns true; a missing CAMERA is asked on its own,
        // again with code 1.
        assertTrue(plugin.setPermissionsArray(activity, new String[0]));
        assertFalse(plugin.setPermissionsArray(activity, new String[] {Manifest.permission.CAMERA}));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, lastAsked(1));
    }

    @Test
    public void phoneStateIsCheckedButNeverAsked() {
        assertFalse(plugin.setPermissionsPhone(activity));
        // No dialog is opened; the call only reports the current state.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(plugin.setPermissionsPhone(activity));
    }

    @Test
    public void recordingAsksInTurnOrTriesToRecordOnListedBrands() {
        assertFalse(plugin.setFactoryTvSend(activity));
        // RECORD_AUDIO is asked first, with code 1, on the default brand.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, lastAsked(1));
        shadowOf(app).grantPermissions(PGPluginMain.reqFactoryTvSendPermissions);
        assertTrue(plugin.setFactoryTvSend(activity));

        // A listed brand tries to record instead; Robolectric's audio stand-in refuses the buffer size, and
        // that error path answers false even with everything granted.
        ShadowBuild.setBrand("Xiaomi");
        assertFalse(plugin.setFactoryTvSend(activity));
    }

    @Test
    public void rxRequestAsksForAllThirteen() {
        // RxPermissions asks with code 42 for every permission not yet granted and emits false
        // while any is missing; here all 13 are.
        assertFalse(plugin.getPermissions(activity));
        assertEquals(13, lastAsked(42).length);
    }
}
