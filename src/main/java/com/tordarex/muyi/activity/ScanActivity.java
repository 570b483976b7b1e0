/*
 * Opens the camera onto a SurfaceView that fills the activity and tries to read a barcode from
 * every preview frame, finishing with the decoded text on the first success. The camera and the
 * surface can come up in either order: openCamera starts the preview only once surfaceCreated has
 * set surfaceReady, and surfaceCreated starts it only when a camera is already open. Without
 * camera permission it asks in onCreate; a grant opens the camera and a refusal finishes. onPause
 * and onDestroy release the camera, and onResume opens it again.
 */
package com.tordarex.muyi.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a code from the back camera's preview and answers RESULT_OK with its text as "Result".
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_CODE_CAMERA = 1;

    /**
     * One reader serves every frame; decode resets it after each attempt so no state carries from
     * one frame to the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private boolean surfaceReady;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        setContentView(surfaceView);

        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as from a cancelled request, counts as a refusal and ends
        // the scan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // onResume and a permission grant can both get here, so a camera that is already open is
        // kept rather than opened twice.
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        // setDisplayOrientation turns only what the surface shows; the frame bytes handed to
        // onPreviewFrame keep the sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before release so that no frame reaches decode once the
            // camera is gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        decode(data, camera);
    }

    // 解码一帧 NV21 预览图像，找到码即返回结果
    void decode(byte[] data, Camera camera) {
        // The frame is read at the camera's current preview size, with the whole frame as the crop
        // area and no mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // decodeWithState throws NotFoundException for a frame with no code; only a hit
            // reaches setResult and finish.
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("Result", text));
            finish();
        } catch (NotFoundException e) {
            // 本帧没有码，等下一帧
        } finally {
            reader.reset();
        }
    }
}
