/*
 * Holds one launchable grid entry. AppAdapter joins the package and activity class names into a
 * ComponentName to start it, and displays the label and icon.
 */
package com.dormevan.launcher;

import android.graphics.drawable.Drawable;

public class AppInfo {
    String packageName;
    String label;
    String activityName;
    Drawable icon;

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public AppInfo(String packageName, String label, String activityName, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.activityName = activityName;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

}
