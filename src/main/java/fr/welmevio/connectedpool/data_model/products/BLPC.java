/*
 * Represents a three-output pool controller on the Product base, grouping pool programs, inputs,
 * an IPX block and metadata. Construction creates all four holders, and demo mode sets three
 * programs to pump, treatment and heat-pump roles. Plain JSON carries all four holders. The IJC
 * format carries metadata, pool programs given the output count, and a 1-based inputs array.
 * Copying covers pool programs, inputs and metadata, and copyStatusTo adds pool program status
 * after the base status.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLPC extends Product {
  // Constructor with some default initialization
  //--------------------------------------------------------------
  public BLPC() {
    DansConstructeur();
  }
  //--------------------------------------------------------------
  public BLPC(boolean isDemo) {
    super(isDemo);
    DansConstructeur();
  }

  //----------------------------------------------------------------------------
  @Override
  public void initDataForDemo(String packageName) {
    // Initialise Data for tests----------------------------
    manufacturerData.setSN("170200ABCDEF0000");
    manufacturerData.setIHard( "0" );
    manufacturerData.setNbOut(3);
    // With zero inputs, jsonIJCEncode still writes an inputs key, holding an empty array.
    manufacturerData.setNbIn(0);
    manufacturerData.setVSoft("6.00");
    generalData.setSsidInstall("Wifi");
    generalData.setName(getDefaultName());
    generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
    generalData.setRssi(3);

    // Programs 1 and 2 are also set active, while program 0 keeps the state it had after
    // construction.
    poolProgramming.mPrograms[0].programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
    poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
    poolProgramming.mPrograms[1].programType = PoolProgramming.PoolProgram.PoolProgramType.poolTreatment;
    poolProgramming.mPrograms[1].state = PoolProgramming.PoolProgram.PoolProgramState.active;
    poolProgramming.mPrograms[1].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
    poolProgramming.mPrograms[2].programType = PoolProgramming.PoolProgram.PoolProgramType.heatPump;
    poolProgramming.mPrograms[2].state = PoolProgramming.PoolProgram.PoolProgramState.active;
    poolProgramming.mPrograms[2].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
  }

  //----------------------------------------------------------------------
  public void DansConstructeur() {
    // Runs after the Product constructor. The version set here is replaced by "6.00" in demo mode.
    poolProgramming = new PoolProgramming();
    inputsData = new InputsData();
    ipxData = new IpxData();
    metadata = new MetaData();

    manufacturerData.setType(CtesWFBL.MTYPE_BLPC);
    manufacturerData.setNbOut(3);       // Standard = 3 outputs
    manufacturerData.setVSoft("6.0.0");
    generalData.setPowerSourceType(defaultPowerSourceType());
  }
  //-----------------------------------------------------------------------------------
  @Override
  public boolean copyFieldsTo(Product iDestProduct) {
    // Always returns true. ipxData is not part of the copy, so the destination keeps its own IPX
    // values.
    super.copyFieldsTo(iDestProduct);

    poolProgramming.copyFieldsTo(iDestProduct.poolProgramming);
    inputsData.copyFieldsTo(iDestProduct.inputsData);
    metadata.copyFieldsTo(iDestProduct.metadata);

    return true;
  }
  //--------------------------------------------------------------
  @Override
  public void jsonEncode(JSONObject ioJSON) {
    super.jsonEncode(ioJSON);
    poolProgramming.jsonEncode(ioJSON);

    ipxData.jsonEncode(ioJSON);
    inputsData.jsonEncode(ioJSON);
    metadata.jsonEncode(ioJSON);
  }
  @Override
  public void jsonIJCEncode(JSONObject ioJSON) {
    super.jsonIJCEncode(ioJSON);

    // The program list and each input both receive the output count, so
    // manufacturerData.getNbOut() must be set before encoding.
    poolProgramming.jsonIJCEncode(ioJSON, manufacturerData.getNbOut());

    metadata.jsonIJCEncode(ioJSON);

    // Inputs JSON string, indexes are 1-based ------------------------------------
    try {
      JSONArray jsonDays = new JSONArray();
      // Reads mInputs[0] up to mInputs[getNbIn()-1], so mInputs needs at least getNbIn() entries.
      // Indexes go out 1-based; for example, mInputs[0] gets index 1.
      for (int i=0; i < manufacturerData.getNbIn(); i++) {
        JSONObject jsonInput = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
        jsonInput.put("index", i + 1);

        jsonDays.put(jsonInput);
      }
      ioJSON.put("inputs", jsonDays);
    }
    catch (JSONException e) {
      // On a JSON error, the trace is printed and no inputs key is added, while metadata and
      // programs already written stay in ioJSON.
      e.printStackTrace();
    }
  }
  //--------------------------------------------------------------
  @Override
  public void jsonDecode(JSONObject iJSONObject) {
    super.jsonDecode(iJSONObject);

    poolProgramming.jsonDecode(iJSONObject);
    ipxData.jsonDecode(iJSONObject);
    inputsData.jsonDecode(iJSONObject);
    metadata.jsonDecode(iJSONObject);
  }
  @Override
  public void jsonIJCDecode(JSONObject iJSONObject) {
    super.jsonIJCDecode(iJSONObject);

    metadata.jsonIJCDecode(iJSONObject);
    // inputsData decodes its own inputs array here, whereas the encode side builds that array
    // inline.
    poolProgramming.jsonIJCDecode(iJSONObject);

    // Inputs JSON string ------------------------------------
    inputsData.jsonIJCDecode(iJSONObject);
  }

  @Override
  public void copyStatusTo(Product iDestProduct) {
    // Base status is copied before pool program status.
    super.copyStatusTo(iDestProduct);
    poolProgramming.copyStatusTo(iDestProduct.poolProgramming);
  }
}
