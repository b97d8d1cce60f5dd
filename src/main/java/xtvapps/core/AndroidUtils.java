/*
 * Stateless static helpers for Android screens: fullscreen window setup, a fixed ViewPager paging
 * speed, reading the first Google account, checking the app's signing certificate, package
 * lookups, stock dialogs that report back through Callback or SimpleCallback, toasts, intents for
 * installing APKs or opening the store, and forcing a view's measure and layout.
 */
package xtvapps.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.List;

import xtvapps.core.content.KeyValue;

public final class AndroidUtils {
    private static final String LOGTAG = AndroidUtils.class.getSimpleName();
    private static final String MARKET_URL = "market://details?id=";
    private static final String PLAY_WEB_URL = "https://play.google.com/store/apps/details?id=";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private AndroidUtils() {
    }

    /**
     * requestWindowFeature must run before the activity sets its content view, so this belongs
     * early in onCreate; Android throws if content was already added.
     */
    public static void configureAsFullscreen(Activity activity, boolean keepScreenOn) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (keepScreenOn)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Swaps the pager's private mScroller field for a Scroller that ignores the duration it is
     * asked for and always uses durationMs, so with 800 every animated page change takes 800 ms.
     * If the field is missing or cannot be set, the failure is logged and the pager keeps its own
     * scroller.
     */
    public static void setScrollSpeed(ViewPager pager, final int durationMs) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, new Scroller(pager.getContext()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, durationMs);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.d(LOGTAG, "Cannot replace the pager scroller", e);
        }
    }

    public static String getUserEmail(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            // Returns the first account of type com.google, or null when there is none or the app
            // lacks permission to list accounts.
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            Log.d(LOGTAG, "No access to accounts", e);
            return null;
        }
    }

    public static boolean checkSignature(Context context, String md5) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Compares only the first signing certificate; Utils.md5 yields 32 lowercase hex
            // digits, so md5 must be in that form to match. Any exception in the lookup returns
            // false.
            return signatures != null && signatures.length > 0
                    && Utils.md5(signatures[0].toByteArray()).equals(md5);
        } catch (Exception e) {
            Log.d(LOGTAG, "Cannot read the app signature", e);
            return false;
        }
    }

    public static boolean isAPKInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra data; the call is used only for whether it throws
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlertAsk(Activity activity, String title, String message, String yes, String no,
            final SimpleCallback callback) {
        // The yes button calls onResult and the no button onError; closing the dialog any other
        // way, such as with back, calls neither.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> callback.onResult())
                .setNegativeButton(no, (dialog, which) -> callback.onError())
                .show();
    }

    public static void showListDialog(Activity activity, String title, final List<KeyValue> options,
            final Callback<KeyValue> callback) {
        // Labels keep the list order, so the tapped index selects the matching KeyValue from
        // options.
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = options.get(i).getValue();
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(labels, (dialog, which) -> callback.onResult(options.get(which)))
                .show();
    }

    public static void showInputDialog(Activity activity, String message, String initialValue,
            final Callback<String> callback) {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(initialValue);
        // Only OK reports, with the text as typed, possibly empty; cancel dismisses without
        // calling back.
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onResult(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void installApk(Activity activity, String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // location is parsed as a URI and tagged with the APK MIME type so a package installer can
        // take it; with no handler the failure is only logged.
        intent.setDataAndType(Uri.parse(location), APK_MIME_TYPE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(LOGTAG, "No installer for " + location, e);
        }
    }

    public static void openGooglePlay(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)));
        } catch (ActivityNotFoundException e) {
            // The market: scheme needs a store app; without one the web page is opened instead,
            // and if nothing handles that either, the exception escapes.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_WEB_URL + packageName)));
        }
    }

    public static void relayoutChildren(View view) {
        // Measures the view at exactly its layout params size and places it at 0,0, so params must
        // hold concrete pixel sizes, not MATCH_PARENT or WRAP_CONTENT.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        view.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, params.width, params.height);
    }
}
