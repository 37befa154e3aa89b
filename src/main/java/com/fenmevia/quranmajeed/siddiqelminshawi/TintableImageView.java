package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view which takes tints.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Defaults to SRC_IN, which keeps the image's alpha and replaces its colour.
     */
    private Mode tintMode = Mode.SRC_IN;

    /**
     * No attributes are read here, so tintList stays null until setTintedImage.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Helper method to apply tint on hosted image.
     */
    private void applyTint() {
        if (tintList != null) {
            // When no state matches, the default 0 (fully transparent) is used; with SRC_IN the
            // image then disappears.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);    // sets color filter with given color and mode
        }
    }

    /**
     * Receive tints from view on initialize.
     */
    private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        if (context == null) {
            return;
        }
        try {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            // The tint for the icon.
            final int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            // Receive colour from .xml file.
            tintList = (resourceId != 0) ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_tint);

            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {
            // do nothing
        }
    }

    /**
     * Sets a tintable image with given tint color.
     */
    public static void setTintedImage(final TintableImageView target, final int imageResourceId, final ColorStateList color) {
        if (target == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }
        if (imageResourceId != 0) {
            target.setImageResource(imageResourceId);    // set image for icon
        } else {
            target.setImageDrawable(null);
        }

        final Mode mode = Mode.SRC_IN;

        // The list is stored so drawableStateChanged can re-tint later; the mode is always reset
        // to SRC_IN.
        target.tintList = color;
        target.tintMode = mode;
        // Check if given color is not null
        if (color != null) {
            // sets color filter with given color and mode
            target.setColorFilter(color.getColorForState(target.getDrawableState(), 0), mode);
            // draws image again
            target.invalidate();
        } else {
            // A null colour also clears tintList, so later state changes do not reapply a tint.
            target.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists change colour between states; a single colour was already applied
        // once.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
