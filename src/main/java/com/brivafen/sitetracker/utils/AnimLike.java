/*
 * Plays a one-shot burst: the first frame places eight red-tinted copies of a heart bitmap at the
 * view's center, and each later frame moves them outward in eight directions 45 degrees apart,
 * fading as the upward heart climbs. When that upward heart's top edge passes the top of the view,
 * nothing more is drawn and the listener is notified once, though redraws keep being scheduled
 * through postInvalidate.
 */
package com.brivafen.sitetracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivafen.sitetracker.R;

import java.util.Random;

public class AnimLike extends View {

    public interface AnimListener {
        public void onAnimViewCompleated();
    }

    int n = 8;
    float[] x = new float[n];
    float[] y = new float[n];
    float[] dy = new float[n];
    float[] size = new float[n];
    float[] dx = new float[n];

    /**
     * Speed factor; each direction vector below has length 2v, so a heart moves 1.6 px per frame.
     */
    float v = 0.8f;
    int time = 0;
    int cheight = 0;
    int cwidth = 0;
    /**
     * Guards the completion callback so it fires on the first finished frame only.
     */
    boolean isActive = true;

    Matrix matrix[] = new Matrix[n];

    AnimListener animListener;

    Paint paint;

    Bitmap bmp_heart;

    RectF rorigin;

    public AnimLike(Context context, AnimListener animListener) {
        super(context);
        this.animListener = animListener;
        paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_dark), PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);

        bmp_heart = BitmapFactory.decodeResource(getResources(), R.drawable.menu_hearts);


        rorigin = new RectF(0, 0, bmp_heart.getWidth(), bmp_heart.getHeight());

        for (int i = 0; i < n; i++) {
            matrix[i] = new Matrix();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Sizes come from the canvas, so setup waits for the first draw; index 0 heads
            // straight up and the rest step clockwise in screen coordinates.
            if (time == 0) {
                cheight = canvas.getHeight();
                cwidth = canvas.getWidth();
                dx[0] = (v * (0.000f));
                dx[1] = (v * (1.414f));
                dx[2] = (v * (2.000f));
                dx[3] = (v * (1.414f));
                dx[4] = (v * (0.000f));
                dx[5] = (-v * (1.414f));
                dx[6] = (-v * (2.000f));
                dx[7] = (-v * (1.414f));

                dy[0] = (-v * (2.000f));
                dy[1] = (-v * (1.414f));
                dy[2] = (v * (0.000f));
                dy[3] = (v * (1.414f));
                dy[4] = (v * (2.000f));
                dy[5] = (v * (1.414f));
                dy[6] = (v * (0.000f));
                dy[7] = (-v * (1.414f));

                for (int i = 0; i < n; i++) {
                    size[i] = cwidth / 5;
                    x[i] = cwidth / 2;
                    y[i] = cheight / 2;
                }
            }

            time++;

            // Only heart 0 decides when to stop: with height 1000 and width 500 it starts at y 500
            // and stops after about (500 - 50) / 1.6 ≈ 281 frames.
            if (y[0] - (size[0] / 2.0f) >= 0) {
                for (int i = 0; i < n; i++) {
                    x[i] += dx[i];
                    y[i] += dy[i];
                    matrix[i].setRectToRect(rorigin, new RectF(x[i] - (size[i] / 2.0f), y[i] - (size[i] / 2.0f), x[i] + (size[i] / 2.0f), y[i] + (size[i] / 2.0f)), Matrix.ScaleToFit.FILL);
                    // Rotates each copy by i × 45 degrees about its own center, matching the
                    // 45-degree spacing of the directions.
                    matrix[i].postRotate((i * 45), x[i], y[i]);
                    // Alpha shrinks with heart 0's height: at the center it is 500 × 0.5 = 250,
                    // falling toward zero near the top, and every copy shares this value.
                    paint.setAlpha((int) (Math.abs(y[0]) * 500.0f) / cheight);
                    canvas.drawBitmap(bmp_heart, matrix[i], paint);
                    matrix[i].reset();
                }

            } else {
                if (isActive) {
                    isActive = false;
                    if (animListener != null) {
                        animListener.onAnimViewCompleated();
                    }
                }
            }
            postInvalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a uniform value between min and max, both inclusive.
     */
    private int getRand(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

}
