/*
 * Stand-in crop screen for com.yalantis.ucrop (see UCrop): it crops the picture to its centred
 * square, writes it to a new JPEG file in the cache folder and returns that file's Uri.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                    (bitmap.getHeight() - side) / 2, side, side);
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
            // Failures return RESULT_CANCELED here, whereas uCrop returns UCrop.RESULT_ERROR with
            // the error attached.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
