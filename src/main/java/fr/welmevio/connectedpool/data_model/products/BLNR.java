/*
 * Represents a single-output product that combines irrigation programming with a misting schedule
 * on the Product base. Construction creates a one-slot status holder, the irrigation data and the
 * misting data. Demo mode fills one irrigation program and one misting window. Copying and both
 * JSON formats run the base step, then irrigation, then misting. irrigationStatusData is copied
 * but never serialised here.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.MistingData;

import org.json.JSONObject;

public class BLNR extends Product {

  // Constructor with some default initialization
  //--------------------------------------------------------------
  public BLNR() {
    DansConstructeur();
  }
  //--------------------------------------------------------------
  public BLNR(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }
  //----------------------------------------------------------------------------
  @Override
  public void initDataForDemo(String packageName) {

    manufacturerData.setSN("5201ABCDEF0000");
    manufacturerData.setBleAddress("C8B961ABCDEF");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(6);
    manufacturerData.setVSoft("2.11.0");
    communicationData.setIPAddress("C8B961ABCDEF");

    generalData.setName(getDefaultName());
    generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
    generalData.setRssi(3);

    irrigationData.mPrograms[0].setCycle(2);
    irrigationData.mPrograms[0].setWaterBudget(80);
    irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12*60);
    irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19*60);

    irrigationData.setEUProgramForStationAtIndex(0, 2*60*60, 0);

    irrigationStatusData.setEncoursPgm(0);
    irrigationStatusData.setDureeRestante(12);
    irrigationStatusData.setSensorAlert(true);

    // The misting window runs from 12*60 = 720 to 14*60 = 840.
    mistingData.mStartEnds[0].setTime(12*60, 14*60);
    mistingData.setMistingState(3);
    mistingData.setSpan(60);
    mistingData.setInterval(600);
    mistingData.setRunningDays(96);

    irrigationStatusData.setEncoursPgm(0);
    irrigationStatusData.setDureeRestante(12);
  }
  //----------------------------------------------------------------------
  public void DansConstructeur() {
    // Must run after the Product constructor. The status holder is sized 1 to match setNbOut(1),
    // and mistingData has to exist before resetAll or any copy or JSON call.
    irrigationStatusData = new IrrigationStatusData(1);
    irrigationData = new IrrigationData();
    manufacturerData.setType(CtesWFBL.MTYPE_BLNR);
    manufacturerData.setNbOut(1);
    mistingData = new MistingData();
    generalData.setPowerSourceType(defaultPowerSourceType());
  }
  /**
   * Resets only the misting data; irrigation programs and status are left as they are.
   */
  public void resetAll() {
    mistingData.resetAll();
  }
  //-----------------------------------------------------------------------------------
  @Override
  public boolean copyFieldsTo(Product iDestProduct) {
    // Always returns true. The destination must hold non-null irrigation and misting holders, and
    // misting is copied through copyFieldsToMisting.
    super.copyFieldsTo(iDestProduct);

    irrigationData.copyFieldsTo(iDestProduct.irrigationData);
    irrigationStatusData.copyFieldsTo(iDestProduct.irrigationStatusData);
    mistingData.copyFieldsToMisting(iDestProduct.mistingData);

    return true;
  }
  //--------------------------------------------------------------
  @Override
  public void jsonEncode(JSONObject ioJSON) {
    // Writing order into the shared ioJSON is base, irrigation, misting, so where keys overlap,
    // the later writer's value remains.
    super.jsonEncode(ioJSON);

    irrigationData.jsonEncode(ioJSON);
    mistingData.jsonEncode(ioJSON);
  }
  @Override
  public void jsonIJCEncode(JSONObject ioJSON) {
    super.jsonIJCEncode(ioJSON);

    irrigationData.jsonIJCEncode(ioJSON);
    mistingData.jsonIJCEncode(ioJSON);
  }

  //--------------------------------------------------------------
  @Override
  public void jsonDecode(JSONObject iJSONObject) {
    super.jsonDecode(iJSONObject);

    irrigationData.jsonDecode(iJSONObject);
    mistingData.jsonDecode(iJSONObject);
  }
  @Override
  public void jsonIJCDecode(JSONObject iJSONObject) {
    // Reading follows the same order as writing: base, irrigation, then misting.
    super.jsonIJCDecode(iJSONObject);

    irrigationData.jsonIJCDecode(iJSONObject);
    mistingData.jsonIJCDecode(iJSONObject);
  }
}
