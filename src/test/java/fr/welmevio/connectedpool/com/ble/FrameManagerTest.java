/*
 * Builds frames with FrameManager and reads them back: requests are cut into frames and joined
 * again by FrameManager.messages, and answers made by FrameManager.frames go through parse into
 * Bundles. The tests cover a multi-frame request, a normal answer, a refusal that carries a key,
 * and an answer with one flipped bit.
 */
package fr.welmevio.connectedpool.com.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Frames FrameManager builds, read back the way a device and its parser read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameManagerTest {

    /**
     * JUnit builds a new test instance for each method, so each test parses with a fresh manager
     * and getInfoBundle holds only that test's answer.
     */
    private final FrameManager frameManager = new FrameManager(null);

    @Test
    public void longRequestIsCutIntoFramesThatReadBackAsOneMessage() throws Exception {
        String name = "Pool house controller, north side";
        // The name is long enough to need more than one frame, which the first assertion checks.
        ArrayList<byte[]> frames = frameManager.writeNameV6(name);

        assertTrue(frames.size() > 1);
        for (int i = 0; i < frames.size(); i++) {
            assertTrue(frames.get(i).length <= CtesBLEWFV4.ITLLTRAME);
            assertEquals(CtesBLEWFV4.YWRNOM, frames.get(i)[0]);
            // Every frame starts with the request code, and only the final one is marked as last.
            assertEquals(i == frames.size() - 1, FrameManager.isLastFrame(frames.get(i)));
        }
        ArrayList<FrameManager.Message> messages = FrameManager.messages(frames);
        assertEquals(1, messages.size());
        assertEquals(name, messages.get(0).payload.getString("nom"));
        // writeNameV6 puts version 6 in the payload beside the name.
        assertEquals(6, messages.get(0).payload.getInt("version"));
    }

    @Test
    public void answerToARequestParsesIntoTheKeysTheRequestersRead() throws Exception {
        // The request code is read back from the built frames, and the answer is framed with that
        // code plus one.
        byte request = FrameManager.messages(frameManager.identificationV6()).get(0).code;
        JSONObject answer = new JSONObject("{\"informations\":{\"nom\":\"Garden\",\"software\":\"6.2.1\","
                + "\"bluetoothkey\":1234,\"wakeUpTimes\":[600,60]},\"acquit\":\"detection\"}");

        Bundle bundle = frameManager.parse(FrameManager.frames((byte) (request + 1), answer));

        assertNull(bundle.getStringArrayList("erreurs"));
        // Reading EVENT with SUCCESS as the default passes whether the key is absent or set to
        // success.
        assertEquals(BleManager.BLE_MANAGER_SUCCESS, bundle.getInt(FrameManager.EVENT, BleManager.BLE_MANAGER_SUCCESS));
        Bundle infos = bundle.getBundle("informations");
        assertEquals("Garden", infos.getString("nom"));
        assertEquals("6.2.1", infos.getString("software"));
        assertEquals(1234, infos.getInt("bluetoothkey", -1));
        assertEquals(Arrays.asList(600, 60), infos.getSerializable("wakeUpTimes"));
        assertEquals("detection", bundle.getString("acquit"));
        // parse keeps the informations bundle it returned, so the manager hands out the same
        // object.
        assertSame(infos, frameManager.getInfoBundle());
    }

    @Test
    public void refusalAskingForTheKeyIsReportedAsAKeyChange() throws Exception {
        JSONObject refusal = new JSONObject("{\"informations\":{\"bluetoothkey\":4321}}");

        Bundle bundle = frameManager.parse(FrameManager.frames(CtesBLEWFV4.YNACK, refusal));

        assertEquals(FrameManager.EVENT_BLUETOOTH_KEY, bundle.getInt(FrameManager.EVENT));
        assertEquals(4321, bundle.getBundle("informations").getInt("bluetoothkey"));
        assertNull(bundle.getStringArrayList("erreurs"));
    }

    @Test
    public void damagedAnswerIsAnError() throws Exception {
        ArrayList<byte[]> frames = FrameManager.frames(CtesBLEWFV4.YACKIDWF, new JSONObject("{\"informations\":{\"nom\":\"x\"}}"));
        byte[] last = frames.get(frames.size() - 1);
        // Flipping the lowest bit of the last byte damages the answer after it was framed.
        last[last.length - 1] ^= 0x01;

        Bundle bundle = frameManager.parse(frames);

        assertNotNull(bundle.getStringArrayList("erreurs"));
        assertNull(bundle.getBundle("informations"));
    }
}
