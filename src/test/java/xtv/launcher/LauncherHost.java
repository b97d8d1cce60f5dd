/*
 * Runs the launcher once on a simulated TV and prints what it shows instead of asserting anything.
 * It installs the apps listed in a text file, adds an account and a position, starts the local
 * ServicesServer and builds MainActivity. Once the free-version message and the temperature have
 * filled in, it prints the current page, clock, weather and message and saves a PNG of the window.
 */
package xtv.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import xtv.launcher.content.AppInfo;
import xtv.launcher.standin.ServicesServer;

import xtvapps.launcher.R;

/** The launcher's start: a simulated 1920x1080 TV with the apps of stubs/apps.txt (or -Dapps=FILE), hosting MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherHost {

    @Test
    public void start() throws Exception {
        // Each line holds a package, whitespace, then a label that may contain spaces:
        // "com.example.notes My Notes" splits into the package and "My Notes", while blank or
        // one-word lines give one part and are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("apps", "stubs/apps.txt")))) {
            String[] app = line.trim().split("\\s+", 2);
            if (app.length == 2)
                Device.installApp(app[0], app[1]);
        }
        Device.addAccountAndLocation(40.4168, -3.7038);
        ServicesServer server = ServicesServer.start();
        server.useAsHttpProxy();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits at most the runUntil limit; if either field is still empty, the report below is
        // printed anyway.
        Device.runUntil(() -> !text(activity, R.id.txtFreeMessage).isEmpty() && !text(activity, R.id.weather_temp).isEmpty());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        System.out.println("== xTV Launcher, page " + (pager.getCurrentItem() + 1) + " of " + MainActivity.appInfoPageAdapter.getCount());
        System.out.println("Category: " + text(activity, R.id.txtCategoryName));
        for (AppInfo app : MainActivity.appInfoPageAdapter.getPage(pager.getCurrentItem()))
            System.out.println("  [" + app.getAppName() + "]" + (app.isInstalled() ? "" : " (not installed)"));
        System.out.println("Clock: " + text(activity, R.id.clocktime) + ", " + text(activity, R.id.clockdate));
        System.out.println("Weather: " + text(activity, R.id.weather_temp) + " " + text(activity, R.id.weather_city) + " " + text(activity, R.id.weather_condition));
        System.out.println("Message: " + text(activity, R.id.txtFreeMessage));

        View screen = activity.getWindow().getDecorView();
        // 960dp by 540dp at xhdpi's factor of two gives a 1920x1080 decor view, and the bitmap
        // takes that size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is painted first, so areas the view tree leaves transparent are not
        // transparent in the PNG.
        canvas.drawColor(Color.rgb(32, 48, 80));
        screen.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        server.stop();
    }

    private static String text(MainActivity activity, int id) {
        // Newlines become spaces so each value prints on one line.
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\n', ' ');
    }
}
