/*
 * Fixed set of package names whose launcher activities the home screen shows when installed.
 * MainActivity also refreshes its grid when a package in this set is installed or removed.
 */
package com.dormevan.launcher;

import java.util.ArrayList;

public class WhiteList {

    public static ArrayList<String> whitelist = new ArrayList<String>() {
        {
            add("com.dormevan.abacus");
            add("com.dormevan.smartrtb");
            add("com.dormevan.crystal.server");
            add("com.dormevan.transition.crystal");
            add("com.dormevan.crystal");
            add("com.dormevan.padorder");
            add("com.dormevan.autoterminal");
            add("com.dormevan.amc");
            add("com.dormevan.abacus.pub");
            add("com.dormevan.abacus.club");
        }
    };
}
