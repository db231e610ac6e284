/*
 * Models a lighting product with four outputs, holding lighting schedules and their live status
 * next to the base product data. Setup runs after the base constructor. Demo mode fills in fixed
 * identity values, two scheduled lines and per-line states. JSON encoding and decoding cover only
 * the schedules, in both the plain and IJC formats, while the status is carried separately by
 * copyStatusTo.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;

import org.json.JSONObject;

public class WFOL extends Product {

    public WFOL() {
        DansConstructeur();
    }

    public WFOL(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("4304ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);
        manufacturerData.setVSoft("4.2.5");
        communicationData.setIPAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setRssi(3);

        // Times are written as hour times 60, so this slot runs from 720 to 840 and the line's
        // second slot from 1200 to 1260.
        lightingData.mLines[0].mSlots[0].setTime(12*60, 14*60);
        lightingData.mLines[0].mSlots[0].setDays(0b11111);
        lightingData.mLines[0].mSlots[1].setTime(20*60, 21*60);
        lightingData.mLines[0].mSlots[1].setDays(0b1100000);

        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(8*60, 20*60);
        lightingData.mLines[1].mSlots[0].setDays(0b1100000);

        lightingStatusData.setState(0, 2, 1, 0);
        lightingStatusData.setState(1, 2, 1, 233);
        lightingStatusData.setONTime(2, 54);
        lightingStatusData.setState(2, 1, 0, 54);
        lightingStatusData.setState(3, 0, 1, 0);
    }

    /**
     * Runs after the base constructor, so manufacturerData and generalData already exist; the
     * lighting objects must be created here before any copy or JSON call uses them.
     */
    public void DansConstructeur() {
        lightingData = new LightingData();
        manufacturerData.setType(CtesWFBL.MTYPE_WFOL);
        manufacturerData.setNbOut(4);
        lightingStatusData = new LightingStatusData();
        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public boolean copyFieldsTo(Product p) {
        super.copyFieldsTo(p);

        lightingData.copyFieldsTo(p.lightingData);
        lightingStatusData.copyFieldsTo(p.lightingStatusData);
        return true;
    }

    @Override
    public void copyStatusTo(Product p) {
        super.copyStatusTo(p);
        // One status entry per lighting line is copied into p, so p's status object must accept
        // every index below the line count.
        for (int i=0; i<lightingData.mLines.length; i++)
            p.lightingStatusData.setState(i, lightingStatusData.getState(i), lightingStatusData.getOrigin(i), lightingStatusData.getTimeLeft(i));
    }

    @Override
    public void jsonEncode(JSONObject json) {
        super.jsonEncode(json);
        lightingData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json) {
        super.jsonIJCEncode(json);
        lightingData.jsonIJCEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json) {
        super.jsonDecode(json);
        lightingData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json) {
        super.jsonIJCDecode(json);
        lightingData.jsonIJCDecode(json);
    }
}
