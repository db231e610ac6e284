/*
 * Reads and edits the list of radio products attached to a relay product through the "inventory"
 * endpoint. post sends an association or dissociation command and keeps it in mToTrt, which
 * litReponsePOST uses in V1 to check the reply, so post must come before that call. litReponseGET
 * rebuilds mProduct.relayInventory from the reply and creates unknown products in DataManager from
 * their serial. The V1 POST reply either adds the device found by the last relay scan or removes
 * the dissociated ones.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLInventory extends BaseGestionURL {
	/**
	 * Holds the last command given to post, which is read back when its POST reply is checked.
	 */
	private CommandeAssociation mToTrt;

	public URLInventory(Product pProduct, Boolean aGET) {
		super(pProduct, aGET);
		mToTrt = new CommandeAssociation();
		mTAG = "URLInventory";
		mCodeURL = 30;
		endpoint = "inventory";
	}

	//=========================================================================
	@Override
	protected boolean get() {
		return true;
	}

	@Override
	protected boolean post(Object pParam) {
		boolean bOK = false;
		try {
			mToTrt = (CommandeAssociation) pParam;

			JSONObject lJSONPost = new JSONObject();

			JSONArray lJsonElements = new JSONArray();

			// Association sends only the first serial of the list; dissociation sends every serial
			// in it.
			if (mToTrt.mbAssociation) {
				lJSONPost.put("association", 1);

				lJsonElements.put(mToTrt.mTblAssocieDissocie.get(0));
				lJSONPost.put("tblmsn", lJsonElements);
			} else {

				lJSONPost.put("association", 0);

				for (Iterator<String> iterator = mToTrt.mTblAssocieDissocie.iterator(); iterator.hasNext(); ) {
					String lValueCourante = iterator.next();
					lJsonElements.put(lValueCourante);
				}

				lJSONPost.put("tblmsn", lJsonElements);
			}
			mPostRequest = lJSONPost.toString();

			bOK = true;
		} catch (Exception ex) {
		}

		return bOK;
	}

	/**
	 * Adds one reply entry to pWF's inventory and to DataManager's device list, reusing a known
	 * product with the same msn or creating one.
	 */
	private boolean litUnWFxIP(JSONObject pJSon, Product pWF) {
		boolean bOK = false;
		RelayInventory currentRelayInventory = pWF.relayInventory;

		try {
			String[] sValue = new String[1];

			Utils.getJSONValue(pJSon, "msn", sValue);
			String sMSN = sValue[0];
			Product lExistant = DataManager.getInstance().getDevice(sMSN);

			if (lExistant == null) {
				try {
					// The product class comes from the serial's first two hex digits, e.g. F2...
					// gives type 242. If this fails, the entry is skipped and true is still
					// returned.
					int iType = Integer.parseInt(sMSN.substring(0, 2), 16);
					lExistant = DataManager.getInstance().createProductWithManufacturerType(iType);
					lExistant.manufacturerData.setSN(sMSN);
				} catch (Exception ex) {
				}
			}

			if (lExistant != null) {
				if (Utils.getJSONValue(pJSon, "name", sValue)) {
					// An empty name is replaced by the product's default name, while a missing
					// name leaves the current one.
					if (sValue[0].isEmpty() == false) {
						lExistant.generalData.setName(sValue[0]);
					} else
						lExistant.generalData.setName(lExistant.getDefaultName());
				}
				if (Utils.getJSONValue(pJSon, "dialogTimeStamp", sValue)) {
					lExistant.communicationData.setLastRadioCommunication(sValue[0]);
				}
				if (Utils.getJSONValue(pJSon, "battery", sValue)) {
					try {
						int batteryVal = Integer.parseInt(sValue[0]);
						lExistant.generalData.setBatteryVoltage(batteryVal);
					} catch (NumberFormatException ex) {
					}
				}
				currentRelayInventory.add(lExistant);
				DataManager.getInstance().addProductToDevicesList(lExistant);
			}

			// False is returned only when an exception is thrown. A non-numeric battery
			// value is skipped. A false result stops the loop in litReponseGET.
			bOK = true;
		} catch (Exception ex) {
		}

		return bOK;
	}

	//=========================================================================
	@Override
	public int litReponseGET(String pReponse) {
		int codeRetour = 19;

		try {
			JSONObject json = new JSONObject(pReponse);
			String[] sValue = new String[1];

			if (!Utils.getJSONValue(json, "error", sValue)) {
				if ((mProduct.relayInventory != null)) {
					// The inventory is cleared before reading, so it holds only this reply's
					// products. When the expected array is missing, getJSONArray throws, the
					// inventory stays empty and 19 is returned.
					mProduct.relayInventory.doReset();
					// V1 lists products under "wfxpx" and V2 under "radioProducts". The loop stops
					// at the first entry litUnWFxIP fails on and keeps those read before it.
					if (!isHTTPV2) {
						JSONArray lJSRRelayIPs = json.getJSONArray("wfxpx");

						if (lJSRRelayIPs != null) {
							boolean bOk = true;
							for (int i = 0; (i < lJSRRelayIPs.length()) && (bOk); i++) {
								JSONObject lJRIInfo = (JSONObject) lJSRRelayIPs.get(i);
								bOk = litUnWFxIP(lJRIInfo, mProduct);
							}
						}
					} else {
						JSONArray lJSRRelayIPs = json.getJSONArray("radioProducts");

						if (lJSRRelayIPs != null) {
							boolean bOk = true;
							for (int i = 0; (i < lJSRRelayIPs.length()) && (bOk); i++) {
								JSONObject lJRIInfo = (JSONObject) lJSRRelayIPs.get(i);
								bOk = litUnWFxIP(lJRIInfo, mProduct);
							}
						}
					}
				}
				// 200 is returned even when relayInventory is null and nothing was read.
				codeRetour = 200;
			} else
				codeRetour = Integer.parseInt(sValue[0]);
		} catch (Exception ex) {
		}

		return codeRetour;
	}

	//=========================================================================

	@Override
	public int litReponsePOST(String pReponse) {
		// In V2 the POST reply has the same content as a GET reply and rebuilds the whole
		// inventory.
		if (isHTTPV2) {
			return litReponseGET(pReponse);
		} else {
			int codeRetour = 19;

			try {
				JSONObject json = new JSONObject(pReponse);
				String[] sValue = new String[1];

				if (!Utils.getJSONValue(json, "error", sValue)) {

					// For association, the reply's msn must equal the serial sent, else 13 is
					// returned. On a match, the device found by the last relay scan gets its
					// detected name and is added. A reply without msn returns 200 and adds
					// nothing.
					if (mToTrt.mbAssociation) {
						if (Utils.getJSONValue(json, "msn", sValue)) {
							if (sValue[0].equals(mToTrt.mTblAssocieDissocie.get(0)) == false) {
								return 13;
							} else {
								if ((mProduct.relayInventory != null) && (mProduct.relayScanStatusData != null)) {
									Product lExistant = DataManager.getInstance().getDevice(mProduct.relayScanStatusData.getDetectedMSN());

									if (lExistant != null) {
										lExistant.generalData.setName(mProduct.relayScanStatusData.getDetectedNom());
										mProduct.relayInventory.add(lExistant);
									}
								}
							}
						}
					} else {
						// For dissociation, each "wfxpx" entry must carry an msn from the sent
						// list, and each matched device is removed from the inventory. The first
						// entry with no msn or an unsent msn returns 13, and removals already made
						// are kept. Example: with A and B sent, a reply [B] removes B and gives
						// 200, while a reply [C] gives 13.
						JSONArray lJSRRelayIPs = json.getJSONArray("wfxpx");
						boolean OK = true;
						String StrToFind = "";

						if (lJSRRelayIPs != null) {
							for (int i = 0; (i < lJSRRelayIPs.length()) && (OK); i++) {
								JSONObject lJRIInfo = (JSONObject) lJSRRelayIPs.get(i);

								boolean lFound = false;
								for (Iterator<String> iterator = mToTrt.mTblAssocieDissocie.iterator(); ((iterator.hasNext()) && (lFound == false) && (OK)); ) {
									StrToFind = iterator.next();

									OK = Utils.getJSONValue(lJRIInfo, "msn", sValue);
									if (OK) {
										if (sValue[0].equals(StrToFind) == true) {
											lFound = true;
											if (mProduct.relayInventory != null) {
												Product lDevice = DataManager.getInstance().getDevice(StrToFind);
												if (lDevice != null)
													mProduct.relayInventory.remove(lDevice);
											}
										}
									}
								}

								if (lFound == false) {
									return 13;
								}
							}
						}
					}

					codeRetour = 200;
				} else
					codeRetour = Integer.parseInt(sValue[0]);
			} catch (Exception ex) {
				// Any exception, including a missing "wfxpx" array, gives 19.
				codeRetour = 19;
			}

			return codeRetour;
		}
	}
}
