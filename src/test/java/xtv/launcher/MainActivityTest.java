/*
 * Robolectric tests that drive MainActivity the way a user would and check what it shows, starts,
 * stores and sends. Before each test, device() installs four apps, adds the account and position
 * and starts a local ServicesServer; start() then builds the activity and waits until no progress
 * dialog is showing. Page contents come from the static MainActivity.appInfoPageAdapter, tiles
 * from the pager's children, menus and prompts from Robolectric's latest AlertDialog, and saved
 * values from the SharedPreferences file named after MainActivity. stop() tears the activity down
 * and stops the server.
 */
package xtv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xtv.launcher.content.AppInfo;
import xtv.launcher.content.CategoryInfoManager.Category;
import xtv.launcher.standin.ServicesServer;
import xtv.launcher.widgets.ApplicationsGridView;

import xtvapps.launcher.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MainActivityTest {
    /**
     * Package that tests launch, favour and look for; its launcher activity is this name plus
     * .MainActivity.
     */
    private static final String YOUTUBE = "com.google.android.youtube.tv";
    private ServicesServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void device() throws Exception {
        Device.installApp(YOUTUBE, "YouTube");
        Device.installApp("com.plexapp.android", "Plex");
        Device.installApp("com.spotify.tv.android", "Spotify");
        Device.installApp("com.example.notes", "Notes");
        Device.addAccountAndLocation(40.4168, -3.7038);
        server = ServicesServer.start();
        server.useAsHttpProxy();
        // The default handler is JVM-wide. Resetting it to a no-op before each test means the
        // handler one test's activity installed is not the one the next test calls, and an
        // exception that reaches the no-op is dropped.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
    }

    @After
    public void stop() {
        // An activity that finished itself, as after Reload, is not paused and stopped again;
        // controller is null when a test never called start().
        if (controller != null && !activity.isFinishing())
            controller.pause().stop();
        server.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.runUntil(MainActivityTest::loaded);
    }

    /**
     * Loaded means that no ProgressDialog among those ever shown is still showing; with no dialog
     * at all this is true at once, so the wait ends on the first check.
     */
    private static boolean loaded() {
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof ProgressDialog && shown.isShowing())
                return false;
        return true;
    }

    /**
     * Matches anywhere in the text of all recorded requests, so a path, a query or text inside a
     * posted body all count.
     */
    private boolean requested(String request) {
        return server.getRequests().toString().contains(request);
    }

    /**
     * Same file the activity uses, so values written here before start() are what it reads.
     */
    private SharedPreferences prefs() {
        return Device.context().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> page(int page) {
        List<String> names = new ArrayList<>();
        for (AppInfo app : MainActivity.appInfoPageAdapter.getPage(page))
            names.add(app.getAppName());
        return names;
    }

    private int currentPage() {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    /**
     * Searches the pages in order and uses the app's index within its page as the child index in
     * that page's view, which holds only while the pager's child p is page p; throws
     * AssertionError when no page holds the name.
     */
    private View tile(String appName) {
        ViewGroup pager = activity.findViewById(R.id.pager);
        for (int p = 0; p < MainActivity.appInfoPageAdapter.getCount(); p++) {
            int index = page(p).indexOf(appName);
            if (index >= 0)
                return ((ViewGroup) pager.getChildAt(p)).getChildAt(index);
        }
        throw new AssertionError("no tile for " + appName);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the first item whose text equals the label, then lets 200 ms pass so the next dialog
     * or action appears; fails the test when the label is not offered.
     */
    private static void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog()).clickOnItem(i);
                Device.run(200);
                return;
            }
        }
        fail(item + " not offered");
    }

    /**
     * The 200 ms afterwards puts the dialog or activity the button leads to in place before the
     * next check.
     */
    private static void answer(int button) {
        dialog().getButton(button).performClick();
        Device.run(200);
    }

    /**
     * Back opens the TV menu, so this works only while the menu is hidden; with the menu shown,
     * back would close it instead.
     */
    private void openSettings() {
        activity.onBackPressed();
        activity.findViewById(R.id.btnTVSettings).performClick();
    }

    /**
     * Removes and returns the next activity start, or null when there is none, so each call sees
     * only starts that were not yet taken.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeScreenSortsAppsIntoCategoryPages() {
        start();
        // With no favourites the first page is the featured category: three tiles, two of which
        // come from the config and are not installed on this device.
        assertEquals("Featured", text(R.id.txtCategoryName));
        assertEquals(List.of("Kodi", "Netflix", "YouTube"), page(currentPage()));
        // An installed app with no config entry lands on the MORE page, and the page after the
        // featured one is video.
        int others = MainActivity.appInfoPageAdapter.getPageForCategory(Category.MORE);
        assertTrue(page(others).contains("Notes"));
        assertEquals(Category.VIDEO, MainActivity.appInfoPageAdapter.getCategoryIndexForPage(currentPage() + 1));
        assertEquals(3, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(currentPage())).getChildCount());
        assertFalse(text(R.id.clocktime).isEmpty());
        assertFalse(text(R.id.clockdate).isEmpty());
    }

    @Test
    public void categoryButtonsAndPageTurnsFollowEachOther() {
        start();
        // Button and label 0 belong to Recent and stay hidden while there are no favourites.
        assertEquals(View.GONE, activity.findViewById(R.id.selectorButton0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.selectorLabel0).getVisibility());
        activity.findViewById(R.id.selectorButton3).performClick();
        Device.run(1500);
        assertEquals("Audio", text(R.id.txtCategoryName));
        assertEquals(List.of("Spotify"), page(currentPage()));

        tile("Spotify").requestFocus();
        // Right from the only tile of the audio page moves on to the next category's page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Device.run(1500);
        assertEquals("Photos", text(R.id.txtCategoryName));
        assertEquals(List.of("Plex"), page(currentPage()));
    }

    @Test
    public void launchingStartsTheAppAndPutsItFirstInRecent() {
        start();
        // The tile starts the component that Device.installApp registered, with ACTION_MAIN. After
        // 3.5 s the package is saved in favorites and the Recent page is current, with button and
        // label 0 now shown.
        tile("YouTube").performClick();
        Intent started = nextStarted();
        assertEquals(YOUTUBE + ".MainActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        Device.run(3500);
        assertEquals("Recent", text(R.id.txtCategoryName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectorButton0).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectorLabel0).getVisibility());
        assertEquals(List.of("YouTube"), page(currentPage()));
        assertTrue(prefs().getString("favorites", "").contains(YOUTUBE));

        // With checkActivities on, starting an intent that resolves to no activity throws, so
        // launching an app that was never installed ends in the could-not-be-started dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        AppInfo gone = new AppInfo();
        gone.setAppName("Gone");
        gone.setPackageName("com.example.gone");
        gone.setClassName("com.example.gone.Main");
        gone.setInstalled(true);
        MainActivity.launchApplication(gone);
        assertEquals("Gone could not be started", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void appsNotInstalledOfferTheirApkOrTheirStorePage() {
        start();
        // Both featured apps that are not installed ask before acting: the first answer is a view
        // intent for an .apk file, the second a market details link for the app's package.
        tile("Kodi").performClick();
        assertEquals("Application not installed", shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith(".apk"));

        tile("Netflix").performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.netflix.ninja"), nextStarted().getData());
    }

    @Test
    public void tilesShowTheConfigIconElseTheAppIconAndName() {
        start();
        // An app with an icon in the config shows the background icon and hides the default one;
        // an app without one shows the default layout with its name and its own icon.
        View netflix = tile("Netflix");
        assertEquals(View.VISIBLE, netflix.findViewById(R.id.applauncherrow_icon_background).getVisibility());
        assertEquals(View.INVISIBLE, netflix.findViewById(R.id.applauncherrow_icon_default).getVisibility());
        View youtube = tile("YouTube");
        assertEquals(View.VISIBLE, youtube.findViewById(R.id.applauncherrow_icon_default).getVisibility());
        assertEquals("YouTube", ((TextView) youtube.findViewById(R.id.applauncherrow_appname)).getText().toString());
        assertNotNull(((ImageView) youtube.findViewById(R.id.applauncherrow_icon)).getDrawable());
    }

    @Test
    public void contextMenuResetsACustomCategoryAndGatesLicensedOptions() {
        // A saved custom category is read at start-up and wins over the default one, which puts
        // this app on the GAMES page.
        prefs().edit().putString("customCategories", "[{\"package\":\"com.plexapp.android\",\"category\":\"GAMES\"}]").commit();
        start();
        int games = MainActivity.appInfoPageAdapter.getPageForCategory(Category.GAMES);
        assertEquals(List.of("Plex"), page(games));

        tile("Plex").performLongClick();
        // In the free version, changing the category is answered with the not-available message,
        // while resetting it is allowed.
        choose("Change category");
        assertEquals("Free version", shadowOf(dialog()).getTitle().toString());
        assertEquals(activity.getString(R.string.feature_not_available), shadowOf(dialog()).getMessage().toString());

        tile("Plex").performLongClick();
        choose("Back to the default category");
        // Resetting reloads the apps, so the loading wait runs again before the pages, the saved
        // list and the toast are checked.
        Device.runUntil(MainActivityTest::loaded);
        assertFalse(page(MainActivity.appInfoPageAdapter.getPageForCategory(Category.VIDEO)).isEmpty());
        assertTrue(page(MainActivity.appInfoPageAdapter.getPageForCategory(Category.VIDEO)).contains("Plex"));
        assertFalse(prefs().getString("customCategories", "").contains("plexapp"));
        assertEquals("Plex is back in its default category", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchShowsMatchingAppsEarlierMatchesFirst() {
        start();
        activity.onBackPressed();
        activity.findViewById(R.id.btnTVSearch).performClick();
        Device.run(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelSearch).getVisibility());
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("o");
        Device.run(200);
        assertEquals(List.of("Kodi", "Notes", "YouTube", "Spotify"), page(0));
        assertEquals(1, MainActivity.appInfoPageAdapter.getCount());

        // Back from the search panel hides it, shows the category name again and returns to the
        // featured page.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.panelSearch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtCategoryName).getVisibility());
        assertEquals(Category.FEATURED, MainActivity.appInfoPageAdapter.getCategoryIndexForPage(currentPage()));
    }

    @Test
    public void backTogglesTheTvMenuAndReloadClosesTheLauncher() {
        start();
        View menu = activity.findViewById(R.id.tv_menu);
        // Back shows the TV menu labelled Search. The label follows focus, a second back hides the
        // menu, and Reload from the menu finishes the activity, so stop() skips it.
        activity.onBackPressed();
        Device.run(100);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("Search", text(R.id.txtMenuLabel));
        activity.findViewById(R.id.btnTVSettings).requestFocus();
        assertEquals("Settings", text(R.id.txtMenuLabel));
        activity.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());

        activity.onBackPressed();
        activity.findViewById(R.id.btnTVReload).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAlertWhereTheSystemScreenIsMissing() {
        start();
        // Because unresolvable intents throw, picking Wi-Fi finds no system screen and shows Not
        // available; the free version lists the purchase option among the settings.
        shadowOf(activity.getApplication()).checkActivities(true);
        openSettings();
        assertTrue(List.of(shadowOf(dialog()).getItems()).toString().contains("Purchase the full version"));
        choose("Wi-Fi");
        assertEquals("Not available", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void wallpaperPickerSetsTheChosenWallpaperScaledToTheScreen() throws Exception {
        start();
        openSettings();
        choose("Wallpaper");
        choose("Launcher wallpapers");
        Intent picker = nextStarted();
        WallpaperActivity wallpapers = Robolectric.buildActivity(WallpaperActivity.class, picker).setup().get();
        ViewGroup grid = wallpapers.findViewById(R.id.wallpaperGridView);
        assertTrue(grid.getChildCount() >= 2);
        grid.getChildAt(0).performClick();
        assertTrue(wallpapers.isFinishing());
        WallpaperManager manager = WallpaperManager.getInstance(activity);
        // The wallpaper appears only after time passes. 960dp by 540dp at xhdpi is 1920x1080, the
        // size the bitmap is scaled to.
        Device.runUntil(() -> shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wallpaper = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(1920, wallpaper.getWidth());
        assertEquals(1080, wallpaper.getHeight());
    }

    @Test
    public void weatherShowsTheServiceReadingInCelsiusOrFahrenheit() {
        start();
        Device.runUntil(() -> !text(R.id.weather_temp).isEmpty());
        // The city line shows the position to two decimals (40.4168 as 40.42, -3.7038 as -3.70),
        // while the request carries all four decimals.
        assertEquals("22°C", text(R.id.weather_temp));
        assertEquals("40.42,-3.70", text(R.id.weather_city));
        assertEquals("Clear", text(R.id.weather_condition));
        assertTrue(requested("getWeather.php?location=40.4168,-3.7038"));

        openSettings();
        choose("Weather");
        choose("Units");
        // Switching units rewrites the shown temperature; the Location option is gated like other
        // full-version features.
        choose("Fahrenheit (°F)");
        assertEquals("71°F", text(R.id.weather_temp));

        openSettings();
        choose("Weather");
        choose("Location");
        assertEquals(activity.getString(R.string.feature_not_available), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void licenceCheckEndsInTheTrialMessageAndTheAdvertHoldsLaunches() {
        start();
        Device.runUntil(() -> !text(R.id.txtFreeMessage).isEmpty());
        // The licence check asks the server for a purchase code and, with this device's answer,
        // ends in the trial-ended text.
        assertTrue(requested("getUserCodeGooglePurchased.php"));
        assertEquals("xTV Launcher free trial\nTrial ended: some features are restricted", text(R.id.txtFreeMessage));

        AppInfo youtube = null;
        for (AppInfo app : MainActivity.appInfoPageAdapter.getPage(currentPage()))
            if (app.getAppName().equals("YouTube")) youtube = app;
        // Launches repeat, discarding whatever each one started, until the latest dialog offers
        // Purchase or 60 tries are used. From then on the advert's countdown dialog holds the
        // launch and nothing starts, not even for a further launch.
        for (int i = 0; i < 60 && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Purchase") == false; i++) {
            nextStarted();
            MainActivity.launchApplication(youtube);
        }
        assertTrue(shadowOf(dialog()).getMessage().toString().matches("Free version: the application starts in \\d+ seconds"));
        assertNull(nextStarted());
        MainActivity.launchApplication(youtube);
        assertNull(nextStarted());
    }

    @Test
    public void purchaseEndsUnpaidAndIsReported() {
        start();
        openSettings();
        choose("Purchase the full version");
        // The purchase screen starts only after time passes; its intent carries the account name
        // and a non-empty code.
        Device.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent purchase = nextStarted();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(Device.EMAIL, purchase.getStringExtra("email"));
        assertFalse(purchase.getStringExtra("code").isEmpty());

        // Stopping and restarting the purchase screen must not begin a second purchase, so no
        // request mentioning already in progress may reach the server.
        PurchaseActivity purchaseActivity = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup()
                .pause().stop().restart().start().resume().get();
        // The purchase fails at the server, the error dialog follows within 2.5 s, and the
        // purchase screen finishes; the code from the intent stays saved in preferences.
        Device.runUntil(() -> requested("Error purchasing"));
        Device.run(2500);
        assertEquals("Error on purchase", shadowOf(dialog()).getTitle().toString());
        assertTrue(purchaseActivity.isFinishing());
        assertFalse(requested("already in progress"));
        assertTrue(prefs().getString("code", "").equals(purchase.getStringExtra("code")));
    }

    @Test
    public void installedPackagePutsTheNewAppFirstInRecent() {
        start();
        // The package is installed first so the launcher can find it when the ADDED broadcast
        // arrives; the test checks that the registered receiver comes first, then calls it
        // directly.
        Device.installApp("com.example.chess", "Chess");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess"));
        added.putExtra(Intent.EXTRA_UID, 10123);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(added).get(0) instanceof InstallReceiver);
        new InstallReceiver().onReceive(activity, added);
        Device.runUntil(MainActivityTest::loaded);
        assertEquals("Recent", text(R.id.txtCategoryName));
        assertEquals(List.of("Chess"), page(currentPage()));

        // Neither this package nor a removal marked EXTRA_REPLACING leaves a pending added package
        // behind.
        Intent ignored = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.gms"));
        ignored.putExtra(Intent.EXTRA_UID, 10124);
        new InstallReceiver().onReceive(activity, ignored);
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chess"));
        replaced.putExtra(Intent.EXTRA_REPLACING, true);
        new InstallReceiver().onReceive(activity, replaced);
        assertNull(activity.addedPackage);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void firstStartWarnsOffTvAndShowsTheTipUntilHidden() {
        // A phone-sized portrait screen brings up the TV warning and then the tip on first start;
        // answering both clears their flags.
        start();
        assertEquals("Warning", shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tip", shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        controller.pause().stop();

        // Preferences survive within the test, so the second start shows only the loading dialog;
        // resetting the shadow makes dialog() report this start's dialog.
        ShadowAlertDialog.reset();
        start();
        assertEquals("Please wait", shadowOf(dialog()).getTitle().toString());
        assertFalse(prefs().getBoolean("showTVWarning", true));
        assertFalse(prefs().getBoolean("showTipsFirstTime", true));
    }

    @Test
    public void savedFavouritesAreRestoredAndRecentShownAtStart() {
        // Saved favourites make Recent the first page, in the saved order.
        prefs().edit().putString("favorites", "[\"com.spotify.tv.android\",\"" + YOUTUBE + "\"]").commit();
        start();
        assertEquals("Recent", text(R.id.txtCategoryName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectorButton0).getVisibility());
        assertEquals(List.of("Spotify", "YouTube"), page(currentPage()));
    }

    @Test
    public void configFallsBackToTheSavedOrPackagedOne() throws Exception {
        File saved = new File(Device.context().getFilesDir(), "config.xml");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // A config saved in the files directory is used at start and its version is stored.
            // Once it is deleted and preferences are cleared, the packaged config, version 1, is
            // used.
            out.write(("<launcher version=\"7\"><app package=\"com.example.tv\" name=\"Saved TV\" recommended=\"true\">"
                    + "<category>featured</category></app></launcher>").getBytes("UTF-8"));
        }
        start();
        assertEquals("7", prefs().getString("configversion", null));
        assertEquals(List.of("Saved TV"), page(currentPage()));

        controller.pause().stop();
        saved.delete();
        prefs().edit().clear().commit();
        start();
        assertEquals("1", prefs().getString("configversion", null));
        assertTrue(page(currentPage()).contains("Netflix"));
    }

    @Test
    public void uncaughtExceptionPostsItsTrace() {
        start();
        // Recreating builds a second activity instance; one call to the default handler must still
        // post exactly one error report, with the message and the 1920x1080 screen size.
        controller.recreate();
        activity = controller.get();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("tile crashed"));
        Device.runUntil(() -> requested("tile crashed"));
        // The extra second gives any duplicate report time to arrive before the reports are
        // counted.
        Device.run(1000);
        String posted = server.getRequests().toString();
        // Splitting on the marker gives one more piece than the marker's count when text follows
        // it: one report gives two pieces, so the count is 1.
        assertEquals(1, posted.split("POST /services/postError.php").length - 1);
        assertTrue(posted.contains("tile crashed"));
        assertTrue(posted.contains("screen:1920x1080"));
    }

    @Test
    public void offeredCategorySelectorAndGridListenerReportTheChoice() {
        start();
        List<Category> chosen = new ArrayList<>();
        // Position 2 of the category selector is video, and clicking it reports that category to
        // the given listener.
        new CategorySelectorAdapter(activity, chosen::add).getView(2, null, null).performClick();
        assertEquals(List.of(Category.VIDEO), chosen);

        List<AppInfo> selected = new ArrayList<>();
        ((ApplicationsGridView) tile("YouTube").getParent()).setCardChangeListener(selected::add);
        tile("YouTube").requestFocus();
        assertEquals("YouTube", selected.get(selected.size() - 1).getAppName());
    }
}
