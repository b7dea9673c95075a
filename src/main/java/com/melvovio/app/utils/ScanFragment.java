/*
 * Base camera scanning screen: a ZXing view decodes codes, and the decoded text goes back to the
 * caller as an OK result under SCAN_RESULT. Camera access is checked once the activity exists. If
 * it is granted the scanner starts at once; otherwise a permission request follows, and its answer
 * either starts the scanner or closes the fragment. onPause and onResume stop and restart the
 * camera. A result from a launched activity with request code 145 is relayed the same way.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.app300000914.R;

public class ScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    /**
     * Stays null until initScanner finds R.id.scanner in the view, so the pause and resume hooks
     * check it before touching the camera.
     */
    protected ZXingScannerView scannerView;

    /**
     * Needs getView() to be non-null, which holds once onCreateView has returned. The camera is
     * set up before it is started, and registering this fragment as the handler routes each decode
     * to handleResult.
     */
    private void initScanner() {
        scannerView = getView().findViewById(R.id.scanner);
        if (scannerView != null) {
            scannerView.setupCamera();
            scannerView.invalidate();
            scannerView.setAutoFocus(true);
            scannerView.startCamera();
            scannerView.setResultHandler(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // Request code 185 must match the check in onRequestPermissionsResult.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    185);
        } else {
            initScanner();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && requestCode == 145) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            Intent data = new Intent();
            data.putExtra("SCAN_RESULT", contents);
            setResult(Activity.RESULT_OK, data);
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across recreations. A reused view still in its old parent is
        // first detached from it, because Android throws when adding a view that already has a parent.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.fragment_scan, container, false);
        } else {
            viewReused = true;
            if (cachedView.getParent() != null)
                ((ViewGroup) cachedView.getParent()).removeView(cachedView);
        }
        return cachedView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 185) {
            // Re-checks the permission instead of reading grantResults. getActivity is tested
            // because the fragment may have been detached while the request was open. A refusal
            // closes the scan screen.
            int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                if (getActivity() != null) {
                    initScanner();
                }
            } else {
                ActivityNavigator.finishFragment(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the permission is still pending, scannerView is null and nothing starts. Later
        // resumes restart a camera that onPause stopped.
        if (scannerView != null) {
            scannerView.startCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        String contents = ScanResultUtils.getText(result);
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", contents);
        setResult(Activity.RESULT_OK, data);
        ActivityNavigator.finishFragment(this);
    }
}
