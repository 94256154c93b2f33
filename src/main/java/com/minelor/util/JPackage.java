/*
 * Answers whether a package is installed from a lazily built, cached list of installed non-system
 * package names, and opens the system installer for an APK path.
 */
package com.minelor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.minelor.application.LocalApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JPackage {

	/**
	 * Built once by getPackages and never refreshed here, so checkInstalled does not see later
	 * installs or removals.
	 */
	public static List<String> packages;

	public static List<String> getPackages() {
		if (packages == null) {
			packages = new ArrayList<String>();
			List<PackageInfo> list = LocalApplication.getInstance().packageManager
					.getInstalledPackages(PackageManager.GET_PERMISSIONS);
			for (PackageInfo p : list) {
				// keep only non-system apps
				if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					packages.add(p.packageName);
				}
			}
		}
		return packages;
	}

	public static boolean checkInstalled(String packageName) {
		return getPackages().contains(packageName);
	}

	/**
	 * Builds a view intent typed as a package archive on a file URI. NEW_TASK lets a non-activity
	 * context start it.
	 */
	public synchronized static void installApp(Context context, String apkPath) {
		Uri uri = Uri.fromFile(new File(apkPath));
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		context.startActivity(installIntent);
	}
}
