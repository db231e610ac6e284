/*
 * Represents a product with twelve agricultural outputs on top of the shared Product base. The
 * constructors create per-output programming and status holders, and demo mode fills them with
 * sample values. Copying and JSON conversion run the base step first, then the agricultural part.
 * Only agriculturalData travels through JSON; agriculturalStatusData is copied between instances
 * but is never encoded or decoded here.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

import org.json.JSONObject;

public class BLAG extends Product {  // Products with 12 outputs

  // Constructor with some default initialisations
  //--------------------------------------------------------------
  public BLAG() {
    DansConstructeur();
  }
  //--------------------------------------------------------------
  public BLAG(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  //----------------------------------------------------------------------
  public void DansConstructeur() {
    // Runs after the Product constructor, so manufacturerData and generalData must already exist.
    // Both holders are sized 12 to match setNbOut(12). Calling this again replaces them with empty
    // ones.
    agriculturalData = new AgriculturalData(12);
    agriculturalStatusData = new AgriculturalStatusData(12);
    manufacturerData.setType(CtesWFBL.MTYPE_BLAG);
    manufacturerData.setNbOut(12);       // Standard = 12 outputs
    generalData.setPowerSourceType(defaultPowerSourceType());
  }
  //---------------------------------------------------------------------------
  @Override
  public void initDataForDemo(String packageName) {
    manufacturerData.setSN("6204ABCDEF0000");
    manufacturerData.setBleAddress("C8B961ABCDEF");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(4);
    manufacturerData.setVSoft("5.1");
    communicationData.setIPAddress("C8B961ABCDEF");

    generalData.setName(getDefaultName());
    generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
    generalData.setRssi(3);

    // Start and end are written as hours times 60, so 12*60 = 720 and 14*60 = 840.
    agriculturalData.mPrograms[0].mStartEnds[0].setTime(12 * 60, 14 * 60);
    agriculturalData.mPrograms[0].mStartEnds[0].setMistingTime(120);
    agriculturalData.mPrograms[0].mStartEnds[0].setIntervalTime(600);

    agriculturalStatusData.setDureeRestante(0, 7200);
    agriculturalStatusData.setOffState(1, 3);
    agriculturalStatusData.setOrigin(2, 1);
    agriculturalStatusData.setDureeRestante(2, 600);
  }
  //-----------------------------------------------------------------------------------
  @Override
  public boolean copyFieldsTo(Product iDestProduct) {
    // The base result is discarded, so this always returns true. The destination's agricultural
    // holders must be non-null, as they are when the destination was built by this class.
    super.copyFieldsTo(iDestProduct);

    agriculturalData.copyFieldsTo(iDestProduct.agriculturalData);
    agriculturalStatusData.copyFieldsTo(iDestProduct.agriculturalStatusData);

    return true;
  }
  //--------------------------------------------------------------
  @Override
  public void jsonEncode(JSONObject ioJSON) {
    // Base fields go into the shared ioJSON first, so if both parts wrote the same key, the
    // agricultural value would remain.
    super.jsonEncode(ioJSON);
    agriculturalData.jsonEncode(ioJSON);
  }

  //--------------------------------------------------------------
  @Override
  public void jsonDecode(JSONObject iJSONObject) {
    super.jsonDecode(iJSONObject);
    agriculturalData.jsonDecode(iJSONObject);
  }
}
