/*
 * Exercises a professional's Compose clients tab: creating a customer from the new-customer sheet
 * with and without a reachable cloud, surviving activity recreation, and tapping a row after
 * another was deleted. Fields are reached through Compose semantics. find walks a window's views
 * to a Compose root, then its unmerged semantics tree, and type climbs from the placeholder's node
 * to an ancestor offering SetText. layOut forces measure and layout on every Compose root so that
 * a list changed by a delete is placed before a tap is aimed at it. Results are checked on screen
 * and in the snapshot of users and customer links.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.App;
import kotlin.jvm.functions.Function1;

/** A professional's clients tab, against the cloud stand-in (the seeded professional). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ClientsFragmentTest extends CloudTest {

    @Test
    public void aCustomerCreatedOnTheSheetIsListedWithoutAPool() throws Exception {
        Activity main = carlOnTheNewCustomerSheet();
        ComposeScreens.tap("Validate");
        // the cloud creates him, then the list is read again
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !ComposeScreens.texts().contains("Carl Swimmer"); ) {
            StartApp.follow(main, 500);
        }

        // carl stays null if no user has that email, and then no link can match below; the loop
        // does not stop early, so the last matching user wins.
        String carl = null;
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("users")) {
            if ("carl@example.com".equals(e.getAsJsonObject().get("email").getAsString())) {
                carl = e.getAsJsonObject().get("id").getAsString();
            }
        }
        boolean linked = false;
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("customers")) {
            JsonObject link = e.getAsJsonObject();
            // A link counts only when the professional is its requester and the new user its
            // responder.
            linked |= "u-pro".equals(link.get("requester").getAsString()) && link.get("responder").getAsString().equals(carl);
        }
        assertTrue(linked);
        String shown = ComposeScreens.texts();
        assertTrue(shown, shown.contains(main.getString(R.string.userHasBeenCreatedYouMayProceedToHisPoolCreation)));
        assertTrue(shown, shown.contains("Carl Swimmer"));
    }

    @Test
    public void theClientsTabOutlivesTheScreenBeingRebuilt() throws Exception {
        Activity main = signIn("pro@example.com", "pro-pool-1");
        main.findViewById(R.id.item_myClients).performClick();
        StartApp.follow(main, 2000);

        // the phone turned: the system rebuilds the screen and its fragments
        main.recreate();
        ComposeScreens.settle();
        StartApp.follow(StartApp.frontScreen(), 2000);

        String shown = ComposeScreens.texts();
        assertTrue(shown, shown.contains("Chris Client"));
    }

    @Test
    public void onceAClientWithoutAPoolIsDeletedTheRowTappedOpensTheClientItShows() throws Exception {
        // Adds two clients without a pool: each is a user with no modules plus an approved
        // customer link from the professional to that user.
        restartCloud(state -> {
            for (String[] who : new String[][] {{"u-ann", "Ann", "Alpha"}, {"u-bob", "Bob", "Beta"}}) {
                JsonObject user = new JsonObject();
                user.addProperty("id", who[0]);
                user.addProperty("firstName", who[1]);
                user.addProperty("lastName", who[2]);
                user.addProperty("email", who[1].toLowerCase() + "@example.com");
                user.add("userGroups", new JsonArray());
                user.add("modules", new JsonArray());
                state.getAsJsonArray("users").add(user);
                JsonObject link = new JsonObject();
                link.addProperty("id", "cu-" + who[1].toLowerCase());
                link.addProperty("requester", "u-pro");
                link.addProperty("responder", who[0]);
                link.addProperty("type", "customer");
                link.addProperty("status", "approved");
                link.addProperty("action", "create");
                link.addProperty("token", "70c4e2" + who[1].toLowerCase());
                link.addProperty("createdAt", "2026-03-01T09:00:00.000Z");
                link.addProperty("updatedAt", "2026-03-01T09:00:00.000Z");
                state.getAsJsonArray("customers").add(link);
            }
        });
        Activity main = signIn("pro@example.com", "pro-pool-1");
        main.findViewById(R.id.item_myClients).performClick();
        StartApp.follow(main, 2000);

        // The list is laid out before the long press because a gesture finds a row only where it
        // has been laid out.
        layOut();
        ComposeScreens.longPress("Ann Alpha");
        ComposeScreens.tap(main.getString(R.string.delete_client));
        // Waits up to ten seconds for the deleted name to leave the screen before dismissing the
        // message that follows with OK.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && ComposeScreens.texts().contains("Ann Alpha"); ) {
            StartApp.follow(main, 500);
        }
        ComposeScreens.tap("OK");
        // Bob now sits in the row where Ann was
        layOut();
        ComposeScreens.tap("Bob Beta");

        // The current user id after the tap tells which client the row opened; it must be the one
        // whose name was tapped.
        assertEquals("u-bob", App.getInstance().getCurrentUserId());
    }

    @Test
    public void aCustomerNotCreatedForWantOfTheNetworkKeepsTheSheetAndSaysSo() throws Exception {
        Activity main = carlOnTheNewCustomerSheet();
        // Stopping the server before Validate makes the create request fail for want of a
        // connection.
        cloud.stop();
        ComposeScreens.tap("Validate");
        String error = main.getString(R.string.errorInternetNotAvailable);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !ComposeScreens.texts().contains(error); ) {
            StartApp.follow(main, 500);
        }

        String shown = ComposeScreens.texts();
        assertTrue(shown, shown.contains(error));
        // the sheet is still open
        assertTrue(shown, shown.contains("Validate"));
    }

    /** Signs the professional in, opens his clients tab and fills the new customer sheet with Carl Swimmer. */
    private Activity carlOnTheNewCustomerSheet() throws Exception {
        Activity main = signIn("pro@example.com", "pro-pool-1");
        main.findViewById(R.id.item_myClients).performClick();
        StartApp.follow(main, 2000);

        // The menu and its entry are matched by their exact displayed labels, so a changed string
        // breaks the test here.
        ComposeScreens.tap("Menu");
        ComposeScreens.tap("Ajouter ou modifier un client");
        type("First Name", "Carl");
        type("Last name", "Swimmer");
        type("Email", "carl@example.com");
        return main;
    }

    /** Types into the field of the sheet that shows this placeholder. */
    @SuppressWarnings("unchecked")
    private static void type(String placeholder, String value) {
        for (View window : ComposeScreens.windows()) {
            // The node holding the placeholder may not be the editable one, so the search climbs
            // its parents to the first node offering SetText; if the chain ends without one, the
            // next window is tried.
            for (SemanticsNode node = find(window, placeholder); node != null; node = node.getParent()) {
                AccessibilityAction<Function1<AnnotatedString, Boolean>> setText =
                        SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getSetText());
                if (setText != null) {
                    // The AnnotatedString is built with empty span and paragraph-style lists;
                    // settle then lets the field recompose with the new value.
                    setText.getAction().invoke(new AnnotatedString(value, new ArrayList<>(), new ArrayList<>()));
                    ComposeScreens.settle();
                    return;
                }
            }
        }
        // Reached only when no window has such a field; the message lists every text shown to help
        // locate the sheet's labels.
        throw new AssertionError("no field " + placeholder + " in\n" + ComposeScreens.texts());
    }

    /**
     * Lays the screens out as the next frame would: here a list that changed is laid out only when
     * drawn, and a finger finds a row where it is laid out.
     */
    private static void layOut() {
        // Covers every window, so dialogs and sheets are laid out along with the activity.
        for (View window : ComposeScreens.windows()) {
            layOut(window);
        }
        ComposeScreens.settle();
    }

    private static void layOut(View view) {
        // Only Compose roots implement RootForTest; other views are only descended through.
        if (view instanceof RootForTest) {
            ((RootForTest) view).measureAndLayoutForTest();
        }
        // The loop condition checks ViewGroup on each round, so a view with no children ends the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            layOut(((ViewGroup) view).getChildAt(i));
        }
    }

    private static SemanticsNode find(View view, String text) {
        if (view instanceof RootForTest) {
            // The first Compose root met in the window is searched and its result returned even
            // when null, so sibling roots in the same window are never reached.
            return find(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SemanticsNode found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SemanticsNode find(SemanticsNode node, String text) {
        // A node's Text is a list of strings; a whole-string match on any entry selects the node,
        // and children are searched depth first in order.
        List<AnnotatedString> shown = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (shown != null && shown.stream().anyMatch(line -> line.getText().equals(text))) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
