/*
 * Resolves launcher icons and banners into drawables, either from an installed package's resources
 * or, by icon name, from bundled assets, a file in the app cache directory or a network download.
 * Package resources are always read at a fixed 320 dpi, and a missing icon falls back to the
 * system default app icon. Banners that decode to a BitmapDrawable, and every name-based icon, are
 * drawn onto the same 250x140 nine-patch background before being returned. loadFromNetwork writes
 * downloaded bytes to the same cache file that getXTVIcon reads, so a name fetched once loads
 * locally afterwards. A static map shared by every instance holds IconCacheEntry objects keyed by
 * package name.
 */
package xtv.launcher.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import xtv.launcher.content.AppInfo;
import xtv.launcher.content.IconCacheEntry;

import xtvapps.core.Callback;
import xtvapps.core.DownloadWorkerTask;
import xtvapps.core.Utils;
import xtvapps.launcher.R;

public class IconCache {

    private static final String LOGTAG = IconCache.class.getSimpleName();
    private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

    /**
     * Alpha byte ORed onto the averaged color in getBaseColor, so the result is slightly
     * translucent rather than fully opaque.
     */
    private static final int BASE_ALPHA = 0xf2000000;

    /**
     * Pixel size of every composed icon; the source bitmap is stretched to fill it whatever its
     * own aspect ratio.
     */
    private static final int DEFAULT_ICON_WIDTH = 250;
    private static final int DEFAULT_ICON_HEIGHT = 140;


    private static final int OPAQUE_MASK = 0xFF000000;
    private static final int MASK_RED = 0xFF0000;
    private static final int MASK_GREEN = 0xFF00;
    private static final int MASK_BLUE = 0xFF;
    private static final int SHIFT_RED = 16;
    private static final int SHIFT_GREEN = 8;

    /**
     * Matches the standard xhdpi density value, so density-aware lookups pick xhdpi resources.
     */
    private static final int XHDPI = 320;

    private Context context;
    private PackageManager packageManager;
    private int iconDpi;

    /**
     * Static, so every IconCache instance reads and writes the same entries; a later put for the
     * same package name replaces the earlier entry.
     */
    private static Map<String, IconCacheEntry> mCache = new HashMap<String, IconCacheEntry>(
            INITIAL_ICON_CACHE_CAPACITY);

    public IconCache(Context context) {
        this.context = context;
        iconDpi = XHDPI;
        packageManager = context.getPackageManager();
    }

