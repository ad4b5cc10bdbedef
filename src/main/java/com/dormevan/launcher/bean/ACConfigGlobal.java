/*
 * Holds the "asno" value as a lazily created singleton and reloads it from a JSON file named
 * "Config" at the path StoragePaths.getAndroidDataFile resolves. init calls initFromFile and then
 * logs the whole object as JSON. The file is parsed into a separate instance whose asno is copied
 * onto the singleton.
 */
package com.dormevan.launcher.bean;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.dormevan.launcher.util.FileUtils;
import com.dormevan.launcher.util.JsonUtils;
import com.dormevan.launcher.util.LogWrapper;
import com.dormevan.launcher.util.StoragePaths;

import java.io.File;

public class ACConfigGlobal {
    static ACConfigGlobal instance;
    LogWrapper log = LogWrapper.getLogger(getClass());

    @Expose
    private String asno = "";

    public static ACConfigGlobal getInstance() {
        if (instance == null)
            instance = new ACConfigGlobal();
        return instance;
    }

    public String getAsno() {
        return asno;
    }

    public void setAsno(String asno) {
        this.asno = asno;
    }

    //加载Config
    public void init() {
        initFromFile();
        log.logDebug("init ACConfig:" + JsonUtils.toPrettyJson(this));
    }

    private boolean initFromFile() {
        log.logDebug("init ACConfig from file");
        File file = new File(StoragePaths.getAndroidDataFile("Config"));
        // A directory at the config path is removed so it cannot shadow the file; File.delete only
        // succeeds on an empty directory, and either way the check below then fails.
        if (file.isDirectory()) {
            file.delete();
        }
        if (file.exists() && file.isFile()) {
            if (file.length() == 0) {
                log.logError("配置文件大小为0");
                return false;
            }
            String json = FileUtils.readFileToString(file.getAbsolutePath());
            if (TextUtils.isEmpty(json)) return false;
            ACConfigGlobal acConfig = JsonUtils.fromJson(json, ACConfigGlobal.class);
            if (acConfig != null) {
                setAsno(acConfig.getAsno());
                return true;
            }
        }
        return false;
    }
}
