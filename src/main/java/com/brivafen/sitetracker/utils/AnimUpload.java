/*
 * Draws a looping busy indicator: a center logo that swells and shrinks over a 40-frame cycle, a
 * progress bitmap turning about the center, and three white-tinted arrows rising in a column above
 * it. Positions depend on the view size, so the first onDraw reads the size, calls resetPosition
 * and fixes the progress matrix; every later frame advances the shared time counter and schedules
 * the next with postInvalidate. The static color helpers touch no animation state.
 */
package com.brivafen.sitetracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivafen.sitetracker.R;

import java.util.Random;

public class AnimUpload extends View {

    public interface AnimListener {
        public void onAnimViewCompleated();
    }

    int n = 3;
    /**
     * Frames per pulse cycle of the center logo; v below is the arrow climb speed in pixels per
     * frame.
     */
    int timef = 40;
    float[] x = new float[n];
    float[] y = new float[n];
    float[] dy = new float[n];
    float[] sizex = new float[n];
    float[] sizey = new float[n];
    float[] dx = new float[n];

    float v = 5f;
    int time = 0;
    int cheight = 0;
    int cwidth = 0;

    Matrix matrix[] = new Matrix[n];

    AnimListener animListener;

    Paint paint;

    Bitmap bmp_arrow;
    Bitmap bmp_center;

    RectF rf_center;

    RectF rorigin;
    Rect r_center;

    Bitmap bmp_progress;

    float progress_x = 0;
    float progress_y = 0;

    RectF r_progress;

    Matrix mtx_progress;


    public AnimUpload(Context context, AnimListener animListener) {
        super(context);
        this.animListener = animListener;
        paint = new Paint();

        ColorFilter filter = new PorterDuffColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);

        bmp_arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
        bmp_center = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

        rorigin = new RectF(0, 0, bmp_arrow.getWidth(), bmp_arrow.getHeight());
        r_center = new Rect(0, 0, bmp_center.getWidth(), bmp_center.getHeight());

        bmp_progress = BitmapFactory.decodeResource(getResources(), R.drawable.progress);
        r_progress = new RectF(0, 0, bmp_progress.getWidth(), bmp_progress.getHeight());

        for (int i = 0; i < n; i++) {
            matrix[i] = new Matrix();
        }
        mtx_progress = new Matrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (time == 0) {
                cheight = getHeight();
                cwidth = getWidth();

                progress_x = cwidth / 2;
                progress_y = cheight / 2;
                resetPosition();
                // Maps the progress bitmap onto a square of half-side width/8 centered in the
                // view; it is set once, and later frames only rotate it in place.
                mtx_progress.setRectToRect(r_progress, new RectF(progress_x - cwidth / 8, progress_y - cwidth / 8, progress_x + cwidth / 8, progress_y + cwidth / 8), Matrix.ScaleToFit.FILL);

            }

            time++;

            // The pulse offset is time % 40 / 2 in the first half and (40 - time % 40) / 2 in the
            // second, so it rises 0..9 then falls 10..0; with width 480 the logo's half-side runs
            // from 30 to 40 px, centered height/300 above the middle.
            if (time % timef < timef / 2) {
                rf_center = new RectF(cwidth / 2 - cwidth / 16 - time % timef / 2, cheight / 2 - cwidth / 16 - time % timef / 2 - cheight / 300,
                        cwidth / 2 + cwidth / 16 + time % timef / 2, cheight / 2 + cwidth / 16 + time % timef / 2 - cheight / 300);

            } else {
                rf_center = new RectF(cwidth / 2 - cwidth / 16 - (timef - time % timef) / 2, cheight / 2 - cwidth / 16 - (timef - time % timef) / 2 - cheight / 300,
                        cwidth / 2 + cwidth / 16 + (timef - time % timef) / 2, cheight / 2 + cwidth / 16 + (timef - time % timef) / 2 - cheight / 300);

            }
            canvas.drawBitmap(bmp_center, r_center, rf_center, null);
            // Rotations accumulate on the matrix: 15 degrees every fourth frame makes a full turn
            // each 96 frames.
            if (time % 4 == 0) {
                mtx_progress.postRotate(15, cwidth / 2, cheight / 2);
            }

            canvas.drawBitmap(bmp_progress, mtx_progress, null);

            for (int i = 0; i < n; i++) {
                // Arrows climb while below one tenth of the height; one that reaches it is skipped
                // this frame and moved 0.3 × height / 3 below its cyclic predecessor, the arrow
                // now lowest, keeping the spacing. With height 1000, arrow 0 starts at 100 and
                // wraps at once to 300 + 100 = 400.
                if (y[i] > cheight / 10) {
                    x[i] += dx[i];
                    y[i] -= dy[i];

                    matrix[i].setRectToRect(rorigin, new RectF(x[i] - (sizex[i] / 2.0f), y[i] - (sizey[i] / 2.0f), x[i] + (sizex[i] / 2.0f), y[i] + (sizey[i] / 2.0f)), Matrix.ScaleToFit.FILL);
                    canvas.drawBitmap(bmp_arrow, matrix[i], paint);
                    matrix[i].reset();
                } else {
                    y[i] = y[getNext(i)] + (int) (cheight * 0.3f / n);
                }
            }
            postInvalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads cwidth and cheight, so it must run after they are set; arrows start in the center
     * column at 0.1, 0.2 and 0.3 of the height, each sized width/8 by width/10.
     */
    public void resetPosition() {
        for (int i = 0; i < n; i++) {
            dx[i] = (v * (0.000f));
            dy[i] = (v * (1.000f));
            sizex[i] = cwidth / 8;
            sizey[i] = cwidth / 10;
            x[i] = cwidth / 2;
            y[i] = (int) ((i + 1) * (cheight * 0.3f / n));
        }
    }

    /**
     * Returns the previous index, wrapping 0 to n - 1.
     */
    int getNext(int a) {
        if (a == 0) {
            return (n - 1);
        } else {
            return a - 1;
        }
    }


    private int getRand(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }


    /**
     * Linear blend: proportion 0 gives a, 1 gives b.
     */
    private static float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }

    /**
     * Blends hue, saturation and value each linearly, so hue does not take the short way round:
     * hues 350 and 10 at 0.5 give 180. The result is opaque whatever the inputs' alpha.
     */
    public static int interpolateColorHsv(int color1, int color2, float proportion) {
        final float[] from = new float[3];
        final float[] to = new float[3];

        Color.colorToHSV(color1, from);
        Color.colorToHSV(color2, to);

        for (int i = 0; i < 3; i++) {
            to[i] = interpolate(from[i], to[i], proportion);
        }

        return Color.HSVToColor(to);
    }

    /**
     * Channel-wise weighted average truncated toward zero: red 255 and 0 at 0.5 give 127. The
     * result is opaque.
     */
    public static int interpolateRGB(
            final int colorA,
            final int colorB,
            final float blendFactor) {
        final float blendFactorA = 1f - blendFactor;
        final float blendFactorB = blendFactor;

        return Color.rgb(
                (int) (Color.red(colorA) * blendFactorA + Color.red(colorB) * blendFactorB),
                (int) (Color.green(colorA) * blendFactorA + Color.green(colorB) * blendFactorB),
                (int) (Color.blue(colorA) * blendFactorA + Color.blue(colorB) * blendFactorB));

    }


}
