/*
 * Tests what the launcher does on boot when a verified update.zip and its saved reply are staged.
 * Without abacus it shows a toast and installs the ROM. With abacus it first asks through a
 * ShutdownDialog; cancelling ends the boot check by starting the abacus MainActivity as a new task
 * and broadcasting boot_check_finished. With nothing staged, the same end comes five seconds after
 * boot. stageAndBoot sets up the staged state, and the two assert helpers check the install
 * broadcast and the finished boot check.
 */
package com.dormevan.launcher;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.dormevan.launcher.ui.ShutdownDialog;
import com.dormevan.launcher.util.FileHasher;
import com.dormevan.launcher.util.FileUtils;
import com.dormevan.launcher.util.StoragePaths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeOnBootTest extends LauncherTestCase {

    /** A verified update.zip staged and its reply saved, then the box boots again. */
    private void stageAndBoot(String... packages) throws Exception {
        for (String packageName : packages) {
            install(packageName, packageName + ".MainActivity");
        }
        romVersion("1.0.0");
        Files.write(UPDATE_ZIP.toPath(), serveRom("1.2.0", 300000));
        // The saved reply carries the hash FileHasher computes for the staged zip, so the
        // boot-time verification passes.
        FileUtils.writeStringToFile("{\"errcode\":0,\"ret\":{\"model\":\"" + Build.DEVICE + "\",\"project\":\"abacus\","
                + "\"version\":\"1.2.0\",\"fileSize\":300000,\"hash\":\"" + FileHasher.computeFileHash(UPDATE_ZIP) + "\","
                + "\"url\":\"http://terminal.upgrade-server.example/rom/" + Build.DEVICE + "_abacus_1.2.0.zip\"}}",
                StoragePaths.getLauncherFile("upgradeInfo"));
        // Clearing pending messages before onCreate leaves only what the new start schedules.
        LauncherApp.getHandler().removeCallbacksAndMessages(null);
        app().onCreate();
        assertFalse(LauncherApp.getHandler().hasMessages(2));
    }

    private static void assertRomUpdateRan() {
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The install shows as a final master-clear broadcast with mount_point "/cache/", and
        // updateTimes is counted up to 1.
        Intent masterClear = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.MASTER_CLEAR", masterClear.getAction());
        assertEquals("/cache/", masterClear.getStringExtra("mount_point"));
        assertEquals(1, StoragePaths.getUpgradeInt("updateTimes"));
    }

    @Test
    public void withoutAbacusTheStagedRomIsInstalledFromTheSavedReplyWhenTheServerFails() throws Exception {
        // The free port is closed again before the proxy is pointed at it, so every HTTP request
        // fails. The launcher must then fall back on the saved reply.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        stageAndBoot(CRYSTAL_SERVER);

        advance(10);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.upgrade_rom_hint), ShadowToast.getTextOfLatestToast());

        // The toast comes first; five more seconds pass before the install broadcast is sent.
        advance(5);
        assertRomUpdateRan();
    }

    @Test
    public void withAbacusTheDialogAsksAndConfirmUpdates() throws Exception {
        startServer();
        stageAndBoot(ABACUS, CRYSTAL_SERVER);

        advance(10);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShutdownDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.hint_text)).getText().toString().contains("1.2.0"));
        dialog.findViewById(R.id.ib_dialog_sure).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(app().getString(R.string.upgrade_rom_hint), ShadowToast.getTextOfLatestToast());
        // Confirming closes the dialog and shows the toast, but updateTimes stays 0 until the
        // five-second delay has run.
        assertEquals(0, StoragePaths.getUpgradeInt("updateTimes"));
        advance(5);
        assertRomUpdateRan();
    }

    @Test
    public void cancellingTheDialogFinishesTheBootCheck() throws Exception {
        startServer();
        stageAndBoot(ABACUS);

        advance(10);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShutdownDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_dialog_cancel).performClick();
        // Idling the main looper runs the work posted by the cancel click.
        shadowOf(getMainLooper()).idle();

        assertBootCheckFinished();
        assertEquals(0, StoragePaths.getUpgradeInt("updateTimes"));
    }

    @Test
    public void aRecentBootWithNothingStagedFinishesTheBootCheckAfterFiveSeconds() {
        install(ABACUS, "com.dormevan.abacus.MainActivity");

        // At four seconds nothing has started yet; the boot check ends only at the fifth.
        advance(4);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        advance(1);

        assertBootCheckFinished();
    }

    /**
     * Static and package-visible so other tests can check the same end of the boot check.
     */
    static void assertBootCheckFinished() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.dormevan.abacus.MainActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        assertEquals("com.dormevan.boot_check_finished", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
