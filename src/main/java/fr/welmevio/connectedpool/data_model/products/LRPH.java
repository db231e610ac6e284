/*
 * Models a product with pool programs, inputs, IPX data and metadata on top of the base Product
 * state. It handles JSON encoding and decoding in two formats, copying and demo setup.
 * DansConstructeur runs after either base constructor and creates all four holders before setting
 * type, outputs, version and power source. Each override calls the base class and then the parts
 * in a fixed order, all sharing one JSON object or destination. Only the programs take part in the
 * status copy.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPH extends Product {

  @Override
  public void initDataForDemo(String packageName) {

    manufacturerData.setSN("150300ABCDEF0000");
    manufacturerData.setIHard("0");
    manufacturerData.setNbOut(4);
    manufacturerData.setNbIn(0);
    manufacturerData.setVSoft("6.00");

    generalData.setSsidInstall("Wifi");
    generalData.setName(getDefaultName());
    generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
    generalData.setRssi(3);

    inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
    inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
    inputsData.mInputs[0].setCurrentRawValue(28);

    poolProgramming.mPrograms[0].programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
    poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;

    poolProgramming.mPrograms[1].programType = PoolProgramming.PoolProgram.PoolProgramType.poolTreatment;
    poolProgramming.mPrograms[1].state = PoolProgramming.PoolProgram.PoolProgramState.active;
    poolProgramming.mPrograms[1].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;

    poolProgramming.mPrograms[2].programType = PoolProgramming.PoolProgram.PoolProgramType.heatPump;
    poolProgramming.mPrograms[2].state = PoolProgramming.PoolProgram.PoolProgramState.active;
    poolProgramming.mPrograms[2].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
  }

  // CONSTRUCTEUR
  public LRPH() {
    super();
    DansConstructeur();
  }

  public LRPH(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  public void DansConstructeur() {
    // The copy and JSON methods use all four holders without null checks, so they must be created
    // here.
    poolProgramming = new PoolProgramming();
    inputsData = new InputsData();
    ipxData = new IpxData();
    metadata = new MetaData();
    manufacturerData.setType(CtesWFBL.MTYPE_LRPH);
    // This output count is passed to poolProgramming and to each input in jsonIJCEncode.
    manufacturerData.setNbOut(0x03);
    manufacturerData.setVSoft("6.3.1");
    generalData.setPowerSourceType(defaultPowerSourceType());
  }

  @Override
  public boolean copyFieldsTo(Product productDest) {
    super.copyFieldsTo(productDest);
    poolProgramming.copyFieldsTo(productDest.poolProgramming);
    inputsData.copyFieldsTo(productDest.inputsData);
    // Copies programs, inputs and metadata beyond the base fields; ipxData is not copied, and true
    // is always returned.
    metadata.copyFieldsTo(productDest.metadata);
    return true;
  }

  @Override
  public void jsonEncode(JSONObject json_data) {
    // Every part writes into the same object, so with org.json a later part's key replaces an
    // earlier one of the same name.
    super.jsonEncode(json_data);
    poolProgramming.jsonEncode(json_data);
    ipxData.jsonEncode(json_data);
    inputsData.jsonEncode(json_data);
    metadata.jsonEncode(json_data);
  }

  @Override
  public void jsonIJCEncode(JSONObject json_data) {
    super.jsonIJCEncode(json_data);
    poolProgramming.jsonIJCEncode(json_data, manufacturerData.getNbOut());
    // Metadata is written after the programs; if the two use the same key, the metadata value is
    // the one kept.
    metadata.jsonIJCEncode(json_data);

    try {
      JSONArray jsonArray = new JSONArray();

      // Entry i is tagged "index" i + 1. If getNbIn() is 0, an empty array is still stored under
      // "inputs".
      for (int i = 0; i < manufacturerData.getNbIn(); i++) {
        JSONObject input_json_data = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
        input_json_data.put("index", i + 1);

        jsonArray.put(input_json_data);
      }
      json_data.put("inputs", jsonArray);
    } catch (JSONException e) {
      // Only printed, so json_data keeps the base, program and metadata keys but may lack
      // "inputs".
      e.printStackTrace();
    }
  }

  @Override
  public void jsonDecode(JSONObject json_data) {
    super.jsonDecode(json_data);
    poolProgramming.jsonDecode(json_data);
    ipxData.jsonDecode(json_data);
    inputsData.jsonDecode(json_data);
    metadata.jsonDecode(json_data);
  }

  @Override
  public void jsonIJCDecode(JSONObject json_data) {
    super.jsonIJCDecode(json_data);
    // Metadata is decoded before programs and inputs, the reverse of its position in
    // jsonIJCEncode.
    metadata.jsonIJCDecode(json_data);
    poolProgramming.jsonIJCDecode(json_data);
    inputsData.jsonIJCDecode(json_data);
  }

  @Override
  public void copyStatusTo(Product destProduct) {
    super.copyStatusTo(destProduct);
    // Only the program status is added to the base status copy; inputs and metadata are not part
    // of it.
    poolProgramming.copyStatusTo(destProduct.poolProgramming);
  }
}
