/*
 * Stand-in for com.aigestudio.wheelpicker.WheelPicker (the WheelPicker widget library, which no
 * registry here serves). A vertical wheel of items drawn as text: dragged or flung, it settles on
 * the nearest item and reports it to its OnItemSelectedListener. Written in Java so that the
 * listener's parameters are platform types, as the app's callers need.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    /**
     * The stub always shows five rows and offers no way to change this, while the library takes
     * the count from app:wheel_visible_item_count or setVisibleItemCount.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Runnable frame = this::onFrame;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final int itemHeight;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private List data = new ArrayList();
    private int selectedItemPosition;
    private int currentItemPosition;
    private OnItemSelectedListener listener;

    // Scroll offset in pixels: item i sits in the centre row when offset == i * itemHeight.
    private int offset;
    private float lastY;
    private boolean userScroll;
    private VelocityTracker velocityTracker;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size is fixed at 18sp here, and the row height is derived from it. The library
        // reads app:wheel_item_text_size and offers setItemTextSize.
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (paint.getTextSize() * 2);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // as the library does, the wheel starts with the string array of app:wheel_data, if the
        // layout gives one
        int dataAttr = getResources().getIdentifier("wheel_data", "attr", context.getPackageName());
        // Only app:wheel_data is read. This stub ignores other wheel_ attributes, such as
        // wheel_cyclic, wheel_curved or wheel_selected_item_position, which the library applies.
        if (attrs != null && dataAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{dataAttr});
            int arrayId = a.getResourceId(0, 0);
            a.recycle();
            if (arrayId != 0) data = new ArrayList(Arrays.asList(getResources().getStringArray(arrayId)));
        }
    }

    public List getData() {
        return data;
    }

    public void setData(List data) {
        // A null list becomes an empty one in this stub, whereas the library's setData throws a
        // NullPointerException for null.
        this.data = data == null ? new ArrayList() : data;
        selectedItemPosition = clamp(selectedItemPosition);
        currentItemPosition = clamp(currentItemPosition);
        stopScroll();
        offset = currentItemPosition * itemHeight;
        requestLayout();
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    public void setSelectedItemPosition(int position) {
        setSelectedItemPosition(position, true);
    }

    /** Moves the wheel to position without calling the listener, which only hears the user. */
    public void setSelectedItemPosition(int position, boolean animated) {
        position = clamp(position);
        selectedItemPosition = position;
        currentItemPosition = position;
        stopScroll();
        if (animated) {
            scroller.startScroll(0, offset, 0, position * itemHeight - offset);
            postOnAnimation(frame);
        } else {
            offset = position * itemHeight;
        }
        invalidate();
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, data.size() - 1));
    }

    private int maxOffset() {
        return Math.max(0, (data.size() - 1) * itemHeight);
    }

    private void stopScroll() {
        scroller.forceFinished(true);
        removeCallbacks(frame);
        userScroll = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (Object item : data) {
            textWidth = Math.max(textWidth, paint.measureText(String.valueOf(item)));
        }
        int width = (int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centreY = getHeight() / 2f;
        float centreX = getWidth() / 2f;
        float textShift = -(paint.descent() + paint.ascent()) / 2f;
        int centred = Math.round((float) offset / itemHeight);
        for (int i = 0; i < data.size(); i++) {
            float y = centreY + i * itemHeight - offset;
            if (y < -itemHeight || y > getHeight() + itemHeight) continue;
            // The colours are fixed here. The library takes the item and selected-item colours
            // from app:wheel_item_text_color and app:wheel_selected_item_text_color.
            paint.setColor(i == centred ? Color.rgb(0x21, 0x21, 0x21) : Color.rgb(0x9E, 0x9E, 0x9E));
            canvas.drawText(String.valueOf(data.get(i)), centreX, y + textShift, paint);
        }
        // The stub always draws these two divider lines. The library draws its indicator lines
        // only when app:wheel_indicator or setIndicator turns them on.
        paint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
        canvas.drawLine(0, centreY - itemHeight / 2f, getWidth(), centreY - itemHeight / 2f, paint);
        canvas.drawLine(0, centreY + itemHeight / 2f, getWidth(), centreY + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(0, Math.min(maxOffset(), offset + (int) (lastY - event.getY())));
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling(0, offset, 0, -velocity, 0, 0, 0, maxOffset());
                }
                userScroll = true;
                postOnAnimation(frame);
                return true;
        }
        return true;
    }

    /** One animation frame: follows the scroller, then snaps to the nearest item and settles. */
    private void onFrame() {
        if (scroller.computeScrollOffset()) {
            offset = Math.max(0, Math.min(maxOffset(), scroller.getCurrY()));
            invalidate();
            postOnAnimation(frame);
            return;
        }
        int position = clamp(Math.round((float) offset / itemHeight));
        if (offset != position * itemHeight) {
            scroller.startScroll(0, offset, 0, position * itemHeight - offset);
            postOnAnimation(frame);
            return;
        }
        currentItemPosition = position;
        if (userScroll) {
            userScroll = false;
            selectedItemPosition = position;
            if (listener != null && !data.isEmpty()) {
                listener.onItemSelected(this, data.get(position), position);
            }
        }
        invalidate();
    }
}
