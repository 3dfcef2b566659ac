/*
 * Reaches the first screen that waits for the user. It resolves the launcher activity through the
 * package manager, then loops: idle the main looper, build whatever activity the current one
 * started, and stop when a screen starts nothing. It starts and stops its own server instead of
 * extending AppTestBase, so the finally block stops it even when a launch step throws.
 */
package com.brivafen.sitetracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivafen.sitetracker.Retrofit.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.ApiServer;

/**
 * The README's start command: runs the API server replacement on loopback, launches the
 * manifest's LAUNCHER activity in Robolectric, follows the screens it opens by itself and prints
 * the one it shows (its activity and visible texts).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Taking the port from the app's own URL makes the app's requests land on this server.
        ApiServer server = ApiServer.start(Uri.parse(RetrofitClient.server_url).getPort());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first match is taken; with no launcher activity in the package, get(0) throws
            // and the run fails.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            // The update step builds the activity named by the intent found in the body, with type
            // set just before; on break, activity is the last screen built.
            for (Intent next; ; activity = Robolectric.buildActivity(type, next).setup().get()) {
                // One second lets delayed starts, such as a splash timer, fire before the check.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) break;
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            }
            System.out.println("Screen: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    static void print(View view) {
        // Returning here also skips every child, so text inside a hidden or gone container is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field falls back to its hint; String.valueOf turns a missing hint into
            // "null", which the next line drops.
            String text = tv.getText().length() > 0 ? tv.getText().toString() : String.valueOf(tv.getHint());
            // Newlines become spaces so each view prints as one indented line.
            if (!text.equals("null")) System.out.println("  " + text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            // Depth-first, children in layout order, so text prints top to bottom as laid out.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
