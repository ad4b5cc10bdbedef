/*
 * Checks what LauncherApp does on its own once Robolectric starts it. This covers the handler
 * messages it queues at start and after a connectivity change, and the handler that logs an
 * uncaught exception and ends the process. It also covers the media broadcast that reads test.ini
 * from a mounted folder and starts the activity it names. The tests drive the main looper by hand
 * and read the app's log file through the LauncherTestCase helpers.
 */
package com.dormevan.launcher;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;

import com.dormevan.launcher.usb.UsbTestLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceEventsTest extends LauncherTestCase {

    @Test
    public void appStartLogsToItsFileAndSchedulesItsChecks() {
        Handler handler = LauncherApp.getHandler();

        assertTrue(log().contains("LauncherApp onCreate"));
        assertTrue(handler.hasMessages(1) && handler.hasMessages(2) && handler.hasMessages(3));
        // Message 3 is still queued 9 seconds after start and gone at 10, so it fires between the
        // two; message 1 is pending at both points.
        advance(9);
        assertTrue(handler.hasMessages(1) && handler.hasMessages(3));
        advance(1);
        // The upgrade query comes again every 4 hours; the white-list request only on reconnects.
        assertTrue(handler.hasMessages(1));
        assertFalse(handler.hasMessages(3));
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndEndsTheProcess() throws Exception {
        final int[] exitStatus = {-1};
        // The security manager turns System.exit into an exception that records the status, so the
        // exit can be seen without stopping the test JVM. An empty checkPermission lets every
        // other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("broken on purpose");
            });
            thread.start();
            // join returns only once the thread has died, by which time its uncaught-exception
            // handler has run.
            thread.join();
        } finally {
            // Removed in finally so that later tests run without it even if join is interrupted.
            System.setSecurityManager(null);
        }

        assertEquals(3, exitStatus[0]);
        // The exit status and the recorded kill together show the handler both kills its process
        // and exits; the shadow only records the kill.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(log().contains("java.lang.IllegalStateException: broken on purpose"));
    }

    @Test
    public void aConnectivityBroadcastAsksAgainOnlyWhileANetworkIsUp() {
        Handler handler = LauncherApp.getHandler();
        // Starts from an empty queue so the asserts see only what the broadcasts post.
        handler.removeCallbacksAndMessages(null);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // runOneTask runs just the broadcast's delivery and leaves any message it posts queued for
        // hasMessages.
        shadowOf(getMainLooper()).runOneTask();
        assertFalse(handler.hasMessages(1) || handler.hasMessages(3));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).runOneTask();
        assertTrue(handler.hasMessages(1) && handler.hasMessages(3));
    }

    /**
     * Writes test.ini into a fresh temporary folder, announces that folder as mounted media, then
     * runs the one task that delivers the broadcast.
     */
    private void usbStick(String testIni) throws Exception {
        File stick = serverData.newFolder();
        Files.write(new File(stick, "test.ini").toPath(), testIni.getBytes());
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
        shadowOf(getMainLooper()).runOneTask();
    }

    @Test
    public void aUsbTestIniStartsItsActivityWhichThenHoldsBackTheBootCheck() throws Exception {
        install(ABACUS, "com.dormevan.abacus.MainActivity");
        install("com.example.factory", "com.example.factory.TestActivity");
        usbStick("[PackageName]\npackage=com.example.factory\n[ActivityName]\nmainActivity=com.example.factory.TestActivity\n");

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.example.factory", started.getComponent().getPackageName());
        assertEquals("com.example.factory.TestActivity", started.getComponent().getClassName());
        // Started from the application context, it needs a task of its own.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("com.example.factory.TestActivity", UsbTestLauncher.getInstance().getMainActivity());

        // The process also hosts a package that declares no activities.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        shadowOf(app().getPackageManager()).installPackage(service);
        // The test package is listed second, in a process at foreground importance and top state;
        // the asserts below show this still counts as the test activity being in front.
        RunningAppProcessInfo front = new RunningAppProcessInfo("com.example.factory", 4321,
                new String[]{"com.example.service", "com.example.factory"});
        front.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        front.processState = ActivityManager.PROCESS_STATE_TOP;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(front));
        advance(5);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // getBroadcastIntents holds every broadcast sent so far, so this covers the whole test and
        // not only the last 5 seconds.
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            assertFalse("com.dormevan.boot_check_finished".equals(broadcast.getAction()));
        }
    }

    @Test
    public void aTestIniMissingASectionOrAKeyStartsNothing() throws Exception {
        // Each stick lacks one needed part: first the ActivityName section, then the mainActivity
        // key, then the package key. All three are read in turn.
        usbStick("[PackageName]\npackage=com.example.factory\n");
        usbStick("[PackageName]\npackage=com.example.factory\n[ActivityName]\nactivity=com.example.factory.TestActivity\n");
        usbStick("[PackageName]\n[ActivityName]\nmainActivity=com.example.factory.TestActivity\n");

        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(UsbTestLauncher.getInstance().getMainActivity());
    }
}
