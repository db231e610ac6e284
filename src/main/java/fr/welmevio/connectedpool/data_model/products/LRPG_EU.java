/*
 * Represents an input-only product on top of the base Product state, with no outputs and five
 * declared inputs. It encodes and decodes those inputs to and from JSON, copies them, and supplies
 * demo values. DansConstructeur runs after either base constructor to create the inputs holder and
 * set type, counts, version and power source. Every override calls the base class before handling
 * inputsData, and all parts write into the same object.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPG_EU extends Product {

  @Override
  public void initDataForDemo(String packageName) {

    manufacturerData.setSN("190001ABCDEF0000");
    manufacturerData.setWifiAddress("58B961ABCDEF");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(0);
    manufacturerData.setNbIn(4);
    manufacturerData.setVSoft("6.00");

    communicationData.setAddress("58B961ABCDEF");
    generalData.setSsidInstall("Wifi");
    generalData.setName(getDefaultName());
    generalData.setRssi(3);

    inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
    inputsData.mInputs[0].setInterval(15);
    inputsData.mInputs[0].setFunction("x");
    inputsData.mInputs[0].setReverseFunction("x");
    inputsData.mInputs[0].setLowThreshold(10);
    inputsData.mInputs[0].setHighThreshold(80);
    inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
    inputsData.mInputs[0].setCurrentRawValue(2);

    inputsData.mInputs[1].setType(Input.SensorType.thermometer_PT100);
    inputsData.mInputs[1].setUnitType(Input.SensorUnit.degreeCelsius);
    inputsData.mInputs[1].setCurrentRawValue(28);

    inputsData.mInputs[2].setType(Input.SensorType.pHSensor);
    inputsData.mInputs[2].setUnitType(Input.SensorUnit.pH);
    inputsData.mInputs[2].setCurrentRawValue(7);

    inputsData.mInputs[3].setType(Input.SensorType.redoxSensor);
    inputsData.mInputs[3].setUnitType(Input.SensorUnit.redox);
    inputsData.mInputs[3].setCurrentRawValue(750);
  }

  // CONSTRUCTEUR
  public LRPG_EU() {
    super();
    DansConstructeur();
  }

  public LRPG_EU(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  public void DansConstructeur() {
    // Every copy and JSON method below uses this holder without checking for null, so it has to be
    // created here.
    inputsData = new InputsData();
    manufacturerData.setType(CtesWFBL.MTYPE_LRPG_EU);
    manufacturerData.setNbOut(0);
    manufacturerData.setNbIn(5);
    manufacturerData.setVSoft("6.0.0");
    generalData.setPowerSourceType(defaultPowerSourceType());
  }

  @Override
  public boolean copyFieldsTo(Product productDest) {
    super.copyFieldsTo(productDest);
    // Only the inputs are copied beyond the base fields; true is returned whatever super reports.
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

      // Writes one entry per declared input with a 1-based "index": if getNbIn() is 5, slots 0 to
      // 4 become indexes 1 to 5. mInputs must have at least that many entries. Each input receives
      // getNbOut(), which is 0 here.
      for (int i = 0; i < manufacturerData.getNbIn(); i++) {
        JSONObject input_json_data = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
        input_json_data.put("index", i + 1);

        jsonArray.put(input_json_data);
      }
      json_data.put("inputs", jsonArray);
    } catch (JSONException e) {
      // Only printed, so "inputs" may be missing after a failure.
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
    // Inputs are not part of the status copy, so this only delegates.
    super.copyStatusTo(destProduct);
  }
}
