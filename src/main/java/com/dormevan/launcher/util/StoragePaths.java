/*
 * Builds paths under external storage, and reads and writes two private SharedPreferences files,
 * "Upgrade" and "Config". getLauncherDir, getUpgradeDir and getServerDir create their folder when
 * it is missing, first deleting any plain file at that path. The file getters append a name to
 * these folders. The preference helpers fetch the context from LauncherApp on each call and commit
 * synchronously.
 */
package com.dormevan.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import com.dormevan.launcher.LauncherApp;

import java.io.File;

public class StoragePaths {
    
    /**
     * All three bases hold the same external storage path, fixed when the class loads.
     */
    public static final String baseDir = Environment.getExternalStorageDirectory().getPath();
    public static final String serverBaseDir = Environment.getExternalStorageDirectory().getPath();
    public static final String storageRoot = Environment.getExternalStorageDirectory().getPath();
    
    private static LogWrapper log = LogWrapper.getLogger(StoragePaths.class);
    
    /**
     * 启动器数据目录
     * @return
     */
    public static String getLauncherDir() {
    	String dir = baseDir + File.separator + "launcher";
        File f = new File(dir);
        // A plain file with the directory's name is deleted first so that mkdirs can create the
        // directory. The path is returned even if mkdirs fails.
        if (f.exists() && f.isFile()) {
        	f.delete();
        }
        if (!f.exists()) {
        	f.mkdirs();
        }
        return dir;
    }
    
    /**
     * Goes through getLauncherDir, so the folder exists before the name is appended, but the file
     * itself is not created.
     */
    public static String getLauncherFile(String name) {
    	return getLauncherDir() + File.separator + name;
    }
    
    /**
     * 更新文件夹
     * @return
     */
    public static String getUpgradeDir() {
    	// Calls getLauncherDir first, so the launcher folder is created before the upgrade folder
    	// inside it.
    	String dir = getLauncherDir() + File.separator + "upgrade";
        File f = new File(dir);
        if (f.exists() && f.isFile()) {
        	f.delete();
        }
        if (!f.exists()) {
        	f.mkdirs();
        }
        return dir;
    }
        
    public static String getUpgradeFile(String name) {
    	return getUpgradeDir() + File.separator + name;
    }
    
	public static String getServerDir() {
		String dir = serverBaseDir + File.separator + "CrystalServer";
        File f = new File(dir);
        if (f.exists() && f.isFile()) {
        	f.delete();
        }
        if (!f.exists()) {
        	f.mkdirs();
        }
        return dir;
    }
    
    public static String getServerFile(String name) {
    	return getServerDir() + File.separator + name;
    }
    
    public static String getAndroidDataDir() {
    	// Unlike the other directory getters, this one neither checks nor creates the directory.
    	return storageRoot + File.separator + "Android/data/com.dormevan.abacus/files";
    }
    
    public static String getAndroidDataFile(String name) {
        return getAndroidDataDir() + File.separator + name;
    }
    
    public static void putUpgradeString(String key, String value) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Upgrade", 
				Context.MODE_PRIVATE);
    	Editor editor = pref.edit();
    	editor.putString(key, value);
		// commit writes synchronously, so the value is on disk when the method returns.
		editor.commit();
    }
    
    public static String getUpgradeString(String key) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Upgrade", 
				Context.MODE_PRIVATE);
		// A missing key gives null here, while the int and long getters give 0, so for them a
		// stored 0 and an absent key look the same.
		return pref.getString(key, null);
    }
    
    public static void putUpgradeInt(String key, int value) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Upgrade", 
				Context.MODE_PRIVATE);
    	Editor editor = pref.edit();
    	editor.putInt(key, value);
		editor.commit();
    }
    
    public static int getUpgradeInt(String key) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Upgrade", 
				Context.MODE_PRIVATE);
		return pref.getInt(key, 0);
    }
    
    public static void putUpgradeLong(String key, long value) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Upgrade", 
				Context.MODE_PRIVATE);
    	Editor editor = pref.edit();
    	editor.putLong(key, value);
		editor.commit();
    }
    
    public static long getUpgradeLong(String key) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Upgrade", 
				Context.MODE_PRIVATE);
		return pref.getLong(key, 0);
    }
    
    public static void clearUpgradePrefs() {
    	log.logDebug("clear Upgrade SharedPreferences");
        
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Upgrade", 
				Context.MODE_PRIVATE);
    	Editor editor = pref.edit();
    	// Removes every key in the Upgrade file only, leaving Config untouched.
    	editor.clear();
		editor.commit();
    }
    
    public static void putConfigString(String key, String value) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Config", 
				Context.MODE_PRIVATE);
    	Editor editor = pref.edit();
    	editor.putString(key, value);
		editor.commit();
    }
    
    public static String getConfigString(String key) {
    	SharedPreferences pref = LauncherApp.getAppContext().getSharedPreferences("Config", 
				Context.MODE_PRIVATE);
		return pref.getString(key, null);
    }
}
