/*
 * Checks how ManufacturerData reads a device's identity. This covers the type, id, software
 * version parts and client code from platform JSON, the type and serial number kept in the product
 * file, and the Bluetooth address derived from the serial number.
 */
package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ManufacturerData: the identity of a device read from the platform and from its serial number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManufacturerDataTest {

    @Test
    public void platformModuleGivesTypeSerialAndVersion() throws Exception {
        ManufacturerData data = new ManufacturerData();
        data.jsonIJCDecode(new JSONObject("{\"id\":\"m1\",\"manufacturerType\":\"FD\",\"serialNumber\":\"FD0007ABCDEF0000\","
                + "\"softwareVersion\":\"6.2.31\"}"));

        // "FD" read as hexadecimal is 253. "6.2.31" splits into major 6, minor 2 and build 31. The
        // client code is the four serial characters after the first two, "0007".
        assertEquals(253, data.getType());
        assertEquals("m1", data.getIdIJC());
        assertEquals(6, data.getMajorVSoft());
        assertEquals(2, data.getMinorVSoft());
        assertEquals(31, data.getBuildVSoft());
        assertEquals("0007", data.getClientCode());

        JSONObject sent = new JSONObject();
        data.jsonIJCEncode(sent);
        assertEquals("FD", sent.getString("manufacturerType"));
    }

    @Test
    public void productFileKeepsTheTypeDataManagerBuildsFrom() throws Exception {
        ManufacturerData data = new ManufacturerData();
        data.setType(117);
        data.setSN("750001ABCDEF0000");
        JSONObject file = new JSONObject();
        data.jsonEncode(file);

        // The product file stores the type as the numeric mtype field, not as the hexadecimal
        // string the platform sends.
        assertEquals(117, file.getInt("mtype"));
        ManufacturerData read = new ManufacturerData();
        read.jsonDecode(file);
        assertEquals("750001ABCDEF0000", read.getSN());
    }

    @Test
    public void shortVersionReadsWithZeros() {
        ManufacturerData data = new ManufacturerData();
        // The version has only two parts, so the missing build reads as 0.
        data.setVSoft("6.00");
        assertEquals(6, data.getMajorVSoft());
        assertEquals(0, data.getBuildVSoft());
    }

    @Test
    public void bluetoothAddressComesFromTheSerialNumber() {
        ManufacturerData data = new ManufacturerData();
        data.setSN("740001ABCDEF0000");
        // The address's last six characters, ABCDEF, are characters 7 to 12 of the serial number.
        assertEquals("C8B961ABCDEF", data.getBleAddressFromSN());
    }
}
