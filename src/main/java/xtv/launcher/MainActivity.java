/*
 * Runs a TV-style home screen that shows apps in a paged grid grouped by category, with a search
 * mode, a most-recent-first favorites list, clock and weather widgets, a back-key menu and
 * settings dialogs. onCreate wires the views and the in-app billing helper, load restores saved
 * state, and loadApps builds the app list in the background and then rebuilds the pager adapter.
 * Favorites, custom categories, the config version and dialog flags persist through the load and
 * save pair. A static instance lets the static entry points launchApplication, openContextMenu,
 * onPackagesChanged and sendTrace reach the live activity. Purchase checks go verifyPurchase, then
 * verifyPurchaseOnNetwork, then the Google inventory, then validatePurchase; the activated and
 * daysToTry results decide which features and launch adverts apply.
 */
package xtv.launcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xtv.launcher.content.AppInfo;
import xtv.launcher.content.AppInfoManager;
import xtv.launcher.content.AppInfoPageAdapter;
import xtv.launcher.content.CategoryInfo;
import xtv.launcher.content.CategoryInfoManager;
import xtv.launcher.content.InstalledAppsPagesAdapter;
import xtv.launcher.content.SearchAppPagesAdapter;
import xtv.launcher.utils.billing.BillingCache;
import xtv.launcher.utils.billing.IabHelper;
import xtv.launcher.utils.billing.IabResult;
import xtv.launcher.utils.billing.Inventory;
import xtv.launcher.utils.billing.Purchase;
import xtv.launcher.utils.billing.SkuDetails;
import xtv.launcher.widgets.Clock;
import xtv.launcher.widgets.Weather;

import xtvapps.core.AndroidUtils;
import xtvapps.core.BitmapScaler;
import xtvapps.core.Callback;
import xtvapps.core.LoadingTask;
import xtvapps.core.LoadingTaskHost;
import xtvapps.core.SimpleCallback;
import xtvapps.core.SimpleLoadingTask;
import xtvapps.core.Utils;
import xtvapps.core.content.KeyValue;
import xtvapps.core.pager.LinePageIndicator;
import xtvapps.core.pager.ZoomOutPageTransformer;
import xtvapps.launcher.R;

/**
 * Acts as its own LoadingTaskHost with empty progress callbacks, and as the callback target for
 * the location API client used to place the weather widget.
 */
