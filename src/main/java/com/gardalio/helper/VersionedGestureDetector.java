/*
 * Wraps one platform ScaleGestureDetector and tracks the last touch position to turn moves into
 * drag deltas. Each event goes first to the scale detector, then updates drag state by action,
 * then reaches the listener's own onTouchEvent. Drags are reported only with one finger and no
 * pinch running, so the two gestures do not mix.
 */
package com.gardalio.helper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into drags and pinch scales for a listener, and hands every raw event on to
 * the listener too (MapCustom finds its taps there).
 */
public class VersionedGestureDetector {

    public interface OnGestureListener {
        void onDrag(float dx, float dy);

        void onScale(float scaleFactor);

        boolean onTouchEvent(MotionEvent event);
    }

    private final OnGestureListener listener;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    private VersionedGestureDetector(Context context, final OnGestureListener listener) {
        this.listener = listener;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale callback: for example, 1.05 when
                // the fingers moved 5% further apart since then.
                listener.onScale(detector.getScaleFactor());
                return true;
            }
        });
    }

    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
        return new VersionedGestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Fed first, so isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While a pinch runs, or two fingers are down, a move is not also reported as a
                // pan.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    listener.onDrag(event.getX() - lastX, event.getY() - lastY);
                }
                // Updated even when no drag was sent, so the next drag's delta starts from the
                // current position, not from where a pinch began.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the remaining finger goes on from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                // For example, if pointer 0 lifts, tracking switches to pointer 1; any other
                // lifting pointer hands over to pointer 0.
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // The return value is the listener's alone; scale and drag handling do not change it.
        return listener.onTouchEvent(event);
    }
}
