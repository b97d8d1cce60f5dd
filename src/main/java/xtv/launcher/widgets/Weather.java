/*
 * Fetches the current weather for the saved place name, or for the saved coordinates when there is
 * none, and shows temperature, city, condition and icon in the four given views. Units and
 * locations come from the weather preferences at construction and are written back by the setters.
 * update() downloads on the calling thread, throttled by the timing fields, and show() posts the
 * view changes to the UI thread. After construction, every read or write of the shared fields
 * holds this object's monitor.
 */
package xtv.launcher.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

import xtvapps.core.DownloadManager;

public class Weather {

    private static final String LOGTAG = Weather.class.getSimpleName();
    private static final String URL_WEATHER = "http://services.launcher.example/services/getWeather.php?location={location}";
    private static final long UPDATE_PERIOD_MS = 30 * 60 * 1000;
    private static final long RETRY_PERIOD_MS = 60 * 1000;
    private static final String PREFERENCES = "weather";
    private static final String KEY_CELSIUS = "celsius";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_COORDINATES = "coordinates";
    private TextView tempView;
    private TextView cityView;
    private TextView conditionView;
    private ImageView iconView;
    private Activity context;
    private boolean celsius;
    private String location;
    private String coordinates;
    private JSONObject reading = null;
    private Bitmap icon = null;
    /**
     * Time of the last successful reading; with UPDATE_PERIOD_MS it spaces refreshes 30 minutes
     * apart.
     */
    private long lastReading = 0;
    /**
     * Earliest time update() may start another attempt: set one minute ahead when an attempt
     * starts, and cleared on success or when a location is set.
     */
    private long nextAttempt = 0;
    /**
     * Forces the next update() to fetch even inside the 30-minute window; starts true so the first
     * call fetches, and is set again on a failure or any settings change.
     */
    private boolean changed = true;

    public Weather(Activity context, TextView tempTextView, TextView cityTextView, TextView conditionTextView, ImageView iconImageView) {
        this.context = context;
        this.tempView = tempTextView;
        this.cityView = cityTextView;
        this.conditionView = conditionTextView;
        this.iconView = iconImageView;

        SharedPreferences prefs = getPreferences();
        celsius = prefs.getBoolean(KEY_CELSIUS, true);
        location = prefs.getString(KEY_LOCATION, null);
        coordinates = prefs.getString(KEY_COORDINATES, null);
    }

    public void update() {
        String query;
        long now = System.currentTimeMillis();
        synchronized (this) {
            query = location != null ? location : coordinates;
            // Example: with a success at minute 0 and no changes, a call at minute 10 returns here
            // and one at minute 31 fetches; after a failure at minute 5, changed is true but
            // nextAttempt holds retries until minute 6.
            if (query == null || now < nextAttempt || (!changed && now - lastReading < UPDATE_PERIOD_MS))
                return;
            changed = false;
            nextAttempt = now + RETRY_PERIOD_MS;
        }
        try {
            String url = URL_WEATHER.replace("{location}", URLEncoder.encode(query, "UTF-8"));
            JSONObject json = new JSONObject(new String(DownloadManager.download(url), "UTF-8"));
            byte[] iconData = DownloadManager.download(json.getString("icon"));
            synchronized (this) {
                reading = json;
                icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                lastReading = now;
                nextAttempt = 0;
            }
            show();
        } catch (Exception e) {
            Log.d(LOGTAG, "Weather not available for " + query + ": " + e);
            synchronized (this) {
                changed = true;
            }
        }
    }

    private void show() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (Weather.this) {
                    if (reading == null) return;
                    double temp = reading.optDouble("temp");
                    // The reading's temp is treated as Celsius: 20 shows as 20°C or as 20*9/5+32 =
                    // 68°F. A missing temp gives NaN from optDouble, which Math.round turns into
                    // 0.
                    tempView.setText(celsius ? Math.round(temp) + "°C" : Math.round(temp * 9 / 5 + 32) + "°F");
                    cityView.setText(reading.optString("city"));
                    conditionView.setText(reading.optString("condition"));
                    iconView.setImageBitmap(icon);
                }
            }
        });
    }

    public void useCelcius() {
        setUnits(true);
    }

    public void useFarenheit() {
        setUnits(false);
    }

    /**
     * Redraws the cached reading in the new unit at once and also marks it changed, so the next
     * update() fetches again.
     */
    private synchronized void setUnits(boolean celsius) {
        this.celsius = celsius;
        changed = true;
        getPreferences().edit().putBoolean(KEY_CELSIUS, celsius).commit();
        show();
    }

    public synchronized void setLocation(String location) {
        this.location = location;
        changed = true;
        nextAttempt = 0;
        getPreferences().edit().putString(KEY_LOCATION, location).commit();
    }

    public synchronized void setLocation(double latitude, double longitude) {
        String newCoordinates = latitude + "," + longitude;
        if (newCoordinates.equals(coordinates)) return;
        coordinates = newCoordinates;
        changed = true;
        nextAttempt = 0;
        getPreferences().edit().putString(KEY_COORDINATES, coordinates).commit();
    }

    public synchronized String getLocation() {
        return location;
    }

    public synchronized boolean hasNamedLocation() {
        return location != null;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
