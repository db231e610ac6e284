/*
 * Models the LROL_EU lighting product on top of Product, adding lighting settings and a lighting
 * status object. Both constructors run the base constructor and then DansConstructeur, which
 * creates the two lighting objects and sets the type, four outputs, a software version and the
 * power source type. The JSON methods add only the lighting settings to the base encoding. The
 * status object moves between products through copyFieldsTo and copyStatusTo.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;

import org.json.JSONObject;

public class LROL_EU extends Product {

    //-----------------------------------------
    // @region Interface
    //-----------------------------------------

    public LROL_EU() {
        super();
        DansConstructeur();
    }

    public LROL_EU(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    public void DansConstructeur() {
        lightingData = new LightingData();

        manufacturerData.setType(CtesWFBL.MTYPE_LROL_EU);
        manufacturerData.setNbOut(4);

        lightingStatusData = new LightingStatusData();

        // Default version "6.0.0"; initDataForDemo replaces it with "6.0".
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("4704ABCDEF0000");
        manufacturerData.setBleAddress("C8B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(4);

        manufacturerData.setVSoft("6.0");

        // wifi
        communicationData.setIPAddress("C8B961ABCDEF");
        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());

        generalData.setRssi(3);

        lightingData.mLines[0].mSlots[0].setTime(12 * 60, 14 * 60);
        lightingData.mLines[0].mSlots[0].setDays(7 + 24);
        lightingData.mLines[0].mSlots[1].setTime(20 * 60, 21 * 60);
        lightingData.mLines[0].mSlots[1].setDays(64 + 32);
        lightingData.mLines[1].setRandom(true);
        lightingData.mLines[1].mSlots[0].setTime(8 * 60, 20 * 60);
        lightingData.mLines[1].mSlots[0].setDays(64 + 32);

        lightingStatusData.setState(0, 2, 1, 0);
        lightingStatusData.setState(1, 2, 1, 233);
        lightingStatusData.setONTime(2, 54);
        lightingStatusData.setState(2, 1, 0, 54);
        lightingStatusData.setState(3, 0, 1, 0);
    }

    @Override
    public boolean copyFieldsTo(Product dest) {
        super.copyFieldsTo(dest);

        this.lightingData.copyFieldsTo(dest.lightingData);
        this.lightingStatusData.copyFieldsTo(dest.lightingStatusData);

        return true;
    }

    /**
     * Does not call the Product version. For each index of lightingData.mLines it copies state,
     * origin and time left into dest, so the line count comes from the settings object and the ON
     * time set by setONTime is not carried over.
     */
    @Override
    public void copyStatusTo(Product dest) {
        for (int i = 0; i < (this.lightingData.mLines.length); i++) {
            dest.lightingStatusData.setState(i, this.lightingStatusData.getState(i), this.lightingStatusData.getOrigin(i), this.lightingStatusData.getTimeLeft(i));
        }
    }

    // @region Json
    @Override
    public void jsonEncode(JSONObject jsonObject) {
        super.jsonEncode(jsonObject);

        lightingData.jsonEncode(jsonObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject jsonObject) {
        super.jsonIJCEncode(jsonObject);

        lightingData.jsonIJCEncode(jsonObject);
    }

    @Override
    public void jsonDecode(JSONObject jsonObject) {
        super.jsonDecode(jsonObject);

        lightingData.jsonDecode(jsonObject);
    }

    @Override
    public void jsonIJCDecode(JSONObject jsonObject) {
        super.jsonIJCDecode(jsonObject);

        lightingData.jsonIJCDecode(jsonObject);
    }
}
