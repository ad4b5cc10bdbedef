/*
 * Holds "csno" and "storeId" as a lazily created singleton and refreshes them from a JSON file
 * named "Config" at the path StoragePaths.getServerFile resolves. init calls initFromFile, which
 * parses the file into a separate instance and copies both values onto the singleton, then logs
 * the singleton as JSON. Each init call re-reads the file, so the values follow its latest
 * contents.
 */
package com.dormevan.launcher.bean;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.dormevan.launcher.util.FileUtils;
import com.dormevan.launcher.util.JsonUtils;
import com.dormevan.launcher.util.LogWrapper;
import com.dormevan.launcher.util.StoragePaths;

import java.io.File;

public class CSCConfigGlobal {
    static CSCConfigGlobal instance;
    LogWrapper log = LogWrapper.getLogger(getClass());

    @Expose
    private String csno = "";
    @Expose
    private String storeId = "";

    public static CSCConfigGlobal getInstance() {
        if (instance == null)
            instance = new CSCConfigGlobal();
        return instance;
    }

    public String getCsno() {
        return csno;
    }

    public void setCsno(String csno) {
        this.csno = csno;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    //加载Config
    public void init() {
        initFromFile();
        log.logDebug("init CSConfig:" + JsonUtils.toPrettyJson(this));
    }

    private boolean initFromFile() {
        log.logDebug("init ACConfig from file");
        File file = new File(StoragePaths.getServerFile("Config"));

        // Removes a directory at the config path, which works only when it is empty; the following
        // check then finds no regular file and the method returns false.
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
            CSCConfigGlobal cscConfig = JsonUtils.fromJson(json, CSCConfigGlobal.class);
            if (cscConfig != null) {
                setCsno(cscConfig.getCsno());
                setStoreId(cscConfig.getStoreId());

                return true;
            }
        }
        return false;
    }
}
