/*
 * Draws a cinema seat map and lets the user pan, pinch-zoom and tap seats. setMappa supplies the
 * seats and grid size. onDraw fits the cells to the view, draws each seat's drawable at its column
 * and row, and stores a scaled hit rectangle on each seat. GestureCallback applies drags and
 * pinches, then checkPos keeps the map in bounds. A short tap on a seat with status "0" goes to
 * MapCustomCallback.
 */
package com.gardalio.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MapCustom extends View {

    private MapCustomCallback mCallback;

    private float mPosX = 0;
    private float mPosY = 0;
    /**
     * The point where the current touch went down; 0,0 means no touch is being tracked.
     */
    private float touchX = 0;
    private float touchY = 0;
    private Boolean isSelecting = false;

    private int seatWidth = 50;
    private int seatHeight = 50;
    private int padX = 1;
    private int padY = 1;
    private int max_colonna = 0;
    private int max_fila = 0;
    private int fullWidth;
    private int fullHeight;

    /**
     * Zoom level, clamped in onScale between 1 and maxScale; onDraw sets maxScale to five times
     * the fit ratio.
     */
    private float mScaleFactor = 1;
    private float maxScale = 3.0f;

    private Drawable mIcon;

    private ArrayList<SeatMap> mappa = null;

    private VersionedGestureDetector mDetector;

    Handler uiHandler;

    public MapCustom(Context context) {
        super(context);
        init(null, 0, context);
    }

    public MapCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, context);
    }

    public MapCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, context);
    }

    private void init(AttributeSet attrs, int defStyle, Context context) {
        mDetector = VersionedGestureDetector.newInstance(context, new GestureCallback());
        uiHandler = new Handler();
        invalidateTextPaintAndMeasurements();
    }

    public void setCallback(MapCustomCallback mCallback) {
        this.mCallback = mCallback;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Translating before scaling keeps the pan offset in screen pixels while the seat
        // coordinates are scaled.
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);

        int left = 0;
        int top = 0;
        int colonna = 0;
        int fila = 0;

        float ratio = 0;
        float ratioY = 0;


        if (mappa != null) {
            fullWidth = max_colonna * (seatWidth + padX);
            fullHeight = max_fila * (seatHeight + padY);

            // Uses the smaller of the width and height ratios so the whole grid fits. For example,
            // a 1000x600 view and a grid 1020 wide and 510 tall give 0.98 and 1.18, so 0.98.
            ratio = (float) getWidth() / (float) fullWidth;
            ratioY = (float) getHeight() / (float) fullHeight;
            if (ratio > ratioY) {
                ratio = ratioY;
            }
            // The seat size is multiplied by the ratio and written back to the fields, so later
            // draws and checkPos use the new size.
            seatWidth = (int) (seatWidth * ratio);
            seatHeight = (int) (seatHeight * ratio);
            maxScale = 5.0f * ratio;

            for (int i = 0; i < mappa.size(); i++) {
                SeatMap item = mappa.get(i);

                colonna = Integer.parseInt(item.getPosto().get("colonna"));
                fila = Integer.parseInt(item.getPosto().get("fila"));

                // Columns and rows start at 1. With 50-pixel seats and 1-pixel padding, column 3
                // starts at left 102.
                left = (colonna - 1) * (seatWidth + padX);
                top = (fila - 1) * (seatHeight + padY);

                mIcon = item.getImage();
                mIcon.setBounds(left, top, left + seatWidth, top + seatHeight);

                mIcon.draw(canvas);

                // The hit rectangle is scaled but not shifted by the pan offset; the tap handler
                // subtracts the offset from the touch point instead.
                item.setRect(new Rect((int) (left * mScaleFactor),
                                (int) (top * mScaleFactor),
                                (int) ((left + seatWidth) * mScaleFactor),
                                (int) ((top + seatHeight) * mScaleFactor))
                );
            }
        }

        canvas.restore();

        // On the first draw with no pan or zoom, a grid narrower than the view is centred
        // horizontally, and one more draw is requested to use the new offset.
        if (mPosX == 0 && mScaleFactor == 1 && fullWidth * ratio > 0 && fullWidth * ratio < getRight()) {
            mPosX = (getRight() - fullWidth * ratio) / 2;
            invalidate();
        }
    }

    public void setMappa(ArrayList<SeatMap> mappa, int max_colonna, int max_fila) {
        // The list is kept by reference, so later changes to its seats appear on the next redraw.
        this.mappa = mappa;
        this.max_colonna = max_colonna;
        this.max_fila = max_fila;
        invalidate();
    }

    public void updateSeatImage(SeatMap seat, Drawable image, float price, boolean isBooking, String idbiglietto) {
        seat.setImage(image);
        seat.isBooking = isBooking;
        seat.idbiglietto = idbiglietto;
        seat.price = price;
        invalidate();
    }

    public void reloadSelected(ArrayList<SeatMap> reloadSeats) {
        for (int i = 0; i < reloadSeats.size(); i++) {
            SeatMap newseat = reloadSeats.get(i);
            for (int j = 0; j < mappa.size(); j++) {
                SeatMap oldseat = mappa.get(j);
                // Seats are matched by idposto; each map seat with an equal id takes the new
                // image, price, booking flag and ticket id. mappa must already be set.
                if (oldseat.getPosto().get("idposto").equals(newseat.getPosto().get("idposto"))) {
                    oldseat.setImage(newseat.getImage());
                    oldseat.price = newseat.price;
                    oldseat.isBooking = newseat.isBooking;
                    oldseat.idbiglietto = newseat.idbiglietto;
                }
            }
        }
        invalidate();
    }

    /**
     * Offset and scale from before the latest drag or pinch, so checkPos can tell which way the
     * map moved.
     */
    private float oldmPosX = 0;
    private float oldmPosY = 0;
    private float oldScaleFactor = 0;

    /**
     * Compares the new values with the old ones to see the direction of movement. A map smaller
     * than the view stays inside it; a larger one may not show empty space past either edge. After
     * that, a short map sits at the top and a narrow one is centred. For example, width 600 with
     * right edge 1000 gives mPosX 200.
     */
    public void checkPos() {
        // Horizontal bounds
        float width = (fullWidth + seatWidth * 1) * mScaleFactor;
        float height = (fullHeight + seatHeight * 2) * mScaleFactor;

        if ((mPosX > oldmPosX || mScaleFactor > oldScaleFactor) && (width < getRight()) && (mPosX + width > getRight())) {
            mPosX = getRight() - width;

        } else if ((mPosX < oldmPosX || mScaleFactor < oldScaleFactor) && (width < getRight()) && (mPosX <= 0)) {
            mPosX = 0;

        } else if ((mPosX < oldmPosX || mScaleFactor < oldScaleFactor) && (width > getRight()) && (mPosX <= getRight() - width)) {
            mPosX = getRight() - width;

        } else if ((mPosX > oldmPosX || mScaleFactor > oldScaleFactor) && (width > getRight()) && (mPosX >= 0)) {
            mPosX = 0;
        }

        // Vertical bounds
        if ((mPosY > oldmPosY || mScaleFactor > oldScaleFactor) && (height < getBottom()) && (mPosY + height > getBottom())) {
            mPosY = getBottom() - height;

        } else if ((mPosY < oldmPosY || mScaleFactor < oldScaleFactor) && (height < getBottom()) && (mPosY < 0)) {
            mPosY = 0;

        } else if ((mPosY < oldmPosY || mScaleFactor < oldScaleFactor) && (height > getBottom()) && (mPosY <= getBottom() - height)) {
            mPosY = getBottom() - height;

        } else if ((mPosY > oldmPosY || mScaleFactor > oldScaleFactor) && (height > getBottom()) && (mPosY >= 0)) {
            mPosY = 0;
        }

        if (height < getBottom()) {
            mPosY = 0;
        }

        if (width <= getRight()) {
            mPosX = (getRight() - width) / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        return true;
    }

    private void invalidateTextPaintAndMeasurements() {

    }

    private class GestureCallback implements VersionedGestureDetector.OnGestureListener {

        @Override
        public void onDrag(float dx, float dy) {
            oldmPosX = mPosX;
            oldmPosY = mPosY;
            mPosX += dx;
            mPosY += dy;
            checkPos();
            invalidate();
        }

        @Override
        public void onScale(float scaleFactor) {
            oldScaleFactor = mScaleFactor;
            mScaleFactor *= scaleFactor;

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, maxScale));
            checkPos();
            invalidate();
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // A tap is a release within 10 pixels of the press point on both axes; a longer move
            // counts as a drag.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (touchX >= event.getX() - 10 && touchX <= event.getX() + 10 && touchY >= event.getY() - 10 && touchY <= event.getY() + 10 && !isSelecting) {
                    isSelecting = true;

                    SeatMap selectedSeat = null;
                    if (mappa != null) {
                        for (SeatMap s : mappa) {
                            // Removing the pan offset puts the touch in the same scaled space as
                            // the stored rectangles; if rectangles overlap, the last match wins.
                            int newX = (int) (touchX - mPosX);
                            int newY = (int) (touchY - mPosY);
                            if ((s.getRect().contains(newX, newY) && s.getStatus().equals("0"))) {
                                selectedSeat = s;
                            }
                        }
                        if (selectedSeat != null) {
                            // mCallback must be set before any seat is tapped.
                            mCallback.onPostoSelected(selectedSeat);
                        }
                    }
                    isSelecting = false;

                }
                touchX = 0;
                touchY = 0;

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the first press is recorded; the release resets the point.
                if (touchX == 0 && touchY == 0) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
            }
            return true;
        }

    }

    public interface MapCustomCallback {
        void onPostoSelected(SeatMap posto);
    }
}
