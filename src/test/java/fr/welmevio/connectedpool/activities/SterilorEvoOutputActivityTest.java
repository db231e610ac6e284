/*
 * Builds a salt chlorinator treatment device and a controller in DataManager by hand and puts both
 * in one pool. It then opens the chlorinator output screen with the extras the pool tab passes,
 * and checks that the screen stays open and shows its label and mode.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The salt chlorinator output of a treatment device, as the pool tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class SterilorEvoOutputActivityTest {

    @Test
    public void theChlorinatorShowsItsMode() throws Exception {
        Product treatment = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_STERILOR_EVO);
        treatment.manufacturerData.setSN("FD00A1B2C3D408");
        // the configuration the device reported (code C 1: no redox servoing), as the pool tab needs it to open the screen
        treatment.ipxData.setIpxDataJson(new JSONObject("{\"configurationCode\":\"111\"}"));
        // The first output gets the IPX data the screen reads for its mode. The test then expects
        // "AUTO" to be shown.
        treatment.outputs.get(0).setIpxDataJSON(new JSONObject("{\"type\":4,\"electrolyzerMode\":1,\"percentageSetpoint\":60}"));
        DataManager.getInstance().addProductToDevicesList(treatment);
        // DeviceScreens.device makes the controller with this serial number and name.
        Product controller = DeviceScreens.device(CtesWFBL.MTYPE_LRPC_EU, "1500A1B2C3D409", "Pool controller");
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-evo");
        pool.addDevice(controller);
        pool.addDevice(treatment);
        // The pool is registered after both devices are in it, so the screen finds them through
        // "p-evo".
        DataManager.getInstance().addConnectedPoolToList(pool);

        // inputIndex -1 with outputIndex 0 points the screen at the output given data above.
        Activity screen = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), SterilorEvoOutputActivity.class)
                .putExtra("connectedPool", "p-evo").putExtra("sterilorEvoDeviceSerialNumber", "FD00A1B2C3D408")
                .putExtra("pumpControllerSerialNumber", controller.manufacturerData.getSN())
                .putExtra("inputIndex", -1).putExtra("outputIndex", 0)), 300);

        // The screen must not have closed itself on opening, which would leave nothing to read.
        assertFalse(screen.isFinishing());
        // DeviceScreens.layout runs before the texts are read.
        DeviceScreens.layout(screen);
        String texts = StartApp.texts(screen);
        // The texts are the failure message, so a miss shows what the screen held.
        assertTrue(texts, texts.contains("Salt chlorinator") && texts.contains("AUTO"));
    }
}
