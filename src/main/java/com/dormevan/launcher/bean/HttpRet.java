/*
 * Reply envelope parsed from JSON: an error code and messages, with the payload in the nested ret
 * object, whose whitelist feeds WhitelistManager.
 */
package com.dormevan.launcher.bean;

import java.util.ArrayList;

public class HttpRet {
    public int errcode = 0;
    public String errmsg;
    public String errdetail;
    public Ret ret;

    public class Ret{
        public String model;
        public String version;
        public String project;
        public String url;
        public long fileSize = 0;
        public String hash;
        public ArrayList<String> whitelist;
    }
}
