/*
 * A LinearLayout that passes two events to optional listeners: a touch outside its window and the
 * release of the back key. Without a listener, both fall through to the normal LinearLayout
 * handling.
 */
package com.dormeza.appside.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutWithTouchListeners extends LinearLayout {
    private final static String TAG = "LinearView";
    private OnBackPressedListener onBackPressedListener;
    private OnOutsideTouchListener onOutsideTouchListener;

    public LinearLayoutWithTouchListeners(Context context) {
        super(context);
    }

    public LinearLayoutWithTouchListeners(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithTouchListeners(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public LinearLayoutWithTouchListeners(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Passing null removes the listener, so back events go to the default dispatch again.
     */
    public void setOnBackPressed(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    public void setOnOutsideTouchListener(OnOutsideTouchListener onOutsideTouchListener) {
        this.onOutsideTouchListener = onOutsideTouchListener;
    }

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    public interface OnOutsideTouchListener {
        void onOutsideTouch();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives only when the window is set to watch outside touches; the event
        // is consumed once the listener runs.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE && onOutsideTouchListener != null) {
            onOutsideTouchListener.onOutsideTouch();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key release reaches the listener, and its return value decides whether the
            // event counts as handled; the back key press, and any back event without a listener,
            // go to the default dispatch.
            if (event.getAction() == KeyEvent.ACTION_UP && onBackPressedListener != null) {
                return onBackPressedListener.onBackPressed();
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
