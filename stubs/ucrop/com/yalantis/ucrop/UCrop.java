/*
 * Stand-in for the image cropping library com.yalantis.ucrop: its served build lacks the members
 * the app calls, so this small replacement gives them. startCrop opens UCropActivity, which crops
 * the picture and hands back the Uri of the cropped file; getOutput reads that Uri from the result.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

public class UCrop {

    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    public static void startCrop(Activity activity, Uri source, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(activity, UCropActivity.class);
        // Unlike uCrop, the caller passes no destination Uri; the crop screen picks the output
        // file.
        intent.putExtra(EXTRA_INPUT_URI, source);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launcher.launch(intent);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}
