/*
 * An activity showing the root dashboard as a grid of item cards; a tapped card opens the activity
 * whose class name sits at the same position in the activity_000_classes array. The click arrives
 * through the ItemClickListener callback and is resolved against that array. Where
 * transitionsEnabled is set, the card, its image, the system bar backgrounds and the toolbar are
 * passed as shared elements to the opened activity. The layout getters give fixed grid values: 4
 * columns, 4 to 4 spans in portrait and up to 5 in landscape, with a minimum span size of 180. The
 * static itemBindingUtils is created once and then shared by every instance of this class.
 */
package com.dralavex;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralavex.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingProvider {

    /**
     * Because this is true, isParentReachable returns false, and this screen also reports itself
     * as the root to the base class.
     */
    private static final boolean IS_ROOT_DASHBOARD = true;
    /**
     * Static, so a single instance created by getItemBindingUtils is reused across recreations of
     * this activity.
     */
    private static DashboardItemBindingUtils itemBindingUtils;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private boolean animationsEnabled = true;
    private boolean transitionPending = true;

    public Dashboard_000() {
    }

    @Override
    protected boolean isRootDashboard() {
        return IS_ROOT_DASHBOARD;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android finish any activities above an existing instance of
     * this dashboard in the task, so returning to it doesn't stack another copy.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected boolean isParentReachable() {
        // With IS_ROOT_DASHBOARD true, the && short-circuits, so themeHelper.isEnabled is never
        // reached and the result is false.
        return !this.isRootDashboard() && themeHelper.isEnabled(this, "material");
    }

    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray, but through this activity's resources rather
        // than a caller-supplied context.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    /**
     * Throws ClassCastException when the adapter hands over a binding of any other type.
     */
    public ItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
        return ItemBinding.class.cast(binding);
    }

    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        // The item id is passed along because it makes the shared-element names unique per card.
        this.onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    /**
     * The position indexes the class-name array. Negative positions (such as NO_POSITION while the
     * list updates) and positions at or past its length do nothing, and in that case the
     * ClickState fields are left unchanged.
     */
    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        // For example, with 3 class names, positions 0 to 2 open an activity, while 3 or -1 fall
        // through and nothing happens.
        if (position >= 0 && position < classNames.length) {
            String className = classNames[position];
            if (transitionsEnabled) {
                // Reads the app_bar_layout attribute declared for the target activity's layout, so
                // the transition can match the kind of app bar the target will show.
                int appBarLayout = ScreenUtils.getAttrValue(ScreenUtils.getActivityLayout(this, className), R.attr.app_bar_layout);
                // true when the target activity uses an app bar without an image
                boolean noImage = true;
                // Only the two no-image app bar layouts keep noImage true; any other value clears
                // it.
                switch (appBarLayout) {
                    case R.layout.collapsing_app_bar_no_image:
                    case R.layout.standard_app_bar_no_image:
                        break;
                    default:
                        noImage = false;
                        break;
                }
                ItemBinding itemBinding = (ItemBinding) binding;

                CardView cardView = itemBinding.cardView;
                // Shared-element names must be unique in the window, so the item id is appended;
                // for example, id 7 gives "item_root_7" and "item_image_7".
                if (cardView != null) ViewCompat.setTransitionName(cardView, "item_root_" + id);

                ImageView imageView = itemBinding.imageView;
                if (imageView != null) ViewCompat.setTransitionName(imageView, "item_image_" + id);

                View statusBarBackground = findViewById(android.R.id.statusBarBackground);
                View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);

                // At most four pairs are added, so this capacity is enough.
                List<Pair<View, String>> list = new ArrayList<>(8);

                if (imageView != null) {
                    // The image flies into the target's "activity_image" view only when it shows a
                    // real picture (not a flat ColorDrawable) and the target has an image app bar;
                    // otherwise it morphs into the target's app bar view.
                    if (!(imageView.getDrawable() instanceof ColorDrawable) && !noImage) {
                        list.add(Pair.create(imageView, "activity_image"));
                    } else {
                        list.add(Pair.create(imageView, "app_bar_layout"));
                    }
                }

                // Sharing the platform's status and navigation bar backgrounds under their
                // standard names keeps the system bars from being drawn over the animating views.
                list.add(Pair.create(statusBarBackground, "android:status:background"));
                list.add(Pair.create(navigationBarBackground, "android:navigation:background"));
                list.add(Pair.create(toolbar, "toolbar"));

                // A view the window doesn't have, such as a bar background it doesn't draw, can't
                // be shared.
                for (int i = list.size() - 1; i >= 0; i--) {
                    // Iterating from the end means removing an entry doesn't shift the index of
                    // any element still to be checked.
                    if (list.get(i).first == null) list.remove(i);
                }
                // The resulting bundle carries the shared-element pairs, and ActivityNavigator
                // receives it along with the class name.
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, list.toArray(new Pair[list.size()])).toBundle();
                ActivityNavigator.open(this, className, options);
            } else {
                ActivityNavigator.open(this, className);
            }

            // Both navigation branches reach this reset, but an out-of-range position leaves
            // ClickState untouched.
            ClickState.clickInProgress = false;
            ClickState.clickCount = 0;
        }
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created lazily on the first call; every later call and every other instance gets this
        // same object.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }

        return itemBindingUtils;
    }

    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                    this.unbindDrawables(((ViewGroup) view).getChildAt(i));
                }

                ((ViewGroup) view).removeAllViews();
            }

        }
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }
}
