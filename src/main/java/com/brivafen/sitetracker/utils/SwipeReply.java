/*
 * Turns a sideways swipe on a list row into a reply gesture that never removes the row. While
 * dragging, onChildDraw moves the row half the finger distance, installs a touch listener, and
 * updates an easing progress and a one-time haptic tick. On release the listener calls showReplyUI
 * if the row sits at least 50dp aside, and the swipeBack flag makes convertToAbsoluteDirection
 * report no direction so ItemTouchHelper slides the row back. mView, the row from the latest
 * getMovementFlags call, is the view every check reads.
 */
package com.brivafen.sitetracker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-reply callback: a row swiped far enough sideways snaps back and triggers the reply action.
 */
public class SwipeReply extends ItemTouchHelper.Callback {

    private final SwipeControllerActions swipeControllerActions;
    private final Context context;
    private View mView;

    private float density;
    private RecyclerView.ViewHolder currentItemViewHolder;

    /**
     * dX holds the last raw swipe offset; replyButtonProgress runs from 0 to 1 while the row stays
     * beyond 30dp.
     */
    private float dX = 0, replyButtonProgress = 0;
    private long lastReplyButtonAnimationTime = 0;

    private boolean swipeBack = false, isVibrate = false, startTracking = false;

    public SwipeReply(Context context, SwipeControllerActions swipeControllerActions) {
        this.context = context;
        this.swipeControllerActions = swipeControllerActions;
        this.density = 1.0F;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        mView = viewHolder.itemView;
        // Grids get drag in four directions and no swipe; other layouts get vertical drag and
        // start/end swipe.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        } else {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means a drag never reorders items.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Consumed once: the flag is cleared here, so only the release that set it cancels the
        // swipe.
        if (swipeBack) {
            swipeBack = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
            setTouchListener(recyclerView, viewHolder);

        // Halving dX makes the translation half the finger travel, so the 50dp trigger needs about
        // 100dp of movement.
        super.onChildDraw(c, recyclerView, viewHolder, dX / 2, dY, actionState, isCurrentlyActive);
        this.dX = dX;
        this.startTracking = true;
        currentItemViewHolder = viewHolder;
        drawReplyButton(c);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener(RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Reinstalled on every swipe frame, replacing any earlier listener; returning false leaves
        // the event to the RecyclerView's normal handling.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeBack = motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP;

                if (swipeBack && Math.abs(mView.getTranslationX()) >= dpToPx(50)) {
                    swipeControllerActions.showReplyUI(viewHolder.getAdapterPosition());
                }
                return false;
            }
        });
    }


    private void drawReplyButton(Canvas canvas) {
        if (currentItemViewHolder == null) return;

        float translationX = mView.getTranslationX();
        long newTime = System.currentTimeMillis();
        // Elapsed time is capped at 17 ms and halved in integer math, so a step is at most 8 / 180
        // ≈ 0.044 and filling the progress takes at least 23 frames.
        long dt = Math.min(17, newTime - lastReplyButtonAnimationTime) / 2;
        lastReplyButtonAnimationTime = newTime;

        boolean swipedRight = translationX >= dpToPx(30);
        boolean  swipedLeft = translationX <= -dpToPx(30);

        if (swipedRight | swipedLeft) {
            if (replyButtonProgress < 1.0f) {
                replyButtonProgress += dt / 180.0f;
                if (replyButtonProgress > 1.0f) {
                    replyButtonProgress = 1.0f;
                } else {
                    mView.invalidate();
                }
            }
        } else if (translationX == 0) {
            // A row back at rest resets the progress, tracking and haptic flag for the next
            // gesture.
            replyButtonProgress = 0f;
            startTracking = false;
            isVibrate = false;
        } else {
            if (replyButtonProgress > 0.0f) {
                replyButtonProgress -= dt / 180.0f;
                // Between 0 and 30dp the progress decays, snapping to 0 once below 0.1.
                if (replyButtonProgress < 0.1f) {
                    replyButtonProgress = 0f;
                } else {
                    mView.invalidate();
                }
            }
        }

        float alpha;
        int alpha1;
        if (swipedRight || swipedLeft) {
            // Past the threshold alpha overshoots to 1.2 at progress 0.8, then settles to 1.0 at
            // 1.0; alpha1 is 127 at progress 0.4 and capped at 255.
            if (replyButtonProgress <= 0.8f) {
                alpha = 1.2f * (replyButtonProgress / 0.8f);
            } else {
                alpha = 1.2f - 0.2f * ((replyButtonProgress - 0.8f) / (0.2f));
            }
            alpha1 = (int) Math.min(255, 255 * (replyButtonProgress / 0.8f));
        } else {
            alpha = replyButtonProgress;
            alpha1 = (int) Math.min(255, 255 * replyButtonProgress);
        }
        Log.e("akmalpha1", "" + alpha);


        if (startTracking) {
            // Vibrates once per gesture when the row passes 80dp either way.
            if (!isVibrate) {
                if (mView.getTranslationX() >= dpToPx(80) || mView.getTranslationX() <= -dpToPx(80)) {
                    mView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    isVibrate = true;
                }
            }
        }
        float topMargin = (mView.getTop() + mView.getMeasuredHeight() / 2) ;
        if (mView.getTranslationX() > 0) {
            int left;
            // Half the translation, capped at half of 130dp for a rightward swipe; the leftward
            // case measures from the row's right edge.
            if (mView.getTranslationX() > dpToPx(130)) {
                left = dpToPx(130) / 2;
            } else {
                left = (int) (mView.getTranslationX() / 2);
            }
            mView.setAlpha(1);
        } else if (0 > mView.getTranslationX()) {
            int right;
            if (mView.getTranslationX() < -dpToPx(130)) {
                right = mView.getRight() + ((int) (mView.getTranslationX() / 2));
            } else {
                right = mView.getRight() + ((int) (mView.getTranslationX() / 2));
            }
            mView.setAlpha(1);
        }
    }


    private int dpToPx(int dpValue) {
        return dp((float) dpValue, context);
    }


    public int dp(Float value, Context context) {
        // density starts at 1.0 as a marker for not yet read, so the display density is fetched on
        // first use, and on a density-1.0 display on every call.
        if (density == 1f) {
            checkDisplaySize(context);
        }
        // Rounds up: at density 2.75, 50dp gives ceil(137.5) = 138 px; zero stays 0.
        return value.floatValue() == 0.0F ? 0 : (int) Math.ceil((density * value));
    }

    private void checkDisplaySize(Context context) {
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface SwipeControllerActions {
        void showReplyUI(int position);
    }



}
