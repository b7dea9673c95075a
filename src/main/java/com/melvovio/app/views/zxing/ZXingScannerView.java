package com.melvovio.app.views.zxing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/**
 * Device stand-in for the camera barcode scanner: a plain dark view with the scanner's members. It
 * opens no camera and decodes nothing; a decoded code reaches the app through the ResultHandler set
 * here, the way the camera scanner delivers it.
 */
public class ZXingScannerView extends FrameLayout {

    /** Receives each decoded code. */
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;
    private boolean autoFocus;
    private boolean flash;

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setupCamera() {
        cameraStarted = false;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    /** Stopping the camera also switches the flash off. */
    public void stopCamera() {
        cameraStarted = false;
        flash = false;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public boolean hasFlash() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean getFlash() {
        return flash;
    }

    /** The flash goes on only while the camera runs on a device that has one. */
    public void setFlash(boolean on) {
        flash = on && cameraStarted && hasFlash();
    }
}
