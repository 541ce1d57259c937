/*
 * Builds MainActivity under Robolectric and prints the toolbar title, then a depth-first walk of
 * the visible text views with ids, each named by its resource entry and marked when disabled.
 */
package com.jalvilin.btcontrolmonitor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app here. Android would open the launcher activity; this creates
 * and sets up MainActivity the same way and prints what its screen shows. Not a test: the README's
 * start command runs it by name (mvn -B -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.toolbar.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // An invisible view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id have no resource entry name to print, so they are skipped.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView tv = (TextView) view;
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + (tv.isEnabled() ? "" : " (disabled)") + ": " + tv.getText());
        }
        // The toolbar's children are not walked, because its title is already printed on the first
        // line.
        if (view instanceof ViewGroup && !(view instanceof androidx.appcompat.widget.Toolbar))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
