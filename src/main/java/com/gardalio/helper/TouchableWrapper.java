/*
 * A FrameLayout that watches every touch passing through it and calls a listener when a press
 * lasts longer than SCROLL_TIME. It times from ACTION_DOWN to ACTION_UP with
 * SystemClock.uptimeMillis. It always hands the event on to normal dispatch, so its children still
 * receive every touch.
 */
package com.gardalio.helper;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
    private long lastTouched = 0;
    /**
     * Milliseconds; a touch of 200 ms or less fires nothing.
     */
    private static final long SCROLL_TIME = 200L;
    public UpdateMapAfterUserInterection updateMapAfterUserInterection;

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouched = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                long now = SystemClock.uptimeMillis();
                // Example: down at 1000 ms and up at 1350 ms gives 350 > 200, so the listener
                // runs; up at 1150 gives 150, so it does not. With no listener set, nothing
                // happens.
                if (now - this.lastTouched > SCROLL_TIME) {
                    // Update the map
                    if (updateMapAfterUserInterection != null) {
                        updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                    }
                }
                break;
        }
        // Returning super's result means the wrapper never consumes touches itself.
        return super.dispatchTouchEvent(event);
    }

    public interface UpdateMapAfterUserInterection {
        public void onUpdateMapAfterUserInterection();
    }

    public void setUpdateMapAfterUserInterection(UpdateMapAfterUserInterection updateMapAfterUserInterection) {
        this.updateMapAfterUserInterection = updateMapAfterUserInterection;
    }

}
