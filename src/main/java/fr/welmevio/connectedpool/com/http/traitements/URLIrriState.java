/*
 * Reads and sets the irrigation on/off state through the "irristate" endpoint; GET and POST
 * replies both go through litReponsePOSTGETIrriState.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public class URLIrriState extends BaseGestionURL {

	public URLIrriState(Product pProduct) {
		super(pProduct, false);
		mTAG = "URLIrriState";
		mCodeURL = 10;
		endpoint = "irristate";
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
			ChangeEtatIrrigation lChange = (ChangeEtatIrrigation) pParam;
			JSONObject lJSONPost = new JSONObject();
			// state is 1 when mbON is set and 0 otherwise, and raindelay is sent in both cases. A
			// parameter that is not a ChangeEtatIrrigation throws, and post returns false.
			if (lChange.mbON) {
				lJSONPost.put("state", 1);
				lJSONPost.put("raindelay", lChange.mRainDelay);

				mPostRequest = lJSONPost.toString();
			} else {
				lJSONPost.put("state", 0);
				lJSONPost.put("raindelay", lChange.mRainDelay);

				mPostRequest = lJSONPost.toString();
			}

			bOK = true;
		} catch (Exception ex) {
		}
		return bOK;
	}

	//=========================================================================
	@Override
	public int litReponseGET(String pReponse) {
		return litReponsePOSTGETIrriState(pReponse);
	}

	@Override
	public int litReponsePOST(String pReponse) {
		return litReponsePOSTGETIrriState(pReponse);
	}

}
