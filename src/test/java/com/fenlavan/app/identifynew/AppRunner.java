/*
 * main runs the one test under JUnit and turns its outcome into the exit status. run builds the
 * activity, loads the feature class named in the XML asset, then reads commands until standard
 * input ends; after each line it prints any new permission request and starts each explicitly
 * addressed activity that was launched. call picks the plugin method by name and fills its
 * arguments from its parameter types.
 */
package com.fenlavan.app.identifynew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the HTML5 runtime's part. Android starts PermissionMainActivity, the feature registered in
 * assets/data/dcloud_properties.xml is created, and each line of standard input is a call: "METHOD JSONARRAY",
 * or "grant PERMISSION..." to answer the permission dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    public static void main(String[] args) {
        // Set before JUnitCore starts, so the Robolectric runner sees it when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(AppRunner.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PermissionMainActivity activity = Robolectric.buildActivity(PermissionMainActivity.class).setup().get();
        activity.setPermissionGrant(code -> System.out.println("permission grant: request " + code));
        // The value attribute of the first feature element names the plugin class.
        String feature = ((org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(app.getAssets().open("data/dcloud_properties.xml"))
                .getElementsByTagName("feature").item(0)).getAttribute("value");
        StandardFeature plugin = (StandardFeature) Class.forName(feature).newInstance();
        plugin.setApplicationContext(app);
        IWebview webview = js -> System.out.println("callback: " + js);
        System.out.println("started " + activity.getClass().getSimpleName() + ", feature " + feature);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Last request printed so far; its code is what a grant line answers.
        ShadowActivity.PermissionsRequest asked = null;
        for (String line; (line = in.readLine()) != null; ) {
            // Limit 2 keeps the JSON whole even with spaces in it: 'PluginTestFunction ["cb",
            // "a"]' gives the name and the array text; a blank line leaves an empty first word and
            // is skipped.
            String[] words = line.trim().split("\\s+", 2);
            try {
                if (words[0].equals("grant")) {
                    String[] permissions = words[1].split("\\s+");
                    // Granting in the application first means later permission checks pass, and
                    // then the activity gets an all-granted result.
                    shadowOf(app).grantPermissions(permissions);
                    int[] results = new int[permissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    // With no request seen the code defaults to 1; after getPermissions it is 42.
                    activity.onRequestPermissionsResult(asked == null ? 1 : asked.requestCode, permissions, results);
                } else if (!words[0].isEmpty()) {
                    JSONArray array = new JSONArray(words.length > 1 ? words[1] : "[]");
                    System.out.println("returned: " + call(plugin, words[0], array, webview, activity));
                }
            } catch (Exception e) {
                // Errors from reflective invocation carry the plugin's own exception as cause, so
                // that is printed when present.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity, so a request is printed once while it remains the latest.
            if (request != null && request != asked) {
                asked = request;
                System.out.println("asked for " + Arrays.toString(request.requestedPermissions)
                        + " (request " + request.requestCode + ")");
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Permission dialogs are answered with grant lines instead.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    continue;
                }
                System.out.println("started " + intent);
                // Only explicit intents can be built here; implicit ones such as ACTION_VIEW are
                // just printed.
                if (intent.getComponent() != null) {
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup();
                }
            }
        }
    }

    /**
     * Takes the first public method with that name, in whatever order getMethods lists them. An
     * IWebview first parameter means the JS style (webview, array); a single parameter means the
     * activity alone; otherwise the activity plus the array items as strings, so
     * 'setPermissionsArray ["android.permission.CAMERA"]' passes a one-element String[].
     */
    private static Object call(Object plugin, String name, JSONArray array, IWebview webview, Activity activity)
            throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types[0] == IWebview.class) {
                return method.invoke(plugin, webview, array);
            }
            if (types.length == 1) {
                return method.invoke(plugin, activity);
            }
            String[] items = new String[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = array.getString(i);
            }
            return method.invoke(plugin, activity, items);
        }
        throw new NoSuchMethodException(name);
    }
}
