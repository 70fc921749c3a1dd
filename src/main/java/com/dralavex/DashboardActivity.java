/*
 * Base for dashboard screens. onCreate asks the subclass for its layout, then sets up the optional
 * toolbar, a column grid and the subclass's adapter, and logs an analytics event with the
 * subclass's type and title. The abstract getters let each subclass describe its layout, look,
 * background and ads.
 */
package com.dralavex;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

/**
 * A screen with a toolbar and a grid of cards from createAdapter().
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected Toolbar toolbar;
    protected boolean transitionsEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first, because the look-ups below search the layout that the subclass
        // installs.
        setContentView();

        toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar is allowed, and the action bar is then left alone.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // After setSupportActionBar, the action bar is the toolbar, so getSupportActionBar is
            // not null here. The up arrow shows only when the parent is reachable.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Scene transitions need API 21, so the flag stays false below that.
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // There is no null check, so the subclass's layout must contain R.id.recycler_view.
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        // createAdapter is called once per onCreate, so a recreated activity gets a new adapter.
        recyclerView.setAdapter(createAdapter());

        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);
    }

    /**
     * Does nothing on a screen whose layout has no toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    protected abstract void setContentView();

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean isHiddenActivity();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean getShowAdsOnDashboard();
}
