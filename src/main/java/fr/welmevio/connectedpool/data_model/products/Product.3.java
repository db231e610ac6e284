package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.InstallationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.LoRaWANData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Product implements CommunicationProtocol {

	public ManufacturerData manufacturerData;
	//Pour tous les matériels...
	public InstallationData installationData;
	public GeneralData generalData;
	public CommunicationData communicationData;
	public MetaData metadata;

	public ArrayList<Output> outputs;

	public IrrigationData irrigationData;
	public IrrigationStatusData irrigationStatusData;
	public MistingData mistingData;
	public LightingData lightingData;
	public LightingStatusData lightingStatusData;
	public RelayScanStatusData relayScanStatusData;
	public RelayInventory relayInventory;
	public AgriculturalData agriculturalData;
	public AgriculturalStatusData agriculturalStatusData;
	public InputsData inputsData;
	public LoRaWANData loRaWANData;
	public PoolProgramming poolProgramming;

	private boolean isDemo;



	// Every product starts with 12 outputs numbered 0 to 11, and the listed category sections
	// start null.
	private void DansConstructeurs() {
		//Pour tous les matériels...
		manufacturerData = new ManufacturerData();
		installationData = new InstallationData();
		generalData = new GeneralData();
		communicationData = new CommunicationData();

		metadata = new MetaData();

		outputs = new ArrayList<>();
		for (int i = 0; i < 12; i++)
			outputs.add(new Output(i));

		//À vérifier categorie par categorie
		irrigationStatusData = null;
		irrigationData = null;
		mistingData = null;
		lightingData = null;
		lightingStatusData = null;
		relayScanStatusData = null;
		relayInventory = null;
		agriculturalData = null;
		agriculturalStatusData = null;
		inputsData = null;
		loRaWANData = null;
	}

	//region COPY ANd RESET
	public boolean areStationsNameDifferent(Product refProduct) {
		// Only the positions both products have are compared. A difference in output count alone
		// does not count as a difference.
		for (int i = 0; i < outputs.size() && i < refProduct.outputs.size(); i++)
			if (!refProduct.outputs.get(i).getName().equals(outputs.get(i).getName()))
				return true;

		return false;
	}

	public void resetStationsName() {
		for (int i = 0; i < outputs.size(); i++)
			outputs.get(i).resetName();
	}

	// Copies the demo flag, the name, frost-free and log-level settings, the board metadata and
	// each shared output. It always returns true.
	public boolean copyFieldsTo(Product copyTo) {
		copyTo.isDemo = isDemo;

		copyTo.generalData.setName(generalData.getName());
		copyTo.generalData.setFrostFreeEnabled(generalData.isFrostFreeEnabled());
		copyTo.generalData.setLogLevel(generalData.getLogLevel());

		copyTo.metadata.setDistributionBoard(metadata.isDistributionBoard());
		copyTo.metadata.setBoardKind(metadata.getBoardKind());

		for (int i = 0; i < outputs.size() & i < copyTo.outputs.size(); i++)
			outputs.get(i).copyFieldsTo(copyTo.outputs.get(i));

		return true;
	}

	// Only sections present on this product are copied. It always returns true.
	public boolean copyProgrammingTo(Product copyTo) {
		if (irrigationData != null)
			irrigationData.copyFieldsTo(copyTo.irrigationData);

		if (lightingData != null)
			lightingData.copyFieldsTo(copyTo.lightingData);

		if (poolProgramming != null)
			poolProgramming.copyFieldsTo(copyTo.poolProgramming);

		if (agriculturalData != null)
			agriculturalData.copyFieldsTo(copyTo.agriculturalData);

		return true;
	}

	public void copyStatusTo(Product copyTo) {
		copyTo.generalData.setBatteryVoltage(generalData.getBatteryVoltage());
		copyTo.generalData.setRssi(generalData.getRssi());
		// Online is only ever set, never cleared, so an offline source leaves the target's online
		// state unchanged.
		if (communicationData.isOnline()) copyTo.communicationData.setOnline();

		copyTo.communicationData.setByNet(communicationData.isByNet());
		copyTo.communicationData.setByWebSrv(communicationData.isByWebSrv());
		// The Bluetooth flag is derived from whether a device object is present, not from a stored
		// flag.
		copyTo.communicationData.setByBluetooth(communicationData.getBluetoothDevice() != null);

		copyTo.metadata.setDistributionBoard(metadata.isDistributionBoard());
		copyTo.metadata.setBoardKind(metadata.getBoardKind());
	}
	//endregion

	//region JSON communications
	@Override
	public void jsonEncode(JSONObject json) {
		manufacturerData.jsonEncode(json);
		generalData.jsonEncode(json);

		// Each section has its own try block, so a failure in one still lets the sections after it
		// be written.
		try {
			JSONArray jsonArray = new JSONArray();
			// All 12 outputs are written regardless of the reported count. jsonDecode reads back
			// only as many as the count allows.
			for (int i = 0; i < outputs.size(); i++)
				jsonArray.put(outputs.get(i).jsonEncode());
			json.put("Outputs", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonEncode(json);

		try {
			// The demo flag travels as 1 or 0 rather than a boolean. jsonDecode expects that form.
			json.put("isDemo", isDemo() ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject();
			metadata.jsonEncode(jsonObject);
			json.put("metadata", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void jsonIJCEncode(JSONObject jsonObject) {
		generalData.jsonIJCEncode(jsonObject);

		try {
			JSONArray jsonArray = new JSONArray();
			// Only the first nbOut outputs are sent, never more than the list holds. For example,
			// a count of 4 gives outputs 0 to 3.
			for (int i = 0; i < outputs.size() && i < manufacturerData.getNbOut(); i++)
				jsonArray.put(outputs.get(i).jsonIJCEncode(this));
			jsonObject.put("outputs", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonIJCEncode(jsonObject);

		try {
			JSONObject jsonObjectMetadata = new JSONObject();
			metadata.jsonIJCEncode(jsonObjectMetadata);
			jsonObject.put("metadata", jsonObjectMetadata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void jsonDecode(JSONObject json) {
		manufacturerData.jsonDecode(json);
		generalData.jsonDecode(json);

		try {
			JSONArray auxJsonArray = json.getJSONArray("Outputs");
			// Decoding is positional and stops at the shortest of three limits: the array length,
			// the output list (12), and the product's reported output count. Surplus entries are
			// ignored, and outputs beyond the limit keep their values.
			for (int i = 0; i < auxJsonArray.length() && (i < outputs.size()) && (i < manufacturerData.getNbOut()); i++) {

				JSONObject jsonObjectsOutput = auxJsonArray.getJSONObject(i);
				outputs.get(i).jsonDecode(jsonObjectsOutput);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonDecode(json);

		// A missing key or any value other than 1 means not a demo.
		setDemo(json.optInt("isDemo", 0) == 1);

		try {
			// A missing "metadata" object throws here. It is caught, and the current metadata is
			// kept.
			JSONObject jsonObject = json.getJSONObject("metadata");
			metadata.jsonDecode(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void jsonIJCDecode(JSONObject json) {
		// The status section is handled before any other section is decoded, so the decoders below
		// run after it.
		JSONObject jsonObjectStatus = json.optJSONObject("status");
		if (jsonObjectStatus != null)
			(new URLStatus(this)).handleState(jsonObjectStatus.toString());


		manufacturerData.jsonIJCDecode(json);
		generalData.jsonIJCDecode(json);

		try {
			JSONArray auxJsonArray = json.getJSONArray("outputs");
			for (int i = 0; i < auxJsonArray.length(); i++) {

				JSONObject jsonObjectsOutput = auxJsonArray.getJSONObject(i);
				// Outputs are matched by their "index" field, not by position in the array.
				// Entries without one (-1) or pointing past the output list are skipped.
				int index = jsonObjectsOutput.optInt("index", -1);
				if (index != -1 && index < outputs.size()) {
					outputs.get(index).jsonIJCDecode(jsonObjectsOutput, isWateringProduct());
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		communicationData.jsonIJCDecode(json);

		try {
			JSONObject jsonObject = json.getJSONObject("metadata");
			metadata.jsonIJCDecode(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region TYPE

	public String getPlatformType() {
		// The distribution-board flag takes precedence over the type code.
		if (metadata != null && metadata.isDistributionBoard())
			return "distribution-board";
		return getPlatformType(manufacturerData.getType());
	}

	// Maps a type code to a platform string. Several codes share one string, such as 12 and 35, or
	// 40, 41 and 84. Any unlisted code, including 254, gives an empty string.
	public static String getPlatformType(int type) {
		switch (type) {
			case 1:
				return "wf-mb";

			case 5:
				return "lr-mb";

			case 6:
				return "lr-bst-compact";

			case 8:
				return "lr-bst-outdoor";

			case 9:
				return "wf-mb-us";

			case 12:
			case 35:
				return "lr-bst-react";

			case 13:
				return "lr-mb-us";

			case 14:
				return "lr-bst-autonomous-us";

			case 15:
				return "lr-bst-autonomous";

			case 16:
				return "lr-mb-10";

			case 17:
				return "lr-mb-10-us";

			case 18:
				return "wf-is";

			case 19:
				return "lr-mb-30";

			case 20:
				return "lr-mb-30-us";

			case 21:
				return "lr-pc";

			case 23:
				return "bl-pc";

			case 25:
				return "lr-pg";

			case 26:
				return "lr-ip-wan";

			case 29:
				return "lr-pr";

			case 30:
				return "lr-pr-us";

			case 33:
				return "lr-pb-lt";

			case 34:
				return "bl-is";

			case 36:
				return "lr-bst-outdoor-us";

			case 37:
			case 39:
				return "lr-bst-4g";

			case 38:
				return "lr-is";

			case 40:
			case 41:
			case 84:
				return "lr-bst-react-4g";

			case 42:
				return "lr-pb-vs";

			case 46:
				return "lr-is-us";

			case 47:
				return "lr-pg2";

			case 48:
				return "lr-pc-vs";

			case 55:
				return "lr-ps-wan";

			case 58:
				return "lr-niv";

			case 59:
				return "lr-niv-us";

			case 66:
				return "bl-ol";

			case 67:
				return "wf-ol";

			case 71:
				return "lr-ol";

			case 73:
				return "lr-pc-vs2";

			case 74:
				return "lr-light";

			case 75:
				return "lr-light-us";

			case 76:
				return "lr-ms-rs485";

			case 77:
				return "lr-ms-rs485-us";

			case 79:
				return "lr-ol-us";

			case 82:
				return "bl-nr";

			case 87:
				return "lr-pool-extender";

			case 89:
				return "lr-pool-extender-us";

			case 98:
				return "bl-ag";

			case 99:
				return "lr-can";

			case 100:
				return "lr-niv-din";

			case 101:
				return "lr-pc-v2";

			case 102:
				return "lr-ag";

			case 103:
				return "lr-ms-rs485-din";

			case 104:
				return "lr-niv-din-us";

			case 105:
				return "lr-ms-rs485-din-us";

			case 107:
				return "nx-in";

			case 109:
				return "nx-in-us";

			case 110:
				return "lr-ag-us";

			case 111:
				return "nx-moist";

			case 113:
				return "nx-moist-us";

			case 115:
				return "nx-out";

			case 116:
				return "lr-ms";

			case 117:
				return "lr-fl";

			case 119:
				return "nx-pulse";

			case 121:
				return "nx-pulse-us";

			case 124:
				return "lr-ms-us";

			case 126:
				return "lr-fl-us";

			case 127:
				return "nx-door";

			case 129:
				return "nx-door-us";

			case 131:
				return "nx-air";

			case 135:
				return "nx-elev-us";

			case 141:
				return "nx-leak";

			case 143:
				return "nx-leak-us";

			case 145:
				return "nx-lift-pump";

			case 147:
				return "nx-sky";

			case 148:
				return "lr-mas";

			case 151:
				return "lr-mpc";

			case 153:
				return "nx-moist-lora-wan-eu";

			case 155:
				return "nx-out-us";

			case 157:
				return "nx-air-us";

			case 158:
				return "nx-vib";

			case 159:
				return "nx-elev";

			case 161:
				return "nx-sky-us";

			case 162:
				return "smart-is";

			case 163:
				return "nx-fan";

			case 165:
				return "nx-fan-us";

			case 166:
				return "nx-vib-us";

			case 178:
				return "joro";

			case 214:
				return "lr-ip-fl";
			case 222:
				return "lr-ip-fl-us";
			case 226:
				return "bl-ip";
			case 230:
				return "lr-ip";
			case 238:
				return "lr-ip-us";
			case 242:
				return "wf-ip";
			case 250:
				return "wf-ip-us";
			case 253:
				return "ipx";

			case 4080:
				return "nx-pow";
			case 4081:
				return "nx-pow-us";
			case 4082:
				return "nx-lift-pump-us";
			case 4095:
				return "lr-can-us";

			default:
				break;
		}

		return "";
	}

	//endregion

	//region PROVISIONNING
	public boolean isBluetoothAndV6() {
		return isBluetooth() && (manufacturerData.getMajorVSoft() >= 6);
	}

	// Unlike V6, this applies only to types 226, 34, 98 and 178.
	public boolean isBluetoothAndV5() {
		boolean k = manufacturerData.getMajorVSoft() >= 5 && (manufacturerData.getType() == 226 || manufacturerData.getType() == 34 || manufacturerData.getType() == 98 || manufacturerData.getType() == 178);
		return isBluetooth() && k;
	}

	// Only type 34 at exactly major version 3 qualifies. A type 34 at major version 4 matches none
	// of V1, V3 or V5.
	public boolean isBluetoothAndV3() {
		boolean k = manufacturerData.getMajorVSoft() == 3 && manufacturerData.getType() == 34;
		return isBluetooth() && k;
	}

	/**
	 * Accès aux anciennes versions
	 */
	public boolean isBluetoothAndV1() {
		// Any Bluetooth type below major version 3 qualifies, whatever its code.
		return isBluetooth() && (manufacturerData.getMajorVSoft() < 3);
	}

	public boolean isIJCCompatible() {
		// Order matters. Demo products are refused first, 254 and 253 are accepted next, and 82
		// and 66 are refused before the Bluetooth tests. isBluetooth returns true for 82 and 66,
		// so moving that check lower could let them through.
		if (isDemo()) {
			return false;
		} else if (manufacturerData.getType() == 254 || manufacturerData.getType() == 253) {
			return true;
		} else if (manufacturerData.getType() == 82 || manufacturerData.getType() == 66) {
			return false;

		} else if (isBluetoothAndV6() || isWifiAndHttpV2()) {
			return true;
		} else if (isBluetoothAndV5()) {
			return true;
		} else if (isWifiAndHttp()) {
			return true;

		} else {
			return false;
		}
	}
	//endregion

	//region QR CODE/BT NAME
	public static boolean isQRCodeSetup(ProductCategory productCategory) {
		switch (productCategory) {
			case taggy:
			case distributionBoard:
			case poolTechnoTreatementDevice:
			case poolEdge:
			case twoWirePowerMonitoringController:
			case polytropicHeatPump:
				return true;

			default:
				return false;
		}
	}
	//endregion

	//region ALIMENTATION
	public boolean isBluetooth() {
		return isBluetooth(manufacturerData.getType());
	}

	// Codes in the first list are never Bluetooth. Codes in neither list are decided by
	// isNXProduct.
	public static boolean isBluetooth(int type) {
		switch (type) {
			case 1:
			case 9:
			case 18:
			case 67:
			case 242:
			case 250:
				return false;

			case 5:
			case 6:
			case 8:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 23:
			case 25:
			case 26:
			case 29:
			case 30:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 46:
			case 47:
			case 48:
			case 55:
			case 58:
			case 59:
			case 66:
			case 71:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 79:
			case 82:
			case 84:
			case 87:
			case 89:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 104:
			case 110:
			case 116:
			case 117:
			case 124:
			case 126:
			case 148:
			case 151:
			case 162:
			case 178:
			case 214:
			case 222:
			case 226:
			case 230:
			case 238:
			case 253:
			case 3618:
			case 4095:
				return true;
			default:
				break;
		}
		return isNXProduct(type);
	}

	public boolean isWifi() {
		switch (manufacturerData.getType()) {

			case 1:
			case 5:
			case 6:
			case 9:
			case 13:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 25:
			case 29:
			case 30:
			case 33:
			case 38:
			case 42:
			case 46:
			case 47:
			case 48:
			case 58:
			case 59:
			case 67:
			case 71:
			case 73:
			case 74:
			case 75:
			case 79:
			case 87:
			case 89:
			case 100:
			case 101:
			case 102:
			case 104:
			case 110:
			case 116:
			case 117:
			case 124:
			case 126:
			case 148:
			case 151:
			case 162:
			case 214:
			case 222:
			case 230:
			case 238:
			case 242:
			case 250:
				return true;
			default:
				return false;
		}
	}

	// Only types 16 and 19 qualify.
	public boolean isWifiConfigurable() {
		switch (manufacturerData.getType()) {
			case 16:
			case 19:
				return true;
			default:
				return false;
		}
	}

	// Type 6 is added to the two Wi-Fi-configurable types.
	public boolean isNetworkSettingsConfigurable() {
		switch (manufacturerData.getType()) {
			case 6:
			case 16:
			case 19:
				return true;
			default:
				return false;
		}
	}

	public boolean isCellular() {
		switch (manufacturerData.getType()) {
			case 8:
			case 12:
			case 14:
			case 15:
			case 35:
			case 36:
			case 37:
			case 39:
			case 40:
			case 41:
			case 84:
				return true;
			default:
				return false;
		}
	}

	public boolean isPowerSourceTypeConfigurable() {
		switch (manufacturerData.getType()) {
			case 178:
				return true;
			default:
				return false;
		}
	}

	public boolean isAccessRequestEnabled() {
		// Only type 254 enables access requests.
		return manufacturerData.getType() == 254;
	}

	// Radio products are judged by their parent's major version, others by their own. In both
	// cases the threshold is 4.
	public boolean isWifiAndHttp() {
		return isWifi(manufacturerData.getType()) && (isRadioProduct() ?
				generalData.getParentMajorVSoft() >= 4 :
				manufacturerData.getMajorVSoft() >= 4);
	}


	// This is the exact complement of the version test in isWifiAndHttp, so a Wi-Fi type satisfies
	// exactly one of the two.
	public boolean isWifiAndTcp() {
		return isWifi(manufacturerData.getType()) && !(isRadioProduct() ?
				generalData.getParentMajorVSoft() >= 4 :
				manufacturerData.getMajorVSoft() >= 4);
	}
	//endregion

}
