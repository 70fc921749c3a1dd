/*
 * Gives the app's screens a common compat-activity base. Its ThemeHelper reads theme switches from
 * boolean resources that it looks up by name at run time.
 */
package com.dralavex;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeHelper {
        /**
         * Whether the theme feature of this name is on: the app's boolean resource of that name,
         * false where there is none.
         */
        public boolean isEnabled(Context context, String name) {
            // getIdentifier gives 0 when the app has no bool of that name, and the next line turns
            // that into false.
            int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
            return id != 0 && context.getResources().getBoolean(id);
        }
    }
}
