package com.selvavel.cloudsensor.ble.common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.selvavel.cloudsensor.R;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.Logger;
import unnamed.QrCodeProcessor;

/**
 * Shows the camera preview and hands each preview frame to a QR code detector. Its processor,
 * QrCodeProcessor, returns the scanned registration data (QR_DATA) as this activity's result.
 */
public class CaptureQrCodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private String tag = CaptureQrCodeActivity.class.getCanonicalName();
    private BarcodeDetector detector;
    private QrCodeProcessor processor;
    private Camera camera;
    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_qr_code);

        processor = new QrCodeProcessor(this);
        detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(processor);
        if (!detector.isOperational()) {
            // Google Play services has not (yet) provided the detector: frames find nothing.
            Logger.error(tag, "Barcode detector is not operational");
        }

        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);
    }

    /**
     * The processor set on the detector; it receives the detected QR codes.
     */
    public QrCodeProcessor getProcessor() {
        return processor;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            if (camera == null) {
                Logger.error(tag, "No back-facing camera");
                return;
            }
            camera.setDisplayOrientation(displayOrientation());
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.error(tag, "Could not start the camera preview", e);
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Preview frames arrive in NV21 on the main thread; the detector passes its findings to the
     * processor.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || previewSize == null || !detector.isOperational()) {
            return;
        }
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                .build();
        detector.receiveFrame(frame);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        detector.release();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Rotation of the back camera's image that makes the preview upright on the current screen.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
