/*
 * Hosts one content fragment in a single container and passes activity callbacks to it: activity
 * results, back presses and permission results all go to whichever fragment sits in that container
 * at the time. A fragment pushed onto the back stack can hand a result to the fragment beneath it
 * through setPendingResult, and the back stack listener delivers that result once the pop is seen.
 * The first fragment is built from the launching intent. An ads fragment is placed or hidden
 * according to ScreenTracker, unless a subclass sets adsDisabled.
 */
package com.melvovio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app300000914.R;

import ads.AdsFragment;

public class BaseActivity extends TCActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Result waiting for the fragment revealed by the next back stack pop. RESULT_OK with null
     * data counts as no result, so that exact pair is never delivered.
     */
    private Intent pendingResultData;
    private int pendingResultCode = Activity.RESULT_OK;
    /**
     * Request code of the fragment now on top, read from its "requestCode" argument. It becomes
     * the request code of the result delivered after that fragment is popped.
     */
    private int requestCode;
    /**
     * Back stack size at the previous change, so a growing count can be told apart from a pop.
     */
    private int backStackCount;
    protected AdsFragment adsFragment;
    protected boolean adsDisabled = false;

    private void hideAds() {
        View view = findViewById(R.id.ads);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public AdsFragment getAdsFragment() {
        return adsFragment;
    }

    /**
     * Example: fragment A opens B with the argument requestCode 7, and the push records 7. B calls
     * setPendingResult(RESULT_CANCELED, null). After the pop, A receives onActivityResult(7,
     * RESULT_CANCELED, null), the pending values are reset and requestCode becomes A's own value.
     * Bundle.getInt returns 0 when the key is absent.
     */
    @Override
    public void onBackStackChanged() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > backStackCount) {
            if (currentFragment != null &&currentFragment.getArguments()!= null) {
                requestCode = currentFragment.getArguments().getInt("requestCode");
            }
        }
        else {
                // Hand a result set by a popped fragment to the fragment shown again
                if (pendingResultCode != Activity.RESULT_OK || pendingResultData != null) {
                    if (currentFragment != null) {
                        currentFragment.onActivityResult(requestCode, pendingResultCode, pendingResultData);
                    }
                }

            // Reset even when nothing was delivered, so a stale result cannot reach a later pop.
            pendingResultCode = Activity.RESULT_OK;
            pendingResultData = null;
            if (currentFragment != null &&currentFragment.getArguments()!= null) {
                requestCode = currentFragment.getArguments().getInt("requestCode");
            }
        }
        backStackCount = count;
    }

    /**
     * Also set as this activity's result, so the value reaches the caller if the activity finishes
     * instead of popping.
     */
    public void setPendingResult(int resultCode, Intent resultData) {
        setResult(resultCode, resultData);
        pendingResultCode = resultCode;
        pendingResultData = resultData;
    }
    /**
     * The fragment sees every result first. The three codes checked after it then end this
     * activity: 415 and 245 are passed on unchanged to this activity's caller together with the
     * data, and 555 finishes without setting a new result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        if(resultCode == 415){
            setResult(415,data);
            finish();
            return;
        }

        if(resultCode ==  245){
            setResult(245,data);
            finish();
            return;
        }
        if(resultCode == 555) {
            finish();
        }
    }
    /**
     * A BaseFragment that returns true from onBackPressed consumes the press. Otherwise the
     * default handling pops the back stack or finishes the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        Boolean overrideback = false;
        if (f instanceof BaseFragment) {
            BaseFragment b = (BaseFragment) f;
            overrideback = b.onBackPressed();
        }
        if(!overrideback)
            super.onBackPressed();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if(f!=null)
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // don't save anything
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The soft input mode is set before the content view is created whenever the launching
        // intent carries an "adjustResize" extra, whatever its value.
        if (getIntent().hasExtra("adjustResize"))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // Registered before any transaction, so backStackCount starts at zero and every later push
        // and pop is seen.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // ActivityNavigator builds the content fragment from this same intent. Without a "clazz"
        // extra the container stays empty.
        if (getIntent().hasExtra("clazz")) {
            FragmentManager mgr = getSupportFragmentManager();
            if (mgr != null) {
                FragmentTransaction trans = mgr.beginTransaction();
                if (trans != null && findViewById(R.id.contentbox1) != null) {
                    trans.replace(R.id.contentbox1, ActivityNavigator.createFragment(this, getIntent())).commit();
                }
            }
        }

        updateAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adsFragment = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("FRD_FROMURL", "BaseActivity ON NEW INtent");

    }
    /**
     * TCApplication is told about this activity only between onResume and onPause.
     */
    @Override
    protected void onPause() {
        TCApplication.detachActivity();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCApplication.attachActivity(this);
    }
    /**
     * Public, so it can be called again after onCreate. Ads are hidden when ScreenTracker says not
     * to show them or says they are blocked; otherwise they are placed into the ads container.
     */
    public  void updateAds(){
        if (adsDisabled) { // In case we don't want any ads in the activity.
            return;
        }

        if (ScreenTracker.shouldShowAds()){
            if(ScreenTracker.isAdsBlocked()){
                hideAds();
            }
            else {
                // A new ads fragment is created when none exists or when it is removing or detached.
                // Otherwise the same instance is placed again.
                if (adsFragment == null || adsFragment.isRemoving() || adsFragment.isDetached()) {
                    adsFragment = AdsFragment.newInstance();
                }
                FragmentManager mgr = getSupportFragmentManager();
                if (mgr != null) {
                    FragmentTransaction trans = mgr.beginTransaction();
                    if (trans != null) {
                        // commitAllowingStateLoss lets the replace go through even after state has
                        // been saved, where commit would throw.
                        trans.replace(R.id.ads, adsFragment)
                                .commitAllowingStateLoss();
                    }
                }
            }
        }else{
            hideAds();
        }
    }
}
