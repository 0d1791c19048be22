/*
 * Base activity for the app's screens: onCreate first calls the subclass's setContentView and
 * then, if the subclass enables the toolbar and the layout has one, makes it the support action
 * bar. Subclasses answer the abstract queries and may override the empty hooks
 * onToolbarSwatchReady and onDelayedAdLoad.
 */
package com.lorridex.ngitungcintaDJ;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's layout and makes the layout's toolbar the
 * action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById runs, or the toolbar lookup returns
        // null.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the activity with no support action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The inflater and the handled flag are ignored, so the answer is the framework's answer
        // for the menu alone.
        return super.onCreateOptionsMenu(menu);
    }
}
