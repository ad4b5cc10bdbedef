package com.dormevan.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dormevan.launcher.bean.ACConfigGlobal;
import com.dormevan.launcher.bean.CSCConfigGlobal;
import com.dormevan.launcher.usb.UsbTestLauncher;
import com.dormevan.launcher.util.FileUtils;
import com.dormevan.launcher.util.StoragePaths;
import com.dormevan.launcher.util.SystemInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the tests: LauncherApp as Robolectric starts it from the manifest, packages on
 * the box, the device's properties, the device clock, and the stand-in server. The app's singletons
 * and the launcher folder outlive a test, so each test ends by dropping them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestCase {
    static final String ABACUS = "com.dormevan.abacus";
    static final String CRYSTAL_SERVER = "com.dormevan.crystal.server";
    static final File UPDATE_ZIP = new File("/cache/update.zip");

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();
    StandInServer server;

    @After
    public void dropSingletons() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        UpgradeManager upgrade = UpgradeManager.getInstance();
        if (upgrade.downloadDisposable != null) {
            upgrade.downloadDisposable.dispose();
        }
        if (server != null) {
            server.stop();
        }
        UPDATE_ZIP.delete();
        FileUtils.deleteFilesExcept(new File(StoragePaths.getLauncherDir()), null);
        for (Class<?> type : new Class<?>[]{UpgradeManager.class, WhitelistManager.class, UsbTestLauncher.class,
                ACConfigGlobal.class, CSCConfigGlobal.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static String log() {
        return FileUtils.readFileToString(StoragePaths.getLauncherFile("LauncherApp.log"));
    }

    static LauncherApp app() {
        return (LauncherApp) RuntimeEnvironment.getApplication();
    }

    /** Installs a package with one launcher activity. */
    static void install(String packageName, String activity) {
        ComponentName component = new ComponentName(packageName, activity);
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** The box's ROM version and project, as its system properties give them. */
    static void romVersion(String version) {
        ShadowSystemProperties.override(SystemInfo.PROP_SYSTEM_VERSION, version);
        ShadowSystemProperties.override(SystemInfo.PROP_PROJECT_NAME, "abacus");
    }

    /** Starts the stand-in server on a free port and points the app's server hosts at it. */
    File startServer() throws Exception {
        server = new StandInServer(0, serverData.getRoot());
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return serverData.getRoot();
    }

    /** Puts a ROM file for this device on the stand-in server. */
    byte[] serveRom(String version, int size) throws Exception {
        byte[] rom = new byte[size];
        new Random(size).nextBytes(rom);
        Files.write(new File(serverData.getRoot(), Build.DEVICE + "_abacus_" + version + ".zip").toPath(), rom);
        return rom;
    }

    static void advance(int seconds) {
        shadowOf(getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper until done, while background work (network, files) goes on. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
