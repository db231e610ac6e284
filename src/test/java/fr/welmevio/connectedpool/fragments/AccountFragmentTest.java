/*
 * Drives the settings tab of a signed-in session against the test cloud: disconnecting, opening
 * the display preferences, editing the account name and deleting the account. Results are checked
 * through the screens started, the stored user token and the cloud's snapshot of its users. Rows
 * are found by their shown text; clickRow scrolls the list when a row is off screen and clicks the
 * row view itself. The tall h2000dp screen lets more rows lay out at once.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.activities.PersonalActivity;
import fr.welmevio.connectedpool.activities.PreferencesActivity;
import fr.welmevio.connectedpool.data_model.App;

/** The settings tab (AccountFragment) and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountFragmentTest extends CloudTest {

    /**
     * Signs in, taps the settings item of the main screen and returns the screen that
     * StartApp.follow ends on.
     */
    private Activity settingsTab() throws Exception {
        Activity main = signIn();
        main.findViewById(R.id.item_settings).performClick();
        return StartApp.follow(main, 500);
    }

    @Test
    public void disconnectGoesBackToTheEntryScreen() throws Exception {
        Activity main = settingsTab();

        clickRow(main, main.getString(R.string.disconnect));

        assertEquals(LoginActivity.class, StartApp.follow(main, 2000).getClass());
        // Disconnecting also empties the stored token.
        assertEquals("", App.getInstance().getUserToken());
    }

    @Test
    public void theDisplayPreferencesRowOpensThePreferences() throws Exception {
        Activity main = settingsTab();

        clickRow(main, main.getString(R.string.display_preferences));

        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void myAccountSavesTheEditedNameInTheCloud() throws Exception {
        Activity main = settingsTab();

        clickRow(main, main.getString(R.string.myAccount));
        Activity form = StartApp.follow(main, 1000);
        assertEquals(PersonalActivity.class, form.getClass());
        TextView firstName = form.findViewById(R.id.register_form_first_name);
        // The form is prefilled from the cloud user, whose first name is expected to be "Dana".
        assertEquals("Dana", firstName.getText().toString());
        firstName.setText("Dominique");
        form.findViewById(R.id.validate_button).performClick();
        StartApp.follow(form, 2000);

        // After validation, the edited name must be in the cloud's own copy of the user, not just
        // on screen.
        assertEquals("Dominique", demoUser().get("firstName").getAsString());
    }

    @Test
    public void deletingTheAccountRemovesItFromTheCloud() throws Exception {
        Activity main = settingsTab();
        clickRow(main, main.getString(R.string.myAccount));
        Activity form = StartApp.follow(main, 1000);

        // The delete button asks for confirmation, and the dialog's positive button carries out
        // the deletion.
        form.findViewById(R.id.delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.follow(form, 2000);

        // The user with id "u-demo" is gone from the cloud, and the local token is emptied as it
        // is after disconnecting.
        assertEquals(null, demoUser());
        assertEquals("", App.getInstance().getUserToken());
    }

    private JsonObject demoUser() {
        // Scans the cloud's current users for the demo account and returns null when no user has
        // that id.
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("users")) {
            if ("u-demo".equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Taps the row of the settings list that shows this text. */
    private static void clickRow(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            // the row is below the screen: scroll the list to its end
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            // scrollToPosition only records the target position. The measure and layout at the
            // list's current size run the pass that binds and attaches the rows now in view;
            // without that pass the second search would still miss them.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            view = find(activity.getWindow().getDecorView(), text);
        }
        assertFalse("no row " + text + " in\n" + StartApp.texts(activity), view == null);
        // The match is usually a TextView inside the row, so climbing to the direct child of the
        // RecyclerView makes the click land on the whole row rather than on its label.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of the CharSequence, so styled text matches the
        // same plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth first in child order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
