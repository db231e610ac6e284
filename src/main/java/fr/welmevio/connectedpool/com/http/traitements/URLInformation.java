/*
 * Reads and writes a product's identity and web-server settings through the "information"
 * endpoint. post turns either a name String or a GeneralData into the JSON body kept in
 * mPostRequest; when isHTTPV2 is set the body is smaller and "web" is a boolean. GET and POST
 * replies both go through litReponse, which copies the reply's fields into mProduct's
 * manufacturerData and generalData. It returns 200, the reply's own "error" value, 10 when product
 * data is missing, or 19 when parsing fails.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public class URLInformation extends BaseGestionURL {

	public URLInformation(Product pProduct, Boolean aGET) {
		super(pProduct, aGET);
		mTAG = "URLInformation";
		mCodeURL = 2;
		endpoint = "information";
	}

	//=========================================================================
	@Override
	protected boolean get() {
		// A GET has no body to build, so preparing it here always succeeds.
		return true;
	}

	@Override
	protected boolean post(Object pParam) {
		boolean bOK = false;
		try {
			JSONObject lJSONPost = new JSONObject();

			// A String only renames the product, while a GeneralData sends the web-server
			// settings. Any other type, or null, returns false and leaves mPostRequest as it was.
			if (pParam instanceof String) {
				lJSONPost.put("name", (String) pParam);
				mPostRequest = lJSONPost.toString();
			} else if (pParam instanceof GeneralData) {
				// Si le terminal passe en version 2 du protocole HTTP, il faudra envoyer un boolean "web" ("true" or "false")
				if (isHTTPV2) {
					// V2 expects a boolean, so a getWebSrv() of 1 sends true and any other value
					// sends false; V1 sends the integer as it is.
					lJSONPost.put("web", ((GeneralData) pParam).getWebSrv() == 1);
				} else {
					lJSONPost.put("web", ((GeneralData) pParam).getWebSrv());
				}
				lJSONPost.put("url", ((GeneralData) pParam).getWebURL());
				// gid and site are part of the V1 body only.
				if (!isHTTPV2) {
					lJSONPost.put("gid", ((GeneralData) pParam).getWebGID());
					lJSONPost.put("site", ((GeneralData) pParam).getWebSite());
				}

				mPostRequest = lJSONPost.toString();
			} else {
				return bOK;
			}
			bOK = true;
		} catch (Exception ex) {
		}
		return bOK;
	}

	private int litReponse(String pReponse) {
		// 19 is the result of any exception below, such as a non-JSON reply or a failed number
		// parse; fields written before the failure stay written.
		int codeRetour = 19;
		try {
			// All three data blocks must exist, otherwise 10 is returned without reading the
			// reply.
			if ((mProduct.generalData != null) && (mProduct.manufacturerData != null) && (mProduct.communicationData != null)) {
				String[] sValue = new String[1];

				JSONObject json = new JSONObject(pReponse);

				// A reply carrying "error" is a failure, and its code is that value parsed as an
				// int.
				if (!Utils.getJSONValue(json, "error", sValue)) {
					Utils.getJSONValue(json, "msn", sValue);
					// The reply is applied only when its msn matches the known serial or no serial
					// is known yet. A reply for another device changes nothing but still returns
					// 200.
					if (sValue[0].equals(mProduct.manufacturerData.getSN()) || mProduct.manufacturerData.getSN().isEmpty()) {
						if (Utils.getJSONValue(json, "msn", sValue)) {
							mProduct.manufacturerData.setSN(sValue[0]);
						}

						// V1 replies carry the type and output count as fields. V2 derives type,
						// outputs and inputs from the serial's first six hex digits, e.g.
						// F2040A... gives type 242, 4 outputs and 10 inputs. A serial shorter than
						// six characters throws, and the result is 19.
						if (!isHTTPV2) {
							if (Utils.getJSONValue(json, "mtype", sValue))
								mProduct.manufacturerData.setType(Integer.parseInt(sValue[0], 16));

							if (Utils.getJSONValue(json, "out", sValue))
								mProduct.manufacturerData.setNbOut(Integer.parseInt(sValue[0]));
						} else {
							// Get manufacturer type from MSN : digits 1 et 2 (hexa)
							mProduct.manufacturerData.setType(Integer.parseInt(mProduct.manufacturerData.getSN().substring(0, 2), 16));
							// Get number of outputs from MSN : digits 3 et 4 (hexa)
							mProduct.manufacturerData.setNbOut(Integer.parseInt(mProduct.manufacturerData.getSN().substring(2, 4), 16));
							// Get number of inputs from MSN : digits 5 et 6 (hexa)
							mProduct.manufacturerData.setNbIn(Integer.parseInt(mProduct.manufacturerData.getSN().substring(4, 6), 16));
						}

						// V1 has a single Wi-Fi MAC, while V2 reports the Bluetooth and Wi-Fi MACs
						// separately.
						if (!isHTTPV2) {
							if (Utils.getJSONValue(json, "macaddr", sValue)) {
								mProduct.manufacturerData.setWifiAddress(sValue[0]);
							}
						} else {
							if (Utils.getJSONValue(json, "bluetoothMacAddress", sValue)) {
								mProduct.manufacturerData.setBleAddress(sValue[0]);
							}
							if (Utils.getJSONValue(json, "wifiMacAddress", sValue)) {
								mProduct.manufacturerData.setWifiAddress(sValue[0]);
							}
						}

						if (Utils.getJSONValue(json, "vsoft", sValue)) {
							mProduct.manufacturerData.setVSoft(sValue[0]);
						}
						if (Utils.getJSONValue(json, "hard", sValue)) {
							mProduct.manufacturerData.setIHard(sValue[0]);
						}
						// Le champ "mid" n'est lu que si le type n'est ni 0xF2 (242) ni 0xFA (250)
						if ((mProduct.manufacturerData.getType() != CtesWFBL.MTYPE_WFIP_EU) && (mProduct.manufacturerData.getType() != CtesWFBL.MTYPE_WFIP_US)) {
							if (Utils.getJSONValue(json, "mid", sValue)) {
								mProduct.manufacturerData.setIDWeb(sValue[0]);
							}
						}

						if (Utils.getJSONValue(json, "name", sValue)) {
							mProduct.generalData.setName(sValue[0]);
						}
						if (Utils.getJSONValue(json, "ssid", sValue)) {
							mProduct.generalData.setSsidInstall(sValue[0]);
						}
						if (Utils.getJSONValue(json, "cdate", sValue)) {
							mProduct.generalData.setDateHeureCourante(sValue[0]);
						}
						if (Utils.getJSONValue(json, "web", sValue)) {
							// web may arrive as an integer or a boolean: "2" gives 2, "true" gives
							// 1, and any other text gives 0.
							int vSrv = 0;
							try {
								vSrv = Integer.parseInt(sValue[0]);
							} catch (NumberFormatException ex) {
								vSrv = Boolean.parseBoolean(sValue[0]) ? 1 : 0;
							}
							mProduct.generalData.setWebSrv(vSrv);
						}
						if (Utils.getJSONValue(json, "url", sValue)) {
							mProduct.generalData.setWebURL(sValue[0]);
						}
						if (!isHTTPV2) {
							if (Utils.getJSONValue(json, "gid", sValue)) {
								mProduct.generalData.setWebGID(sValue[0]);
							}
							if (Utils.getJSONValue(json, "site", sValue)) {
								mProduct.generalData.setWebSite(sValue[0]);
							}
						}

						//-- Uniquement pour le HTTP V2 --//
						if (isHTTPV2) {
							if (Utils.getJSONValue(json, "programmingType", sValue)) {
								// programmingType is dropped when the product has no
								// irrigationData.
								if(mProduct.irrigationData!=null) {
									mProduct.irrigationData.mProgrammationType = Integer.parseInt(sValue[0]);
								}
							}
						}
						//------------------------------//

						// si le paramètre "mode" est à 0 alors effacer les valeurs de "gid" et "site"
						if (Utils.getJSONValue(json, "mode", sValue)) {
							// This runs after gid and site are read, so mode 0 overrides values
							// taken from the same reply.
							if (Integer.parseInt(sValue[0]) == 0) {
								mProduct.generalData.setWebGID("");
								mProduct.generalData.setWebSite("");
							}
						}
					}

					codeRetour = 200;
				} else {
					codeRetour = Integer.parseInt(sValue[0]);
				}

			} else {
				codeRetour = 10;
			}

		} catch (Exception ex) {
		}

		return codeRetour;
	}

	//=========================================================================
	@Override
	public int litReponseGET(String pReponse) {
		// GET and POST replies share one format, so both go through litReponse.
		return litReponse(pReponse);
	}

	@Override
	public int litReponsePOST(String pReponse) {
		return litReponse(pReponse);
	}

}
