/*
 * Watches storage-media broadcasts. When a volume is mounted, it looks in the volume's root for
 * test.ini and starts the activity that file names. Nothing happens until registerReceiver is
 * called. The receiver passes the mount path to scanUsbPath, which reads the file with IniParser,
 * records the activity name for getMainActivity and launches the component in a new task.
 */
package com.dormevan.launcher.usb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dormevan.launcher.LauncherApp;
import com.dormevan.launcher.util.LogWrapper;

import java.io.File;

public class UsbTestLauncher {
    private static UsbTestLauncher instance = null;

    private Context context = null;
    private LogWrapper logger = LogWrapper.getLogger(getClass());

    public static UsbTestLauncher getInstance() {
        if (instance == null) instance = new UsbTestLauncher(LauncherApp.getAppContext());
        return instance;
    }

    private UsbTestLauncher(Context context) {
        this.context = context;
    }

    public void registerReceiver() {
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        usbFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        usbFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        usbFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI for the volume, and a filter without a matching data
        // scheme would not receive them.
        usbFilter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, usbFilter);
    }

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The other three registered actions have no case, so eject, removal and unmount do
            // nothing and mainActivity keeps its last value.
            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    if (intent.getData() == null) {
                        return;
                    }
                    String path = intent.getData().getPath();
                    logger.logDebugFormat("usb file helper", "usbPath:" + path);
                    scanUsbPath(path);
                    break;
            }

        }
    };

    private void scanUsbPath(String usbPath) {
        // Runs on the main thread, where broadcasts registered without a handler are delivered,
        // and pauses there for 200 ms before listing the directory.
        if (TextUtils.isEmpty(usbPath.trim())) return;

        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File usbDir = new File(usbPath);

        if (!usbDir.exists() || !usbDir.isDirectory()) return;

        File[] files = usbDir.listFiles();
        if (files == null || files.length <= 0) return;

        for (File file : files) {

            if (!file.canRead()) continue;
            // Only a readable top-level file with exactly this lowercase name is used; TEST.INI or
            // a copy in a subfolder is ignored.
            if (!"test.ini".equals(file.getName())) continue;

            IniParser testIni = new IniParser(file);
            IniParser.Section packageSection = testIni.getSection("PackageName");
            // A missing section or key ends the whole scan instead of moving on to the next file.
            if (packageSection == null) return;

            // Expects a [PackageName] section with a package key and an [ActivityName] section
            // with a mainActivity key.
            String packageName = (String) packageSection.get("package");
            IniParser.Section activitySection = testIni.getSection("ActivityName");
            if (activitySection == null) return;

            String activityName = (String) activitySection.get("mainActivity");
            if (packageName == null || activityName == null) return;
            // Recorded before the launch is tried, so getMainActivity reports this name even if
            // startActivity throws.
            mainActivity = activityName;
            Intent intent = new Intent();

            ComponentName component = new ComponentName(packageName, activityName);
            intent.setComponent(component);
            // Needed because the launch comes from the application context rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            logger.logDebug("test.ini packageName:"+packageName+" activityName:"+activityName);
                try {
                    LauncherApp.getAppContext().startActivity(intent);
                } catch (Exception e) {
                    logger.logError("start progress that in test.int file error !");
                    logger.logException(e);
                }
        }
    }

    private String mainActivity = null;

    public String getMainActivity() {
        return mainActivity;
    }
}
