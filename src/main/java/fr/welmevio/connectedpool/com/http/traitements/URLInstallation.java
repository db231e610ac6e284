/*
 * Drives the Wi-Fi installation exchange on the "installation" endpoint. litWFEnInstallation
 * issues a GET. installeEnAP and installeEnClient first build a POST body through post, then call
 * demandeDemarrage to start the request, so mbIsGET and mPostRequest must be set before that call.
 * litReponseGET copies device identity and web settings into mProduct, collects the scanned Wi-Fi
 * hotspots into installationData and sets a fixed IP address. litReponsePOST only checks for an
 * "error" field.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLInstallation extends BaseGestionURL {

	public URLInstallation(Product pProduct, Boolean aGET) {
		super(pProduct, aGET);
		mTAG = "URLInformation";
		mCodeURL = 3;
		endpoint = "installation";
	}

	/**
	 * get() in this class returns true, so this starts the GET and returns true.
	 */
	public boolean litWFEnInstallation() {
		boolean bOK = true;
		mbIsGET = true;

		if (get()) {
			demandeDemarrage();
		} else {
			bOK = false;
		}

		return bOK;
	}

	public boolean installeEnAP(InstalleWFEnAP pInstAP) {
		boolean bOK = false;
		mbIsGET = false;

		// The request starts only when the body was built; otherwise nothing is sent and false is
		// returned.
		if (post(pInstAP)) {
			demandeDemarrage();
			bOK = true;
		}

		return bOK;
	}

	public boolean installeEnClient(InstalleWFEnClient pInstaClient) {
		boolean bOK = false;
		mbIsGET = false;

		if (post(pInstaClient)) {
			demandeDemarrage();
			bOK = true;
		}

		return bOK;
	}

	//=========================================================================################
	@Override
	protected boolean get() {
		return true;
	}

	@Override
	protected boolean post(Object pReq) {
		boolean bOK = false;
		try {
			// Mode 0 carries the access-point settings (name, SSID, channel, security, password),
			// and mode 2 carries the client settings (name, SSID, password). A null pReq throws
			// here and gives false.
			if (pReq.getClass().equals(InstalleWFEnAP.class)) {
				InstalleWFEnAP lAP = (InstalleWFEnAP) pReq;
				JSONObject lJSONPost = new JSONObject();
				lJSONPost.put("mode", 0);
				lJSONPost.put("name", lAP.mNom);
				lJSONPost.put("ssid", lAP.mSSID);
				lJSONPost.put("canal", lAP.mCanal);
				lJSONPost.put("security", lAP.mSecurite);
				lJSONPost.put("pwd", lAP.mPWD);

				mPostRequest = lJSONPost.toString();
			} else if (pReq.getClass().equals(InstalleWFEnClient.class)) {
				InstalleWFEnClient lAP = (InstalleWFEnClient) pReq;
				JSONObject lJSONPost = new JSONObject();
				lJSONPost.put("mode", 2);

				lJSONPost.put("name", lAP.mName);
				lJSONPost.put("ssid", lAP.mSSIDName);
				lJSONPost.put("pwd", lAP.mPWD);

				mPostRequest = lJSONPost.toString();
			}

			bOK = true;
		} catch (Exception ex) {
		}

		return bOK;
	}

	
	/**
	 * Fills pHotSpot from the "ht" string, which holds five comma-separated fields: SSID, MAC
	 * address, RSSI, channel and a security bitmask. It returns false when "ht" is missing, a
	 * number does not parse or the SSID is empty, and the caller then drops that entry.
	 */
	private boolean litHotSpot(JSONObject pJSon, Hotspot pHotSpot) {
		boolean bOK = false;
		try {
			String[] sValue = new String[1];
			boolean bTrouve = Utils.getJSONValue(pJSon, "ht", sValue);
			if (bTrouve) {
				String[] sDecoup = sValue[0].split(",");
				if (sDecoup.length == 5) {
					pHotSpot.mSSID = sDecoup[0];
					pHotSpot.mAdresseMAC = sDecoup[1];
					pHotSpot.mRSSI = Integer.parseInt(sDecoup[2]);
					pHotSpot.mCanal = Integer.parseInt(sDecoup[3]);
					int iSecurite = Integer.parseInt(sDecoup[4]);

					// Only the first matching bit, tested in the order 0x80, 0x40, 0x10, 0x20,
					// 0x08, 0x04, 0x02, is appended to mSecurite. For example, 0x50 has both 0x40
					// and 0x10 set and yields WPA alone; a mask with none of these bits adds
					// nothing.
					if ((iSecurite & 0x80) == 0x80) {
						pHotSpot.mSecurite = pHotSpot.mSecurite + "WEP";
					} else if ((iSecurite & 0x40) == 0x40) {
						pHotSpot.mSecurite = pHotSpot.mSecurite + "WPA";
					} else if ((iSecurite & 0x10) == 0x10) {
						pHotSpot.mSecurite = pHotSpot.mSecurite + "WPA2";
					} else if ((iSecurite & 0x20) == 0x20) {
						pHotSpot.mSecurite = pHotSpot.mSecurite + "TKIP";
					} else if ((iSecurite & 0x08) == 0x08) {
						pHotSpot.mSecurite = pHotSpot.mSecurite + "CCMP";
					} else if ((iSecurite & 0x04) == 0x04) {
						pHotSpot.mSecurite = pHotSpot.mSecurite + "NONE";
					} else if ((iSecurite & 0x02) == 0x02) {
						pHotSpot.mSecurite = pHotSpot.mSecurite + "ALL";
					}

					if ((pHotSpot.mSSID == null) || (pHotSpot.mSSID.isEmpty())) {
						return bOK;
					}
				}
			}
			bOK = bTrouve;
		} catch (Exception ex) {
		}

		return bOK;
	}

	@Override
	public int litReponseGET(String pReponse) {
		int codeRetour = 19;
		// Only installationData is checked here, and 10 means it is missing.
		if ((mProduct.installationData != null)) {
			try {

				JSONObject json = new JSONObject(pReponse);
				String[] sValue = new String[1];

				if (!Utils.getJSONValue(json, "error", sValue)) {

					if (Utils.getJSONValue(json, "mtype", sValue)) {
						mProduct.manufacturerData.setType(Integer.parseInt(sValue[0], 16));
					}

					if (Utils.getJSONValue(json, "msn", sValue)) {
						mProduct.manufacturerData.setSN(sValue[0]);
					}

					if (Utils.getJSONValue(json, "macaddr", sValue)) {
						mProduct.manufacturerData.setWifiAddress(sValue[0]);
					}

					if (Utils.getJSONValue(json, "name", sValue)) {
						mProduct.generalData.setName(sValue[0]);
					}

					if (Utils.getJSONValue(json, "mid", sValue)) {
						mProduct.manufacturerData.setIDWeb(sValue[0]);
					}

					if (Utils.getJSONValue(json, "hard", sValue)) {
						mProduct.manufacturerData.setIHard(sValue[0]);
					}

					if (Utils.getJSONValue(json, "vsoft", sValue)) {
						mProduct.manufacturerData.setVSoft(sValue[0]);
					}

					if (Utils.getJSONValue(json, "ssid", sValue)) {
						mProduct.generalData.setSsidInstall(sValue[0]);
					}

					// Here web must be an integer; a boolean text throws, and the reply ends as
					// 19.
					if (Utils.getJSONValue(json, "web", sValue))
						mProduct.generalData.setWebSrv(Integer.parseInt(sValue[0]));

					if (Utils.getJSONValue(json, "url", sValue))
						mProduct.generalData.setWebURL(sValue[0]);

					if (!isHTTPV2) {
						if (Utils.getJSONValue(json, "gid", sValue)) {
							mProduct.generalData.setWebGID(sValue[0]);
						}

						if (Utils.getJSONValue(json, "site", sValue)) {
							mProduct.generalData.setWebSite(sValue[0]);
						}
					}

					// si le paramètre "mode" est à 0 alors effacer les valeurs de "gid" et "site"
					if (Utils.getJSONValue(json, "mode", sValue)) {
						if (Integer.parseInt(sValue[0]) == 0) {
							mProduct.generalData.setWebGID("");
							mProduct.generalData.setWebSite("");
						}
					}

					// getJSONArray throws when "hotspots" is absent, so such a reply returns 19
					// even though the fields above are already written.
					JSONArray lJSArrayInfo = json.getJSONArray("hotspots");
					if (lJSArrayInfo != null) {
						// Each element must be a JSON object, or the cast throws. Hotspots are
						// appended, and listeHotSpots is not cleared here.
						for (int i = 0; i < lJSArrayInfo.length(); i++) {
							JSONObject lJRIInfo = (JSONObject) lJSArrayInfo.get(i);
							Hotspot lHotspot = new Hotspot();
							if (litHotSpot(lJRIInfo, lHotspot) == true) {
								mProduct.installationData.listeHotSpots.add(lHotspot);
							}
						}
					}
					mProduct.communicationData.setIPAddress("192.168.240.1");

					codeRetour = 200;
				} else
					codeRetour = Integer.parseInt(sValue[0]);
			} catch (Exception ex) {
			}
		} else {
			codeRetour = 10;
		}

		return codeRetour;
	}

	@Override
	public int litReponsePOST(String pReponse) {
		// Only the presence of "error" matters: without it the POST succeeded and 200 is returned,
		// with it the value is the code, and an unparsable reply gives 19.
		int codeRetour = 19;
		try {
			String[] sValue = new String[1];
			JSONObject json = new JSONObject(pReponse);

			if (!Utils.getJSONValue(json, "error", sValue)) {
				codeRetour = 200;
			} else
				codeRetour = Integer.parseInt(sValue[0]);
		} catch (Exception ex) {
		}

		return codeRetour;
	}

}
