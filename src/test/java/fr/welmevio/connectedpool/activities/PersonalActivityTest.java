/*
 * Tests two account flows against the test cloud without signing in first. Sign-up starts at the
 * login screen's bottom link, fills in the form, validates, then checks the new user record and
 * the success popup. The forgotten password flow starts at the sign-in screen's dialog, then
 * checks the user record for a reset timestamp. findUser reads users from a fresh cloud snapshot,
 * matched by email.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The account form: sign-up (request type 3) from the entry screen, and the forgotten password link. */
@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest extends CloudTest {

    @Test
    public void signingUpCreatesTheAccountInTheCloud() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Opened directly with no signIn, as a new user would see it.
        Activity login = StartApp.open(new Intent(context, LoginActivity.class));
        // The bottom link opens the form; follow returns it within 1000 ms.
        login.findViewById(R.id.bottomTextView).performClick();
        Activity form = StartApp.follow(login, 1000);

        ((TextView) form.findViewById(R.id.register_form_first_name)).setText("Sam");
        ((TextView) form.findViewById(R.id.register_form_last_name)).setText("Swimmer");
        ((TextView) form.findViewById(R.id.register_form_email)).setText("sam@example.com");
        ((TextView) form.findViewById(R.id.register_form_password)).setText("sam-pool-2");
        // Validation sends the request; 3000 ms covers the cloud answer and the popup.
        form.findViewById(R.id.validate_button).performClick();
        StartApp.follow(form, 3000);

        // Looked up by the email that was typed; lastName checks that the form's fields map to the
        // right record fields.
        JsonObject user = findUser("sam@example.com");
        assertEquals("Swimmer", user.get("lastName").getAsString());
        // The latest dialog must be the success popup; its text is read from its decor view.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(popup.getWindow().getDecorView()).contains(form.getString(R.string.accountCreatedSuccessfullyTitle)));
    }

    @Test
    public void theForgottenPasswordLinkAsksTheCloudForANewPassword() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Activity signIn = StartApp.open(new Intent(context, SignInActivity.class));

        signIn.findViewById(R.id.forgotTextView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.email)).setText("demo@example.com");
        // The positive button sends the request; the looper idle runs the handler, and follow
        // allows 2000 ms for the cloud.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StartApp.follow(signIn, 2000);

        // Only the presence of the timestamp field is checked, not its value.
        assertTrue(findUser("demo@example.com").has("passwordResetRequestedAt"));
    }

    /**
     * Linear scan of the snapshot's users; an AssertionError names the email when no user matches.
     */
    private JsonObject findUser(String email) {
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("users")) {
            if (email.equals(e.getAsJsonObject().get("email").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + email + " in the cloud");
    }
}
