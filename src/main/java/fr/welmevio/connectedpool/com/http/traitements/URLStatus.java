/*
 * Handles the status endpoint. post builds a watering command in one of two shapes: a "watering"
 * object for irrigation products, or an "ag" array for agricultural ones. ackOutputsAlerts and
 * ackInputsAlerts each set the server domain and a fixed POST body, then call demandeDemarrage to
 * start the request. GET and POST replies go to handleState. litReponseLigne copies one reply
 * entry into LightingStatusData.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLStatus extends BaseGestionURL {
	public URLStatus(Product product){super(product,true);
		mTAG="URLStatus";
		mCodeURL=42;
		endpoint="status";
	}

	@Override protected boolean get(){
		return(true);
	}

	@Override
	public boolean post(Object objetAEcrire){
		boolean b=false;
		try {
			JSONObject info = (JSONObject) objetAEcrire;
			String command = info.optString("command", "");
			int rainDelay = info.optInt("rainDelay", 0);

			JSONObject rootJsonObj = new JSONObject();
			JSONObject watering = new JSONObject();
			if (mProduct.irrigationStatusData != null) {
				if (command.equals("ON")) {
					watering.put("state", 1);
				} else if (command.equals("OFF")) {
					watering.put("state", 0);
					// For irrigation, a rainDelay of 255 is sent as 0. Other values are sent
					// unchanged. A command other than ON or OFF sends an empty watering object.
					watering.put("rainDelay", (rainDelay==255)?0:rainDelay);
				}
				rootJsonObj.put("watering", watering);
				this.mPostRequest = rootJsonObj.toString();
			} else if (mProduct.isAgriculturalProduct()) {
				JSONArray agArray = new JSONArray();
				if (command.equals("ON")) {
					watering.put("rainDelay", 0);
				} else if (command.equals("OFF")) {
					// For agricultural products the mapping is reversed: a rainDelay of 0 is sent
					// as 255, and ON always sends 0. The single entry always uses index 0.
					watering.put("rainDelay", rainDelay == 0 ? 255 : rainDelay);
				}
				watering.put("index", 0);
				agArray.put(watering);
				watering = new JSONObject();
				watering.put("ag", agArray);
				this.mPostRequest = watering.toString();
			}else{
				return(b);
			}

			b=true;
		}catch (Exception e){
			b=false;
		}
		return b;
	}
	public boolean ackOutputsAlerts(Boolean bUtiliseServeur) {
		// The domain and the server flag are set before the body, so demandeDemarrage runs with
		// this request's settings.
		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur=bUtiliseServeur;
		boolean b=false;
		mbIsGET=false;
		try {
			JSONObject rootJsonObj = new JSONObject();
			JSONArray outputsAlerts = new JSONArray();
			// The body is {"outputsAlerts":[255]}.
			outputsAlerts.put(255);
			rootJsonObj.put("outputsAlerts", outputsAlerts);
			this.mPostRequest = rootJsonObj.toString();

			b=true;
		}catch (Exception e){
		}
		if(b){demandeDemarrage();}
		return b;
	}

	public boolean ackInputsAlerts(Boolean bUtiliseServeur) {
		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur=bUtiliseServeur;
		boolean b=false;
		mbIsGET=false;
		try {
			JSONObject rootJsonObj = new JSONObject();
			JSONArray inputsAlerts = new JSONArray();

			JSONObject allInputs = new JSONObject();
			// The body is {"inputsAlerts":[{"type":255,"inputs":{"255":[255]}}]}.
			allInputs.put("type", 255);
			JSONObject inputs = new JSONObject();
			JSONArray allInputsIndex = new JSONArray();
			allInputsIndex.put(255);
			inputs.put(String.valueOf(255), allInputsIndex);
			allInputs.put("inputs", inputs);
			inputsAlerts.put(allInputs);
			rootJsonObj.put("inputsAlerts", inputsAlerts);
			this.mPostRequest = rootJsonObj.toString();

			b=true;
		}catch (Exception e){
		}
		if(b){demandeDemarrage();}
		return b;
	}
	@Override public int litReponseGET(String reponse) {
		return handleState(reponse);
	}
	@Override
	public int litReponsePOST(String reponse) {
		return handleState(reponse);
	}

	/**
	 * Accepts only "index" 1 to 4, stored as 0 to 3. A state outside 0–2 becomes 0, and an origin
	 * outside 0/1 becomes 0. A missing state, origin or time defaults to 0.
	 */
	private boolean litReponseLigne(JSONObject souArray,LightingStatusData modificationStatusData){
		boolean b=false;
		try {
			String[] jsonValueStr=new String[1];
			b=Utils.getJSONValue(souArray, "index", jsonValueStr);
			if(b){
				int numLigne=Integer.parseInt(jsonValueStr[0]);
				boolean isValidLine=((numLigne>=1) && (numLigne<=4));
				if(isValidLine){
					numLigne--;
					int jsonState;
					int origin;
					int ontime;

					if(Utils.getJSONValue(souArray, "state", jsonValueStr)){
						jsonState=Integer.parseInt(jsonValueStr[0]);
						if((jsonState!=0) && (jsonState!=1) && (jsonState!=2)){jsonState=0;}
					}else{
						jsonState=0;
					}

					if(Utils.getJSONValue(souArray, "origin", jsonValueStr)){
						origin=Integer.parseInt(jsonValueStr[0]);
						if((origin!=0) && (origin!=1)){origin=0;}
					}else{
						origin=0;
					}

					if(Utils.getJSONValue(souArray, "time", jsonValueStr)){
						ontime=Integer.parseInt(jsonValueStr[0]);
					}else{
						ontime=0;
					}
					modificationStatusData.setState(numLigne,jsonState,origin,ontime);
				}else{
					b=false;
				}
			}
		}catch (Exception e){
			b=false;
		}
		return b;
	}
}
