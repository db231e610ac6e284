package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.R;

/** The water level regulator's filling program, as the pool tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class WaterLevelRegulatorProgramActivityTest {

    @Test
    public void aRegulatorThatIsNotStoppedShowsItsProgramInAuto() throws Exception {
        Activity program = StartApp.follow(StartApp.open(WaterLevelRegulatorWindowActivityTest.regulatorScreen(WaterLevelRegulatorProgramActivity.class)), 300);

        assertTrue(((RadioButton) program.findViewById(R.id.autoRadioButton)).isChecked());
        assertEquals(program.getString(R.string.filling), ((TextView) program.findViewById(R.id.enteteTextView)).getText().toString());
    }
}
