/*
 * Shows the current time (short style) and date (long style) in two TextViews. update can be
 * called repeatedly from any thread: it posts a UI-thread refresh only when the minute differs
 * from the previous call.
 */
package xtv.launcher.widgets;

import android.app.Activity;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class Clock {

    private static final DateFormat TIME_FORMATTER = DateFormat.getTimeInstance(DateFormat.SHORT);
    private static final DateFormat DATE_FORMATTER = DateFormat.getDateInstance(DateFormat.LONG);
    private TextView timeView = null;
    private TextView dateView = null;
    private int lastMinute = -1;
    private Activity context;

    public Clock(Activity context, TextView timeTextView, TextView dateTextView) {
        this.timeView = timeTextView;
        this.dateView = dateTextView;
        this.context = context;
    }

    public void update() {
        final Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MINUTE);
        // lastMinute starts at -1, so the first call always refreshes. Only the minute field is
        // compared, so two calls exactly an hour apart skip the refresh.
        if (m!=lastMinute) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeView.setText(TIME_FORMATTER.format(c.getTime()));
                    dateView.setText(DATE_FORMATTER.format(c.getTime()));
                }
            });
            // This is set on the caller's thread right after posting, before the Runnable has run.
            lastMinute=m;
        }
    }
}
