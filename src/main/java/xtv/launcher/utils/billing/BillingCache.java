/*
 * Caches a successful authorization in private SharedPreferences as a timestamp, a code and a
 * signature, and later checks whether a given email still matches that signature within four
 * hours. The constructor loads the stored values, saveAuthorized replaces them in memory and on
 * disk, and isAuthorized recomputes the hash from the in-memory ts and code. Both paths go through
 * buildSeed, so they agree only while the seed is built the same way.
 */
package xtv.launcher.utils.billing;

import android.content.Context;
import android.content.SharedPreferences;

public class BillingCache {

    private static final int MSEC_HOUR = 60 * 60 * 1000;
    private static final long VALID_TIME_HOURS = 4;
    Context context;
    private static final String KEY_TS = "ts";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_CODE = "code";
    private String code;


    private long ts;

    private String signature;

    public BillingCache(Context context){
        this.context = context;

        SharedPreferences preferences = getPreferences();

        signature = preferences.getString(KEY_SIGNATURE, null);
        ts = preferences.getLong(KEY_TS, 0);
        code = preferences.getString(KEY_CODE, null);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("signed.response",Context.MODE_PRIVATE);
    }

    public boolean isAuthorized(String userEmail) {
        boolean authorized = false;
        if (signature != null) {
            // VALID_TIME_HOURS is a long, so the product is computed as long: 4 * 3,600,000 =
            // 14,400,000 ms after the save. A ts of 0 (nothing saved) gives a limit that is long
            // past.
            long validLimit = ts + VALID_TIME_HOURS * MSEC_HOUR;
            if (validLimit >= System.currentTimeMillis()) {
                String seed = buildSeed(userEmail);
                String hash = xtvapps.core.Utils.md5(seed);

                authorized = hash.equals(signature);
            }
        }
        return authorized;
    }

    public void saveAuthorized(String userEmail, String tempCode) {
        this.code = tempCode;
        this.ts = System.currentTimeMillis();
        String seed = buildSeed(userEmail);
        signature = xtvapps.core.Utils.md5(seed);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(KEY_SIGNATURE, signature);
        editor.putString(KEY_CODE, this.code);
        editor.putLong(KEY_TS, ts);
        // commit writes synchronously, so the values are on disk before this method returns.
        editor.commit();

    }

    private String buildSeed(String userEmail) {
        // Concatenation turns a null code into the text "null", so it never throws here.
        return ts + code + userEmail;
    }
}
