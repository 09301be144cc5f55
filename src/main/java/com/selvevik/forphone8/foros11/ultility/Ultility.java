/*
 * Static helpers with no state beyond fixed constants: a debug logger under one tag, the
 * relative-time text of the inbox, display-metric conversions, showing and hiding the soft
 * keyboard, and starting the respond-via-message service.
 */
package com.selvevik.forphone8.foros11.ultility;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selvevik.forphone8.foros11.service.RespondViaMessageService;

/**
 * Small helpers shared by the screens: logging, the inbox time column, sizes and the keyboard.
 */
public class Ultility {

    private static final String TAG = "foros11";

    /**
     * Durations in milliseconds, so getTimeAgo compares them directly with differences of
     * System.currentTimeMillis.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * How long ago the given time was: "Just now", "5 min", "3 h", "Yesterday", "4 days", then
     * the date.
     */
    public static String getTimeAgo(long millis) {
        // Integer division rounds down: a message 90 minutes old gives diff 5,400,000, which is
        // under DAY, and 5,400,000 / HOUR is 1, so the text is "1 h"; a timestamp in the future
        // gives a negative diff and "Just now".
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) {
            return "Just now";
        } else if (diff < HOUR) {
            return diff / MINUTE + " min";
        } else if (diff < DAY) {
            return diff / HOUR + " h";
        } else if (diff < 2 * DAY) {
            // Counts elapsed time, not calendar days: anything 24 to 48 hours old is "Yesterday",
            // while a message sent at 23:00 and viewed at 08:00 shows "9 h".
            return "Yesterday";
        } else if (diff < 7 * DAY) {
            return diff / DAY + " days";
        }
        return DateFormat.format("dd/MM/yyyy", millis).toString();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; for example 10 dp at density 2.625 gives 26.25, which
        // becomes 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Starts the respond-via-message service that Android asks of a default SMS app.
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, RespondViaMessageService.class));
    }
}
