package com.melvovio.app.loopdcontainer;

import com.melvovio.app.modules.launcher.Login;

/**
 * The container build's login: the app's login screen, opened in its place in test builds
 * (Login.createLaunchIntent).
 */
public class LoopdLoginActivity extends Login {
    /** The result code FingerprintActivity answers the login with. */
    public static final int RESULT_CODE_FINGERPRINT = 459;
}
