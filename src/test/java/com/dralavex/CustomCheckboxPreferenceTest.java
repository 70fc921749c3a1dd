/*
 * Checks that CustomCheckboxPreference lifts the title's single-line limit when it is bound. The
 * view holder is created through PreferenceGroupAdapter for a screen with one preference. The
 * title starts at one line, as inflated, and after binding position 0 its max lines is
 * Integer.MAX_VALUE.
 */
package com.dralavex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundInAScreenItsTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The adapter needs a RecyclerView parent with a layout manager to create the holder, even
        // though the list is never laid out.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Checking before binding shows the change comes from binding rather than from the
        // inflated layout.
        assertEquals(1, title.getMaxLines());

        adapter.onBindViewHolder(holder, 0);
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
