/*
 * Gives every station screen the same lifecycle. onCreate lets the subclass set its layout,
 * searches that layout for the first Toolbar to install as the action bar, and then sets the up
 * arrow. onPostCreate resolves the theme's colorPrimary, may paint the status bar with it, reports
 * it through onToolbarSwatchReady and schedules a one-second delayed callback, which onDestroy
 * removes. The up arrow uses findParent, which asks the package manager about each declared parent
 * class in order. ParentChecker caches that answer per flavor string.
 */
package com.mivorio.dev241078.app226377;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import unnamed.ThemeAttributes;

/**
 * Base of the station screens. onCreate sets the screen's content view, makes a Toolbar in it the
 * action bar, and offers up navigation when a parent screen is reachable. After the screen's own
 * onCreate the toolbar colour is handed to onToolbarSwatchReady, and a little later
 * onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Created along with the activity, so it posts to the thread that constructs the activity.
     * delayedAdLoad is one reused Runnable, so onDestroy removes exactly what onPostCreate posted.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the base colours the status bar with the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a screen that up navigation simply closes, back to where it came from. */
    protected abstract boolean isDetailActivity();

    /** True when a Toolbar in the layout becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the up arrow is shown. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that up navigation may go to, first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * The toolbar colour is known. backgroundColor is the toolbar background, -1 if none;
     * controlColor is for the controls on it, -1 meaning the screen takes it from its theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int controlColor);

    /** Runs a moment after the screen is created, when the ad banner may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set its layout here, before the toolbar search, because findToolbar
        // walks the views already under android.R.id.content. With no layout yet it finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findToolbar(findViewById(android.R.id.content));
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow follows isParentReachable alone. Whether a parent activity is really
            // declared is only checked when the arrow is pressed.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // resolveAttribute yields a colour resource id, or 0 when the theme has none. Only a
        // non-zero id is turned into a colour; otherwise -1 means no colour.
        int colorRes = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
        int toolbarColor = colorRes != 0 ? ThemeAttributes.getColor(this, colorRes) : -1;
        // Window.setStatusBarColor exists only from Lollipop (API 21) on, so older devices keep
        // their default bar. A colour of -1 also skips it.
        if (getHandleCustomWindowColor() && toolbarColor != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
        // Posted once per onPostCreate. onDelayedAdLoad runs 1000 ms later unless onDestroy
        // removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback before super.onDestroy keeps onDelayedAdLoad from running on a
        // screen destroyed within its first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens build their menu and then hand it on here. The base adds no entries of its own
     * when includeBaseItems is false, which is what every screen passes.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The up arrow goes to the first declared parent screen, or just closes a detail screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen never looks for a parent and only finishes. Other screens start the
        // first declared parent; FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task by
        // clearing the screens above it.
        ComponentName parent = isDetailActivity() ? null : findParent(this);
        if (parent != null) {
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /**
     * Pre-order depth-first search: each view is tested before its children, and children are
     * tested in index order. So the first Toolbar in layout order wins, and the result is null
     * when the tree has none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    /** The first of the screen's parent class names that the manifest declares as an activity. */
    static ComponentName findParent(MivorioActivity activity) {
        PackageManager pm = activity.getPackageManager();
        for (String name : activity.getParentClassNamesArray()) {
            ComponentName component = new ComponentName(activity, name);
            try {
                // Called only for its exception: getActivityInfo throws NameNotFoundException for
                // a class the manifest lacks, which sends the loop to the next name. An empty
                // array returns null.
                pm.getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared here: try the next one
            }
        }
        return null;
    }

    /**
     * Answers whether a screen has a parent to go up to. A screen keeps one in a static field, so
     * the manifest is looked up once per flavor of the up navigation.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(MivorioActivity activity, String flavor) {
            // The key is the flavor alone, so the first activity asked about a flavor fixes the
            // answer for every later caller with that flavor, whatever that caller's own parent
            // names are.
            Boolean reachable = answers.get(flavor);
            if (reachable == null) {
                reachable = findParent(activity) != null;
                answers.put(flavor, reachable);
            }
            return reachable;
        }
    }
}
