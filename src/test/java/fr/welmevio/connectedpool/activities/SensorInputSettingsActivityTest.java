package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The settings of a sensor module's input: a new name reaches the cloud when the user goes back to the input. */
@RunWith(RobolectricTestRunner.class)
public class SensorInputSettingsActivityTest extends CloudTest {

    @Test
    public void aRenamedInputIsSentToTheCloud() throws Exception {
        Activity main = signIn();
        // a sensor module of the user's with a rain sensor on its first input, as its set-up left it
        Product module = DeviceScreens.device(CtesWFBL.MTYPE_LRMS_EU, "7400A1B2C3D4E8", "Garden sensors");
        module.inputsData.mInputs[0].setType(Input.SensorType.rainSensor);
        NetworkingModule.INSTANCE.addModuleToUser(module, null, null);
        StartApp.follow(main, 1500);

        // the input's screen, as the module screen's input row opens it; its Settings row opens the settings
        ActivityController<SensorInputDataCollectionActivity> input = Robolectric.buildActivity(SensorInputDataCollectionActivity.class,
                new Intent(main, SensorInputDataCollectionActivity.class).putExtra("deviceSerialNumber", module.manufacturerData.getSN())
                        .putExtra("fr.welmevio.connectedpool.input", 0)).setup();
        StartApp.follow(input.get(), 1000);
        ((ListView) input.get().findViewById(R.id.section1)).performItemClick(null, 0, 0);
        input.pause();
        Activity settings = StartApp.follow(input.get(), 1000);
        assertEquals(SensorInputSettingsActivity.class, settings.getClass());

        DeviceScreens.tap(settings, settings.getString(R.string.nom));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Rain gauge");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DeviceScreens.layout(settings);
        assertTrue(DeviceScreens.find(settings.getWindow().getDecorView(), "Rain gauge") != null);
        // back to the input's screen
        settings.finish();
        input.resume();
        StartApp.follow(input.get(), 2000);

        String name = null;
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("modules")) {
            JsonObject m = e.getAsJsonObject();
            if (module.manufacturerData.getSN().equals(m.get("serialNumber").getAsString())) {
                name = m.getAsJsonArray("inputs").get(0).getAsJsonObject().get("name").getAsString();
            }
        }
        assertEquals("Rain gauge", name);
    }

    @Test
    public void aHighThresholdIsGivenOnItsValueRow() throws Exception {
        // a sensor module with a thermometer on its first input
        Product module = DeviceScreens.device(CtesWFBL.MTYPE_LRMS_EU, "7400A1B2C3D4E9", "Garden sensors");
        module.inputsData.mInputs[0].setType(Input.SensorType.thermometer_analog);
        // as the input's screen opens it
        Activity settings = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), SensorInputSettingsActivity.class)
                .putExtra("deviceSerialNumber", module.manufacturerData.getSN()).putExtra("fr.welmevio.connectedpool.input", 0)), 500);

        // the high threshold is switched on, then its value tapped and given
        DeviceScreens.layout(settings);
        View row = DeviceScreens.find(settings.getWindow().getDecorView(), settings.getString(R.string.highThreshold));
        while (row.findViewById(R.id.itemValueView) == null) row = (View) row.getParent();
        row.findViewById(R.id.itemSwitch).performClick();
        DeviceScreens.layout(settings);
        View value = row.findViewById(R.id.itemValueTextView);
        while (!value.hasOnClickListeners()) value = (View) value.getParent();
        assertTrue(value.getHeight() > 0);
        value.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("28");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // the module the input's screen sends when the user goes back to it
        assertEquals(28.0, DataManager.getInstance().getDeviceCache(module).inputsData.mInputs[0].getHighThreshold(), 0.001);
        DeviceScreens.layout(settings);
        assertTrue(DeviceScreens.find(settings.getWindow().getDecorView(), "28") != null);
    }
}
