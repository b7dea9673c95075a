package com.melvovio.app.loopdcontainer;

import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ManualInputScanFragment;
import com.melvovio.app300000914.R;

/**
 * Scans an access code (camera, or typed in by hand) and finishes with it as the
 * RequestCodes.EXTRA_ACCESS_CODE extra; the scan fragment sets the result.
 */
public class LoopdScanAccessCodeActivity extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_loopd_scan_access_code);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.scan_container, new ManualInputScanFragment())
                    .commit();
        }
    }

    /** The scan fragment asks for the camera through this activity: the answer goes on to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getSupportFragmentManager().findFragmentById(R.id.scan_container)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
