/*
 * Static helpers shared by the screens: toasts through the application context, hiding the
 * keyboard, a connectivity check, US-locale date formatting and parsing, email checking, a bounded
 * date picker and a day difference. Each date helper builds a new SimpleDateFormat on every call.
 */
package com.brivafen.sitetracker.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utility {

    /**
     * The application context, set by BaseActivity, so toasts need no caller context.
     */
    public static Context context;

    /**
     * Holds the result of getDateDif; days stays 0 when parsing fails.
     */
    public static class MyDate {
        public long days;
    }

    public static void showToast(String message, boolean isLong) {
        // Uses the context that BaseActivity stores, so it depends on an activity having been
        // created first.
        Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void closeKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to use, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return info != null && info.isConnected();
    }

    /**
     * Rewrites a date or time from one pattern to another; a value that does not match the first
     * pattern is returned unchanged.
     */
    public static String convertDate(String value, String fromPattern, String toPattern) {
        try {
            Date date = new SimpleDateFormat(fromPattern, Locale.US).parse(value);
            return new SimpleDateFormat(toPattern, Locale.US).format(date);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Today in yyyy-MM-dd, the form selectDate takes for its bounds.
     */
    public static String getDate() {
        return getDate("yyyy-MM-dd");
    }

    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Opens a date picker bounded by min and max (yyyy-MM-dd, empty for none) and writes the
     * chosen date into the field as dd-MM-yyyy.
     */
    public static void selectDate(Context context, EditText editText, String min, String max) {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today. Its month is zero-based and is raised by one, so day 7 with
        // month index 2 is written as 07-03 followed by the four-digit year.
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) ->
                editText.setText(String.format(Locale.US, "%02d-%02d-%04d", day, month + 1, year)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A bound that fails to parse is printed and skipped. A min set before the failure stays,
        // and the dialog still opens.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            if (!TextUtils.isEmpty(min)) {
                dialog.getDatePicker().setMinDate(format.parse(min).getTime());
            }
            if (!TextUtils.isEmpty(max)) {
                dialog.getDatePicker().setMaxDate(format.parse(max).getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.show();
    }

    /**
     * The whole days from earlier to later, both written in the given pattern.
     */
    public static MyDate getDateDif(String pattern, String later, String earlier) {
        MyDate myDate = new MyDate();
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // toDays truncates, so a gap of 36 hours gives 1, and a later value that falls before
            // earlier gives a negative count.
            long diff = format.parse(later).getTime() - format.parse(earlier).getTime();
            myDate.days = TimeUnit.MILLISECONDS.toDays(diff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myDate;
    }
}
