/*
 * Shows a blocking busy overlay: the constructor builds a non-cancelable AlertDialog holding a
 * full-size AnimUpload view on a transparent, 60%-dimmed window, and show and hide display and
 * dismiss it.
 */
package com.brivafen.sitetracker.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

public class Process {
    AlertDialog dialog;

    public Process(Context context) {
        AnimUpload obj = new AnimUpload(context, null);
        obj.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Back presses and outside touches do not close it; only hide does.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(obj);

        dialog = dialogBuilder.create();
        dialog.getWindow().setDimAmount(0.6f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the same dialog instance each time, so it can be shown again after hide.
     */
    public void show(){
        dialog.show();
    }

    public void hide(){
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
