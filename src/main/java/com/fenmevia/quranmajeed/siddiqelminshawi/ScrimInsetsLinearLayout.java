/*
 * Gives a LinearLayout the same scrim as ScrimInsetsFrameLayout, reading that class's styleable
 * for the insetForeground drawable. fitSystemWindows keeps a copy of the insets and turns drawing
 * on when a drawable exists. draw paints the drawable in four edge bands over the children, and
 * the drawable's callback is set only while the view is attached.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private InsetsCallback insetsCallback;

    private Drawable scrimDrawable;

    /**
     * One Rect reused for each band, keeping draw free of allocations.
     */
    private Rect tempBounds = new Rect();

    /**
     * Stays null before the first fitSystemWindows, and draw skips the bands while it is null.
     */
    private Rect insets;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    /**
     * Method that reads the attributes of this layout.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();

        // No drawing until insets are known; fitSystemWindows enables it only if a drawable was
        // read.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Example: width 720, height 1280, insets top 48, bottom 96, left 0, right 0. The top
            // band is 0–48 and the bottom band 1184–1280. The side bands span 48–1184 at zero
            // width, and translating by the scroll offset keeps them on screen.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the caller's Rect can change without affecting the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true; // Always consume the insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Attaching the drawable's callback lets it trigger redraws of this view;
            // onDetachedFromWindow removes it again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets the insets callback of this layout.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }
}
