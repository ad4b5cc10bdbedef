/*
 * Reports whether a package is installed by asking PackageManager for its info; any exception,
 * such as an unknown name, gives false.
 */
package com.dormevan.launcher.util;

import android.content.Context;

public class PackageUtils {
	private static LogWrapper log = LogWrapper.getLogger(PackageUtils.class);
	
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
				return true;
			}
		} catch (Exception e) {
			
		}
		return false;
	}
	
}
