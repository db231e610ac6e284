/*
 * Represents a twelve-output irrigation product on the Product base, pairing program settings in
 * IrrigationData with per-output state in IrrigationStatusData. The constructors build both
 * holders, and demo mode fills two programs, three station entries and a running status. Copying
 * moves both holders after the base fields. The plain and IJC JSON methods each handle base fields
 * first and then irrigationData, leaving irrigationStatusData out of serialisation.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

public class BLIS extends Product {

  // Constructor with some default initialization
  //--------------------------------------------------------------
  public BLIS() {
    DansConstructeur();
  }
  //--------------------------------------------------------------
  public BLIS(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  //---------------------------------------------------------------------------
  @Override
  public void initDataForDemo(String packageName) {
    manufacturerData.setSN("2206ABCDEF0000");
    manufacturerData.setBleAddress("C8B961ABCDEF");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(6);
    manufacturerData.setVSoft("5.1");
    communicationData.setIPAddress("C8B961ABCDEF");

    generalData.setName(getDefaultName());
    generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
    generalData.setRssi(3);

    // Start times are hours times 60: slot 0 gets 12*60 = 720 and slot 1 gets 19*60 = 1140.
    irrigationData.mPrograms[0].setCycle(2);
    irrigationData.mPrograms[0].setWaterBudget(80);
    irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12*60);
    irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19*60);

    // Stations 0 and 1 get 2*60*60 = 7200 tied to last argument 0, and station 2 later gets
    // 5*60*60 = 18000 tied to last argument 1.
    irrigationData.setEUProgramForStationAtIndex(0, 2*60*60, 0);
    irrigationData.setEUProgramForStationAtIndex(1, 2*60*60, 0);

    irrigationData.mPrograms[1].setCycle(4);
    irrigationData.mPrograms[1].setWaterBudget(110);
    irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15*60);

    irrigationData.setEUProgramForStationAtIndex(2, 5*60*60, 1);

    irrigationStatusData.setEncoursPgm(0);
    irrigationStatusData.setDureeRestante(12);
    irrigationStatusData.setSensorAlert(true);
  }

  //----------------------------------------------------------------------
  public void DansConstructeur() {
    // Runs once the Product constructor has created manufacturerData and generalData. The twelve
    // status slots match setNbOut(12), and a repeated call would discard current data.
    irrigationStatusData = new IrrigationStatusData(12);
    irrigationData = new IrrigationData();

    manufacturerData.setType(CtesWFBL.MTYPE_BLIS);
    manufacturerData.setNbOut(12);       // Standard = 12 outputs
    generalData.setPowerSourceType(defaultPowerSourceType());
  }
  //-----------------------------------------------------------------------------------
  @Override
  public boolean copyFieldsTo(Product iDestProduct) {
    // Always returns true whatever the base copy reports. The destination's irrigation holders
    // must be non-null.
    super.copyFieldsTo(iDestProduct);

    irrigationData.copyFieldsTo(iDestProduct.irrigationData);
    irrigationStatusData.copyFieldsTo(iDestProduct.irrigationStatusData);

    return true;
  }

  //--------------------------------------------------------------
  @Override
  public void jsonEncode(JSONObject ioJSON) {
    // Base fields are written first into the same ioJSON, so if the two parts wrote the same key,
    // the irrigation value would win.
    super.jsonEncode(ioJSON);

    irrigationData.jsonEncode(ioJSON);
  }
  @Override
  public void jsonIJCEncode(JSONObject ioJSON) {
    super.jsonIJCEncode(ioJSON);

    irrigationData.jsonIJCEncode(ioJSON);
  }

  //--------------------------------------------------------------
  @Override
  public void jsonDecode(JSONObject iJSONObject) {
    super.jsonDecode(iJSONObject);

    irrigationData.jsonDecode(iJSONObject);
  }
  @Override
  public void jsonIJCDecode(JSONObject iJSONObject) {
    super.jsonIJCDecode(iJSONObject);

    irrigationData.jsonIJCDecode(iJSONObject);
  }
}
