/*
 * Talks to the store backend over HTTP through DownloadManager. It fetches trial and purchase data
 * as JSON, records completed or cancelled Google purchases, posts crash traces and checks that the
 * server can be reached. Each URL is a path template whose {placeholders} are filled in before it
 * is appended to URL_BASE. getGooglePurchaseInfo is shared by the code and trial-days lookups, so
 * each of those calls makes its own request.
 */
package xtv.launcher;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xtv.launcher.utils.billing.Purchase;

import xtvapps.core.DownloadManager;

public class Backend {
    private static final String LOGTAG = Backend.class.getSimpleName();
    private static final String URL_BASE = "http://store.launcher.example";
    private static final String URL_PING = "/services/ping.php";
    private static final String URL_GET_CODE = "/services/getUserCodeGoogle.php?app={app}&sku={sku}&email={email}";
    private static final String URL_GET_PURCHASED_CODE = "/services/getUserCodeGooglePurchased.php?app={app}&sku={sku}&email={email}";
    private static final String URL_POST_TRACE = "/services/postError.php";
    private static final String URL_SAVE_PURCHASE = "/services/registerGooglePurchase.php?app={app}&sku={sku}&email={email}&tx={tx}";
    private static final String URL_SAVE_PURCHASE_CANCEL = "/services/registerGooglePurchaseCancel.php?app={app}&sku={sku}&email={email}&reason={reason}";
    private static final String APP_ID = "xtvLauncher";
    public static final String SKU_FULL = "full_access";

    /**
     * Sends the stack trace of the exception's cause when it has one, else of the exception
     * itself, while the message line always comes from the outer exception. Any failure while
     * building or posting is printed locally and not rethrown.
     */
    public static void postTrace(Throwable e, String email, String device) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            Throwable cause = e.getCause();

            if (cause != null) cause.printStackTrace(pw);
            else e.printStackTrace(pw);

            String trace =
                    device + "\n" +
                            "\n" +
                            "Message: " + e.getMessage() + "\n" +
                            sw.toString();

            Map<String, String> data = new HashMap<String, String>();
            data.put("trace", trace);

            // Only the email is URL-encoded before being put in the post data; the trace is added
            // as built.
            data.put("email", URLEncoder.encode(email, "UTF-8"));
            DownloadManager.postContent(URL_BASE + URL_POST_TRACE, null, data);
        } catch (Exception ne) {
            e.printStackTrace();
            ne.printStackTrace();
        }
    }

    public static JSONObject getGooglePurchaseInfo(String email) throws IOException, JSONException {
        // Method calls bind tighter than +, so the replace calls fill in the path template only,
        // and URL_BASE is prepended afterwards.
        String url = URL_BASE + URL_GET_CODE
                .replace("{app}", APP_ID)
                .replace("{email}", URLEncoder.encode(email, "UTF-8"))
                .replace("{sku}", SKU_FULL);


        byte[] response = DownloadManager.download(url);
        String jResponse = new String(response, "ASCII");
        return new JSONObject(jResponse);
    }

    public static String getGooglePurchaseCode(String email) throws IOException, JSONException {
        // optString does not throw when the server omits "code", unlike the getters used in
        // getDaysToTry.
        return getGooglePurchaseInfo(email).optString("code");
    }

    public static int getDaysToTry(String email) throws JSONException, IOException {
        JSONObject info = getGooglePurchaseInfo(email);
        int hours = info.getInt("hours");
        // The 14-day trial is reduced by the hours used, rounded up to whole days: hours=25 gives
        // (25+23)/24 = 2, so 12 days remain, and hours=0 leaves all 14.
        int daysToTry = 14 - (hours + 24 - 1) / 24;
        // Past the trial the raw figure goes negative, for example hours=400 gives 14-17 = -3, so
        // it is clamped to 0.
        if (daysToTry < 0) daysToTry = 0;
        Log.d(LOGTAG, "Hours to try:" + hours + " days:" + daysToTry);
        return daysToTry;
    }

    /**
     * Unlike getGooglePurchaseCode, the raw response text is returned without JSON parsing.
     */
    public static String getGooglePurchasedCode(String email) throws IOException {
        String url = URL_BASE + URL_GET_PURCHASED_CODE
                .replace("{app}", APP_ID)
                .replace("{email}", URLEncoder.encode(email, "UTF-8"))
                .replace("{sku}", SKU_FULL);

        byte[] response = DownloadManager.download(url);
        String jResponse = new String(response, "ASCII");
        return jResponse;
    }

    /**
     * Rejects a purchase whose SKU is not the full-access one, or whose developer payload differs
     * from the code issued for this user, by throwing with both values in the message.
     */
    public static void validatePurchase(String email, String code, Purchase purchase) throws Exception {
        if (!purchase.getSku().equals("full_access")) {
            throw new Exception("Invalid SKU " + purchase.getSku());
        }
        if (!purchase.getDeveloperPayload().equals(code)) {
            throw new Exception("Invalid code " + purchase.getDeveloperPayload() + " expected:" + code);
        }
    }

    public static void registerPurchase(String email, String code, Purchase purchase) throws Exception {
        String url = URL_BASE + URL_SAVE_PURCHASE
                .replace("{app}", APP_ID)
                .replace("{email}", URLEncoder.encode(email, "UTF-8"))
                .replace("{sku}", SKU_FULL)
                .replace("{tx}", purchase.getOrderId());

        // The response body is ignored; only an exception from the download signals failure.
        DownloadManager.download(url);
    }

    public static void registerPurchaseCancelled(String email, String code, String reason) throws Exception {
        String url = URL_BASE + URL_SAVE_PURCHASE_CANCEL
                .replace("{app}", APP_ID)
                .replace("{email}", URLEncoder.encode(email, "UTF-8"))
                .replace("{reason}", reason)
                .replace("{sku}", SKU_FULL);

        DownloadManager.download(url);
    }


    /**
     * Any exception from the request, not just network errors, is reported as false.
     */
    public static Boolean ping() {
        try {
            DownloadManager.download(URL_BASE + URL_PING);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
