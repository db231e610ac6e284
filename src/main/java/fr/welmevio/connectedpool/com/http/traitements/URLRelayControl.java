/*
 * Builds the POST body that sets each relay output line. For every line up to the product's output
 * count, ecritLigne turns the line's state in LightingStatusData into a JSON object. post gathers
 * these objects under "lines" and stores the text in mPostRequest. Replies go to the shared
 * litReponsePOSTGETRelayState parser.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLRelayControl extends BaseGestionURL {
	public URLRelayControl(Product product){super(product,false);

		// The request is flagged as non-GET, so post supplies the body.
		this.mbIsGET=false;
		mTAG="URLRelayControl";
		mCodeURL=22;
		endpoint="relaycontrol";
	}

	private JSONObject ecritLigne(int numLigne,LightingStatusData statusData){
		JSONObject ligneObj=new JSONObject();
		try {
			if (statusData.getState(numLigne) == 0) {
				ligneObj.put("action", 0);
				ligneObj.put("line", numLigne + 1);
			} else if (statusData.getState(numLigne) == 2) {
				ligneObj.put("action", 2);
				ligneObj.put("line", numLigne + 1);
				this.mPostRequest = ligneObj.toString();
			} else if (statusData.getState(numLigne) == 1) {
				ligneObj.put("action", 1);
				ligneObj.put("line", numLigne + 1);
				ligneObj.put("time", statusData.getONTime(numLigne));
				this.mPostRequest = ligneObj.toString();
			}
		}catch (Exception e){
		}
		return ligneObj;
	}

	@Override
	protected boolean post(Object objetAEcrire) {
		boolean b=true;
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject rootJsonObj = new JSONObject();
			LightingStatusData statusData = (LightingStatusData) objetAEcrire;
			// The bound comes from manufacturerData.getNbOut(), not from statusData, so statusData
			// must answer for every index below that count.
			for (int i = 0; (i < mProduct.manufacturerData.getNbOut()) && b; i++) {
				JSONObject ligneObj = ecritLigne(i,statusData);
				if(ligneObj!=null){
					jsonArray.put(ligneObj);
				}else{
					b=false;
				}
			}
			if(b) {
				rootJsonObj.put("lines", jsonArray);
				this.mPostRequest = rootJsonObj.toString();
			}
		}catch (Exception e){
			b=false;
		}
		return b;
	}

	@Override
	public int litReponsePOST(String reponse){
		return litReponsePOSTGETRelayState(reponse);
	}
}
