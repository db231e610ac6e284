/*
 * Requests instant input values. getInputInstantValue asks for one input and getInputsInstantValue
 * asks for all of them. Each sets the server domain, writes a POST body of input indexes into
 * mPostRequest, and starts the request with demandeDemarrage. The reply stores each input's
 * "current" raw value in mProduct.inputsData.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLValues extends BaseGestionURL {
	public URLValues(Product product){super(product,true);
		mTAG="URLValues";
		mCodeURL=44;
		endpoint="values";
	}
	public boolean getInputInstantValue(Boolean bUtiliseServeur, int indexInput) {
		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur=bUtiliseServeur;
		boolean b=false;
		mbIsGET=false;
		try {
			JSONObject rootJsonObj = new JSONObject();
			JSONArray inputs = new JSONArray();
			// The body is {"inputs":[indexInput]}. The index is sent without a range check.
			inputs.put(indexInput);
			rootJsonObj.put("inputs", inputs);
			this.mPostRequest = rootJsonObj.toString();

			b=true;
		}catch (Exception e){
		}
		if(b){demandeDemarrage();}
		return b;
	}
	public boolean getInputsInstantValue(Boolean bUtiliseServeur) {
		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur=bUtiliseServeur;
		boolean b=false;
		mbIsGET=false;
		try {
			JSONObject rootJsonObj = new JSONObject();
			JSONArray inputs = new JSONArray();
			// Lists indexes 0 to getNbIn()-1. For example, 3 inputs give {"inputs":[0,1,2]}.
			for(int index = 0; index<mProduct.manufacturerData.getNbIn(); index++){
				inputs.put(index);
			}

			rootJsonObj.put("inputs", inputs);
			this.mPostRequest = rootJsonObj.toString();

			b=true;
		}catch (Exception e){
		}
		if(b){demandeDemarrage();}
		return b;
	}
	@Override protected boolean get(){
		return(true);
	}
	/**
	 * post builds no body and reports success.
	 */
	@Override
	protected boolean post(Object objetAEcrire){
		return(true);
	}

	private int litReponse(String reponse){
		int reponseServeur=19;
		try {
		JSONObject rootJSONObject = new JSONObject(reponse);
		String[] jsonValueStr = new String[1];

		if (!Utils.getJSONValue(rootJSONObject, "error", jsonValueStr)) {

						if(mProduct.inputsData!=null){
							JSONArray inputsJSONArray = rootJSONObject.getJSONArray("inputs");
							// Entries that are not objects are skipped. A missing "input" or
							// "current" defaults to -1, and those entries are skipped. So are
							// indexes beyond mInputs.
							for (int index = 0; index < inputsJSONArray.length(); index++) {
								JSONObject inputJSONObj = inputsJSONArray.optJSONObject(index);
								if (inputJSONObj != null) {
									int inputIdex = inputJSONObj.optInt("input", -1);
									int value = inputJSONObj.optInt("current", -1);
									if((value>=0)&&(inputIdex>=0)&&(inputIdex<mProduct.inputsData.mInputs.length)){
										mProduct.inputsData.mInputs[inputIdex].setCurrentRawValue(value);
									}
								}
							}
						}
						// 200 is returned even when inputsData is null and nothing is stored.
						reponseServeur=200;
		} else {
			reponseServeur = Integer.parseInt(jsonValueStr[0]);
		}
		}catch (Exception e){
		// Any parse failure, including a missing "inputs" array or a non-numeric "error", yields
		// 19.
		reponseServeur=19;
	}
		return(reponseServeur);
	}

	@Override public int litReponseGET(String reponse) {
		return litReponse(reponse);
	}
	@Override
	public int litReponsePOST(String reponse){
		return litReponse(reponse);
	}

}
