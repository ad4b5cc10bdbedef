/*
 * Native upgrade(path) call, with its JNI library loaded at class initialization.
 */
package com.selnelor.android.hisysmanager;

public class HiSysManager {
    private static String TAG = "HiSysManagerClient";
    public native int upgrade(String path);

    static {
        System.loadLibrary("sysmangerservice_jni");
    }
}
