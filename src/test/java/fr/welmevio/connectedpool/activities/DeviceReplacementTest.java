package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleDevice;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

/** Replacing a device from its information screen, on the shipped seed, with a new one near the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DeviceReplacementTest extends Wizard {

    /** The shipped seed, as it is. */
    @Override
    protected void changeSeed(JSONObject seed) {
    }

    @Test
    public void aWaterLevelRegulatorReplacedFromItsInformationLeavesTheNewOneInItsPlace() throws Exception {
        BleDevice fresh = newDevice(CtesWFBL.MTYPE_LRNIV_EU, "3A00A1B2C3D424", "C0:FF:EE:00:00:24");
        Activity main = signIn();
        Activity equipment = DeviceScreens.myEquipment(main);
        DeviceScreens.tap(equipment, equipment.getString(R.string.myWaterLevelRegulator));
        Activity info = follow(equipment, 1000);
        DeviceScreens.tap(info, info.getString(R.string.replaceTheDevice));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity help = follow(info, 1000);
        await(() -> { DeviceScreens.layout(help); return DeviceScreens.find(help.getWindow().getDecorView(), fresh.name()) != null; }, 5000);
        DeviceScreens.tap(help, fresh.name());
        // the new one tested with the pool's relay
        Activity wizard = help;
        long until = System.currentTimeMillis() + 60000;
        while (wizard == help && System.currentTimeMillis() < until) {
            wizard = follow(help, 500);
        }
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        // the new one in the old one's place, in the cloud and on the relay
        assertEquals("m-water-level", module("3A00A1B2C3D424").get("id").getAsString());
        assertNull(module("3A00A1B2C5D405"));
        assertEquals(relay(), fresh.parentSN);
        // the add-equipment screen done, back on the main screen
        assertTrue(hub instanceof MainActivity);
    }
}