    public Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(),
                android.R.mipmap.sym_def_app_icon);
    }

    /**
     * Returns the drawable for iconId at iconDpi, or the system default app icon when the id is
     * not found or the lookup yields null.
     */
    private Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d;
        try {
            d = resources.getDrawableForDensity(iconId, iconDpi);
        } catch (Resources.NotFoundException e) {
            d = null;
        }

        return (d != null) ? d : getFullResDefaultActivityIcon();
    }

    public int getResourceIconId(ActivityInfo info) {
        return info.getIconResource();

    }

    @TargetApi(20)
    public Drawable getBannerIcon(ActivityInfo info){
        // Banner resources exist only from API 20, so older platforms and a null info both give
        // null.
        if (Build.VERSION.SDK_INT<20 || info == null) return null;

        Drawable d;
        int bannerIconId = info.getBannerResource();
        Log.d("ICON", "Banner for " + info.packageName + " is " + bannerIconId);

        // A banner resource id of 0 means the activity declares no banner, which gives null.
        if (bannerIconId == 0) d = null;
        else {
            try {
                Resources resources = packageManager.getResourcesForApplication(info.packageName);
                d = ResourcesCompat.getDrawableForDensity(resources, bannerIconId, iconDpi, null);
                Log.d("ICON", "Banner for " + info.packageName + " " + ((d == null) ? "NOT FOUND" : "FOUND"));
                // Only bitmap banners are composed onto the background; any other drawable type is
                // returned unchanged.
                if (d instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) d;
                    d = composeIconBackground(bd);
                }
            } catch (PackageManager.NameNotFoundException e) {
                d = null;
            }
        }

        return d;
    }

    /**
     * Falls back to the system default icon when the package's resources can't be loaded, are
     * null, or the activity's icon id is 0.
     */
    public Drawable getFullResIcon(ActivityInfo info) {
        Resources resources;
        try {
            resources = packageManager.getResourcesForApplication(info.applicationInfo);
            if (resources != null) {
                int iconId = info.getIconResource();
                if (iconId != 0) {
                    return getFullResIcon(resources, iconId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return getFullResDefaultActivityIcon();
    }


    public void put(String packageName, IconCacheEntry entry) {
        mCache.put(packageName, entry);
    }

    public IconCacheEntry get(String packageName) {
        return mCache.get(packageName);
    }

    // average color of the fully opaque pixels, with a fixed alpha
    public int getBaseColor(Drawable dr)     {
        if (!(dr instanceof BitmapDrawable)) return 0;
        BitmapDrawable bd = (BitmapDrawable) dr;
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 0;
        Bitmap bm = bd.getBitmap();
        int height = bm.getHeight();
        int width = bm.getWidth();
        int[] raw = new int[height * width];
        bm.getPixels(raw, 0, width, 0, 0, width, height);
        for (int h = 0; h < height*width; h++)   {
            int pixel = raw[h];
            int A = pixel & OPAQUE_MASK;
            if (A == OPAQUE_MASK) {
                int R = (pixel & MASK_RED) >> SHIFT_RED;
                red = red + R;
                int G = (pixel & MASK_GREEN) >> SHIFT_GREEN;
                green = green + G;
                int B = pixel & MASK_BLUE;
                blue = blue + B;
                count++;
            }
        }

        if(count == 0) return 0;

        red = red / count;
        green = green / count;
        blue = blue / count;
        int mainColor = red;
        mainColor = (mainColor << 8) + green;
        mainColor = (mainColor << 8) + blue;
        mainColor = BASE_ALPHA | mainColor;

        return mainColor;
    }

    /**
     * Tries the bundled asset first, then the cached file; returns null when the name is null or
     * blank, when neither source exists, or when the stream does not decode.
     */
    private BitmapDrawable getXTVIconDrawable(AppInfo appInfo, IconCacheEntry appIcon) {
        String iconName = appInfo.getIconName();
        BitmapDrawable drawable;
        if (iconName == null || iconName.trim().length() == 0) {
            drawable = null;
        } else {
            String iconpath = "icons/" + iconName + ".png";
            try {
                Log.d(LOGTAG, "Loading icon from assets " + iconpath + " for app " + appInfo.getAppName());
                InputStream is = context.getAssets().open(iconpath);
                if (is != null) {
                    drawable = (BitmapDrawable) Drawable.createFromStream(is, null);
                    is.close();
                    return drawable;
                } else {
                    drawable = null;
                }
            } catch (FileNotFoundException e) {
                drawable = null;
                Log.d(LOGTAG,"Icon is not from assets " + iconName);
            } catch (IOException e) {
                Log.e(LOGTAG,"Error creating icon " + iconName,e);
                return null;
            }

            if (drawable == null) {
                File iconFile = getIconFile(iconName);
                // With no cached file the entry is flagged as coming from the network and null is
                // returned.
                if (!iconFile.exists()) {
                    appIcon.setFromNetwork(true);
                } else {
                    try {
                        Log.d(LOGTAG, "Loading icon from local storage " + iconFile.getAbsolutePath());
                        FileInputStream fis = new FileInputStream(iconFile);
                        drawable = (BitmapDrawable) Drawable.createFromStream(fis, null);
                        fis.close();
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Can't load local icon from " + iconFile.getAbsolutePath(), e);
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * Places the icon under an icons subdirectory of the app cache directory, using the same
     * relative path as the asset.
     */
    private File getIconFile(String iconName) {
        String iconpath = "icons/" + iconName + ".png";
        File storagePath = context.getCacheDir();
        return new File(storagePath, iconpath);
    }

    /**
     * Downloads the icon asynchronously; bitmapCallback receives the composed drawable only when
     * bytes arrive, and is never called when the download yields null.
     */
    public void loadFromNetwork(AppInfo appInfo, final Callback<BitmapDrawable> bitmapCallback) {
        String iconName = appInfo.getIconName();
        final File iconFile = getIconFile(iconName);

        Callback<byte[]> callback = new Callback<byte[]>() {
            @Override
            public void onResult(byte[] bitmapData) {
                if (bitmapData != null) {
                    BitmapDrawable drawable = (BitmapDrawable) Drawable.createFromStream(
                            new ByteArrayInputStream(bitmapData), null);


                    // The icons subdirectory may not exist yet, and saveBytes would fail without
                    // it.
                    iconFile.getParentFile().mkdirs();

                    // save data to file cache
                    try {
                        Utils.saveBytes(iconFile, bitmapData);
                    } catch (IOException e1) {
                        Log.e(LOGTAG, "Error saving icon " + iconFile.getAbsolutePath(), e1);
                    }

                    BitmapDrawable composedBM = composeIconBackground(drawable);
                    bitmapCallback.onResult(composedBM);
                }
            }
        };

        // The icon name is substituted into the URL template as it stands, with no encoding.
        final String url = "https://api.launcher-icons.example/launcher/icons/{icon}.png".replace("{icon}", iconName);

        DownloadWorkerTask task = new DownloadWorkerTask(callback);
        task.executeMulti(url);
    }

    /**
     * Returns null when getXTVIconDrawable finds nothing, otherwise the icon composed onto the
     * background.
     */
    public BitmapDrawable getXTVIcon(AppInfo appInfo, IconCacheEntry appIcon) {
        BitmapDrawable drawable = getXTVIconDrawable(appInfo, appIcon);
        return drawable==null?null:composeIconBackground(drawable);
    }

    /**
     * Draws the nine-patch background at 250x140, then draws the icon scaled to the same bounds
     * with MULTIPLY, so each icon pixel is multiplied with the background pixel beneath it.
     */
    private BitmapDrawable composeIconBackground(BitmapDrawable icon) {
        int iconWidth = DEFAULT_ICON_WIDTH;
        int iconHeight = DEFAULT_ICON_HEIGHT;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap composedIcon = Bitmap.createBitmap(iconWidth, iconHeight, conf);
        Canvas canvas = new Canvas(composedIcon);

        NinePatchDrawable mask = (NinePatchDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.application_background_xtv, null);
        mask.setBounds(0, 0, iconWidth, iconHeight);
        mask.draw(canvas);

        Paint imagePaint = new Paint();
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        imagePaint.setFilterBitmap(true);

        canvas.drawBitmap(icon.getBitmap(), null, new Rect(0, 0, iconWidth, iconHeight), imagePaint);

        return new BitmapDrawable(context.getResources(), composedIcon);
    }
}
