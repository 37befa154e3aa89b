/*
 * Renders the app's inset-scrim layouts and its tintable image view with Robolectric native
 * graphics, then checks the pixels and colour filters they produce. One activity serves as the
 * context for every view. Each scrim layout gets a red insetForeground and insets of 10 px at the
 * top and 20 px at the bottom. render lays the layout out at 100 x 100 and draws it into a bitmap,
 * so pixels inside both strips and between them can be compared. The tint test reads the filter
 * colour after XML setup, after a state list is applied, and after the pressed state changes.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsetAndTintViewsTest {

    /**
     * setup runs create, start and resume, so the activity is ready to act as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrimLayoutsDrawTheirForegroundOverTheInsetStrips() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        Rect insets = new Rect(0, 10, 0, 20);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
        frame.fitSystemWindows(insets);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
        linear.fitSystemWindows(insets);

        for (View layout : new View[] { frame, linear }) {
            Bitmap bitmap = render(layout);
            // In a 100 px high view the top strip covers rows 0 to 9 and the bottom strip rows 80
            // to 99. Row 5 and row 90 fall inside them, and row 50 lies between, where the pixel
            // stays 0, fully transparent.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void tintableImageViewTintsFromXmlAndFollowsStateList() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF00FF00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertEquals(Color.GREEN, ((PorterDuffColorFilter) view.getColorFilter()).getColor());

        ColorStateList states = new ColorStateList(
                new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { Color.BLUE, Color.RED });
        TintableImageView.setTintedImage(view, R.drawable.ic_play, states);
        assertEquals(Color.RED, ((PorterDuffColorFilter) view.getColorFilter()).getColor());
        // The filter must follow the drawable state change without another setTintedImage call.
        view.setPressed(true);
        assertEquals(Color.BLUE, ((PorterDuffColorFilter) view.getColorFilter()).getColor());
    }

    private static Bitmap render(View view) {
        view.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        // The exact 100 x 100 measure and the layout at the origin give the view the bounds that
        // draw uses; without them its size would be zero.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
