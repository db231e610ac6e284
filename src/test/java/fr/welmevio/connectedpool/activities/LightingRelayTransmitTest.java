package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The lighting module's screen: its lines edited (one made random, one turned off) and sent with its Send button. */
@RunWith(RobolectricTestRunner.class)
public class LightingRelayTransmitTest extends CloudTest {

    private static final String LIGHTING = "4700A1B2C4D404";

    @Test
    public void linesEditedAndSentReachTheModule() throws Exception {
        // both lines run on their program (auto), as the module reports them: on (state 1), none forced
        restartCloud(seed -> {
            // Only the m-lighting entry of the seed is changed. Each relay line in its status gets
            // state 1.
            for (JsonElement m : seed.getAsJsonArray("modules")) {
                if ("m-lighting".equals(m.getAsJsonObject().get("id").getAsString())) {
                    for (JsonElement line : m.getAsJsonObject().getAsJsonObject("status").getAsJsonArray("relay")) {
                        line.getAsJsonObject().addProperty("state", 1);
                    }
                }
            }
        });
        Activity main = signIn();
        LightActivity light = (LightActivity) StartApp.follow(StartApp.open(new Intent(main, LightActivity.class).putExtra("deviceSerialNumber", LIGHTING)), 2000);
        // Lays out the screen so the ListView has child rows for getChildAt to return.
        DeviceScreens.layout(light);
        ListView lines = light.findViewById(R.id.section1);

        // the terrace line's program: random lighting
        lines.getChildAt(0).findViewById(R.id.programButton).performClick();
        // The program button opens the line's wire screen. Checking the random toggle and pressing
        // back returns to the module screen, and the assertions show the edit is still there to
        // send.
        Activity wire = StartApp.follow(light, 500);
        ((CompoundButton) wire.findViewById(R.id.aleatoireToggleButton)).setChecked(true);
        wire.onBackPressed();
        StartApp.follow(wire, 500);
        // the garden path line: off
        DeviceScreens.layout(light);
        lines.getChildAt(1).findViewById(R.id.offRadioButton).performClick();
        StartApp.follow(light, 500);

        // Both edits go out through the shared send helper. The assertions below read what the
        // deviceRelay stub received.
        PoolProgramActivityTest.sendToTheController(light);

        JsonArray programs = cloud.api().snapshot().getAsJsonObject("deviceRelay").getAsJsonObject("m-lighting").getAsJsonArray("programs");
        assertEquals(1, characteristics(programs, 0).get("isRandom").getAsInt());
        assertEquals(1, characteristics(programs, 0).get("mode").getAsInt());
        assertEquals(0, characteristics(programs, 1).get("mode").getAsInt());
        assertEquals(0, PoolProgramActivityTest.outputStatus(cloud, "m-lighting", 1).get("state").getAsInt());
        DeviceScreens.layout(light);
        String shown = StartApp.texts(light);
        assertTrue(shown, shown.contains(light.getString(R.string.synchroOK)));
        assertTrue(((RadioButton) lines.getChildAt(1).findViewById(R.id.offRadioButton)).isChecked());
        assertTrue(((RadioButton) lines.getChildAt(0).findViewById(R.id.autoRadioButton)).isChecked());
    }

    /**
     * Returns the programCharacteristics object of the program at the given index.
     */
    private static JsonObject characteristics(JsonArray programs, int index) {
        return programs.get(index).getAsJsonObject().getAsJsonObject("programCharacteristics");
    }
}
