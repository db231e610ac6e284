/*
 * Represents an input-only product without pool programs, layered on the base Product state. It
 * handles encoding and decoding its sensor inputs to and from JSON, copying them, and demo setup.
 * The constructors call the base constructor and then DansConstructeur, which creates the inputs
 * holder and sets no outputs and five inputs. Each override delegates to the base class first and
 * then handles inputsData.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPG2_EU extends Product {

  @Override
  public void initDataForDemo(String packageName) {

    manufacturerData.setSN("2F0001ABCDEF0000");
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
    inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
    inputsData.mInputs[0].setInterval(15);
    inputsData.mInputs[0].setFunction("x");
    inputsData.mInputs[0].setReverseFunction("x");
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
  public LRPG2_EU() {
    super();
    DansConstructeur();
  }

  public LRPG2_EU(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  public void DansConstructeur() {
    // Creates the inputs holder that every copy and JSON method below uses without a null check,
    // so it must be built here.
    inputsData = new InputsData();
    manufacturerData.setType(CtesWFBL.MTYPE_LRPG2_EU);
    manufacturerData.setNbOut(0);
    // This is the input count that jsonIJCEncode loops over, unless a demo setup or a decode
    // changes it.
    manufacturerData.setNbIn(0x05);
    manufacturerData.setVSoft("6.0.0");
    generalData.setPowerSourceType(defaultPowerSourceType());
  }

  @Override
  public boolean copyFieldsTo(Product productDest) {
    super.copyFieldsTo(productDest);
    // Only inputs are added to the base copy, and true is returned no matter what the base call
    // returns.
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

      // Entries carry a 1-based "index": after demo setup getNbIn() is 4, so indexes 1 to 4 are
      // written. Each input gets getNbOut(), which this class sets to 0.
      for (int i = 0; i < manufacturerData.getNbIn(); i++) {
        JSONObject input_json_data = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
        input_json_data.put("index", i + 1);

        jsonArray.put(input_json_data);
      }
      json_data.put("inputs", jsonArray);
    } catch (JSONException e) {
      // Only logged, so json_data may be left without "inputs".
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
    // Adds nothing to the base status copy, because inputs are not part of it.
    super.copyStatusTo(destProduct);
  }
}
