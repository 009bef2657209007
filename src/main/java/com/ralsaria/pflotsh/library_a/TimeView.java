/*
 * Draws a horizontal timeline of circles, one per image slot, with historyCount + futureCount + 1
 * slots, and lets the user pick a slot by touch. Per-slot ready and seen flags decide what is
 * drawn and what can be selected. The delegate supplies image data for day grouping, approves each
 * selection change, and receives the opacity set by the two-finger gesture. setCounts, or
 * layoutCircles once the view has a size, must run before images are marked ready. setDelegate
 * must be called before any ready slot is drawn or selected.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeView extends View {

    /**
     * Callbacks the view relies on. indexChanged returning false keeps the old selection, and
     * setAlpha receives a value between 0.2 and 1.
     */
    public interface TimeViewDelegate {
        public MapData getPflotshImageForIndex(int idx);
        public boolean indexChanged(int idx, boolean forward);
        public void setAlpha(double alpha);
    }

    /**
     * One flag per slot, sized by layoutCircles; a slot is drawn and selectable only when it is
     * ready.
     */
    public boolean imagesReady[];
    public boolean imagesSeen[];
    /**
     * Selected slot, or -1 for none.
     */
    int currentIndex;
    int historyCount;
    int futureCount;
    /**
     * Left margin before the first circle, and also the half-width of each circle's touch zone.
     */
    float inset;
    float positions[];
    final float radius = 5;
    TimeViewDelegate delegate;
    /**
     * X where a drag below the view began; 0 means no drag is in progress.
     */
    float dragStartX = 0;
    String tag = "PflotshTimeView";
    /**
     * True while a second finger is down.
     */
    boolean adjustingAlpha = false;

    /**
     * Ignored before layoutCircles has run; an idx past the array is logged and ignored.
     */
    public void markImageReady(int idx, boolean seen) {
        if (imagesReady == null)
            return;

        if (imagesReady.length-1 < idx) {
            Log.e(tag, "**** Time view problems with imagesReady-length smaller then nr received");
            return;
        }

        // Accept images only once the image at historyCount is ready, or for that image itself
        if (imagesReady[historyCount] || idx == historyCount) {

            // A seen slot gets the white fill in onDraw.
            if (seen && imagesSeen != null)
                imagesSeen[idx] = true;

            imagesReady[idx] = true;
            invalidate(); // redraw
        }
    }

    /**
     * Rebuilds positions and clears every flag and the selection. Example: width 1000, height 80
     * and counts 2 and 1 give 4 slots, inset 5 + 10 = 15, spacing 985 / 4 = 246.25, and centres at
     * 12.5, 258.75, 505 and 751.25.
     */
    public void layoutCircles() {
        currentIndex = -1;

        int number = historyCount + futureCount +1;

        if (number < 1)
            number = 1;

        positions = new float[number];
        imagesReady = new boolean[number];
        imagesSeen = new boolean[number];
        inset = radius + getHeight()/8.0f;
        float dist = (getWidth() - inset) / number;
        for (int i = 0; i < number; i++)
            positions[i] = i * dist + inset - radius/2;

        postInvalidate();
    }

    public TimeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setCounts(int history, int future) {

        futureCount = future;
        historyCount = history;

        // The re-layout also clears the ready and seen flags and the selection.
        layoutCircles();
    }

    public void selectIndex(int index) {
        selectIndexChanged(index, false);
    }

    /**
     * The selection changes only for a new, in-range, ready index that the delegate accepts.
     * manualSelection is passed to the delegate as its second argument.
     */
    public void selectIndexChanged(int index, boolean manualSelection) {
        if (currentIndex != index && index < imagesReady.length)
            if (imagesReady[index])
                if (delegate.indexChanged(index, manualSelection)) {
                    currentIndex = index;
                    invalidate();
                }
    }

    /**
     * Starting at index, selects the first ready slot the delegate accepts, and if none is found,
     * retries once from 0. It returns the selected index. It returns index unchanged when index
     * equals currentIndex or is out of range, and 0 when nothing from 0 upward can be selected.
     */
    public int selectNextPossible(int index) {
        if (currentIndex != index) {
            try {
                // Try to set this index
                if (imagesReady[index] && delegate.indexChanged(index, false)) {
                    currentIndex = index;
                    invalidate();
                    return index;
                }

                // Look for the first next
                int i = index;

                while (i < imagesReady.length) {
                    if (imagesReady[i] && delegate.indexChanged(i, false)) {
                        currentIndex = i;
                        invalidate();
                        return i;
                    }
                    i++;
                }

                if (index == 0) {
                    Log.e(tag, "touchNextPossible: No index found");
                    return 0;
                } else
                    return selectNextPossible(0);

            } catch (IndexOutOfBoundsException exception) {
                exception.printStackTrace();
                return index;
            }
        }

        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        int color = Color.argb(255, 106, 106, 106);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5);
        int index;
        // A radius of a sixth of the height makes each circle span two thirds of the view's
        // height.
        float circleRadius = (float)getHeight() / 6;
        int selColor = Color.parseColor("#FF1515");

        Format dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        Format hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
        String lastDay = "";

        if (positions != null) {
            index = 0;
            for (float position : positions) {
                // Slots are drawn only when ready and only when there are at least two slots.
                if (imagesReady != null && imagesReady.length > 1 && imagesReady.length > index && imagesReady[index]) {

                    boolean fillDay = false;

                    MapData pflotshImage = delegate.getPflotshImageForIndex(index);

                    // fillDay marks the first ready slot of a new calendar day. The very first
                    // ready slot counts only if its hour is 00.
                    if (pflotshImage != null && pflotshImage.calendar != null) {
                        long dateTime = pflotshImage.calendar.getTimeInMillis();

                        String day = dayFormat.format(dateTime);

                        fillDay = lastDay.equals(day) == false;

                        if (lastDay == "" && hourFormat.format(dateTime).equals("00") == false)
                            fillDay = false;

                        lastDay = day;
                    }

                    if (imagesSeen[index]) {
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL);

                        // With 37 or more future slots, seen slots that do not start a day shrink
                        // to a small outlined dot shifted right. Otherwise a full white circle is
                        // drawn.
                        if (futureCount >= 37 && !fillDay) {
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(color);
                            canvas.drawCircle(position + circleRadius / 2 + radius, (float) getHeight() / 2, circleRadius / 15, paint);
                        } else
                            canvas.drawCircle(position, (float) getHeight() / 2, circleRadius, paint);

                        // After a seen slot, the grey pass below is only an outline around the
                        // white fill.
                        paint.setColor(color);
                        paint.setStyle(Paint.Style.STROKE);
                    }
                    else
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);

                    paint.setColor(color);

                    // Draw the full circle for the selected, unseen or day-start images, or when there are few images
                    if (index == currentIndex || imagesSeen[index] == false || futureCount < 37 || fillDay)
                        canvas.drawCircle(position, (float) getHeight() / 2, circleRadius, paint);
                }

                index++;
            }

            // Draw selection
            paint.setColor(selColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            index = currentIndex;

            if (index != -1 && imagesReady[index])
                canvas.drawCircle(positions[index], (float) getHeight() / 2, circleRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // get masked (not specific to a pointer) action
        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

        // Down and move events fall to the default branch, which selects a slot or, while a second
        // finger is down, sets the opacity.
        switch (maskedAction) {

            case MotionEvent.ACTION_POINTER_DOWN: {
                adjustingAlpha = true;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                adjustingAlpha = false;
                break;
            }

            default:
                if (adjustingAlpha) {
                    // Opacity follows x as x / width + 0.2, clamped to 0.2 to 1. For example, x
                    // 400 of width 1000 gives 0.6, and anything past 80% of the width gives 1.
                    double alpha = x / getWidth() + 0.2F;
                    if (alpha > 1.0)
                        alpha = 1.0;
                    if (alpha < 0.2F)
                        alpha = 0.2F;
                    delegate.setAlpha(alpha);
                }
                else {
                    if (positions == null)
                        break;

                    // A finger below the view starts a slow drag: the first x seen there is kept,
                    // and later x values are blended 1:3 with it. For example, a start of 400 and
                    // a finger at 600 give (600 + 1200) / 4 = 450, so the selection moves a
                    // quarter as far as the finger. A start at exactly x 0 is not kept.
                    if (y > getHeight()) {
                        if (dragStartX == 0)
                            dragStartX = x;
                    }
                    else
                        dragStartX = 0;

                    if (dragStartX != 0)
                        x = (x+dragStartX*3)/4;

                    // The first slot whose centre lies within inset of x is selected as a manual
                    // selection.
                    int index = 0;
                    for (float position : positions) {
                        if (x < position + inset && x > position - inset) {
                            selectIndexChanged(index, true);
                            return true;
                        }
                        index++;
                    }
                }
                break;

            // Lifting or cancelling ends a slow drag without selecting anything.
            case MotionEvent.ACTION_UP:
                dragStartX = 0;
                break;

            case MotionEvent.ACTION_CANCEL:
                dragStartX = 0;
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setDelegate(TimeViewDelegate delegate) {
       this.delegate = delegate;
    }

    /**
     * Only the count changes; positions and flags stay as they are until layoutCircles runs.
     */
    public void setNumberOfFutureImages(int count) {
        futureCount = count;
    }

    /**
     * Also moves the selection to index historyCount without asking the delegate, and leaves the
     * layout untouched.
     */
    public void setNumberOfHistoryImages(int count) {
        historyCount = count;
        currentIndex = historyCount;
    }
}
