/*
 * Wraps LocalBroadcastManager so that in-process broadcasts are registered, unregistered and sent
 * by action string, and reads a build-type integer resource to tell test builds from release
 * builds. Each broadcast method silently does nothing when the context is null. A receiver only
 * gets what sendBroadcast sends if it was registered for the same action string, and it must be
 * unregistered with the same receiver instance.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.melvovio.app.TCApplication;
import com.melvovio.app300000914.R;

public class BroadcastUtils {
	
	public static boolean isTestBuild() {
		// A value of 1 means a test build and 0 means a release build; any other value makes both
		// checks return false.
		return 1 == TCApplication.getInstance().getResources().getInteger(R.integer.buildType);
	}
	
	public static boolean isReleaseBuild() {
		return TCApplication.getInstance().getResources().getInteger(R.integer.buildType) == 0;
	}
	
	public static void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) {
		if (context == null) return;
		androidx.localbroadcastmanager.content.LocalBroadcastManager bm = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
		bm.unregisterReceiver(broadcastReceiver);
	}
	
	public static void sendBroadcast(Context context, String action, Bundle extras) {
		if (context == null) return;
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// This is put after the extras, so it overwrites any "package" key the caller supplied
		// with the sending context's package name.
		intent.putExtra("package", context.getPackageName());
		androidx.localbroadcastmanager.content.LocalBroadcastManager bm = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
		bm.sendBroadcast(intent);
	}
	
	public static void registerReceiver(Context context, String action, BroadcastReceiver broadcastReceiver) {
		if (context == null) return;
		IntentFilter filter = new IntentFilter(action);
		androidx.localbroadcastmanager.content.LocalBroadcastManager bm = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
		bm.registerReceiver(broadcastReceiver, filter);
	}
}
