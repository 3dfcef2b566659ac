/*
 * Walks the account sign-up flow: the log-in screen's create-account link opens the form, a valid
 * form leads to the code screen, and the code the server generated for the pending sign-up
 * completes it. form and codeScreen build on each other and are used in that order. sentCode reads
 * the code from the server's signups array because the app is never given it. The tests also cover
 * the terms page, a password mismatch caught before any request, empty and wrong codes, and an SMS
 * that arrives through the consent flow and fills the code field.
 */
package com.brivafen.sitetracker.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivafen.sitetracker.AppTestBase;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.Retrofit.RetrofitClient;
import com.brivafen.sitetracker.db.AppPreference;
import com.brivafen.sitetracker.other.WebViewActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTestBase {

    /**
     * Application context used to read what AppPreference saved after sign-up.
     */
    Context context = RuntimeEnvironment.getApplication();

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The sign-up form reached from the log-in screen, filled in with the given confirmation. */
    SignUpActivity form(String confirmPassword) {
        LoginActivity login = start();
        login.findViewById(R.id.tv_create_account).performClick();
        SignUpActivity signUp = next(login, SignUpActivity.class);
        type(signUp, R.id.et_name, "Nina Field");
        type(signUp, R.id.et_username, "nina");
        type(signUp, R.id.et_mobile, "9876500011");
        type(signUp, R.id.et_email, "nina@example.com");
        type(signUp, R.id.et_password, "secret9");
        // The password is fixed, so the confirmation alone decides whether the two match.
        type(signUp, R.id.et_confirm_password, confirmPassword);
        ((CheckBox) signUp.findViewById(R.id.term_check)).setChecked(true);
        return signUp;
    }

    OtpActivity codeScreen(SignUpActivity signUp) {
        signUp.findViewById(R.id.btn_next).performClick();
        // Ends on either outcome, a started screen or a toast, so a refused form does not keep the
        // wait running; next is then expected to find the code screen.
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return next(signUp, OtpActivity.class);
    }

    /** The code the server sent for the pending sign-up. */
    String sentCode() {
        // Reads the first pending sign-up, so it assumes a test creates only one.
        return server.data().getAsJsonArray("signups").get(0).getAsJsonObject().get("otp").getAsString();
    }

    void verify(OtpActivity otp, String code) {
        type(otp, R.id.et_otp_forget, code);
        otp.findViewById(R.id.btn_submit).performClick();
        // As in codeScreen, waits for either success or refusal.
        waitFor(() -> shadowOf(otp).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void signUpWithTheRightCodeLogsTheNewUserInWhoCanThenLogInWithThePassword() {
        SignUpActivity signUp = form("secret9");
        signUp.findViewById(R.id.tv_terms).performClick();
        WebViewActivity terms = next(signUp, WebViewActivity.class);
        // The terms screen loads the app's terms address in its web view and shows a non-empty
        // title.
        assertEquals(RetrofitClient.terms_url, shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(((TextView) terms.findViewById(R.id.tv_title)).getText().toString().isEmpty());

        OtpActivity otp = codeScreen(signUp);
        // the code reaches the user by SMS only, not through the app
        assertFalse(otp.getIntent().hasExtra("otp"));
        verify(otp, sentCode());
        NavigationActivity home = next(otp, NavigationActivity.class);
        // A correct code logs the new user in at once: the code name, user id and token are
        // already saved without a separate log-in.
        assertEquals("nina", AppPreference.getUserCodeName(context));
        int id = AppPreference.getUserId(context);
        assertFalse(AppPreference.getTokenKey(context).isEmpty());

        // Signing out and logging in with the form's password must give the same user id, which
        // shows the sign-up stored that password.
        home.findViewById(R.id.btn_signout).performClick();
        login("nina", "secret9");
        assertEquals(id, AppPreference.getUserId(context));
    }

    @Test
    public void fieldMistakeIsRefusedBeforeAnyRequest() {
        SignUpActivity signUp = form("secret8");
        signUp.findViewById(R.id.btn_next).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Password and Confirm Password must match!"));
        // A null next started activity shows the form opened no screen.
        assertNull(shadowOf(signUp).getNextStartedActivity());
        // An empty signups array shows no request reached the server.
        assertEquals(0, server.data().getAsJsonArray("signups").size());
    }

    @Test
    public void emptyOrWrongCodeIsRefused() {
        OtpActivity otp = codeScreen(form("secret9"));
        // Submitting with the field empty is refused on the device.
        otp.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter the OTP", ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast, otherwise verify's wait would end at once on it.
        ShadowToast.reset();
        // Adds one to the sent code, wraps at a million and pads to six digits, so the result
        // always differs from the sent code: 123456 gives 123457 and 999999 gives 000000.
        verify(otp, String.format("%06d", (Integer.parseInt(sentCode()) + 1) % 1000000));
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(otp).getNextStartedActivity());
        // No token was saved, so the user is not logged in.
        assertTrue(AppPreference.getTokenKey(context).isEmpty());
    }

    /** Play services' broadcast (sent with its permission) leads to the consent screen, whose SMS fills the code. */
    @Test
    public void consentedSmsFillsTheCode() {
        OtpActivity otp = codeScreen(form("secret9"));
        // The consent intent carries only an action, so the started screen can be recognised by
        // that action below.
        Intent consent = new Intent("consent");
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        // Granting SEND_PERMISSION lets the broadcast reach a receiver that was registered to
        // require it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        otp.sendBroadcast(sms);
        waitFor(() -> shadowOf(otp).peekNextStartedActivity() != null);
        // The code screen starts the consent intent it took from the broadcast's extra.
        Intent started = shadowOf(otp).getNextStartedActivity();
        assertEquals("consent", started.getAction());
        // The consent screen's OK result carries the whole SMS text, and the code screen must pull
        // the code out of it into the field.
        shadowOf(otp).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your Site Tracker code is " + sentCode()));
        assertEquals(sentCode(), ((EditText) otp.findViewById(R.id.et_otp_forget)).getText().toString());
    }
}
