/*
 * Extends the camera scan screen with a keyboard fallback and a flash toggle. It inflates its own
 * layout and adds an info menu item that opens the help screen. In onViewCreated it wires two
 * buttons: one switches the scanner's flash and swaps the button icon, the other opens a text
 * dialog. A typed code leaves the screen through finishWithResult, under the same SCAN_RESULT
 * extra that a camera decode uses.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.SimpleDialog;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.app300000914.R;

import localization.Localizer;

public class ManualInputScanFragment extends ScanFragment {
    /**
     * Shows a text input dialog whose listener dismisses it and passes the entered text straight
     * to finishWithResult, with no checks on the text here.
     */
    private void showEnterCodeDialog() {
        SimpleDialog.OnButtonClickListener buttonClickListener = new SimpleDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(View clicked, SimpleDialog simpleDialog) {
                simpleDialog.dismiss();
                finishWithResult(simpleDialog.getValue());
            }
        };
        
        DialogHelper.showInputDialog(
            getContext(),
            false,
            Localizer.getString("leadtracking_alert_title_enter_code"),
            "",
            "",
            InputType.TYPE_CLASS_TEXT,
            Localizer.getString("leadtracking_alert_placeholder_enter_code"),
            Localizer.getString("general_alert_button_ok"),
            Localizer.getString("general_alert_button_cancel"),
            buttonClickListener,
            null
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Item id 65 is what onOptionsItemSelected matches on, so the two numbers must stay equal.
        // SHOW_AS_ACTION_ALWAYS keeps the info icon in the bar rather than in the overflow menu.
        MenuItem info = menu.add(0, 65, 0, Localizer.getString("scavengerhunt_action_info"));

        info.setIcon(R.drawable.ic_info);
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hint toast appears on every call, including when the cached view is reused.
        Toast.makeText(getContext(), "Tapping helps to scan", Toast.LENGTH_LONG).show();
        
        // This layout must contain R.id.scanner, because ScanFragment.initScanner looks the
        // scanner up by that id and skips camera setup when it is missing. A cached view still
        // attached to an old parent is detached first, because Android refuses to add a view that
        // already has a parent.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.fragment_scan_manual_input, container, false);
        } else {
            viewReused = true;
            if (cachedView.getParent() != null)
                ((ViewGroup) cachedView.getParent()).removeView(cachedView);
        }

        // Without this flag the fragment's onCreateOptionsMenu is never called, so the info item
        // would not appear.
        setHasOptionsMenu(true);

        return cachedView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Opens the help screen with a "screen" extra of "lead". The call still falls through to
        // the superclass, which then sees the same item.
        if (menuItem.getItemId() == 65) {
            Intent openData = new Intent();
            openData.putExtra("screen", "lead");
            
            ActivityNavigator.openScreen(getActivity(), openData, ActivityNavigator.HELP_TYPE, Localizer.getString("general_action_help"));
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide the flash button if the device doesn't have flash
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            ImageButton flash = (ImageButton) cachedView.findViewById(R.id.scan_flash);
            flash.setVisibility(View.GONE);
        }

        UiHelper.setupTidyUpButton(
            this, 
            R.id.scan_flash, 
            R.drawable.flash_on, 
            Localizer.getString("scan_label_flash"), 
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton flash = (ImageButton) v;
                    // The scanner is looked up in the activity's view tree on each tap rather than
                    // taken from scannerView. The button hides itself if the scanner reports no
                    // flash at that moment.
                    ZXingScannerView zxing = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                    if (!zxing.hasFlash()) {
                        flash.setVisibility(View.GONE);
                        return;
                    }

                    // The icon shows what the next tap will do: turning flash off sets flash_on,
                    // and turning it on sets flash_off. When navbarColor is white the icon is
                    // tinted with navigationColor; otherwise the untinted resource is used.
                    if (zxing.getFlash()) {
                        zxing.setFlash(false);
                        if (Localizer.getColor("navbarColor") == Color.WHITE) {
                            Drawable tintedDrawable = UiHelper.getTintedDrawable(getContext(), R.drawable.flash_on, Localizer.getColor("navigationColor"));
                            flash.setImageDrawable(tintedDrawable);
                        } else {
                            flash.setImageResource(R.drawable.flash_on);
                        }
                    } else {
                        zxing.setFlash(true);
                        if (Localizer.getColor("navbarColor") == Color.WHITE) {
                            Drawable tintedDrawable = UiHelper.getTintedDrawable(getContext(), R.drawable.flash_off, Localizer.getColor("navigationColor"));
                            flash.setImageDrawable(tintedDrawable);
                        } else {
                            flash.setImageResource(R.drawable.flash_off);
                        }
                    }
                }
            });

        UiHelper.setupTidyUpButton(
            this, 
            R.id.scan_manual_input, 
            R.drawable.manual_input,
            Localizer.getString("scan_label_keyboard"), 
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEnterCodeDialog();
                }
            }
        );
    }

    /**
     * Returns the code to the caller as an OK result under the SCAN_RESULT key, then leaves
     * through the activity's back handling. ScanFragment.handleResult instead closes through
     * ActivityNavigator.finishFragment.
     */
    public void finishWithResult(String code) {
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", code);
        setResult(Activity.RESULT_OK, data);
        getActivity().onBackPressed();
    }
}
