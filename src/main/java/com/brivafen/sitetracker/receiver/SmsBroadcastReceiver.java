/*
 * Forwards SMS Retriever user-consent broadcasts to a listener: for a retrieved-SMS broadcast it
 * reads the status extra, hands the consent intent to onSuccess when the status is success, and
 * calls onFailure on timeout.
 */
package com.brivafen.sitetracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    public interface SmsBroadcastReceiverListener {
        void onSuccess(Intent intent);

        void onFailure();
    }

    /**
     * Must be assigned before a broadcast arrives, because onReceive calls it without a null
     * check.
     */
    public SmsBroadcastReceiverListener smsBroadcastReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // Status codes other than success and timeout produce no callback at all.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Intent asking the user for consent to read the SMS

                    Intent messageIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);

                    smsBroadcastReceiverListener.onSuccess(messageIntent);
                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out
                    smsBroadcastReceiverListener.onFailure();
                    break;
            }
        }
    }
}
