/*
 * Sends and reads the relay lines' programming: name, random flag and time slots. post serializes
 * every line of LightingData under "lines". litReponse parses a GET or POST reply back into
 * mProduct.lightingData.mLines through litUneLigne and litSlot. The reply becomes a status number:
 * 200 on success, the server's "error" value, 10 when the product has no lighting data, and 19
 * otherwise.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLRelaycfg extends BaseGestionURL {
	public URLRelaycfg(Product product,Boolean bUtiliseServeur){super(product,bUtiliseServeur);
		mTAG="URLRelaycfg";
		mCodeURL=20;
		endpoint="relaycfg";
	}
	@Override protected boolean get(){
		return(true);
	}

	/**
	 * Returns null on any exception, which makes post stop and fail. "n" is the 1-based line
	 * number.
	 */
	private JSONObject ecritLigne(int numLigne,RelayLine ligne){
		JSONObject ligneObj=null;
		try {
			ligneObj = new JSONObject();
			ligneObj.put("n", numLigne + 1);
			ligneObj.put("name", ligne.getName());

			if(ligne.isRandom()){
				ligneObj.put("rand", 1);
			}else{
				ligneObj.put("rand", 0);
			}

			JSONArray slotsJSONArray = new JSONArray();
			for (int i = 0; i < ligne.mSlots.length; i++) {
				int[] hours = new int[1];
				int[] minute= new int[1];
				ligne.mSlots[i].getTime(hours,minute);
				// Each slot is written as "hours|minutes|dayMask", for example 7, 30 and 62 give
				// "7|30|62". litSlot reads this same format back.
				slotsJSONArray.put(String.format(Locale.FRANCE, "%d|%d|%d", hours[0],minute[0], ligne.mSlots[i].getDays()));
			}
			ligneObj.put("slots", slotsJSONArray);
		}catch (Exception e){
			ligneObj=null;
		}
		return ligneObj;
	}

	@Override
	protected boolean post(Object objetAEcrire) {
		boolean b=true;
		try {
			LightingData lightingData = (LightingData) objetAEcrire;
			JSONArray linesJSONArray = new JSONArray();
			JSONObject rootJsonObj = new JSONObject();
			// The loop stops at the first line that fails to serialize. In that case mPostRequest
			// is left unchanged and false is returned.
			for (int iNumLigne = 0; (iNumLigne < lightingData.mLines.length) && b; iNumLigne++) {
				JSONObject ligneObj = ecritLigne(iNumLigne,lightingData.mLines[iNumLigne]);
				if(ligneObj!=null){
					linesJSONArray.put(ligneObj);
				}else{
					b=false;
				}
			}
			if(b) {
				rootJsonObj.put("lines", linesJSONArray);
				this.mPostRequest = rootJsonObj.toString();
			}
		}catch (Exception e){
			b=false;
		}
		return b;
	}

	/**
	 * Splits on the first two '|' characters. For "7|30|62" this gives hh=7, mn=30 and mask=62. A
	 * missing separator or a non-numeric part returns false. The slot is changed only after all
	 * three parts have parsed.
	 */
	private boolean litSlot(String chaineSlot,RelaySlot slot){
		boolean b=false;
		try {
			int separatorPos;
			separatorPos=chaineSlot.indexOf('|');
			if(separatorPos!=-1){
				int hh=Integer.parseInt(chaineSlot.substring(0,separatorPos));
				int minuteStart=separatorPos+1;
				separatorPos=chaineSlot.indexOf('|',minuteStart);
				if(separatorPos!=-1){
					int mn=Integer.parseInt(chaineSlot.substring(minuteStart,separatorPos));
					int dayMaskLPD=Integer.parseInt(chaineSlot.substring(separatorPos+1));
					slot.setTime(hh,mn);
					slot.setDays(dayMaskLPD);
					b=true;
				}
			}
		}catch (Exception e){
			b=false;
		}
		return b;
	}

	/**
	 * Writes one reply line straight into the product's RelayLine array. The 1-based "n" is
	 * shifted to an index, and a value outside the array rejects the line. Fields already set stay
	 * changed if a later slot fails.
	 */
	private boolean litUneLigne(JSONObject ligneJSONObj,RelayLine[] modificationLines){
		boolean b=true;
		try {
			String[] jsonValueStr = new String[1];
			b = Utils.getJSONValue(ligneJSONObj, "n", jsonValueStr);
			if (b) {
				int numLigne=Integer.parseInt(jsonValueStr[0]);
				numLigne--;
				if((numLigne<0)||(numLigne>=modificationLines.length)){
					return(false);
				}
				RelayLine ligneConfig = modificationLines[numLigne];
				if (Utils.getJSONValue(ligneJSONObj, "name", jsonValueStr)) {
					// An empty name is ignored, so the stored name is kept.
					if(!jsonValueStr[0].equals("")) ligneConfig.setName(jsonValueStr[0]);
				}
				if (Utils.getJSONValue(ligneJSONObj, "rand", jsonValueStr)) {
					// Only 1 turns random on. Any other number turns it off.
					int isRand=Integer.parseInt(jsonValueStr[0]);
					if(isRand==1){
						ligneConfig.setRandom(true);
					}else{
						ligneConfig.setRandom(false);
					}
				}

				JSONArray jsonArray;
				// A missing "slots" key throws in org.json and fails the line. More slots than
				// mSlots holds fails it through the out-of-range index.
				jsonArray = ligneJSONObj.getJSONArray("slots");
				if (jsonArray != null) {
					int slot = 0;
					while (slot < jsonArray.length() && b) {
						b = litSlot((String) jsonArray.get(slot), ligneConfig.mSlots[slot]);
						slot++;
					}
				}
				if(b){
					ligneConfig.copyProgramingFieldsTo(modificationLines[numLigne]);
				}
			}
		}catch (Exception e){
			b=false;
		}
		return b;
	}

	private int litReponse(String reponse){
		// 19 is kept for a JSON parse failure, a failed line, or any exception.
		int rep=19;
		try {
			JSONObject rootJSONObject = new JSONObject(reponse);
			String[] jsonValueStr = new String[1];
			boolean b = true;
			if (!Utils.getJSONValue(rootJSONObject, "error", jsonValueStr)) {
				if(mProduct.lightingData!=null){
					JSONArray jsonArray;
					jsonArray = rootJSONObject.getJSONArray("lines");
					if (jsonArray != null) {
						int numLigne = 0;
						// Stops at the first line that fails to parse. Earlier lines stay applied.
						while (numLigne < jsonArray.length() && b) {
							b = litUneLigne((JSONObject) jsonArray.get(numLigne), mProduct.lightingData.mLines);
							numLigne++;
						}
					}
					if (b) {
						rep = 200;
					}
				}else{
					rep=10;
				}
			} else {
				// When "error" is present, its value is returned as the result code.
				rep = Integer.parseInt(jsonValueStr[0]);
			}
		}catch (Exception e){
		}
		return rep;
	}

	@Override
	public int litReponseGET(String reponse) {
		return litReponse(reponse);
	}

	@Override
	public int litReponsePOST(String reponse) {
		return litReponse(reponse);
	}
}
