/*
 * Represents an input-only product on top of the base Product state, with no outputs and five
 * declared inputs. It handles encoding and decoding its inputs to and from JSON, copying them, and
 * demo setup. DansConstructeur follows either base constructor to create the inputs holder and set
 * type, counts, version and power source. Each override delegates to the base class before
 * handling inputsData.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPR_EU extends Product {

  @Override
  public void initDataForDemo(String packageName) {

    manufacturerData.setSN("1D0001ABCDEF0000");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(0);
    manufacturerData.setNbIn(1);
    manufacturerData.setVSoft("6.00");

    communicationData.setAddress("58B961ABCDEF");
    generalData.setSsidInstall("Wifi");
    generalData.setName(getDefaultName());
    generalData.setRssi(3);

    inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
    inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
    inputsData.mInputs[0].setInterval(15);
    inputsData.mInputs[0].setFunction("x");
    inputsData.mInputs[0].setReverseFunction("x");
    inputsData.mInputs[0].setCurrentRawValue(2);
  }

  // CONSTRUCTEUR
  public LRPR_EU() {
    super();
    DansConstructeur();
  }

  public LRPR_EU(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  public void DansConstructeur() {
    // The copy and JSON methods use this holder without a null check, so it must be created here.
    inputsData = new InputsData();
    manufacturerData.setType(CtesWFBL.MTYPE_LRPR_EU);
    manufacturerData.setNbOut(0);
    manufacturerData.setNbIn(0x05);
    manufacturerData.setVSoft("6.0.0");
    generalData.setPowerSourceType(defaultPowerSourceType());
  }

  @Override
  public boolean copyFieldsTo(Product productDest) {
    super.copyFieldsTo(productDest);
    // Adds the inputs to the base copy and returns true without checking the base result.
    inputsData.copyFieldsTo(productDest.inputsData);
    return true;
  }

  @Override
  public void jsonEncode(JSONObject json_data) {
    super.jsonEncode(json_data);
    inputsData.jsonEncode(json_data);
  }

  @Override
  public void jsonIJCEncode(JSONObject json_data) {
    super.jsonIJCEncode(json_data);

    try {
      JSONArray jsonArray = new JSONArray();

      for (int i = 0; i < manufacturerData.getNbIn(); i++) {
        // Each input receives the fixed value 4, not manufacturerData.getNbOut(), which this class
        // sets to 0.
        JSONObject input_json_data = inputsData.mInputs[i].jsonIJCEncode(0x04);
        input_json_data.put("index", i + 1);

        jsonArray.put(input_json_data);
      }
      json_data.put("inputs", jsonArray);
    } catch (JSONException e) {
      // Only printed, so json_data may lack "inputs".
      e.printStackTrace();
    }
  }

  @Override
  public void jsonDecode(JSONObject json_data) {
    super.jsonDecode(json_data);
    inputsData.jsonDecode(json_data);
  }

  @Override
  public void jsonIJCDecode(JSONObject json_data) {
    super.jsonIJCDecode(json_data);
    inputsData.jsonIJCDecode(json_data);
  }

  @Override
  public void copyStatusTo(Product destProduct) {
    super.copyStatusTo(destProduct);
  }
}
