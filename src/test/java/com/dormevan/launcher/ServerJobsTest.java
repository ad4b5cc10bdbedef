/*
 * Tests the launcher's server jobs against a local HTTP server. The jobs covered are fetching the
 * app whitelist, querying, downloading, verifying and staging a newer ROM, and posting upgrade
 * reports. Each test fills the server's data folder, usually moves time with advance(10) and polls
 * with idleUntil until an effect shows: a log line, a saved setting, or a line in the folder's
 * "reports" file, which the reports helper reads back. Tests that call UpgradeManager directly
 * skip the network query and pass a reply built by upgradeReply.
 */
package com.dormevan.launcher;

import android.os.Build;
import android.os.Environment;

import com.dormevan.launcher.bean.HttpRet;
import com.dormevan.launcher.util.FileUtils;
import com.dormevan.launcher.util.JsonUtils;
import com.dormevan.launcher.util.StoragePaths;
import com.dormevan.launcher.util.SystemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServerJobsTest extends LauncherTestCase {

    /**
     * Gives "" until the server has written its first report, so idleUntil predicates can call
     * contains on it before the file exists.
     */
    private static String reports(File data) throws Exception {
        File reports = new File(data, "reports");
        return reports.isFile() ? new String(Files.readAllBytes(reports.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Builds the reply through JsonUtils, so its fields parse as a real upgrade-query reply would.
     * Project is fixed to abacus, fileSize to 300 and hash to "AAAA"; tests then change single
     * fields of ret to probe the checks.
     */
    private static HttpRet upgradeReply(String model, String version, String url) {
        return JsonUtils.fromJson("{\"errcode\":0,\"ret\":{\"model\":\"" + model + "\",\"project\":\"abacus\",\"version\":\""
                + version + "\",\"url\":\"" + url + "\",\"fileSize\":300,\"hash\":\"AAAA\"}}", HttpRet.class);
    }

    /** A box on ROM 1.0.0 with crystal-server installed; the server has ROM 1.2.0. */
    private byte[] crystalBoxAndNewerRom() throws Exception {
        romVersion("1.0.0");
        install(CRYSTAL_SERVER, "com.dormevan.crystal.server.MainActivity");
        startServer();
        // The returned bytes are what the server will hand out for 1.2.0, so tests can compare the
        // staged update.zip against them byte for byte.
        return serveRom("1.2.0", 300000);
    }

    @Test
    public void serverWhitelistShowsItsAppsAndIsLoadedOnTheNextStart() throws Exception {
        install("com.example.menu", "com.example.menu.MainActivity");
        Files.write(new File(startServer(), "white-list").toPath(), "com.example.menu\n".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup, before the server job has run, the list holds only the three entries
        // it has without the whitelist.
        assertEquals(3, activity.appList.size());

        advance(10);
        // The whitelisted package joins the list and, as the next line checks, is placed first.
        idleUntil(() -> activity.appList.size() == 4);
        assertEquals("com.example.menu", activity.appList.get(0).getPackageName());
        // The server reply is also saved to config as a JSON array, and the restart below depends
        // on that copy.
        assertEquals("[\"com.example.menu\"]", StoragePaths.getConfigString("whitelist"));

        // Dropping pending messages and singletons and rerunning onCreate acts as a fresh process
        // start. The new activity is read without advancing time, so the whitelisted app can only
        // come from the saved config, not from the server.
        LauncherApp.getHandler().removeCallbacksAndMessages(null);
        dropSingletons();
        app().onCreate();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.example.menu", next.appList.get(0).getPackageName());
    }

    @Test
    public void upgradeQueryDownloadsVerifiesAndStagesANewerRom() throws Exception {
        byte[] rom = crystalBoxAndNewerRom();
        // An older 1.1.0 ROM for the same model sits beside 1.2.0. The byte comparison below
        // proves that only the newest was fetched.
        serveRom("1.1.0", 1000);

        advance(10);
        idleUntil(() -> log().contains("fileCopy success"));

        assertArrayEquals(rom, Files.readAllBytes(UPDATE_ZIP.toPath()));
        // Besides the staged file, the target version goes into the upgrade settings and the whole
        // reply into the upgradeInfo file.
        assertEquals("1.2.0", StoragePaths.getUpgradeString("beUpdateVersion"));
        assertTrue(FileUtils.readFileToString(StoragePaths.getLauncherFile("upgradeInfo")).contains("\"version\":\"1.2.0\""));
    }

    @Test
    public void aPartialFileIsResumedAndABadFileFetchedAgain() throws Exception {
        byte[] rom = crystalBoxAndNewerRom();
        // Not the ROM's first bytes: resumed from here, the file fails its hash once.
        Files.write(Paths.get(StoragePaths.getUpgradeFile(Build.DEVICE + "_abacus_1.2.0.zip")), new byte[100000]);

        advance(10);
        idleUntil(() -> log().contains("fileCopy success"));

        assertArrayEquals(rom, Files.readAllBytes(UPDATE_ZIP.toPath()));
        // The counter stands at 1 after the resumed file failed its hash once and a full fetch
        // then succeeded.
        assertEquals(1, StoragePaths.getUpgradeInt("downloadTimes"));
    }

    @Test
    public void tooLittleSpaceAndAFailedDownloadAreReported() throws Exception {
        // Mounted external storage plus registered StatFs figures for its directory (10 available
        // blocks out of 100) leave far less room than the 300000-byte ROM needs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        crystalBoxAndNewerRom();
        File data = serverData.getRoot();

        advance(10);
        idleUntil(() -> reports(data).contains("\"failedReason\":\"磁盘空间不足\""));

        // Clearing the flag lets a second failure be reported after the first one.
        StoragePaths.putUpgradeString("isReported", "false");
        // With the fake StatFs figures gone, the next attempt passes the space check and fails at
        // the download instead.
        ShadowStatFs.reset();
        UpgradeManager.getInstance().handleUpgradeInfo(
                upgradeReply(Build.DEVICE, "1.3.0", "http://terminal.upgrade-server.example/rom/missing.zip"));
        idleUntil(() -> reports(data).contains("\"failedReason\":\"升级文件下载失败\""));
        // A failed download leaves no update.zip behind.
        assertFalse(UPDATE_ZIP.exists());

        // A connection that drops while the file streams in is a failed download too.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        dropping.createContext("/", exchange -> {
            // The response announces 300 bytes, sends 100 and closes, so the client gets a short
            // body.
            exchange.sendResponseHeaders(200, 300);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        dropping.start();
        // Removing the earlier reports makes the checks below match only this attempt's report.
        new File(data, "reports").delete();
        UpgradeManager.getInstance().handleUpgradeInfo(
                upgradeReply(Build.DEVICE, "1.4.0", "http://localhost:" + dropping.getAddress().getPort() + "/rom.zip"));
        idleUntil(() -> reports(data).contains("\"updateVersion\":\"1.4.0\""));
        assertTrue(reports(data).contains("\"failedReason\":\"升级文件下载失败\""));
        dropping.stop(0);
    }

    @Test
    public void onlyAValidNewerRomForThisDeviceIsTaken() {
        romVersion("1.2.0");
        UpgradeManager upgrade = UpgradeManager.getInstance();
        String url = "http://terminal.upgrade-server.example/rom/x.zip";

        // A version equal to the installed ROM is ignored and leaves beUpdateVersion unset (null).
        upgrade.handleUpgradeInfo(upgradeReply(Build.DEVICE, "1.2.0", url));
        assertNull(StoragePaths.getUpgradeString("beUpdateVersion"));
        // A reply for another model sets beUpdateVersion to "" and starts no download.
        upgrade.handleUpgradeInfo(upgradeReply("Hi3798MV100", "1.3.0", url));
        assertEquals("", StoragePaths.getUpgradeString("beUpdateVersion"));
        assertNull(upgrade.downloadDisposable);

        HttpRet.Ret ret = upgradeReply(Build.DEVICE, "1.3.0", url).ret;
        assertTrue(upgrade.isUpgradeInfoValid(ret));
        // An empty hash makes the reply invalid, and so does a zero fileSize below.
        ret.hash = "";
        assertFalse(upgrade.isUpgradeInfoValid(ret));
        ret = upgradeReply(Build.DEVICE, "1.3.0", url).ret;
        ret.fileSize = 0;
        assertFalse(upgrade.isUpgradeInfoValid(ret));
        // An unset project counts as abacus.
        ShadowSystemProperties.override(SystemInfo.PROP_PROJECT_NAME, "");
        ret = upgradeReply(Build.DEVICE, "1.3.0", url).ret;
        assertTrue(upgrade.isUpgradeInfoValid(ret));
        // Once the project property is empty, only abacus passes, so a reply for crystal fails.
        ret.project = "crystal";
        assertFalse(upgrade.isUpgradeInfoValid(ret));
    }

    @Test
    public void theInstalledVersionIsReportedOnceAndItsPackagesDeleted() throws Exception {
        romVersion("1.2.0");
        install(ABACUS, "com.dormevan.abacus.MainActivity");
        install(CRYSTAL_SERVER, "com.dormevan.crystal.server.MainActivity");
        // The two Config files supply the asno, csno and storeId that must appear in the report.
        new File(StoragePaths.getAndroidDataDir()).mkdirs();
        Files.write(Paths.get(StoragePaths.getAndroidDataFile("Config")), "{\"asno\":\"AS-7\"}".getBytes());
        Files.write(Paths.get(StoragePaths.getServerFile("Config")), "{\"csno\":\"CS-3\",\"storeId\":\"S9\"}".getBytes());
        // The target version equals the installed ROM 1.2.0, so the staged upgrade counts as done.
        StoragePaths.putUpgradeString("beUpdateVersion", "1.2.0");
        Files.write(UPDATE_ZIP.toPath(), new byte[10]);
        File downloaded = new File(StoragePaths.getUpgradeFile("rom.zip"));
        Files.write(downloaded.toPath(), new byte[10]);
        File data = startServer();

        advance(10);
        idleUntil(() -> "true".equals(StoragePaths.getUpgradeString("isReported")));
        // A second check, with time to act, gives any repeat report the chance to show up; the
        // single-line assert rules it out.
        UpgradeManager.getInstance().checkUpgradeState();
        Thread.sleep(500);

        String reports = reports(data);
        assertEquals(1, reports.split("\n").length);
        for (String field : new String[]{"\"updateResult\":\"true\"", "\"failedReason\":\"\"", "\"updateVersion\":\"1.2.0\"",
                "\"asno\":\"AS-7\"", "\"csno\":\"CS-3\"", "\"storeId\":\"S9\"", "\"curVersion\":\"1.2.0\""}) {
            assertTrue(field, reports.contains(field));
        }
        // After a successful report, both the staged update.zip and the downloaded zip are
        // deleted.
        assertFalse(UPDATE_ZIP.exists());
        assertFalse(downloaded.exists());
    }

    @Test
    public void spentTriesReportAnIntegrityErrorOrAFailure() throws Exception {
        romVersion("1.0.0");
        StoragePaths.putUpgradeString("beUpdateVersion", "1.2.0");
        // Three spent download tries with the ROM still at 1.0.0 are reported as a failed
        // integrity check.
        StoragePaths.putUpgradeInt("downloadTimes", 3);
        File data = startServer();

        UpgradeManager.getInstance().checkUpgradeState();
        idleUntil(() -> reports(data).contains("\"failedReason\":\"升级文件校验失败\""));

        StoragePaths.putUpgradeString("isReported", "false");
        // With isReported cleared and three spent update tries, the report gives the ROM-install
        // failure instead.
        StoragePaths.putUpgradeInt("updateTimes", 3);
        UpgradeManager.getInstance().checkUpgradeState();
        idleUntil(() -> reports(data).contains("\"failedReason\":\"系统升级ROM失败\""));
    }
}
