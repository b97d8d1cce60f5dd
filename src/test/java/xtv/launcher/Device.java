/*
 * Test helpers that set up the Robolectric device before an activity starts and then move time
 * forward. installApp and addAccountAndLocation write into the shadow package, account and
 * location managers, so they must run before the code under test queries them. run and runUntil
 * advance the main looper's clock in 100 ms steps and sleep real time, so background threads can
 * finish and post their results back.
 */
package xtv.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The simulated TV's part: installed apps, a Google account, a last known location, and time passing. */
final class Device {
    /**
     * Account name registered by addAccountAndLocation; tests compare purchase extras and billing
     * checks against it.
     */
    static final String EMAIL = "user@example.com";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers one account of type com.google, then enables the network provider and gives it the
     * given position as its last known location.
     */
    static void addAccountAndLocation(double latitude, double longitude) {
        shadowOf(AccountManager.get(context())).addAccount(new Account(EMAIL, "com.google"));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        // The launcher activity class is the package name plus .MainActivity, which tests rely on
        // when they check the started component; the MAIN/LAUNCHER filter lets a launcher query
        // find it.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Lets the main looper's clock and the background threads run for about that long. */
    static void run(long millis) {
        // Each step moves the looper clock by 100 ms but sleeps only 50 ms, so run(250) makes
        // three steps: 300 ms of looper time and about 150 ms of real time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // On interrupt it returns at once and skips the final idle.
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass until the background work that the condition waits for is seen done, for 15 s at most. */
    static void runUntil(BooleanSupplier done) {
        // Each try is run(100), which is one step, so 300 tries sleep 15 s and advance the looper
        // clock 30 s; when the tries are used up it returns without failing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            run(100);
    }
}
