/*
 * Runs a scan end to end: the plugin's array-argument scan call launches CaptureActivity, the test
 * fires surfaceCreated by hand, takes the camera from the private field and pushes two synthetic
 * frames through its preview callback, then reads the stored text back through
 * PluginScanFunctionSync.
 */
package com.fenlavan.app.identifynew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A 640x480 NV21 preview frame: the code in the Y plane, the VU half grey. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full-size Y plane plus half as many VU bytes: 640*480 = 307200, total 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // 128 stays in the VU part; the Y plane becomes white.
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        if (text != null) {
            // QRCodeWriter scales the code into 400x400, quiet zone included.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    // Offsets 120 and 40 centre the square: 120+400+120 = 640 and 40+400+40 = 480;
                    // pixel (0,0) lands at byte 40*640+120 = 25720. Dark pixels are 0.
                    frame[(y + 40) * 640 + x + 120] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    @Test
    public void scannedCodeIsReturnedOnceThroughTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PGPluginMain plugin = new PGPluginMain();
        plugin.setApplicationContext(app);
        plugin.PluginScanFunctionSyncArrayArgu(null, new JSONArray("[\"cb\"]"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());

        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // Calling each registered callback runs CaptureActivity.surfaceCreated, which opens the
        // camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");

        // A frame with no code takes the NotFoundException path: still open, nothing stored.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(activity.isFinishing());
        assertFalse(app.getSharedPreferences("SCAN_CAMERA", Context.MODE_PRIVATE).contains("camera"));

        shadowOf(camera).invokePreviewCallback(frame("ITEM-42 ok"));
        assertTrue(activity.isFinishing());
        assertEquals("\"ITEM-42 ok\"", plugin.PluginScanFunctionSync(null, new JSONArray()));
        // A second read gives an empty string, so the result is handed out once.
        assertEquals("\"\"", plugin.PluginScanFunctionSync(null, new JSONArray()));
    }
}
