package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The pool robot's programs, as the pool tab opens them (its fragment adds the pool and the robot). */
@RunWith(RobolectricTestRunner.class)
public class SweelerRobotActivityTest {

    @Test
    public void choosingTheShortCycleStoresOneHourInTheRobotsSettings() throws Exception {
        Product robot = DataManager.getInstance().createProductWithManufacturerType(253, 2);
        robot.manufacturerData.setSN("FD00A1B2C3D402");
        robot.manufacturerData.setVSoft("2.0.0");
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-robot");
        pool.addDevice(robot);
        DataManager.getInstance().addConnectedPoolToList(pool);
        Activity screen = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), SweelerRobotActivity.class)
                .putExtra("connectedPool", "p-robot").putExtra("deviceSerialNumber", "FD00A1B2C3D402")), 300);

        screen.findViewById(R.id.shortCycleRadioButton).performClick();

        SweelerRobotData stored = new SweelerRobotData();
        stored.jsonDecode(DataManager.getInstance().getDeviceCache(robot).outputs.get(0).getIpxDataJSON());
        assertEquals(60, stored.duration);
    }
}
