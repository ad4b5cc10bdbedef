/*
 * Answers whether an activity is in the foreground, and compares dotted version strings. Below
 * Android 5.0 the foreground test reads the class name of the top running task. From 5.0 on it
 * first finds a foreground process with getForegroundProcess. It then either prefix-matches the
 * top activity or searches the activities that the process's packages declare, using
 * getPackageActivities. compareVersion turns each string into an int array with parseVersion and
 * compares the arrays part by part.
 */
package com.dormevan.launcher.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppUtils {
	private static LogWrapper log = LogWrapper.getLogger(AppUtils.class);
	
	/**
	 * 判断指定的activity是不是处于前台
	 * @param context
	 * @param activityClassName
	 * @return
	 */
	public static boolean isAppInForeground(Context context, String activityClassName) {
		if (context == null || TextUtils.isEmpty(activityClassName)) {
			return false;
		}
		try {
			String topActivity = getTopActivityClassName(context);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {//android 5.0以前
				if (topActivity == null) {
					return false;
				}
				// This is a prefix test, so "com.example.Main" also matches a top activity named
				// "com.example.MainActivity".
				if (topActivity.startsWith(activityClassName)) {
					return true;
				}
			} else {
				// From 5.0 on, null here means no process passed the tests in
				// getForegroundProcess.
				RunningAppProcessInfo processResult = getForegroundProcess(context);
				if (processResult == null) {
					return false;
				}
				ArrayList<String> pkgList = new ArrayList<String>(Arrays.asList(processResult.pkgList));
				// If that process includes this app's own package, the top activity is
				// prefix-matched as in the older branch.
				if (pkgList.contains(context.getPackageName())) {//检查指定activity是在指定的进程当中
					if (topActivity.startsWith(activityClassName)) {
						return true;
					}
				} else {//指定的activity属于另外一个apk里面
					// Otherwise true means some package of the foreground process declares an
					// activity equal to activityClassName, ignoring case, not that this activity
					// is on top.
					for (String item : pkgList) {
						String topProcessName = processResult.processName;
						log.logDebug("topProccessName" + topProcessName);
						if (topProcessName == null) {
							return false;
						}
						ArrayList<String> activities = getPackageActivities(context, item);
						log.logDebug("topProccess activitys:" + activities);
						for (String activityItem : activities) {
							if (activityItem.equalsIgnoreCase(activityClassName)) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the checks above is logged and the method falls through to false.
			log.logException(e);
		}
		return false;
	}	
	
	/**
	 * Returns the names of the activities declared by the package, or an empty list for a null
	 * context, an empty name, an unknown package or a package with no activities.
	 */
	public static ArrayList<String> getPackageActivities(Context context, String packageName) {
		ArrayList<String> activities = new ArrayList<String>();
		if (context != null && !TextUtils.isEmpty(packageName)) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						packageName, PackageManager.GET_ACTIVITIES);
				if (info.activities == null) {
					return activities;
				}
				ArrayList<ActivityInfo> activityInfos =
						new ArrayList<ActivityInfo>(Arrays.asList(info.activities));
				if (activityInfos.size() > 0) {
					for(ActivityInfo item : activityInfos) {
						activities.add(item.name);
					}
				}
			} catch (NameNotFoundException e) {
			}
			return activities;
		} else {
			return activities;
		}
	}
	
	private static String getTopActivityClassName(Context context) {
		if (context == null) {
			return null;
		}
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, and null is returned when none comes back.
        List<RunningTaskInfo> runTaskInfos = activityManager.getRunningTasks(1);
        if (runTaskInfos != null && runTaskInfos.size() > 0 && runTaskInfos.get(0) != null) {
        	RunningTaskInfo runTaskInfo = runTaskInfos.get(0);
        	ComponentName runningActivity = runTaskInfo.topActivity;
        	return runningActivity.getClassName();
        }
        return null;
    }
	
	private static  RunningAppProcessInfo getForegroundProcess(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}
		try {
			 ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			 
			 // If processState cannot be found by reflection, the exception is caught below and
			 // null is returned.
			 Field field = RunningAppProcessInfo.class.getDeclaredField("processState");
			 
			 List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			 // Java reflection to gain access to RunningAppProcessInfo.processState
			 if (processes == null) {
				 return null;
			 }
			 if (field == null) {
				 return null;
			 }
			 
			 for (RunningAppProcessInfo process : processes) {
				 // The first process in list order is returned if it has importance at or above
				 // foreground, an importanceReasonCode of 0 and a processState of 2.
				 if (process.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					 if (process.importanceReasonCode == 0) {
						 int state = field.getInt(process);
						 if (state == 2) {
							 return process;
						 }
					 }
				 }
			 }
		} catch (Exception e) {
			log.logException(e);
		}
		return null;
	}
	
	
	/**
	 * 比较兩个用"."号隔开的字符串
	 * @return
	 * 
	 * -2 错误
	 * -1 v1 < v2
	 * 0 v1 == v2
	 * 1 v1 > v2
	 */
	public static int compareVersion(String v1, String v2) {
		//检查输入
		if (v1 == null || v2 == null) {
			return -2;
		}
		int[] ver1 = parseVersion(v1);
		int[] ver2 = parseVersion(v2);
		if (ver1 == null || ver2 == null) {
			return -2;
		}
		
		// Only the shared leading parts are compared: "1.10" against "1.9" gives 1 because 10 > 9,
		// and "1.2" against "1.2.3" gives 0.
		int length = Math.min(ver1.length, ver2.length);
		for (int index = 0; index < length; index += 1) {
			if (ver1[index] < ver2[index]) {
				return -1;
			} else if (ver1[index] > ver2[index]) {
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * 解析用"."号分割的字符串,版本号
	 * @param version
	 * @return
	 */
	private static int[] parseVersion(String version) {
		// The dot is escaped because split takes a regular expression. A part such as "2a" fails
		// parseInt, so the whole result is null and compareVersion returns -2.
		String[] parts = version.split("\\.");
		if (parts == null || parts.length <= 0) {
			System.out.println("version error: " + version);
			return null;
		}
		int[] verParts = new int[parts.length];
		for (int index = 0; index < parts.length; index += 1) {
			try {
				verParts[index] = Integer.parseInt(parts[index]);
			} catch (NumberFormatException e) {
				log.logException(e);
				return null;
			}
		}
		return verParts;
	}
}
