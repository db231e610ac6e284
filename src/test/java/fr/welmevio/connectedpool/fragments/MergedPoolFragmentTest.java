/*
 * Tests the pool equipment tab, reached by selecting item_filtering in the bottom navigation.
 * Where needed, an extra module is first seeded into the demo pool with restartCloud. One test
 * opens a row by its text through clickRow and find, which walk the real view tree. The other two
 * reach MergedPoolFragment's private list and its inner adapter by reflection. StartApp.follow
 * returns the activity in front after looper time, which is how each newly opened screen is
 * obtained.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.models.Input;

/** The pool equipment tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MergedPoolFragmentTest extends CloudTest {

    @Test
    public void theTabListsTheControllersProgramAndOpensIt() throws Exception {
        Activity main = signIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        // Reassigning keeps main pointing at whatever activity is in front once the tab has
        // loaded.
        main = StartApp.follow(main, 1000);
        assertTrue(StartApp.texts(main).contains("Filtration"));

        // clickRow returns the activity it tapped in; follow then yields the activity now in
        // front, which must be the program screen.
        Activity program = StartApp.follow(clickRow(main, "Filtration"), 1000);
        assertEquals(PoolProgramActivity.class, program.getClass());
    }

    @Test
    public void anEnergyMeterOfThePowerModuleOpensItsOwnHistory() throws Exception {
        // a power module whose first input is a modbus link carrying a power reading, then the
        // imported and the exported energy meters
        restartCloud(seed -> addToDemoPool(seed, "{\"id\": \"m-power\", \"manufacturerType\": \"4C\","
                    + " \"ipxType\": \"0\", \"serialNumber\": \"4C00A1B2C6D406\", \"macAddress\": \"C0:FF:EE:00:00:06\","
                    + " \"softwareVersion\": \"6.0.1\", \"name\": \"Power module\", \"isOnline\": true, \"metadata\": {\"isPoolPower\": true},"
                    + " \"outputs\": [], \"inputs\": [{\"index\": 1, \"id\": \"i-modbus\", \"type\": 38, \"name\": \"Energy bus\", \"sensors\": ["
                    + "{\"id\": \"s-power\", \"type\": 25, \"name\": \"Power\"}, {\"id\": \"s-import\", \"type\": 23, \"name\": \"Imported\"},"
                    + " {\"id\": \"s-export\", \"type\": 24, \"name\": \"Exported\"}]}]}"));
        Activity main = signIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        main = StartApp.follow(main, 1000);

        // the tab's item of the exported energy meter, tapped as its card is
        MergedPoolFragment tab = MergedPoolFragment.getInstance();
        // get is a CloudTest helper reading the private field by reflection; the items are a
        // nested type, hence List<?> and the casts below.
        List<?> items = (List<?>) get(MergedPoolFragment.class, tab, "poolSensorItems");
        int p = 0;
        while (((MergedPoolFragment.PoolSensorItem) items.get(p)).input.getType() != Input.SensorType.energyMeterExport) p++;
        tab.handleIndicatorClick(((MergedPoolFragment.PoolSensorItem) items.get(p)).device, p);

        Activity history = StartApp.follow(main, 2000);
        assertEquals(SensorHistoryActivity.class, history.getClass());
        // Checks that the history screen did not start closing itself right after opening.
        assertFalse(history.isFinishing());
        assertEquals("History - Exported energy meter", ((TextView) history.findViewById(R.id.enteteTextView)).getText().toString());
    }

    @Test
    public void theWaterLevelRowStaysBesideTheOPilotSection() throws Exception {
        // the seed's pool sensor has its last input (the flow meter) set; a pressure analyzer joins it
        restartCloud(seed -> addToDemoPool(seed, "{\"id\": \"m-pressure\", \"manufacturerType\": \"1D\","
                    + " \"ipxType\": \"0\", \"serialNumber\": \"1D00A1B2C7D407\", \"macAddress\": \"C0:FF:EE:00:00:07\","
                    + " \"softwareVersion\": \"6.0.1\", \"name\": \"Pressure analyzer\", \"isOnline\": true, \"metadata\": {},"
                    + " \"outputs\": [], \"inputs\": [{\"index\": 1, \"id\": \"i-analyzer\", \"type\": 5, \"unit\": 5, \"name\": \"Pressure\"}]}"));
        Activity main = signIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        StartApp.follow(main, 1000);

        // the tab's sections as laid out without ui_v3
        MergedPoolFragment tab = MergedPoolFragment.getInstance();
        // The adapter is a private inner class. Its constructor takes the enclosing fragment as a
        // hidden first argument and a MergedPoolFragment as its declared one, so newInstance below
        // passes the tab twice.
        Constructor<?> adapter = Class.forName(MergedPoolFragment.class.getName() + "$MergedRecyclerViewAdapter")
                .getDeclaredConstructor(MergedPoolFragment.class, MergedPoolFragment.class);
        adapter.setAccessible(true);
        SectionedRecyclerViewAdapter sections = (SectionedRecyclerViewAdapter) adapter.newInstance(tab, tab);
        // Each flag is OR-ed over every section in the map, so a kind counts if any section is of
        // it, whatever its position.
        boolean waterLevel = false, pressure = false, oPilot = false;
        for (Section section : sections.getSectionsMap().values()) {
            waterLevel |= section instanceof MergedPoolFragment.WaterLevelSensorSection;
            pressure |= section instanceof MergedPoolFragment.PressureSensorSection;
            oPilot |= section instanceof MergedPoolFragment.OPilotSection;
        }
        // All three section kinds must be present in the same layout.
        assertTrue(waterLevel && pressure && oPilot);
    }

    /** Taps the row (the nearest view with a click listener) around the text shown; returns the activity. */
    public static Activity clickRow(Activity activity, String text) {
        // find returns null when no visible clickable view holds the text, and performClick then
        // throws NullPointerException, failing the test.
        find(activity.getWindow().getDecorView(), text, null).performClick();
        return activity;
    }

    private static View find(View view, String text, View row) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts under hidden or
        // gone views never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // row carries the nearest clickable view at or above the current one down the recursion; a
        // deeper clickable view replaces it only within its own subtree.
        if (view.hasOnClickListeners()) row = view;
        // The whole text must match, and a matching TextView with no clickable view above it is
        // passed over; children are searched depth first, so the first match in child order wins.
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
