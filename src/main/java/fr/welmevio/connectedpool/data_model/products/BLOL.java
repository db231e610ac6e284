/*
 * Represents a four-output lighting product on the Product base, holding per-line time slots in
 * LightingData and per-output state in LightingStatusData. Demo mode fills two lines with slots
 * and all four status entries. Copying runs the base step, then both lighting holders, and the
 * JSON methods carry only lightingData. copyStatusTo moves just the per-line state, origin and
 * time left into another product.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;

import org.json.JSONObject;

public class BLOL extends Product {

  public BLOL() {
    DansConstructeur();
  }
  //--------------------------------------------------------------
  public BLOL(boolean iInitDemo) {
    super(iInitDemo);
    DansConstructeur();
  }

  //----------------------------------------------------------------------------
  @Override
  public void initDataForDemo(String packageName) {

    //init Manufacturer Data-----------------
    manufacturerData.setSN("4204ABCDEF0000");
    manufacturerData.setBleAddress("C8B961ABCDEF");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(4);
    manufacturerData.setVSoft("1.11");
    communicationData.setIPAddress("C8B961ABCDEF");

    //init General data---------------------
    generalData.setName(getDefaultName());
    generalData.setRssi(3);

    //init Programming data--------
    lightingData.mLines[0].mSlots[0].setTime(12*60, 14*60);
    lightingData.mLines[0].mSlots[0].setDays(31);
    lightingData.mLines[0].mSlots[1].setTime(20*60, 21*60);
    lightingData.mLines[0].mSlots[1].setDays(96);

    lightingData.mLines[1].setRandom(true);
    lightingData.mLines[1].mSlots[0].setTime(8*60, 20*60);
    lightingData.mLines[1].mSlots[0].setDays(96);


    //init Status data--------------------
    lightingStatusData.setState(0, 2, 1, 0);
    lightingStatusData.setState(1, 2, 1, 233);
    lightingStatusData.setONTime(2, 54);
    lightingStatusData.setState(2, 1, 0, 54);
    lightingStatusData.setState(3, 0, 1, 0);
  }

  //----------------------------------------------------------------------
  public void DansConstructeur() {
    // Runs after the Product constructor. Both lighting holders are created here and must be
    // non-null for every later copy or JSON call.
    lightingData = new LightingData();
    manufacturerData.setType(CtesWFBL.MTYPE_BLOL);
    manufacturerData.setNbOut(4);

    lightingStatusData = new LightingStatusData();
    generalData.setPowerSourceType(defaultPowerSourceType());
  }
  //-----------------------------------------------------------------------------------
  @Override
  public boolean copyFieldsTo(Product iDestProduct) {
    // Always returns true regardless of the base copy.
    super.copyFieldsTo(iDestProduct);

    lightingData.copyFieldsTo(iDestProduct.lightingData);
    lightingStatusData.copyFieldsTo(iDestProduct.lightingStatusData);

    return true;
  }

  @Override
  public void copyStatusTo(Product iDestProduct) {
    // The loop bound is lightingData.mLines.length rather than the output count, so the
    // destination's lightingStatusData must accept that many indexes. super.copyStatusTo is not
    // called, so only lighting status moves.
    for (int x = 0; x < lightingData.mLines.length; x++) {
      iDestProduct.lightingStatusData.setState(x, lightingStatusData.getState(x), lightingStatusData.getOrigin(x), lightingStatusData.getTimeLeft(x));
    }
  }

  @Override
  public void jsonEncode(JSONObject ioJSON) {
    super.jsonEncode(ioJSON);

    lightingData.jsonEncode(ioJSON);
  }
  @Override
  public void jsonIJCEncode(JSONObject ioJSON) {
    super.jsonIJCEncode(ioJSON);

    lightingData.jsonIJCEncode(ioJSON);
  }
  @Override
  public void jsonDecode(JSONObject iJSONObject) {
    super.jsonDecode(iJSONObject);

    lightingData.jsonDecode(iJSONObject);
  }
  @Override
  public void jsonIJCDecode(JSONObject iJSONObject) {
    super.jsonIJCDecode(iJSONObject);

    lightingData.jsonIJCDecode(iJSONObject);
  }
}
