package com.bririzo.newdiamondmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout and the title.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether one of the activity's parent screens (getParentClassNamesArray) is an activity that
     * Android can start.
     */
    static class ParentChecker {

        /**
         * Checks the names in order and stops at the first that resolves; empty names are skipped,
         * and an empty array gives false.
         */
        boolean isReachable(AndromoActivity activity, String name) {
            for (String className : activity.getParentClassNamesArray()) {
                // resolveActivity returns null when no installed activity matches the class name.
                if ((className.length() > 0) && (new Intent().setClassName(activity, className)
                        .resolveActivity(activity.getPackageManager()) != null)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set here, so its onCreate finds its views after super.onCreate.
        setContentView();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Full class names of the screens above this one, for ParentChecker; entries may be empty.
     */
    public abstract String[] getParentClassNamesArray();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The subclass has inflated its menu with inflater; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }
}
