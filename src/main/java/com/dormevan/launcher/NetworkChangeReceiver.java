/*
 * Posts upgrade (code 1) and whitelist (code 3) requests to LauncherApp's handler each time a
 * connectivity broadcast reports a usable network. Disconnects are only logged.
 */
package com.dormevan.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dormevan.launcher.util.LogWrapper;
import com.dormevan.launcher.util.NetworkUtils;

/**
 * 网络变化广播
 * 网络连通时请求升级信息和白名单
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    LogWrapper logger = LogWrapper.getLogger(this.getClass());

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.logDebug("onReceive:" + intent.getAction());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                logger.logDebug("network disconnected");
            } else {
                logger.logDebug("network connected");
                // Both codes are posted at once. The handler drops other pending copies of each
                // code, so repeated connectivity events don't pile up requests.
                LauncherApp.getHandler().sendEmptyMessage(1);
                LauncherApp.getHandler().sendEmptyMessage(3);
            }
        }
    }

}
