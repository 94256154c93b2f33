package com.minelor.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/** Robolectric's stand-in for the installer: the app is installed signed, before LocalApplication starts. */
public class TestLocalApplication extends LocalApplication {
	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[] { new Signature("0123456789abcdef") };
		super.onCreate();
	}
}
