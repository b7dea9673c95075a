/*
 * Screen that asks the user to turn on fingerprint login, using a ViewPager with a single page.
 * onCreate records that the prompt was shown, reads the optional login and passHash extras from
 * the launching intent, colors the wrapper and builds the pager. Tapping the page's button enables
 * fingerprint login and saves the credentials with the current event id when both extras are
 * non-empty. It then returns RESULT_CODE_FINGERPRINT with the launch intent. Pressing back returns
 * the same code without enabling anything.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.app300000914.R;

import localization.Localizer;

/**
 * Activity that shows the touchlogin screen
 */
public class FingerprintActivity extends TCActivity {

    private ViewPager viewPager;
    private WizardPagerAdapter wizardAdapter;
    /**
     * Both stay null when the intent lacks the matching extra, and then no credentials are saved
     * on enable.
     */
    private String login;
    private String passwordHash;

    public void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewerpager);
        wizardAdapter = new WizardPagerAdapter();
        viewPager.setAdapter(wizardAdapter);
    }

    @Override
    public void onBackPressed() {
        // Sends the same result code and launch intent as the enable button, but fingerprint login
        // is not enabled on this path.
        setResult(LoopdLoginActivity.RESULT_CODE_FINGERPRINT, getIntent());
        finish();
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_loopd_wizard_branded);
        super.onCreate(savedInstanceState);
        // The prompt is marked as shown as soon as the screen opens, whether or not the user
        // enables fingerprint login.
        CredentialManager.FingerprintPrefs.setFingerprintPromptShown(this, true);
        if(getIntent()!=null){
            if(getIntent().hasExtra("login")){
                login=getIntent().getStringExtra("login");
            }

            if(getIntent().hasExtra("passHash")){
                passwordHash = getIntent().getStringExtra("passHash");

            }
        }
        // Must follow setContentView, because applyTheme and initViewPager look up views in that
        // layout.
        applyTheme();
    }

    public void applyTheme() {
        findViewById(R.id.wrapper).setBackgroundColor(Localizer.getColor("buttonBackgroundColor"));
        initViewPager();

    }

    /**
     * Adapter with exactly one page, whose inflated view is itself the key that isViewFromObject
     * compares.
     */
    public class WizardPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int textColor = Localizer.getColor("textcolorButtons");
            int buttonBackgroundColor = Localizer.getColor("buttonBackgroundColor");
            View view = View.inflate(getApplicationContext(), R.layout.loopd_container_wizard_screen, null);

            TextView label = (TextView) view.findViewById(R.id.label);
            ViewTextUtils.setLocalizedText(view, R.id.label, "login_label_enable_touchid");
            label.setTextColor(textColor);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.touch_id);
            UiHelper.getTintedDrawable(FingerprintActivity.this, R.drawable.touch_id, textColor);

            final LoopdContainerButton button = (LoopdContainerButton) view.findViewById(R.id.button);
            ViewTextUtils.setLocalizedButtonText(button, "login_action_enable_touchid");
            // The two colors are swapped for the button: its text takes the button background
            // color and its background takes the label text color.
            button.setButtonTextColor(buttonBackgroundColor);
            button.setButtonBackgroundColor(textColor);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CredentialManager.FingerprintPrefs.setFingerprintEnabled(FingerprintActivity.this, true);
                    // Credentials are saved only when both values were passed and are non-empty;
                    // fingerprint login is enabled either way.
                    if(!StringUtils.isEmpty(login)&&!StringUtils.isEmpty(passwordHash)) {
                        CredentialManager.ShareTrackerPrefs.saveCredentials(FingerprintActivity.this, Logger.LOGIN_TYPE, EventSession.getInstance().getEventId(), login, passwordHash);
                    }
                    setResult(LoopdLoginActivity.RESULT_CODE_FINGERPRINT, getIntent());
                    finish();

                }
            });

            // The adapter adds the page to the container itself, as PagerAdapter requires from
            // instantiateItem.
            container.addView(view);
            return view;
        }


        @Override
        public Parcelable saveState () {

            // Returning null means the pager saves no adapter state when the activity is
            // recreated.
            return null;
        }

    }


}
