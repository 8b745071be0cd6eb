/*
 * onCreate hooks the preview surface, surfaceCreated then opens the camera and sends each preview
 * frame to onPreviewFrame, and onPause stops and releases it. The camera field ties these steps
 * together, and one reader serves all frames.
 */
package com.fenlavan.app.identifynew;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Shows the camera preview and decodes its frames until a code is read; the text is stored in
 * SCAN_CAMERA under "camera" for PGPluginMain.PluginScanFunctionSync, then the screen closes.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Shared by all frames; the finally block resets it after every attempt, hit or miss.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Null until surfaceCreated assigns it and again after onPause, which is why onPause checks it
     * first.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Any exception while opening or starting the camera is only printed, leaving the screen
        // open with no frames to decode.
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Treats the first width*height bytes as the Y plane and uses the whole frame, unmirrored;
        // a 640x480 preview gives 307200 luminance bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // commit writes synchronously, so the result is stored before finish() closes the
            // screen.
            getSharedPreferences("SCAN_CAMERA", Context.MODE_PRIVATE).edit().putString("camera", text).commit();
            // Stops later frames from reaching this method, so nothing is decoded or stored twice.
            camera.setPreviewCallback(null);
            finish();
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null if surfaceCreated never assigned it, or after an earlier pause.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
