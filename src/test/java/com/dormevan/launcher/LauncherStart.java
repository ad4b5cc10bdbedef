package com.dormevan.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dormevan.launcher.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the Android host. It creates LauncherApp and MainActivity from
 * the manifest on a 1920x1080 display, points the app's servers at the stand-in server, runs the
 * main looper for launcher.seconds (30) seconds of device time, then writes
 * target/home-screen.png and prints where the log file is kept.
 * mvn -q test -Dtest=LauncherStart [-Dlauncher.data=folder] [-Dlauncher.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(0, new File(System.getProperty("launcher.data", "stubs/server/data")));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int seconds = Integer.getInteger("launcher.seconds", 30);
        for (int i = 0; i < seconds; i++) {
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("home screen: target/home-screen.png");
        // The host deletes its external storage when the run ends: the log is kept in target/.
        Files.copy(Paths.get(StoragePaths.getLauncherFile("LauncherApp.log")), Paths.get("target/LauncherApp.log"),
                StandardCopyOption.REPLACE_EXISTING);
        System.out.println("log file: target/LauncherApp.log");
        server.stop();
    }
}
