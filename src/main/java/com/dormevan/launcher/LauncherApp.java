/*
 * Installs a crash handler, starts logging and schedules background work on a main-looper Handler
 * keyed by message code. Code 1 queries upgrade info and reschedules itself every four hours. Code
 * 2 finishes the boot check unless the factory test activity is in front, and code 3 requests the
 * whitelist. onCreate posts these after startup delays, and other classes post codes 1 and 3
 * through getHandler. showToast keeps a single toast on screen at a time.
 */
package com.dormevan.launcher;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevan.launcher.usb.UsbTestLauncher;
import com.dormevan.launcher.util.AppUtils;
import com.dormevan.launcher.util.LogWrapper;
import com.dormevan.launcher.util.StoragePaths;

public class LauncherApp extends Application {
    static Context appContext;

    private static LogWrapper logger = LogWrapper.getLogger(LauncherApp.class);

    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Pending code-1 messages are dropped first, so a single refresh chain stays alive
                // when the network receiver or a package install posts extra ones.
                handler.removeMessages(1);
                UpgradeManager.getInstance().queryUpgradeInfo();
                // 4 * 60 * 60 * 1000 = 14,400,000 ms, so the next query comes four hours later.
                handler.sendEmptyMessageDelayed(1, 4 * 60 * 60 * 1000);
            } else if (msg.what == 2) {
                String currentActivity = UsbTestLauncher.getInstance().getMainActivity();
                // If the main activity name is empty, or that activity is not in the foreground,
                // the boot counts as normal.
                if (TextUtils.isEmpty(currentActivity) || !AppUtils.isAppInForeground(getAppContext(), currentActivity)) {
                    UpgradeManager.getInstance().notifyBootCheckFinished();
                } else {
                    logger.logDebug("cur activity is factory test activity:" + currentActivity);
                }
            } else if (msg.what == 3) {
                handler.removeMessages(3);
                WhitelistManager.getInstance().requestWhitelist();
            }
        }
    };

    private static Toast toast = null;

    @Override
    public void onCreate() {
        //自定义UncaughtException, 以便记录未捕获的异常
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        // This is set before super.onCreate and the calls below, since they and the handler read
        // it through getAppContext.
        appContext = getApplicationContext();

        super.onCreate();

        LogWrapper.initLogging(StoragePaths.getLauncherFile("LauncherApp.log"));

        logger.logDebug("LauncherApp onCreate");

        UsbTestLauncher.getInstance().registerReceiver();

        // The boot check runs 5 s later only when no upgrade is pending on boot and the device
        // booted recently.
        if (!UpgradeManager.getInstance().shouldUpgradeOnBoot()) {
            if (UpgradeManager.getInstance().isRecentBoot()) { //刚开机且没有升级重启
                handler.sendEmptyMessageDelayed(2, 5000);
            }
        }

        WhitelistManager.getInstance().loadWhitelist(); //加载白名单

        //request RomUpgrade data 10 seconds after start
        handler.sendEmptyMessageDelayed(1, 10000);

        handler.sendEmptyMessageDelayed(3, 10000);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(new NetworkChangeReceiver(), intentFilter);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void showToast(String s) {
        // Cancelling the previous toast stops rapid messages from queueing behind each other.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getAppContext(), s, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastView = (LinearLayout) toast.getView();

        // This relies on the default toast layout, a LinearLayout whose first child is the message
        // text.
        TextView messageTextView = (TextView) toastView.getChildAt(0);
        messageTextView.setTextSize(16);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        private LogWrapper logger = LogWrapper.getLogger(this.getClass());

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The crash is logged to logcat and to the log file, then the process is ended.
            Log.e(thread.toString(), ex.toString());

            logger.logException(ex);
            Process.killProcess(Process.myPid());
            System.exit(3);
        }
    }
}
