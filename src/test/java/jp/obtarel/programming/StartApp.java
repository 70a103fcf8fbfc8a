/*
 * Starts the app and prints its state instead of asserting anything, so a person can read the
 * start from the output.
 */
package jp.obtarel.programming;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.ShadowPlatformFunctions;

/**
 * The start: creates App, the manifest's providers, then GameActivity through to resumed, and prints
 * what the game heard and which of the root layout's views are shown. Run it with the command in
 * README.md; surefire's default includes leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        System.out.println("activity: " + activity.getClass().getSimpleName()
                + (activity.isResumed() ? " resumed" : " not resumed"));
        // The size of ShadowPlatformFunctions.heard, the list of commands the game has been sent
        // so far.
        System.out.println("the game heard " + ShadowPlatformFunctions.heard.size() + " commands (listed above)");
        print(activity.findViewById(android.R.id.content), "");
    }

    /**
     * Walks the tree depth-first, indenting two spaces per level. Children are printed only for
     * shown groups, so a hidden subtree prints as one line.
     */
    private static void print(View view, String indent) {
        // Only positive ids are looked up as resource entries; other views fall back to their
        // class name.
        String name = view.getId() > 0 && view.getId() != View.NO_ID
                ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        System.out.println(indent + name + (view.isShown() ? " shown" : " hidden"));
        if (view instanceof ViewGroup && view.isShown()) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