public class MainActivity extends FragmentActivity implements LoadingTaskHost,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Returned by getGridPageSize.
     */
    public static final int GRID_SIZE = 12;
    private final static String URL_BASE = "https://services.launcher.example";
    /**
     * Holds a {version} placeholder; the constant is public and nothing in this class reads it.
     */
    public static final String URL_CONFIG = URL_BASE + "/services/getLauncherConfig.php?since={version}";
    public static final String URL_ICONS = URL_BASE + "/launcher/icons/{icon}.png";
    /**
     * addToFavorites trims the list to this many entries by dropping the oldest ones from the
     * tail.
     */
    private static final int MAX_FAVORITES = 24;
    /**
     * Not final because onCreate overwrites three masked positions in place before handing the
     * result to IabHelper; writing the same bytes on a later onCreate leaves the string unchanged.
     */
    private static String LICENSE = "MIIBIjANBgkqhkiG9w0NMWFQQFNPHA3CLHXHMqJBIPGPhuJn/q9OTZWkVsF1d2Xfw70gHWpOPFc6sRpAk2lLf9ztsDPos/QbfCKp5ozdRvNgAOrzT57GqS6iI3vfmmohzBopwnhjw+VgDWFtamFmFPXhtMn+vJO6GZUOdhtBQiOGTz8tszIVjS2KQ4TmGrE6EP4fhRSdzU00gC6ZTLG34iocShjH9PW7pvPPMFCI3Yxnd4Kv0G4wLeQvSFo7r1Nij1lkR59kkXDyEdkKh1mKY7cBItdSLRlyvT8jUIy/EMheUjDygdPSXdYCGYz1hMzJUVIe9Gq7hmsuaJEkDlfIhRpqtnRJ9YMTuBi7nPMBlpZbJZz0FV2Z68MUvmshURHDiXACKEKG";
    /**
     * Keys of the activity's private preferences; favorites and custom categories are stored as
     * JSON array strings, the config version and payload as plain strings.
     */
    private final static String KEY_LAST_CONFIG = "configversion";
    private final static String KEY_FAVORITES = "favorites";
    private final static String KEY_PAYLOAD = "code";
    private final static String KEY_CUSTOM_CATEGORIES = "customCategories";
    private final static String LOGTAG = MainActivity.class.getSimpleName();
    /**
     * Wait before each verifyPurchase attempt, including the retries made while there is no
     * network.
     */
    private final static long VERIFY_DELAY = 5000;
    private final static String KEY_SHOW_TIPS_FIRST_TIME = "showTipsFirstTime";
    private final static String KEY_SHOW_TV_WARNING = "showTVWarning";
    /**
     * How long the trial message stays on screen before showDaysToTry's delayed runnable clears
     * it.
     */
    private final static long SHOW_FREE_TO_TRY_TIME_MSEC = 60 * 1000;
    /**
     * Period of the timer that refreshes the clock and weather widgets, started in onStart and
     * cancelled in onStop.
     */
    private static final long WIDGET_UPDATE_PERIOD_MS = 1000;
    /**
     * launchApplication moves the app to the front of the favorites this many milliseconds after
     * the launch request.
     */
    private static final long ADD_TO_FAVORITES_DELAY = 3000;
    private static final int SCROLLER_ANIMATION_DURATION_MS = 1000;
    /**
     * Length of the window opened by tryToCheckAdvert during which launches are blocked with a
     * countdown message.
     */
    private static final long ADVERT_TIME = 10 * 1000;
    /**
     * Set in onCreate and read by the static methods; it stays null until the first onCreate.
     */
    static MainActivity instance = null;
    /**
     * Points at either installedAppPagesAdapter or searchAppPagesAdapter; the page-to-category
     * lookups in this class go through whichever one is current.
     */
    public static AppInfoPageAdapter appInfoPageAdapter;
    /**
     * Maps a package name to the Category enum name chosen in openCategoriesSelector; static, so
     * it outlives a single activity instance.
     */
    private static Map<String, String> customCategories = new HashMap<String, String>();
    private static Handler handler = new Handler();
    /**
     * Set only by verifyPurchase and validatePurchase; while false, the gated menu actions and
     * tryToCheckAdvert apply.
     */
    private static boolean activated = false;
    /**
     * Remaining trial days from the backend; zero or less means restricted, and gated actions then
     * show the purchase prompt.
     */
    private static int daysToTry = 0;
    /**
     * Counts launches made outside an advert window; tryToCheckAdvert considers an advert only
     * when this is a multiple of three.
     */
    private static long launches = 0;
    /**
     * When true, an app that is not installed always gets the Play store prompt, even if it has a
     * download location.
     */
    public static boolean isSigned = false;
    /**
     * screenSize and deviceName are filled only by getTVModeWarning while the TV warning is still
     * enabled; otherwise traces report them as UNKNOWN.
     */
    private static String screenSize = "UNKNOWN";
    private static String deviceName = "UNKNOWN";
    private static int versionCode = 0;
    public IabHelper mHelper;
    /**
     * Passed to AndroidUtils.checkSignature in onCreate to set isSigned.
     */
    public final static String SIGNATURE = "ab86fcf687b5a940d04c00e47bcfeb1d";
    public InstalledAppsPagesAdapter installedAppPagesAdapter = new InstalledAppsPagesAdapter();
    public SearchAppPagesAdapter searchAppPagesAdapter = new SearchAppPagesAdapter();
    CategoryInfoManager categoryInfoManager = new CategoryInfoManager();
    BillingCache billingCache;
    private ViewPager applicationsPager;
    private GoogleApiClient mGoogleApiClient;
    private Clock clockWidget = null;
    private Weather weatherWidget = null;
    private Timer widgetTimer = null;
    /**
     * Package names, most recent first. Iterating a copy-on-write list works on a snapshot, so the
     * loop in save cannot fail on changes made during it.
     */
    private List<String> favorites = new CopyOnWriteArrayList<String>();
    private ApplicationsPagerAdapter applicationsPagerAdapter;
    /**
     * Read from preferences and passed to AppInfoManager.init; replaced and saved whenever init
     * returns a different version.
     */
    String lastConfigVersion = null;
    /**
     * Set by onPackagesChanged and consumed once by the next loadApps run in DetectChanges mode.
     */
    String addedPackage = null;
    /**
     * Set just before a programmatic page change so the listener skips onApplicationsPageSelected
     * once; the listener resets it on the next page selection.
     */
    boolean skipSelectionEvent = false;
    private EditText txtSearch;
    private boolean isSearchEnabled;

    /**
     * Index i ties each button to Category.values()[i] and categoryInfoManager.iconResourceIds[i],
     * so the enum and the icon array need at least this many entries in the same order;
     * setFavoritesEnabled hides the first button.
     */
    final int selectorButtonIds[] = new int[]{
            R.id.selectorButton0,
            R.id.selectorButton1,
            R.id.selectorButton2,
            R.id.selectorButton3,
            R.id.selectorButton4,
            R.id.selectorButton5,
            R.id.selectorButton6,
            R.id.selectorButton7
    };

    /**
     * End time in milliseconds of the current advert window, or 0 when none is running.
     */
    private long lastTimeAdvert = 0;

    /**
     * Normal reselects the favorites or featured category after loading; DetectChanges keeps the
     * current view and may add the new package to the favorites.
     */
    public enum Mode {Normal, DetectChanges}

    /**
     * Becomes true only after IabHelper setup succeeds; until then startPurchaseProcess shows an
     * error instead of starting.
     */
    protected boolean bindedToBilling = false;
    /**
     * Backend purchase code, cached in preferences; when present, validatePurchase compares
     * against it without a network call.
     */
    private String purchasePayload = null;
    /**
     * Set in onDestroy so that verifyPurchase stops scheduling offline retries.
     */
    private boolean destroyed = false;
    /**
     * Used by the context menu to offer favorite removal and by the category selector to leave out
     * the current category.
     */
    private CategoryInfoManager.Category selectedCategory = CategoryInfoManager.Category.FEATURED;
    private boolean showTipsFirstTime = true;
    private boolean showTVWarning = true;
    /**
     * Deadline after which the pending runnable in showDaysToTry may clear the trial message.
     */
    long hideDaysToTryTime = 0;
    /**
     * The handler that was installed before onCreate; the crash handler delegates to it, and
     * onDestroy restores it.
     */
    private Thread.UncaughtExceptionHandler oldHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the crash handler and other static entry points can reach this activity
        // while the rest of setup runs.
        setInstance(this);

        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                // Reports the throwable through sendTrace and then passes it on to the previous
                // handler, or exits with status 2 when there was none.
                String email = AndroidUtils.getUserEmail(MainActivity.this);
                sendTrace(paramThrowable, email);

                if (oldHandler != null)
                    oldHandler.uncaughtException(paramThread, paramThrowable);
                else
                    System.exit(2);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);

        AndroidUtils.configureAsFullscreen(this, false);

        // Lets the system wallpaper show behind this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER,
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

        setContentView(R.layout.launcher);

        // The installed-apps adapter must be in place before assignPagerAdapter creates the pager
        // adapter.
        appInfoPageAdapter = installedAppPagesAdapter;

        applicationsPager = (ViewPager) findViewById(R.id.pager);
        applicationsPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Slows page scrolling to a 1000 ms animation.
        AndroidUtils.setScrollSpeed(applicationsPager, SCROLLER_ANIMATION_DURATION_MS);

        assignPagerAdapter();

        // restore the characters masked in the stored key
        try {
            byte[] licdata = LICENSE.getBytes("ASCII");
            // The three indices are fixed positions in the key's ASCII bytes, so the key's length
            // and layout must stay as stored.
            licdata[29] = 'Q';
            licdata[92] = 'S';
            licdata[292] = '4';
            LICENSE = new String(licdata, "ASCII");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Kept only for the device description sent with traces.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }

        final LinePageIndicator indicator = (LinePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(applicationsPager);

        // The pager, its indicator and the category label are sized to match the grid's measured
        // width, and the pager container is shown only once that width has been applied.
        ViewTreeObserver vto = applicationsPager.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = MainActivity.this.findViewById(R.id.gridview);
                if (view != null) {
                    ViewGroup.LayoutParams layoutParams = applicationsPager.getLayoutParams();
                    int innerWidth = view.getWidth();
                    // Acting only when the widths differ keeps each layout pass from causing
                    // another identical resize.
                    if (innerWidth != layoutParams.width) {
                        layoutParams.width = innerWidth;
                        applicationsPager.setLayoutParams(layoutParams);
                        layoutParams = indicator.getLayoutParams();
                        layoutParams.width = innerWidth;
                        indicator.setLayoutParams(layoutParams);

                        view = findViewById(R.id.txtCategoryName);
                        layoutParams = view.getLayoutParams();
                        layoutParams.width = innerWidth;
                        view.setLayoutParams(layoutParams);

                        Log.d("LAYOUT", "setting main width to " + layoutParams.width);

                        view = findViewById(R.id.pagerContainer);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        for (int i = 0; i < selectorButtonIds.length; i++) {
            // Category at the same index as the button; each click selects that category.
            final CategoryInfoManager.Category category = CategoryInfoManager.Category.values()[i];
            ImageButton imageButton = (ImageButton) this.findViewById(selectorButtonIds[i]);
            imageButton.setImageResource(categoryInfoManager.iconResourceIds[i]);
            imageButton.setTag(category);
            // Buttons start dimmed; updateCategorySelectedView raises the selected one to full
            // opacity.
            imageButton.setAlpha(0.25f);

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCategorySelected(category);
                }
            });
        }

        applicationsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A change caused by onCategorySelected only clears the flag, so that category
                // stays selected instead of the one mapped from the new page.
                if (!skipSelectionEvent)
                    onApplicationsPageSelected(position);
                else
                    skipSelectionEvent = false;
                // The indicator follows every page change, whether or not it was made in code.
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        billingCache = new BillingCache(this);

        isSigned = AndroidUtils.checkSignature(this, SIGNATURE);
        mHelper = new IabHelper(MainActivity.this, LICENSE);
        mHelper.enableDebugLogging(true);
        // Setup runs asynchronously; on success the billing flag is set and the delayed purchase
        // check starts.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(LOGTAG, "Problem setting up In-app Billing: " + result);
                } else {
                    bindedToBilling = true;
                    verifyPurchase();
                }
            }
        });

        TextView clockTime = (TextView) this.findViewById(R.id.clocktime);
        TextView clockDate = (TextView) this.findViewById(R.id.clockdate);
        clockWidget = new Clock(this, clockTime, clockDate);

        TextView weatherTemp = (TextView) this.findViewById(R.id.weather_temp);
        TextView weatherCity = (TextView) this.findViewById(R.id.weather_city);
        TextView weatherCond = (TextView) this.findViewById(R.id.weather_condition);
        ImageView weatherIcon = (ImageView) this.findViewById(R.id.weather_icon);
        weatherWidget = new Weather(this, weatherTemp, weatherCity, weatherCond, weatherIcon);

        // Shared by the three TV menu buttons; onAction tells them apart by view id.
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction(v);
            }
        };

        // When a menu button takes focus, its tag text (set below) is shown in the menu label.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    TextView txtLabel = (TextView) findViewById(R.id.txtMenuLabel);
                    txtLabel.setText(v.getTag().toString());
                }
            }
        };

        // Parallel arrays: the label at index i becomes the tag of the button at index i.
        String texts[] = new String[]{getString(R.string.menu_search), getString(R.string.menu_settings), getString(R.string.menu_reload)};
        int[] buttons = new int[]{R.id.btnTVSearch, R.id.btnTVSettings, R.id.btnTVReload};
        for (int i = 0; i < buttons.length; i++) {
            View view = findViewById(buttons[i]);
            view.setTag(texts[i]);
            view.setOnFocusChangeListener(focusListener);
            view.setOnClickListener(actionListener);
        }

        // Built once here; onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        // Every edit, including the setText("") in switchToSearchMode, reruns the search and
        // rebuilds the pager adapter.
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearch(txtSearch);
            }
        });

        // Preferences load first because loadApps needs the saved config version and favorites.
        load();
        loadApps(Mode.Normal);
    }

    /**
     * Creates a fresh pager adapter on each call so the pager rebuilds its pages from the current
     * appInfoPageAdapter; an IllegalStateException from the fragment manager is only printed.
     */
    private void assignPagerAdapter() {
        try {
            applicationsPagerAdapter = new ApplicationsPagerAdapter(getSupportFragmentManager());
            applicationsPager.setAdapter(applicationsPagerAdapter);
        } catch (IllegalStateException ile) {
            ile.printStackTrace();
        }
    }


    /**
     * Filters the full app list from categoryInfoManager with the current text, then replaces and
     * refreshes the pager adapter; an empty string is passed through as it is.
     */
    protected void onSearch(EditText searchEditText) {
        String searchText = searchEditText.getText().toString();
        searchAppPagesAdapter.setSearch(searchText, categoryInfoManager.getApps());
        assignPagerAdapter();
        Log.d("SEARCH", "Search " + searchText);
        updateAppPages();
    }

    /**
     * Reload calls the framework's back handling directly and skips this class's onBackPressed,
     * which only toggles the search box or the menu.
     */
    protected void onAction(View v) {
        switch (v.getId()) {
            case R.id.btnTVReload:
                super.onBackPressed();
                break;
            case R.id.btnTVSearch:
                showMenu(false);
                switchToSearchMode();
                break;
            case R.id.btnTVSettings:
                showMenu(false);
                openSettings();
                break;
        }
    }

    /**
     * Search mode hides the category title, shows the search panel and disables every category
     * button; leaving it reverses all three.
     */
    private void showSearchBox(final boolean visible) {
        findViewById(R.id.txtCategoryName).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.panelSearch).setVisibility(visible ? View.VISIBLE : View.GONE);
        isSearchEnabled = visible;

        for (int selectorButtonId : selectorButtonIds) {
            View v = findViewById(selectorButtonId);
            v.setEnabled(!visible);
        }


        // Posted so focus moves after the visibility changes have been applied; with the box
        // visible, focus and the soft keyboard go to the search field.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    txtSearch.requestFocus();
                    AndroidUtils.showSoftKeyboard(MainActivity.this, txtSearch);
                } else {
                    applicationsPager.requestFocus();
                }
            }
        });

    }

    /**
     * The adapter is switched before the text is cleared, so the search that the cleared text
     * triggers rebuilds search pages.
     */
    private void switchToSearchMode() {
        appInfoPageAdapter = searchAppPagesAdapter;
        assignPagerAdapter();
        txtSearch.setText("");
        showSearchBox(true);
    }

    /**
     * updateCategoryButtons with Normal reselects favorites or featured after leaving search.
     */
    private void switchBackToStandardMode() {
        appInfoPageAdapter = installedAppPagesAdapter;
        assignPagerAdapter();
        showSearchBox(false);
        updateCategoryButtons(Mode.Normal);
    }

    /**
     * Highlights the button whose tag is this category, shows its label (or an empty text when the
     * manager has no info for it), and records it as selected.
     */
    private void updateCategorySelectedView(CategoryInfoManager.Category category) {
        for (int i = 0; i < selectorButtonIds.length; i++) {
            ImageButton button = (ImageButton) findViewById(selectorButtonIds[i]);
            boolean isSelected = button.getTag() == category;
            button.setAlpha(isSelected ? 1 : 0.25f);
            if (isSelected) {
                TextView txtCategoryName = (TextView) findViewById(R.id.txtCategoryName);
                CategoryInfo categoryInfo = categoryInfoManager.getCategoryInfo(category);
                txtCategoryName.setText(categoryInfo == null ? "" : categoryInfo.getLabel());
            }
        }
        selectedCategory = category;
    }

    protected void moveToFavorites() {
        onCategorySelected(CategoryInfoManager.Category.FAVORITES);
    }

    protected void moveToFeatured() {
        onCategorySelected(CategoryInfoManager.Category.FEATURED);
    }

    /**
     * Pages that the adapter maps to no category leave the selection unchanged.
     */
    protected void onApplicationsPageSelected(int page) {
        CategoryInfoManager.Category category = appInfoPageAdapter.getCategoryIndexForPage(page);
        if (category != null) {
            updateCategorySelectedView(category);
        }
    }

    /**
     * Example: on page 0, picking a category on page 3 sets the skip flag and scrolls there; the
     * listener then clears the flag and updates the indicator. When the page is already current,
     * no scroll happens and the flag stays clear.
     */
    protected void onCategorySelected(CategoryInfoManager.Category category) {
        int page = appInfoPageAdapter.getPageForCategory(category);
        if (page != applicationsPager.getCurrentItem()) {
            skipSelectionEvent = true;
            applicationsPager.setCurrentItem(page, true);
        }
        updateCategorySelectedView(category);
    }

    /**
     * Shows a blocking progress dialog while AppInfoManager builds the app list off the UI thread;
     * the config version is saved there whenever it changes.
     */
    private void loadApps(final Mode mode) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.loading_hold), getString(R.string.loading_apps), true);
        LoadingTask<AppInfoManager> task = new LoadingTask<AppInfoManager>(this, null, null) {
            @Override
            public AppInfoManager onBackground() throws Exception {
                AppInfoManager appInfoManager = new AppInfoManager(MainActivity.this);
                String newConfigVersion = appInfoManager.init(lastConfigVersion);
                if (!newConfigVersion.equals(lastConfigVersion)) {
                    lastConfigVersion = newConfigVersion;
                    save();
                }
                return appInfoManager;
            }

            @Override
            public void onSuccess(AppInfoManager appInfoManager) {
                // Sorting folds the current favorites into the category lists before any view
                // refresh.
                List<AppInfo> apps = appInfoManager.getApps();
                categoryInfoManager.sortApps(MainActivity.this, favorites, apps);
                // addToFavorites refreshes the view itself, so the explicit refresh is needed only
                // on the other path.
                if (mode == Mode.DetectChanges && addedPackage != null) {
                    addToFavorites(addedPackage);
                    addedPackage = null;
                } else
                    refreshInstalledAppsView();
                // Always returns the pager to installed-app pages after a load.
                switchToInstalledApps();
                updateCategoryButtons(mode);
                // Dismissal is wrapped because the window may already be detached; onFinally
                // repeats it so failures also close the dialog.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                applicationsPager.requestFocus();
                Log.d(LOGTAG, "Updating afer category change");
            }

            @Override
            public void onFinally() {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        };
        task.execute();
    }

    /**
     * DetectChanges leaves the favorites button and current selection as they are.
     */
    private void updateCategoryButtons(Mode mode) {
        if (mode == Mode.Normal) {
            updateFavoritesButton();
            if (categoryInfoManager.hasFavorites())
                moveToFavorites();
            else
                moveToFeatured();
        }
    }


    private void switchToInstalledApps() {
        appInfoPageAdapter = installedAppPagesAdapter;
        updateAppPages();
    }

    /**
     * Notifies the pager adapter of new data, then asks it to refresh its page contents.
     */
    private void updateAppPages() {
        applicationsPagerAdapter.notifyDataSetChanged();
        applicationsPagerAdapter.refreshContent();
    }

    private synchronized void setInstance(MainActivity mainActivity) {
        instance = mainActivity;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which may set the weather location from the last known
        // position.
        mGoogleApiClient.connect();

        // A cancelled Timer cannot be reused, so onStop drops it and a new one is created here.
        if (widgetTimer == null)
            widgetTimer = new Timer();

        // Runs on the timer's own thread, once at once and then every WIDGET_UPDATE_PERIOD_MS.
        widgetTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                clockWidget.update();
                weatherWidget.update();
            }
        }, 0, WIDGET_UPDATE_PERIOD_MS);

        // Runs after the TV warning is done or skipped, so the tip dialog never overlaps the
        // warning.
        SimpleCallback callback = new SimpleCallback() {
            @Override
            public void onResult() {
                if (showTipsFirstTime) {
                    String title = getString(R.string.tip_press_longer_title);
                    String msg = getString(R.string.tip_press_longer_msg);
                    String optYes = getString(R.string.tip_press_longer_yes);
                    String optNo = getString(R.string.tip_press_longer_no);
                    AndroidUtils.showAlertAsk(MainActivity.this, title, msg, optYes, optNo, new SimpleCallback() {
                        @Override
                        public void onResult() {
                            // The alert's result callback marks the tip as seen for good.
                            showTipsFirstTime = false;
                            save();
                        }
                    });
                }
            }
        };

        getTVModeWarning(callback);
    }

    /**
     * Queries store details for the full_access item and only logs its price, or that no details
     * were found.
     */
    private void checkPrices() {
        final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    return;
                }
                SkuDetails details = inventory.getSkuDetails("full_access");
                if (details == null)
                    Log.d(LOGTAG, "No details for full_access");
                else
                    Log.d(LOGTAG, "Price for full_access is " + details.getPrice() + " " + details.getPriceCurrencyCode());
            }
        };

        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add("full_access");
        try {
            mHelper.queryInventoryAsync(true, additionalSkuList, null, mQueryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose can fail while an async billing operation is still running; both exceptions are
        // only printed.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
        // Stops verifyPurchase from rescheduling, then restores the handler that was in place
        // before onCreate.
        destroyed = true;
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
    }

    @Override
    protected void onStop() {
        // onStop always follows onStart, which created the timer, so it is non-null here.
        widgetTimer.cancel();
        widgetTimer = null;

        mGoogleApiClient.disconnect();

        super.onStop();
    }

    /**
     * Every branch goes through the static instance. Installed apps start through an explicit
     * component with ACTION_MAIN; other apps get an install prompt (download location and
     * unsigned) or a Play store prompt.
     */
    public static void launchApplication(final AppInfo application) {
        if (application.isInstalled()) {
            // Scheduled before the advert check, so the app moves into favorites even when the
            // advert then blocks the launch.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    instance.addToFavorites(application);
                }
            }, ADD_TO_FAVORITES_DELAY);
            // A true result means the advert message is showing and the launch is dropped.
            if (instance.tryToCheckAdvert())
                return;
            Intent startApp = new Intent();
            ComponentName component = new ComponentName(application.getPackageName(), application.getClassName());
            startApp.setComponent(component);
            startApp.setAction(Intent.ACTION_MAIN);
            try {
                instance.startActivity(startApp);
            } catch (ActivityNotFoundException e1) {
                Activity activity = instance;
                String title = activity.getString(R.string.app_not_found_title);
                String msg = activity.getString(R.string.app_not_found_msg);
                msg = msg.replace("{app}", application.getAppName());
                AndroidUtils.showAlert(activity, title, msg);
            }
        } else if (application.getLocation() != null && !isSigned) {
            AndroidUtils.showAlertAsk(instance,
                    instance.getString(R.string.app_not_installed_title),
                    instance.getString(R.string.app_not_installed_msg),
                    instance.getString(R.string.app_not_installed_yes),
                    instance.getString(R.string.app_not_installed_no),
                    new SimpleCallback() {
                        @Override
                        public void onResult() {
                            AndroidUtils.installApk(instance, application.getLocation());
                        }
                    }
            );
        } else {
            AndroidUtils.showAlertAsk(instance,
                    instance.getString(R.string.app_not_installed_store_title),
                    instance.getString(R.string.app_not_installed_store_msg),
                    instance.getString(R.string.app_not_installed_store_yes),
                    instance.getString(R.string.app_not_installed_store_no),
                    new SimpleCallback() {
                        @Override
                        public void onResult() {
                            AndroidUtils.openGooglePlay(instance, application.getPackageName());
                        }
                    }
            );
        }
    }

    private void addToFavorites(AppInfo appInfo) {
        String packageName = appInfo.getPackageName();
        addToFavorites(packageName);
    }

    /**
     * Moves the package to the front without duplicates. Example: [a, b, c] plus b gives [b, a,
     * c]; a full list of 24 plus a new x puts x first and removes the last entry. Then it saves,
     * rebuilds the view and selects favorites.
     */
    private void addToFavorites(String packageName) {
        favorites.remove(packageName);
        favorites.add(0, packageName);

        while (favorites.size() > MAX_FAVORITES)
            favorites.remove(favorites.size() - 1);

        categoryInfoManager.updateFavorites(this, favorites);
        save();
        refreshInstalledAppsView();
        moveToFavorites();
        updateFavoritesButton();
    }

    /**
     * Does nothing when the app is not in the list; otherwise it applies the same update, save and
     * refresh steps as adding.
     */
    private void removeFromFavorites(AppInfo appInfo) {
        if (isInFavorites(appInfo)) {
            String id = appInfo.getPackageName();
            favorites.remove(id);
            categoryInfoManager.updateFavorites(this, favorites);
            save();
            refreshInstalledAppsView();
            moveToFavorites();
            updateFavoritesButton();
        }
    }

    private void refreshInstalledAppsView() {
        assignPagerAdapter();
        updateAppPages();
    }

    private void updateFavoritesButton() {
        setFavoritesEnabled(categoryInfoManager.hasFavorites());
    }

    /**
     * Hides or shows both the first selector button and its label, which stand for favorites here.
     */
    private void setFavoritesEnabled(boolean enabled) {
        View view = findViewById(R.id.selectorButton0);
        view.setVisibility(enabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.selectorLabel0).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private boolean isInFavorites(AppInfo appInfo) {
        String id = appInfo.getPackageName();
        return favorites.contains(id);
    }

    /**
     * Activity-level private preferences, not the app-wide default file.
     */
    private SharedPreferences getPreferences() {
        return getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Synchronized with save because loadApps can call save from its background thread.
     */
    private synchronized void load() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
            load(prefs);
    }

    /**
     * commit writes synchronously, so the data is on disk when this returns.
     */
    private synchronized void save() {
        SharedPreferences.Editor editor = getPreferences().edit();
        save(editor);
        editor.commit();
    }

    /**
     * Both collections are cleared first, so a load replaces the state in memory. On malformed
     * JSON, the entries read before the bad index stay and the error is logged.
     */
    private void load(SharedPreferences prefs) {
        favorites.clear();
        lastConfigVersion = prefs.getString(KEY_LAST_CONFIG, null);
        String sFavorites = prefs.getString(KEY_FAVORITES, null);
        if (sFavorites != null) {
            try {
                JSONArray aFavorites = new JSONArray(sFavorites);
                for (int i = 0; i < aFavorites.length(); i++)
                    favorites.add(aFavorites.getString(i));
            } catch (JSONException e) {
                Log.e(LOGTAG, "Error processing favorites " + sFavorites, e);
            }
        }

        purchasePayload = prefs.getString(KEY_PAYLOAD, null);

        customCategories.clear();
        String sCustomCategories = prefs.getString(KEY_CUSTOM_CATEGORIES, null);
        if (sCustomCategories != null) {
            try {
                JSONArray aCustomCategories = new JSONArray(sCustomCategories);

                for (int i = 0; i < aCustomCategories.length(); i++) {
                    // Each entry needs both a package and a category field; a missing one throws
                    // and ends the loop.
                    JSONObject customCategory = aCustomCategories.getJSONObject(i);
                    customCategories.put(customCategory.getString("package"), customCategory.getString("category"));
                }

            } catch (JSONException e) {
                Log.e(LOGTAG, "Error processing favorites " + sFavorites, e);
            }
        }

        showTipsFirstTime = prefs.getBoolean(KEY_SHOW_TIPS_FIRST_TIME, true);
        showTVWarning = prefs.getBoolean(KEY_SHOW_TV_WARNING, true);
    }

    private void save(SharedPreferences.Editor editor) {
        editor.putString(KEY_LAST_CONFIG, lastConfigVersion);

        JSONArray aFavorites = new JSONArray();
        for (String favorite : favorites)
            aFavorites.put(favorite);

        editor.putString(KEY_FAVORITES, aFavorites.toString());

        // A null payload is skipped rather than written, so an earlier stored code is kept.
        if (purchasePayload != null)
            editor.putString(KEY_PAYLOAD, purchasePayload);

        // Stored as objects with package and category fields, the form that load reads back.
        JSONArray aCustomCategories = new JSONArray();

        for (Map.Entry<String, String> entry : customCategories.entrySet()) {
            JSONObject o = new JSONObject();
            try {
                o.put("package", entry.getKey());
                o.put("category", entry.getValue());
                aCustomCategories.put(o);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        editor.putString(KEY_CUSTOM_CATEGORIES, aCustomCategories.toString());

        editor.putBoolean(KEY_SHOW_TIPS_FIRST_TIME, showTipsFirstTime);
        editor.putBoolean(KEY_SHOW_TV_WARNING, showTVWarning);
    }

    /**
     * Static entry point that forwards to the current instance and always returns true.
     */
    public static boolean openContextMenu(final ApplicationsGridAdapter gridAdapter, final AppInfo application) {
        instance.openAppContextMenu(gridAdapter, application);
        return true;
    }

    private void openAppContextMenu(final ApplicationsGridAdapter gridAdapter, final AppInfo application) {
        List<KeyValue> options = new ArrayList<KeyValue>();
        options.add(new KeyValue("launch", String.format(getString(R.string.launcher_launch), application.getAppName())));
        // Removal is offered only for an installed app that is in the list while the favorites
        // category is showing.
        if (application.isInstalled() && selectedCategory == CategoryInfoManager.Category.FAVORITES && isInFavorites(application))
            options.add(new KeyValue("removeFromFavorites", String.format(getString(R.string.launcher_remove_recent), application.getAppName())));

        options.add(new KeyValue("setCategory", getString(R.string.launcher_cat_change)));
        // Reset appears only for apps that have a custom category.
        if (customCategories.containsKey(application.getPackageName()))
            options.add(new KeyValue("resetCategory", getString(R.string.launcher_cat_default)));

        AndroidUtils.showListDialog(this, getString(R.string.launcher_options), options, new Callback<KeyValue>() {
            @Override
            public void onResult(KeyValue result) {
                String action = result.getKey();

                if (action.equals("launch")) {
                    launchApplication(application);
                } else if (action.equals("removeFromFavorites")) {
                    // Removal and category changes need activation or remaining trial days;
                    // otherwise the purchase prompt is shown, tagged with the action that
                    // triggered it.
                    if (!activated && daysToTry == 0) {
                        showActivationMessage("removeFavorites");
                    } else {
                        removeFromFavorites(application);
                        gridAdapter.notifyDataSetChanged();
                        AndroidUtils.toast(MainActivity.this,
                                String.format(MainActivity.this.getString(R.string.launcher_removed_recent), application.getAppName()));
                    }
                } else if (action.equals("setCategory")) {
                    if (!activated && daysToTry == 0) {
                        showActivationMessage("setCategory");
                    } else {
                        openCategoriesSelector(gridAdapter, application);
                    }
                } else if (action.equals("resetCategory")) {
                    // Drops the custom category and reloads. loadApps is asynchronous, so the
                    // refresh below runs before the reload finishes, and the reload refreshes
                    // again when done.
                    customCategories.remove(application.getPackageName());
                    save();
                    loadApps(Mode.Normal);
                    refreshInstalledAppsView();
                    AndroidUtils.toast(MainActivity.this, String.format(MainActivity.this.getString(R.string.launcher_cat_default_set), application.getAppName()));
                }
            }
        });
    }

    /**
     * Returns true when the launch should be held back for the free-version advert. Activated
     * users are never held back; trial users only see the trial message.
     */
    protected boolean tryToCheckAdvert() {
        long now = System.currentTimeMillis();
        if (activated)
            return false;
        // outside a running advert, only every third launch may show one, at random
        if (lastTimeAdvert == 0) {
            launches++;
            if (launches % 3 != 0 || Math.random() < 0.5)
                return false;
        }
        // Updates the trial message before deciding; remaining trial days exempt the launch.
        showDaysToTry();

        if (daysToTry > 0)
            return false;

        // The first blocked launch opens a 10 s window. A launch after the window has ended closes
        // it and goes through, and counting toward the next advert resumes.
        if (lastTimeAdvert == 0)
            lastTimeAdvert = System.currentTimeMillis() + ADVERT_TIME;
        else if (now > lastTimeAdvert) {
            lastTimeAdvert = 0;
            return false;
        }
        // Whole seconds left, at least 1. Example: window ends at t+10000 and a launch comes at
        // t+4300, so 5700 ms gives a message of 5 s.
        long remaining = (lastTimeAdvert - now) / 1000;
        if (remaining == 0)
            remaining = 1;
        String msg = getString(R.string.free_advert).replace("{sec}", String.valueOf(remaining));
        showActivationMessage(msg, "App launch");

        return true;
    }

    /**
     * The first option has an empty key and means keep the current category. The other options use
     * Category enum names, leave out the category now selected and show MORE under its own label.
     */
    private void openCategoriesSelector(final ApplicationsGridAdapter gridAdapter, final AppInfo application) {
        List<KeyValue> options = new ArrayList<KeyValue>();
        options.add(new KeyValue("", getString(R.string.cat_options_keep)));
        for (CategoryInfo categoryInfo : CategoryInfoManager.getCategories()) {
            if (categoryInfo.getCategory() != selectedCategory) {
                if (categoryInfo.getCategory() == CategoryInfoManager.Category.MORE)
                    options.add(new KeyValue(categoryInfo.getCategory().name(), getString(R.string.cat_others)));
                else
                    options.add(new KeyValue(categoryInfo.getCategory().name(), categoryInfo.getLabel()));
            }
        }

        AndroidUtils.showListDialog(this, getString(R.string.cat_options), options, new Callback<KeyValue>() {
            @Override
            public void onResult(KeyValue result) {
                // Stores the enum name for this package, saves it, and reloads so the app moves to
                // its new category.
                if (!result.getKey().isEmpty()) {
                    customCategories.put(application.getPackageName(), result.getKey());
                    save();
                    loadApps(Mode.Normal);
                    String msg = getString(R.string.cat_changed).replace("{app}", application.getAppName()).replace("{cat}", result.getValue());
                    AndroidUtils.toast(MainActivity.this, msg);
                }
            }
        });
    }

    /**
     * Ignored when no activity exists. ProgressDialog.show in loadApps throws BadTokenException
     * when the window token is no longer valid, so that case is only printed.
     */
    public static void onPackagesChanged(String packageAdded) {
        try {
            if (instance != null) {
                instance.addedPackage = packageAdded;
                instance.loadApps(Mode.DetectChanges);
            }
        } catch (WindowManager.BadTokenException bte) {
            bte.printStackTrace();
        }
    }

    public static int getGridPageSize() {
        return GRID_SIZE;
    }

    /**
     * Returns the live static map, not a copy, so callers see later changes and anything they
     * change gets saved.
     */
    public static Map<String, String> getCustomCategories() {
        return customCategories;
    }

    /**
     * Never calls the framework's back handling, so back only leaves search or toggles the TV
     * menu.
     */
    @Override
    public void onBackPressed() {
        if (isSearchEnabled) {
            switchBackToStandardMode();
        } else {
            View menuView = findViewById(R.id.tv_menu);
            if (menuView.getVisibility() == View.VISIBLE)
                showMenu(false);
            else {
                showMenu(true);
                findViewById(R.id.btnTVSearch).requestFocus();
            }
        }
    }

    /**
     * Focus on the search button is posted so it runs once the menu is laid out as visible.
     */
    private void showMenu(boolean visible) {
        View menuView = findViewById(R.id.tv_menu);
        menuView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.btnTVSearch).requestFocus();
                }
            });
    }

    private void openSettings() {
        List<KeyValue> options = new ArrayList<KeyValue>();

        options.add(new KeyValue("wallpaper", getString(R.string.settings_wallpaper)));
        options.add(new KeyValue("wifi", getString(R.string.settings_wifi)));
        options.add(new KeyValue("weather", getString(R.string.settings_weather)));
        options.add(new KeyValue("apps", getString(R.string.settings_apps)));
        options.add(new KeyValue("storage", getString(R.string.settings_storage)));
        options.add(new KeyValue("settings", getString(R.string.settings_system)));

        // The purchase entry is offered only while the launcher is not activated.
        if (!activated)
            options.add(new KeyValue("purchase", getString(R.string.settings_purchase)));


        AndroidUtils.showListDialog(this, getString(R.string.menu_settings), options, new Callback<KeyValue>() {
            @Override
            public void onResult(KeyValue result) {
                String option = result.getKey();
                if (option.equals("settings"))
                    tryStartActivity(new Intent(Settings.ACTION_SETTINGS));
                else if (option.equals("wifi"))
                    tryStartActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                else if (option.equals("apps"))
                    tryStartActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                else if (option.equals("storage"))
                    tryStartActivity(new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS));
                else if (option.equals("wallpaper"))
                    openWallpaperOptions();
                else if (option.equals("weather"))
                    openWeatherSettings();
                else if (option.equals("purchase"))
                    startPurchaseProcess("settings");
            }
        });

    }

    /**
     * Shows a not-found alert when no installed activity handles the intent.
     */
    private void tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AndroidUtils.showAlert(MainActivity.this, getString(R.string.setting_not_found_title), getString(R.string.setting_not_found_msg));
        }
    }

    protected void openWallpaperOptions() {
        List<KeyValue> options = new ArrayList<KeyValue>();
        options.add(new KeyValue("own", getString(R.string.wallpapers_unica)));
        options.add(new KeyValue("system", getString(R.string.wallpapers_system)));

        AndroidUtils.showListDialog(this, getString(R.string.settings_wallpaper), options, new Callback<KeyValue>() {
            @Override
            public void onResult(KeyValue result) {
                // Any key other than own opens the system wallpaper chooser.
                if (result.getKey().equals("own"))
                    openWallpapers();
                else
                    openWallpaperSettings();
            }
        });

    }

    protected void openWeatherSettings() {
        List<KeyValue> options = new ArrayList<KeyValue>();
        options.add(new KeyValue("location", getString(R.string.weather_location)));
        options.add(new KeyValue("units", getString(R.string.weather_units)));

        AndroidUtils.showListDialog(this, getString(R.string.settings_weather), options, new Callback<KeyValue>() {
            @Override
            public void onResult(KeyValue result) {
                String option = result.getKey();
                if (option.equals("location")) {
                    // Setting a named location needs activation or trial days; unit changes are
                    // always allowed.
                    if (!activated && daysToTry == 0) {
                        showActivationMessage("weather");
                    } else {
                        openWeatherSettingsLocation();
                    }
                } else if (option.equals("units")) {
                    openWeatherSettingsUnits();
                }
            }
        });
    }

    private void showActivationMessage(String source) {
        showActivationMessage(getString(R.string.feature_not_available), source);
    }

    /**
     * The source string tells the purchase screen which action led to the prompt.
     */
    private void showActivationMessage(final String msg, final String source) {
        AndroidUtils.showAlertAsk(this,
                getString(R.string.free_title), msg,
                getString(R.string.purchase), getString(R.string.close),
                new SimpleCallback() {
                    @Override
                    public void onResult() {
                        startPurchaseProcess(source);
                    }
                }
        );
    }

    protected void openWeatherSettingsUnits() {
        List<KeyValue> options = new ArrayList<KeyValue>();
        options.add(new KeyValue("c", getString(R.string.celsius)));
        options.add(new KeyValue("f", getString(R.string.fahrenheit)));

        AndroidUtils.showListDialog(this, getString(R.string.settings_weather), options, new Callback<KeyValue>() {
            @Override
            public void onResult(KeyValue result) {
                // Any key other than c selects Fahrenheit.
                if (result.getKey().equals("c"))
                    weatherWidget.useCelcius();
                else
                    weatherWidget.useFarenheit();
            }
        });
    }

    protected void openWeatherSettingsLocation() {
        String msg = getString(R.string.enter_location);
        String location = weatherWidget.getLocation();
        // The dialog is prefilled with the current location; an empty or null answer leaves it
        // unchanged.
        if (location == null)
            location = "";
        AndroidUtils.showInputDialog(this, msg, location, new Callback<String>() {
            @Override
            public void onResult(String result) {
                if (!Utils.isEmptyString(result))
                    weatherWidget.setLocation(result);
            }
        });
    }

    private void openWallpaperSettings() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SET_WALLPAPER);
        tryStartActivity(Intent.createChooser(intent, getString(R.string.select_wallpaper)));
    }

    private void openWallpapers() {
        Intent intent = new Intent(this, WallpaperActivity.class);
        startActivity(intent);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The host progress callbacks do nothing, so tasks started here show no host progress;
     * loadApps uses its own dialog instead.
     */
    @Override
    public void showLoadingStart() {

    }

    @Override
    public void showLoadingProgress(String info, int progress, int total) {

    }

    @Override
    public void showLoadingEnd() {

    }

    @Override
    public void showLoadingEnd(Exception e) {

    }

    @Override
    public void showLoadingAlert(String title, String message, SimpleCallback callback) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A named location takes priority. Otherwise the last known position feeds the weather
        // widget, and with no fix the widget is left alone.
        if (!weatherWidget.hasNamedLocation()) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                double latitude = mLastLocation.getLatitude();
                double longitude = mLastLocation.getLongitude();
                weatherWidget.setLocation(latitude, longitude);
            }
        }
    }

    /**
     * Suspension and failure are ignored, so the weather keeps whatever location it had.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Gets a purchase code from the backend off the UI thread, caches and saves it as the payload,
     * then opens the purchase screen. Failures are reported and shown as an alert.
     */
    private void startPurchaseProcess(final String source) {
        if (!bindedToBilling) {
            AndroidUtils.showAlert(this, getString(R.string.purchase_error_starting), getString(R.string.purchase_error_connecting));
            return;
        }
        final String email = AndroidUtils.getUserEmail(this);

        LoadingTask<String> task = new LoadingTask<String>(this, null, null) {

            @Override
            public String onBackground() throws Exception {
                String code = Backend.getGooglePurchaseCode(email);
                purchasePayload = code;
                save();
                return code;
            }

            @Override
            public void onSuccess(String code) {
                launchPurchase(code, email, source);
            }

            @Override
            public void onFailure(Exception e) {
                sendTrace(e, email);
                String msg = getString(R.string.purchase_error_initiating);
                AndroidUtils.showAlert(MainActivity.this, "Error", msg);
            }
        };
        task.execute();
    }

    /**
     * The code, email and source travel to PurchaseActivity as intent extras.
     */
    protected void launchPurchase(String code, String email, String source) {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("email", email);
        intent.putExtra("source", source);
        startActivity(intent);
    }

    /**
     * Static, so the crash handler can call it; the task uses the current instance as host.
     */
    static void sendTrace(final Throwable e, final String email) {

        LoadingTask<Void> task = new LoadingTask<Void>(instance, null, null) {
            @Override
            public Void onBackground() throws Exception {
                // Example result: "Maker Box screen:1920x1080 dp:1920x1080 version:7".
                String device = deviceName + " screen:" + screenSize + " version:" + versionCode;
                Backend.postTrace(e, email, device);
                return null;
            }

            @Override
            public void onSuccess(Void result) {
            }
        };
        task.execute();
    }

    /**
     * Each attempt waits VERIFY_DELAY, pings the backend, then checks the local billing cache. If
     * not authorized, it goes on to the network check when online with a live helper; otherwise it
     * schedules a new attempt, which repeats every 5 s until activation, network or onDestroy.
     */
    private void verifyPurchase() {
        final LoadingTask<Boolean> task = new LoadingTask<Boolean>(this, null, null) {
            @Override
            public Boolean onBackground() throws Exception {
                return Backend.ping();
            }

            @Override
            public void onSuccess(Boolean hasNetwork) {
                String email = AndroidUtils.getUserEmail(MainActivity.this);
                activated = billingCache.isAuthorized(email);
                if (!activated) {
                    if (hasNetwork && mHelper != null)
                        verifyPurchaseOnNetwork();
                    else if (!destroyed)
                        verifyPurchase();
                }
            }
        };

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, VERIFY_DELAY);
    }

    /**
     * Refreshes the trial days first and ignores failures there. A stored purchased code on the
     * backend is validated directly; an empty answer falls back to the Google inventory.
     */
    void verifyPurchaseOnNetwork() {
        final String email = AndroidUtils.getUserEmail(this);
        LoadingTask<String> task = new LoadingTask<String>(this, null, null) {

            @Override
            public String onBackground() throws Exception {
                try {
                    daysToTry = Backend.getDaysToTry(email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Backend.getGooglePurchasedCode(email);
            }

            @Override
            public void onSuccess(String result) {
                if (Utils.isEmptyString(result)) {
                    verifyGooglePurchaseOnNetwork(email);
                } else {
                    try {
                        // Builds a full_access purchase from the backend code with its md5 as the
                        // third argument; a JSONException from that is only reported.
                        Purchase purchase = new Purchase("full_access", result, Utils.md5(result));
                        validatePurchase(purchase, email);
                    } catch (JSONException e) {
                        sendTrace(e, email);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Refreshes the day count quietly; a failed request keeps the old value, and nothing is
     * redrawn here.
     */
    private void refreshDaysToTry() {
        SimpleLoadingTask task = new SimpleLoadingTask(this, null, null) {

            @Override
            public void onBackgroundTask() throws Exception {
                String email = AndroidUtils.getUserEmail(MainActivity.this);
                try {
                    daysToTry = Backend.getDaysToTry(email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();

    }

    /**
     * Asks Google Play for owned items. A query failure is only reported; an owned full_access
     * goes to validation, and no purchase shows the trial message.
     */
    private void verifyGooglePurchaseOnNetwork(final String email) {
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Exception e = new Exception("Error verifying purchase " + result);
                    sendTrace(e, email);
                } else {
                    boolean hasPurchase = inventory.hasPurchase("full_access");
                    if (hasPurchase) {
                        final Purchase purchase = inventory.getPurchase("full_access");
                        validatePurchase(purchase, email);
                    } else {
                        showDaysToTry();
                    }
                }
            }
        };
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            sendTrace(e, email);
        }
    }

    /**
     * Activation needs the purchase's developer payload to equal the backend code. A cached
     * payload is checked at once on the calling thread; otherwise the code is fetched and saved
     * first.
     */
    protected void validatePurchase(final Purchase purchase, final String email) {
        LoadingTask<String> task = new LoadingTask<String>(this, null, null) {

            @Override
            public String onBackground() throws Exception {
                String code = Backend.getGooglePurchaseCode(email);
                purchasePayload = code;
                save();
                return code;
            }

            @Override
            public void onSuccess(String code) {
                activated = purchase.getDeveloperPayload().equals(code);
                // Records the authorization in billingCache, which verifyPurchase checks before
                // any network call.
                if (activated)
                    billingCache.saveAuthorized(email, code);
                else {
                    showDaysToTry();
                }
            }

            @Override
            public void onFailure(Exception e) {
                sendTrace(e, email);
            }
        };

        if (purchasePayload != null)
            task.onSuccess(purchasePayload);
        else
            task.execute();
    }

    /**
     * After the backend records the purchase, the network check runs again so activation is
     * recomputed.
     */
    public void registerPurchase(final String email, final String code, final Purchase purchase) {
        SimpleLoadingTask task = new SimpleLoadingTask(this, null, null) {
            @Override
            public void onBackgroundTask() throws Exception {
                Backend.registerPurchase(email, code, purchase);
            }

            @Override
            public void onSuccess() {
                verifyPurchaseOnNetwork();
            }

            @Override
            public void onFailure(Exception e) {
                sendTrace(e, email);
            }
        };
        task.execute();
    }

    /**
     * Only reports the cancellation; failures are traced and nothing else changes.
     */
    public void registerPurchaseCancelled(final String email, final String code, final String reason) {
        SimpleLoadingTask task = new SimpleLoadingTask(this, null, null) {
            @Override
            public void onBackgroundTask() throws Exception {
                Backend.registerPurchaseCancelled(email, code, reason);
            }

            @Override
            public void onFailure(Exception e) {
                sendTrace(e, email);
            }
        };
        task.execute();
    }

    /**
     * Drops the manufacturer when the model already contains it, ignoring case. Example:
     * manufacturer Foo with model FOO Box gives "FOO Box"; with model Box it gives "Foo Box". trim
     * removes the leading space left when the manufacturer is dropped.
     */
    private static String buildDeviceName() {
        String man = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.US).contains(man.toLowerCase(Locale.US))) {
            man = "";
        }
        return (man + " " + model).trim();
    }

    /**
     * While the warning is enabled, records screen and device details and warns unless the pixel
     * or dp width matches one of the listed TV widths. Example: 1080 px wide at density 3.0 gives
     * 360 dp and a warning. The callback runs after the alert closes either way, or at once when
     * no warning is due.
     */
    private void getTVModeWarning(final SimpleCallback callback) {
        if (showTVWarning) {
            DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int dpx = (int) (dm.widthPixels / dm.density);
            int dpy = (int) (dm.heightPixels / dm.density);
            screenSize = String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight) + " dp:" + String.valueOf(dpx) + "x" + String.valueOf(dpy);
            deviceName = buildDeviceName();
            if (screenWidth != 1920 && screenWidth != 1280 && dpx != 1920 && dpx != 1280 && dpx != 960) {
                String msg = getString(R.string.not_a_tv_device);
                String optYes = getString(R.string.tv_warning_hide);
                String optNo = getString(R.string.tv_warning_ok);

                AndroidUtils.showAlertAsk(this, getString(R.string.warning), msg, optYes, optNo, new SimpleCallback() {
                    @Override
                    public void onResult() {
                        // The alert's result callback turns the warning off for good; the error
                        // path only continues.
                        showTVWarning = false;
                        save();
                        callback.onResult();
                    }

                    @Override
                    public void onError() {
                        callback.onResult();
                    }
                });
                return;
            }
        }
        callback.onResult();
    }

    /**
     * Returns null on any failure to open or decode the asset.
     */
    public Bitmap getBitmapFromAssets(String bitmapName) {
        Bitmap bitmap;

        try {
            InputStream is = getAssets().open(bitmapName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Height is forced to 1080 for 1920-px-wide screens and 720 for 1280, otherwise the reported
     * height is used. Example: 1920x1032 is treated as 1920x1080. Scaling runs off the UI thread
     * and the source bitmap is recycled afterwards.
     */
    public void setWallpaperFromAssets(final String wallpaperName) {
        final DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = (dm.widthPixels == 1920) ? 1080 : (dm.widthPixels == 1280) ? 720 : dm.heightPixels;
        final String errorMessage = getString(R.string.wallpaper_error);
        AndroidUtils.toast(MainActivity.this, getString(R.string.wallpaper_changing));
        final LoadingTask task = new LoadingTask<Bitmap>(MainActivity.this, null, errorMessage) {

            @Override
            public Bitmap onBackground() throws Exception {
                Bitmap srcBitmap = getBitmapFromAssets(wallpaperName);
                if (srcBitmap == null)
                    return null;
                BitmapScaler scaler = new BitmapScaler(screenWidth, screenHeight);
                Bitmap bitmap = scaler.scale(srcBitmap);
                srcBitmap.recycle();
                return bitmap;
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                if (bitmap != null)
                    Log.d("SCALE", "bitmap dimensions " + bitmap.getWidth() + "x" + bitmap.getHeight());
                WallpaperManager manager = WallpaperManager.getInstance(MainActivity.this);
                // Desired dimensions are suggested even when decoding failed; the bitmap is
                // applied only if one was produced, and a write error shows a toast and is
                // reported.
                manager.suggestDesiredDimensions(screenWidth, screenHeight);
                if (bitmap != null)
                    try {
                        manager.setBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        AndroidUtils.toast(MainActivity.this, errorMessage);
                        String email = AndroidUtils.getUserEmail(MainActivity.this);
                        sendTrace(e, email);
                    }
            }
        };
        task.execute();
    }

    /**
     * Builds the trial text: more than one day shows the count, exactly one shows the last-day
     * text, and zero or less shows the restricted text. Nothing happens when the message view is
     * absent.
     */
    private void showDaysToTry() {
        String msg = getString(R.string.trial_header) + "\n";
        if (daysToTry > 1)
            msg += getString(R.string.trial_days).replace("{days}", String.valueOf(daysToTry));
        else if (daysToTry == 1)
            msg += getString(R.string.trial_last_day);
        else
            msg += getString(R.string.trial_restricted);
        final TextView txtFreeMessage = (TextView) findViewById(R.id.txtFreeMessage);
        if (txtFreeMessage != null) {
            txtFreeMessage.setText(msg);
            // With no days left, a named weather location is cleared, so onConnected may use the
            // device position again.
            if (daysToTry == 0) {
                if (weatherWidget.hasNamedLocation()) {
                    weatherWidget.setLocation(null);
                    save();
                }
            } else {
                // Each call pushes the deadline out, so a runnable from an earlier call only
                // clears the text if no later call came. Example: calls at 0 s and 30 s set
                // deadlines of 60 s and 90 s; the 61 s runnable leaves the text, and the 91 s one
                // clears it.
                hideDaysToTryTime = System.currentTimeMillis() + SHOW_FREE_TO_TRY_TIME_MSEC;
                txtFreeMessage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() > hideDaysToTryTime)
                            txtFreeMessage.setText("");
                    }
                }, SHOW_FREE_TO_TRY_TIME_MSEC + 1000);
                // Fetches a fresh day count in the background for later checks; this message is
                // not redrawn.
                refreshDaysToTry();
            }
        }
    }

}
