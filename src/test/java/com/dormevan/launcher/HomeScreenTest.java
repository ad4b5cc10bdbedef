/*
 * Drives MainActivity under Robolectric and checks its grid of launcher entries. The tests cover
 * which installed packages and built-in entries appear and in what order, the version label, and
 * the grid's span and height. They also cover what a click starts, the power button's confirm
 * dialog with its injected keys, and how package and whitelist broadcasts rebuild the list.
 * start() builds the activity through setup and idles the main looper, so posted layout and
 * loading work has run before any assert.
 */
package com.dormevan.launcher;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.hardware.input.InputManagerGlobal;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dormevan.launcher.util.SystemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends LauncherTestCase {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void homeScreenShowsBuiltInEntriesAndWhitelistedApps() {
        install("com.dormevan.padorder", "com.dormevan.padorder.MainActivity");
        install("com.example.game", "com.example.game.MainActivity");
        ShadowSystemProperties.override(SystemInfo.PROP_VERSION_NAME, "2.1.0");

        MainActivity activity = start();

        // com.example.game is left out. With no Chrome installed, the browser entry is
        // org.chromium.webview_shell.
        assertEquals(4, activity.appList.size());
        assertEquals("com.dormevan.padorder", activity.appList.get(0).getPackageName());
        assertEquals("设置", activity.appList.get(1).getLabel());
        assertEquals("资源管理器", activity.appList.get(2).getLabel());
        assertEquals("org.chromium.webview_shell", activity.appList.get(3).getPackageName());
        assertEquals("2.1.0版本", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // 1080 px high: (1080 - 2 * 60) / 180 = 5 rows of 180 px.
        RecyclerView grid = activity.findViewById(R.id.recycleView);
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(900, grid.getHeight());
        assertEquals(4, grid.getChildCount());
    }

    @Test
    public void browserIsChromeWhenInstalledAndVersionFallsBack() {
        install("com.android.chrome", "com.google.android.apps.chrome.Main");

        MainActivity activity = start();

        // Without padorder the built-in entries start at index 0, so index 2 is the browser entry,
        // here pointing at Chrome's own main activity.
        assertEquals("com.android.chrome", activity.appList.get(2).getPackageName());
        assertEquals("com.google.android.apps.chrome.Main", activity.appList.get(2).getActivityName());
        // With the version property unset, SystemInfo returns "" and the label falls back to
        // 0.0.0.
        assertEquals("0.0.0版本", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void clickingAnEntryStartsItsComponent() {
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.recycleView);

        // With nothing extra installed, child 0 is the settings entry.
        grid.getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.Settings", started.getComponent().getClassName());
        // Comparing the whole flags value means no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags());

        // On the box an app that is not there fails to start; the grid catches it.
        shadowOf(app()).checkActivities(true);
        grid.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The host's input manager: records the key events the app injects. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class InjectedKeys extends ShadowInputManagerGlobal {
        /**
         * Static so the shadow instance Robolectric makes and the test read the same list.
         * Copy-on-write because the keys are injected from background work while the test polls.
         */
        static final List<Integer> keyCodes = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Every injected event is cast to KeyEvent, so any other event type would throw here.
            keyCodes.add(((KeyEvent) event).getKeyCode());
            return true;
        }
    }

    @Test
    @Config(shadows = InjectedKeys.class)
    public void powerButtonAsksBeforeSendingThePowerKey() throws Exception {
        MainActivity activity = start();

        activity.findViewById(R.id.shutdown).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要关机吗？", ((TextView) dialog.findViewById(R.id.hint_text)).getText().toString());
        // Cancel only closes the dialog; the isEmpty check below shows that no key was injected.
        dialog.findViewById(R.id.ib_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());

        assertTrue(InjectedKeys.keyCodes.isEmpty());
        activity.findViewById(R.id.shutdown).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ib_dialog_sure).performClick();
        assertFalse(dialog.isShowing());
        // The keys arrive only through background work after confirm, so the test polls for up to
        // 200 rounds of 100 ms.
        idleUntil(() -> InjectedKeys.keyCodes.size() == 2);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_POWER), InjectedKeys.keyCodes);
    }

    @Test
    public void installRemoveAndWhitelistBroadcastReloadTheGrid() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The list starts at the three built-in entries. Installing through the shadow alone
        // changes nothing until a broadcast arrives.
        install("com.dormevan.amc", "com.dormevan.amc.MainActivity");
        install("com.example.menu", "com.example.menu.MainActivity");

        // Only a WhiteList package's install reloads.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.menu")));
        shadowOf(getMainLooper()).idle();
        assertEquals(3, activity.appList.size());
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dormevan.amc")));
        shadowOf(getMainLooper()).idle();
        assertEquals(4, activity.appList.size());
        assertEquals("com.dormevan.amc", activity.appList.get(0).getPackageName());

        // The server's list arrives as a broadcast.
        WhitelistManager.getInstance().parseWhitelist("[\"com.example.menu\"]");
        Intent whitelist = new Intent("com.dormevan.launcher.mainactivity.receiver");
        whitelist.putExtra("cmd", "updateWhitelist");
        app().sendBroadcast(whitelist);
        shadowOf(getMainLooper()).idle();
        assertEquals(5, activity.appList.size());

        // Both the launcher filter and the package are removed, so no query still finds amc's
        // activity when the removal broadcast reloads.
        shadowOf(app().getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("com.dormevan.amc", "com.dormevan.amc.MainActivity"));
        shadowOf(app().getPackageManager()).removePackage("com.dormevan.amc");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.dormevan.amc")));
        shadowOf(getMainLooper()).idle();
        assertEquals(4, activity.appList.size());
        // The adapter's count matches, so the grid shows the reloaded list and not a stale one.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycleView)).getAdapter().getItemCount());

        // A destroyed home screen no longer takes the broadcasts.
        controller.destroy();
        assertTrue(shadowOf(app()).getReceiversForIntent(whitelist).isEmpty());
    }

    @Test
    public void installingAbacusEarlyAsksForAnUpgradeAtOnce() {
        start();
        // Message 1 is cleared first so the assert sees only what the ABACUS broadcast posts.
        LauncherApp.getHandler().removeMessages(1);

        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ABACUS)));
        // Running one task, the broadcast's delivery, shows the message is posted at once rather
        // than after device time passes.
        shadowOf(getMainLooper()).runOneTask();

        assertTrue(LauncherApp.getHandler().hasMessages(1));
    }
}
