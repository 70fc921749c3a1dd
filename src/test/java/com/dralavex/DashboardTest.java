/*
 * Robolectric tests of the dashboard activity, its card clicks and store links, and the column
 * grid layout manager. Started activities are read back from the application's shadow, and each
 * expected start must be a VIEW intent whose data is the link.
 */
package com.dralavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Dashboard_000 open() {
        // setup runs create, start and resume, so the list has laid out its cards before any
        // assertion.
        return Robolectric.buildActivity(Dashboard_000.class).setup().get();
    }

    private Uri nextStartedUri() {
        // Takes the next unread started activity. A null result would fail at getAction, so this
        // is only for cases where a start is expected.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void opensTitledWithTwoCards() {
        Dashboard_000 dashboard = open();
        assertEquals("Dralavex", dashboard.toolbar.getTitle().toString());
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("Rate this app", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("More apps", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tapOnCardRunsItsStoreLink() {
        RecyclerView list = open().findViewById(R.id.recycler_view);
        // Clicking the second card starts its link, and the counter must stay at 0.
        list.getChildAt(1).performClick();
        assertEquals("market://developer?id=Dralavex", nextStartedUri().toString());
        assertEquals(0, ClickState.clickCount);
    }

    @Test
    public void positionOutsideTheListOpensNothing() {
        Dashboard_000 dashboard = open();
        // Seeding the counter at 3 shows that out-of-range clicks change nothing: position 2 is
        // past the two cards, and NO_POSITION is -1.
        ClickState.clickCount = 3;
        dashboard.onItemClick(null, 2, 2, null);
        dashboard.onItemClick(null, RecyclerView.NO_POSITION, RecyclerView.NO_ID, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(3, ClickState.clickCount);
    }

    @Test
    public void amazonDeviceOpensAmazonLinkOrToastsWithoutAppId() {
        Activity activity = open();
        // The manufacturer stays set for the rest of the test. The first link opens the alternate
        // scheme; the second starts nothing and shows the error toast instead.
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1609791599_f57692b460().runIntent(activity);
        assertEquals("amzn://apps/com.dralavex", nextStartedUri().toString());

        new Googleplay_1609791667_84ad5d6435().runIntent(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fallbackOpensWhenNothingTakesTheMarketLink() {
        String fallback = "http://play.google.com/store/apps/details?id=com.dralavex";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // Only the fallback link resolves, to a fake browser, so nothing can take the store link
        // itself.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), browser);
        // With activity checking on, starting an intent that nothing resolves fails, which leaves
        // the fallback as the only link that opens.
        shadowOf(app).checkActivities(true);

        // Runs from the application context rather than from an activity.
        new Googleplay_1609791599_f57692b460().runIntent(app);
        assertEquals(fallback, nextStartedUri().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void wideLayoutFitsColumnsToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The list is laid out 2000 px wide before attaching; with this screen and the argument 3,
        // the test expects 5 spans.
        list.layout(0, 0, 2000, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        assertEquals(5, manager.getSpanCount());

        // Detaching and reattaching the list must keep the span count at 5.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        assertEquals(5, manager.getSpanCount());
    }
}
