/*
 * Sends manual irrigation commands as a POST to the "irricontrol" endpoint. post turns a
 * CommandeManuelleIrrigation into a JSON body whose fields depend on mAction. The reply is read by
 * litReponsePOSTGETIrriState, the same parser URLIrriState uses.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONObject;

public class URLIrriControl extends BaseGestionURL {

	public URLIrriControl(Product pProduct) {
		super(pProduct, false);
		mbIsGET = false;
		mTAG = "URLIrriControl";
		mCodeURL = 11;
		endpoint = "irricontrol";
	}

	//=========================================================================
	@Override
	protected boolean post(Object pParam) {
		boolean bOK = false;
		try {
			CommandeManuelleIrrigation lCmdIrriControl = (CommandeManuelleIrrigation) pParam;
			JSONObject lJSONPost = new JSONObject();
			// Fields per action: 0 sends none, 1 sends time, 2 sends time and station, 3 sends
			// program, and 4 sends station. Any other action returns false and leaves mPostRequest
			// unchanged, and a parameter of another type throws and gives false.
			if (lCmdIrriControl.mAction == 1) {
				lJSONPost.put("action", 1);
				// mDuree is split by 60 into a two-digit HH:MM text, e.g. 90 gives 01:30 and 5
				// gives 00:05.
				lJSONPost.put("time", String.format(Locale.FRANCE, "%02d:%02d", lCmdIrriControl.mDuree / 60, lCmdIrriControl.mDuree % 60));

				mPostRequest = lJSONPost.toString();
			} else if (lCmdIrriControl.mAction == 2) {
				lJSONPost.put("action", 2);
				lJSONPost.put("time", String.format(Locale.FRANCE, "%02d:%02d", lCmdIrriControl.mDuree / 60, lCmdIrriControl.mDuree % 60));
				lJSONPost.put("station", lCmdIrriControl.mStation);

				mPostRequest = lJSONPost.toString();
			} else if (lCmdIrriControl.mAction == 3) {
				lJSONPost.put("action", 3);
				lJSONPost.put("program", lCmdIrriControl.mProgramme);

				mPostRequest = lJSONPost.toString();
			} else if (lCmdIrriControl.mAction == 0) {
				lJSONPost.put("action", 0);

				mPostRequest = lJSONPost.toString();
			} else if (lCmdIrriControl.mAction == 4) {
				lJSONPost.put("action", 4);
				lJSONPost.put("station", lCmdIrriControl.mStation);

				mPostRequest = lJSONPost.toString();
			} else {
				return bOK;
			}

			bOK = true;
		} catch (Exception ex) {
		}
		return bOK;
	}

	//=========================================================================
	@Override
	public int litReponsePOST(String pReponse) {
		return litReponsePOSTGETIrriState(pReponse);
	}

}
