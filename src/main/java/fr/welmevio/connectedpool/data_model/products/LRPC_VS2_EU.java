/*
 * Models a product with pool programs, IPX data and inputs on top of the shared Product state, and
 * moves that state to JSON, from JSON, to other Product instances and into demo values. Each
 * constructor runs the base constructor and then DansConstructeur, which creates the part holders
 * and sets type, output count, version and power source. Every copy, encode and decode method
 * calls the base version first and then the part-specific ones, all writing into the same
 * destination.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPC_VS2_EU extends Product {
	@Override
	public void initDataForDemo(String packageName) {
		manufacturerData.setSN("300300ABCDEF0000");
		manufacturerData.setIHard("0");
		manufacturerData.setNbOut(3);
		manufacturerData.setNbIn(0);
		manufacturerData.setVSoft("6.00");

		generalData.setSsidInstall("Wifi");
		generalData.setName(getDefaultName());
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
		generalData.setRssi(3);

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
	public LRPC_VS2_EU() {
		super();
		DansConstructeur();
	}

	public LRPC_VS2_EU(boolean isDemo) {
		super(isDemo);
		DansConstructeur();
	}

	public void DansConstructeur() {
		// The methods below use these holders without null checks, so this must run first; it
		// replaces any instances the base constructor left in them.
		poolProgramming = new PoolProgramming();
		inputsData = new InputsData();
		ipxData = new IpxData();
		manufacturerData.setType(CtesWFBL.MTYPE_LRPC_VS2_EU);
		manufacturerData.setNbOut(3);
		manufacturerData.setVSoft("6.0.0");
		generalData.setPowerSourceType(defaultPowerSourceType());
	}

	@Override
	public boolean copyFieldsTo(Product productDest)
	{
		// The base result is not checked and true is always returned; ipxData is not copied.
		super.copyFieldsTo(productDest);
		poolProgramming.copyFieldsTo(productDest.poolProgramming);
		inputsData.copyFieldsTo(productDest.inputsData);
		return true;
	}

	@Override
	public void jsonEncode(JSONObject json_data)
	{
		super.jsonEncode(json_data);
		poolProgramming.jsonEncode(json_data);
		ipxData.jsonEncode(json_data);
		inputsData.jsonEncode(json_data);
	}
	@Override
	public void jsonIJCEncode(JSONObject json_data)
	{
		super.jsonIJCEncode(json_data);
		poolProgramming.jsonIJCEncode(json_data, manufacturerData.getNbOut());

		try {
			JSONArray jsonArray = new JSONArray();

			// Writes one entry per declared input with a 1-based index: if getNbIn() is 2,
			// mInputs[0] and [1] get "index" 1 and 2. If it is 0, an empty "inputs" array is still
			// written. mInputs needs at least getNbIn() entries.
			for (int i = 0; i < manufacturerData.getNbIn(); i++) {
				JSONObject input_json_data = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());
				input_json_data.put("index", i + 1);

				jsonArray.put(input_json_data);
			}
			json_data.put("inputs", jsonArray);
		} catch (JSONException e) {
			// A JSONException is only printed, so json_data keeps what the base and
			// poolProgramming wrote but may lack "inputs".
			e.printStackTrace();
		}
	}
	@Override
	public void jsonDecode(JSONObject json_data) {
		super.jsonDecode(json_data);
		poolProgramming.jsonDecode(json_data);
		ipxData.jsonDecode(json_data);
		inputsData.jsonDecode(json_data);
	}
	@Override
	public void jsonIJCDecode(JSONObject json_data)
	{
		super.jsonIJCDecode(json_data);
		poolProgramming.jsonIJCDecode(json_data);
		inputsData.jsonIJCDecode(json_data);
	}

	@Override
	public void copyStatusTo(Product destProduct)
	{
		super.copyStatusTo(destProduct);
		poolProgramming.copyStatusTo(destProduct.poolProgramming);
	}
}
