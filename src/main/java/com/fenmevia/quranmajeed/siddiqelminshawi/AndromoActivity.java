package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the screens: layout hook, support Toolbar with Up navigation, menu icon tint, ads hook. */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private boolean delayedAdLoadDone;

    /** Sets the screen's layout; it must hold the Toolbar {@code R.id.toolbar}. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Fully qualified class names of the parent screens; Up goes to the first one. */
    public abstract String[] getParentClassNamesArray();

    /** Toolbar colours for the screen's own views; -1 means none for either value. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int tintColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Runs after the subclass's onCreate, so its views (the inflated controls) exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(backgroundColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoadDone) {
            delayedAdLoadDone = true;
            onDelayedAdLoad();
        }
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Completes the options menu the subclass inflated: the preferences item stays only when
     * {@code showPreferences} is set, and the icons take the toolbar's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int tint = ThemeAttributes.getTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once, on the first start, when ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decides whether a screen shows Up: its first parent screen is another screen. */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String referrerType) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }
}
