/*
 * Represents an irrigation product with twelve outputs built on the shared Product base.
 * Construction creates an IrrigationData and a twelve-slot IrrigationStatusData. Demo mode fills
 * two programs and three station entries with sample values. The copy and JSON methods run the
 * base step before the irrigation part. irrigationData is written and read in both the plain and
 * the IJC JSON formats, while irrigationStatusData is only copied between instances.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

public class BLIP extends Product {

  // Constructor with some default initialization
  //--------------------------------------------------------------
  public BLIP() {
    DansConstructeur();
  }
  //--------------------------------------------------------------
  public BLIP(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  //---------------------------------------------------------------------------
  @Override
  public void initDataForDemo(String packageName) {
    manufacturerData.setSN("E206ABCDEF0000");
    manufacturerData.setBleAddress("C8B961ABCDEF");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(6);
    manufacturerData.setVSoft("5.1");
    communicationData.setIPAddress("C8B961ABCDEF");

    generalData.setName(getDefaultName());
    generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
    generalData.setRssi(3);

    // Program 0 gets two start times at start slots 0 and 1: 12*60 = 720 and 19*60 = 1140. Program
    // 1 below gets a single start at 15*60 = 900.
    irrigationData.mPrograms[0].setCycle(2);
    irrigationData.mPrograms[0].setWaterBudget(80);
    irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12*60);
    irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19*60);

    // Stations 0 and 1 receive 2*60*60 = 7200 with last argument 0. Station 2 below receives
    // 5*60*60 = 18000 with last argument 1.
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
    // Must run after the Product constructor has created manufacturerData and generalData. The
    // status holder is sized 12 to match setNbOut(12).
    irrigationStatusData = new IrrigationStatusData(12);
    irrigationData = new IrrigationData();
    manufacturerData.setType(CtesWFBL.MTYPE_BLIP);
    manufacturerData.setNbOut(12);       // Standard = 12 outputs
    generalData.setPowerSourceType(defaultPowerSourceType());
  }
  //-----------------------------------------------------------------------------------
  @Override
  public boolean copyFieldsTo(Product iDestProduct) {
    // Ignores the base result and always returns true. iDestProduct must already hold non-null
    // irrigation holders.
    super.copyFieldsTo(iDestProduct);

    irrigationData.copyFieldsTo(iDestProduct.irrigationData);
    irrigationStatusData.copyFieldsTo(iDestProduct.irrigationStatusData);

    return true;
  }
  //--------------------------------------------------------------
  @Override
  public void jsonEncode(JSONObject ioJSON) {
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
