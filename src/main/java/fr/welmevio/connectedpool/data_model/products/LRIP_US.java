/*
 * Models an irrigation product with program data and a status sized for six outputs on top of the
 * base Product, with no sensor input. The constructors run the base constructor and then
 * DansConstructeur, which builds the irrigation parts and records the type and output count. Copy
 * and JSON methods run the base version first and then pass the same target to irrigationData;
 * copyStatusTo carries only the status.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

public class LRIP_US extends Product {

    public LRIP_US() { super(); DansConstructeur(); }

    public LRIP_US(boolean isDemo) {
        super(isDemo);
        DansConstructeur();
    }

    /**
     * Start times are plain numbers here: 720, 1140 and 900 equal 12*60, 19*60 and 15*60. No input
     * count is set in this class, so it keeps what the base holds.
     */
    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("EE06ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("6.0");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 720);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 1140);
        irrigationData.setEUProgramForStationAtIndex(0, 7200, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 7200, 0);

        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 900);
        irrigationData.setEUProgramForStationAtIndex(2, 18000, 1);

        // The demo also fills the status object, which DansConstructeur created with room for six
        // outputs.
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);

    }

    public void DansConstructeur() {
        // Sized for six outputs to match setNbOut(6) below; change both together.
        irrigationStatusData = new IrrigationStatusData(6);
        irrigationData = new IrrigationData();
        irrigationData.mProgrammationType = 1;
        manufacturerData.setType(CtesWFBL.MTYPE_LRIP_US);
        manufacturerData.setNbOut(6);
        manufacturerData.setVSoft("6.0.0");
        generalData.setPowerSourceType(defaultPowerSourceType());
    }


    @Override
    public boolean copyFieldsTo(Product destination) {
        // Returns true whatever super.copyFieldsTo reports; destination must already hold
        // irrigationData and irrigationStatusData.
        super.copyFieldsTo(destination);
        irrigationData.copyFieldsTo(destination.irrigationData);
        irrigationStatusData.copyFieldsTo(destination.irrigationStatusData);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject obj) {
        super.jsonEncode(obj);
        irrigationData.jsonEncode(obj);
    }

    @Override
    public void jsonIJCEncode(JSONObject obj) {
        // No inputs array is written, since this class creates no inputsData of its own.
        super.jsonIJCEncode(obj);
        irrigationData.jsonIJCEncode(obj);
    }

    @Override
    public void jsonDecode(JSONObject obj) {
        super.jsonDecode(obj);
        irrigationData.jsonDecode(obj);
    }

    @Override
    public void jsonIJCDecode(JSONObject obj) {
        super.jsonIJCDecode(obj);
        irrigationData.jsonIJCDecode(obj);
    }

    @Override
    public void copyStatusTo(Product destination) {
        super.copyStatusTo(destination);
        irrigationStatusData.copyFieldsTo(destination.irrigationStatusData);
    }
}
