/*
 * Robolectric tests of rules apart from the main screen: search order and paging, how sorted apps
 * map to category pages, how the config file merges with installed apps and custom categories, how
 * long a saved billing authorisation lasts, and how trial days follow from reported hours. The app
 * helper builds AppInfo values directly, and the backend test answers through a local HttpServer
 * set as the HTTP proxy.
 */
package xtv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xtv.launcher.content.AppInfo;
import xtv.launcher.content.AppInfoManager;
import xtv.launcher.content.CategoryInfoManager;
import xtv.launcher.content.CategoryInfoManager.Category;
import xtv.launcher.content.InstalledAppsPagesAdapter;
import xtv.launcher.content.SearchAppPagesAdapter;
import xtv.launcher.utils.billing.BillingCache;

import xtvapps.core.Utils;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The package comes from the name, lower-cased with spaces as dots: "TV Player" gives
     * com.example.tv.player and "Movie 22" gives com.example.movie.22. No categories gives null,
     * not an empty array.
     */
    private static AppInfo app(String name, boolean installed, String... categories) {
        AppInfo app = new AppInfo();
        app.setAppName(name);
        app.setPackageName("com.example." + name.toLowerCase().replace(' ', '.'));
        app.setInstalled(installed);
        app.setCategories(categories.length == 0 ? null : categories);
        return app;
    }

    private static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo app : apps)
            names.add(app.getAppName());
        return names;
    }

    @Test
    public void searchPutsEarlierMatchesFirstThenSortsByNameTwelveToAPage() {
        List<AppInfo> apps = new ArrayList<>();
        for (String name : new String[]{"Kodi", "Plex", "TV Player", "Spotify", "Player One", "Netflix"})
            apps.add(app(name, true));
        SearchAppPagesAdapter search = new SearchAppPagesAdapter();
        // Matching ignores case and sorts by match position: PLAY is at index 0 of "Player One"
        // and index 3 of "TV Player". Names without it are left out, and an empty query gives no
        // pages.
        search.setSearch("PLAY", apps);
        assertEquals(List.of("Player One", "TV Player"), names(search.getPage(0)));
        search.setSearch("", apps);
        assertEquals(0, search.getCount());

        for (int i = 0; i < 13; i++)
            apps.add(app("Game " + i, true));
        search.setSearch("game", apps);
        assertEquals(2, search.getCount());
        assertEquals(12, search.getPage(0).size());
        assertEquals(1, search.getPage(1).size());
    }

    @Test
    public void pagesMapToCategoriesAtTheirBoundaries() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<AppInfo> apps = new ArrayList<>();
        for (int i = 10; i < 23; i++)
            apps.add(app("Movie " + i, true, "VIDEO"));
        AppInfo notInstalled = app("Store App", false, "FOO");
        apps.add(notInstalled);
        apps.add(app("Plain", true));
        // Favourites name one app that is not installed and one that is; only the installed one,
        // Movie 22, forms page 0.
        List<String> favorites = List.of(notInstalled.getPackageName(), "com.example.movie.22");

        // sortApps leaves its result where a newly built InstalledAppsPagesAdapter reads it, so
        // the adapter is made after sorting.
        new CategoryInfoManager().sortApps(activity, favorites, apps);
        InstalledAppsPagesAdapter pages = new InstalledAppsPagesAdapter();
        // Four pages: favourites, 13 videos as 12 plus 1, and MORE with the app of unknown
        // category FOO and the app with none; past the last page the category is null. Movie 22
        // sorts last by name, so it alone fills the second video page.
        assertEquals(4, pages.getCount());
        assertEquals(List.of("Movie 22"), names(pages.getPage(0)));
        assertEquals(Category.FAVORITES, pages.getCategoryIndexForPage(0));
        assertEquals(Category.VIDEO, pages.getCategoryIndexForPage(1));
        assertEquals(Category.VIDEO, pages.getCategoryIndexForPage(2));
        assertEquals(Category.MORE, pages.getCategoryIndexForPage(3));
        assertNull(pages.getCategoryIndexForPage(4));
        assertEquals(1, pages.getPageForCategory(Category.VIDEO));
        assertEquals(3, pages.getPageForCategory(Category.MORE));
        assertEquals(12, pages.getPage(1).size());
        assertEquals(List.of("Movie 22"), names(pages.getPage(2)));
        assertEquals(List.of("Store App", "Plain"), names(pages.getPage(3)));
    }

    @Test
    public void configParsingKeepsRecommendedAppsAndCustomCategoriesWin() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Device.installApp("com.example.player", "Player");
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "config.xml"))) {
            out.write(("<launcher version=\"3\">"
                    + "<app package=\"com.example.player\" name=\"Config Name\" icon=\"player\"><category>video</category></app>"
                    + "<app package=\"com.example.sideload\" name=\"Sideload\" sideload=\"true\" location=\"http://apk.example/s.apk\" recommended=\"true\"><category>games</category></app>"
                    + "<app package=\"com.example.store\" name=\"Store\" recommended=\"true\"/>"
                    + "<app package=\"com.example.hidden\" name=\"Hidden\"><category>audio</category></app>"
                    + "</launcher>").getBytes("UTF-8"));
        }
        // Custom categories are a static map that init reads; it is cleared right after so it does
        // not carry into other tests.
        MainActivity.getCustomCategories().put("com.example.store", "SYSTEM");
        AppInfoManager manager = new AppInfoManager(activity);
        // init returns the file's version, 3, when given the stored 2.
        assertEquals("3", manager.init("2"));
        MainActivity.getCustomCategories().clear();

        Map<String, AppInfo> apps = new HashMap<>();
        for (AppInfo app : manager.getApps())
            apps.put(app.getPackageName(), app);
        // An entry that is neither installed nor recommended is dropped. For the installed one the
        // device label replaces the config name, the icon stays, there is no location and the
        // category is upper-cased. The recommended sideload entry keeps its location but has no
        // icon, and the custom category replaces the store entry's.
        assertFalse(apps.containsKey("com.example.hidden"));
        AppInfo player = apps.get("com.example.player");
        assertEquals("Player", player.getAppName());
        assertTrue(player.isInstalled());
        assertEquals("player", player.getIconName());
        assertNull(player.getLocation());
        assertEquals("VIDEO", player.getCategories()[0]);
        AppInfo sideload = apps.get("com.example.sideload");
        assertFalse(sideload.isInstalled());
        assertEquals("http://apk.example/s.apk", sideload.getLocation());
        assertNull(sideload.getIconName());
        assertEquals("SYSTEM", apps.get("com.example.store").getCategories()[0]);
    }

    @Test
    public void billingCacheAuthorisesTheSavedUserForFourHours() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A second BillingCache reads what the first saved, so authorisation survives a new
        // instance but holds only for the saved account.
        new BillingCache(activity).saveAuthorized(Device.EMAIL, "c0de");
        BillingCache cache = new BillingCache(activity);
        assertTrue(cache.isAuthorized(Device.EMAIL));
        assertFalse(cache.isAuthorized("other@example.com"));

        // The entry is rewritten with a time 4 h 1 min ago and the signature md5(ts + code +
        // account), so only its age can make it fail.
        long expired = System.currentTimeMillis() - Duration.ofHours(4).plusMinutes(1).toMillis();
        activity.getSharedPreferences("signed.response", Context.MODE_PRIVATE).edit()
                .putLong("ts", expired).putString("signature", Utils.md5(expired + "c0de" + Device.EMAIL)).commit();
        assertFalse(new BillingCache(activity).isAuthorized(Device.EMAIL));
    }

    @Test
    public void daysToTryCountStartedDaysOfTheFourteen() throws Exception {
        final int[] hours = new int[1];
        // Port 0 takes any free port, which is then set as the HTTP proxy so the backend calls
        // reach this handler; each reply carries the current hours value.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            byte[] body = ("{\"code\":\"c0de\",\"hours\":" + hours[0] + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getAddress().getPort()));
        try {
            // The cases fit 14 minus the days begun, ceil(hours / 24), never below 0: 25 h begins
            // 2 days and leaves 12, 312 h is exactly 13 days and leaves 1, and 313 h leaves 0.
            int[][] cases = {{0, 14}, {1, 13}, {24, 13}, {25, 12}, {312, 1}, {313, 0}, {1000, 0}};
            for (int[] c : cases) {
                hours[0] = c[0];
                assertEquals("hours " + c[0], c[1], Backend.getDaysToTry(Device.EMAIL));
            }
            assertEquals("c0de", Backend.getGooglePurchaseCode(Device.EMAIL));
        } finally {
            backend.stop(0);
        }
    }
}
