package com.brivafen.sitetracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.home.LoginActivity;
import com.brivafen.sitetracker.home.NavigationActivity;
import com.brivafen.sitetracker.home.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Runs each test against a fresh API server replacement on the port the app's setting names, and
 * drives the app from its start the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The app sends requests to the port in RetrofitClient.server_url, so the stub server
        // listens on that same port.
        server = ApiServer.start(Uri.parse(RetrofitClient.server_url).getPort());
        // FileProvider caches its roots for the process; each test has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        // The port is the same for every test, so each test's server is stopped before the next
        // one starts on it.
        server.stop();
    }

    /** Runs the main looper until the condition holds: replies arrive on it from OkHttp's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s with "timed out", so the test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moves the looper clock 50 ms so delayed posts run. The sleep gives OkHttp's threads
            // time to post their replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever was posted along with the change that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app, which shows the log-in screen to a logged-out user. */
    protected static LoginActivity start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash screen moves on after a delay. If 200 ms of looper time doesn't cover that
        // delay, next finds no started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return next(splash, LoginActivity.class);
    }

    /** Logs in from the app's start and returns the home screen. */
    protected NavigationActivity login(String username, String password) {
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_submit).performClick();
        // Waits for either outcome. On a refusal toast, next fails with "no activity started"
        // instead of waiting out the timeout.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return next(login, NavigationActivity.class);
    }
}
