package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;

/** The pool equipment tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MergedPoolFragmentTest extends CloudTest {

    @Test
    public void theTabListsTheControllersProgramAndOpensIt() throws Exception {
        Activity main = signIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        main = StartApp.follow(main, 1000);
        assertTrue(StartApp.texts(main).contains("Filtration"));

        Activity program = StartApp.follow(clickRow(main, "Filtration"), 1000);
        assertEquals(PoolProgramActivity.class, program.getClass());
    }

    /** Taps the row (the nearest view with a click listener) around the text shown; returns the activity. */
    public static Activity clickRow(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text, null).performClick();
        return activity;
    }

    private static View find(View view, String text, View row) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.hasOnClickListeners()) row = view;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && row != null) return row;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, row);
                if (found != null) return found;
            }
        }
        return null;
    }
}
