/*
 * Turns a manual command from the app into the JSON body posted to the manual endpoint. post()
 * acts on the first kind of product data present, checked in the order irrigation, lighting, pool,
 * agricultural. It maps a "command" string plus optional fields onto that product's action codes
 * under "watering", "relay", "pool" or "ag". For lighting, a full LightingStatusData may be passed
 * instead of a command; only outputs whose state or ON time differ from the product's current
 * status are then sent, each built by ecritLigne. Replies for lighting products count as 200, and
 * others go to handleState.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLManual extends BaseGestionURL
{
	public URLManual(final Product pProduct)
	{
		// Always posted: GET is switched off, and the second super() argument is fixed to true.
		super(pProduct,true);
		mbIsGET = false;
		mTAG =  "URLManual";
		mCodeURL = 43;
		endpoint = "manual";
	}

	//-------------------------------------------------------------------------
	// Création du message POST
	//-------------------------------------------------------------------------

	@Override
	public boolean post(final Object pObject)
	{
		JSONArray lArray;
		JSONObject lRelay;

		// Irrigation
		if (mProduct.irrigationStatusData!=null)
		{
			try
			{
				// A pObject that is not a JSONObject lands in the catch and returns false; missing
				// fields default to "" or 0.
				final JSONObject lJsonObject = (JSONObject)pObject;

				final String lCommande = lJsonObject.optString("command","");
				final int lDuree = lJsonObject.optInt("duration",0);
				final int lIndexStation = lJsonObject.optInt("outputIndex",0);
				final int lIndexProgramme = lJsonObject.optInt("programIndex",0);
				final int lRainDelay = lJsonObject.optInt("rainDelay",0);
				final int lOnDuration = lJsonObject.optInt("onDuration",0);
				final int lOffDuration = lJsonObject.optInt("offDuration",0);


				final JSONObject lObject = new JSONObject();
				final JSONObject watering = new JSONObject();	

				//	commande postman AllValve
				if (lCommande.equals("TestAllValves"))
				{
					// Durations here are minutes formatted HH:MM, e.g. 90 gives "01:30".
					watering.put("action",1);
					watering.put("time",String.format(Locale.FRANCE,"%02d:%02d",lDuree/60,lDuree%60));
				}

				// commande Manual Valves
				else if (lCommande.equals("ManualValve"))
				{
					watering.put("action",2);
					watering.put("time",String.format(Locale.FRANCE,"%02d:%02d",lDuree/60,lDuree%60));
					// The station is sent 1-based.
					watering.put("station",lIndexStation+1);
				}
				// commande Manual Program
				else if (lCommande.equals("ManualProgram"))
				{
					watering.put("action",4);
					// The program is sent one lower than given, e.g. programIndex 1 becomes 0.
					watering.put("program",lIndexProgramme-1);
				}
				// commande Manual Stop
				else if (lCommande.equals("ManualStop"))
				{
					watering.put("action",0);
				}

				// An unknown command still posts an empty watering object and returns true.
				lObject.put("watering",watering);
				mPostRequest = lObject.toString();
				return true;
			} catch(Exception e) {}
			return false;
		}

		// Eclairage
		else if (mProduct.lightingStatusData!=null)
		{
			// Commande manuelle au format JSON
			try
			{
				// If pObject is not a JSONObject the cast throws, and the catch below handles it
				// as a full LightingStatusData instead.
				final JSONObject lJsonObject = (JSONObject)pObject;
				final String lCommande = lJsonObject.optString("command","");
				final JSONObject lObject = new JSONObject();
				final JSONObject lLigne = new JSONObject();
				lArray = new JSONArray();

				if (lCommande.equals("manualOn"))
				{
					final int lIndex = lJsonObject.optInt("outputIndex",0);
					// Duration arrives in seconds and is sent as HH:MM: 5400 s gives 90 min, so
					// "01:30"; anything under a minute gives 0, and then no "time" key is sent.
					final int lDuree = lJsonObject.optInt("duration",0)/60;

					lLigne.put("index",lIndex);
					if (lDuree > 0) lLigne.put("time",String.format("%02d:%02d",lDuree/60,lDuree%60));
					lLigne.put("action",3);
				}
				else if (lCommande.equals("stopManualCommand"))
				{
					lLigne.put("index",lJsonObject.optInt("outputIndex",0));
					lLigne.put("action",0);
				}
				else if (lCommande.equals("colorChange"))
				{
					lLigne.put("index",lJsonObject.optInt("outputIndex",0));
					lLigne.put("action",4);
				}

				// The line is posted even for an unrecognised command, then holding no keys.
				lArray.put(lLigne);
				lObject.put("relay",lArray);
				mPostRequest = lObject.toString();
			}
			// Sinon, état d'éclairage complet à comparer avec l'état courant
			catch(Exception e)
			{
				final LightingStatusData lData;
				try
				{
					lData = (LightingStatusData)pObject;
				}
				catch(Exception e1)
				{
					return false;
				}

				try
				{
					lArray = new JSONArray();
					final JSONObject lObject = new JSONObject();

					// Only outputs whose state or ON time differ from the current lighting status
					// are written.
					for (int i=0;i<mProduct.manufacturerData.getNbOut();i++)
						if ((mProduct.lightingStatusData.getState(i) != lData.getState(i))||
								(mProduct.lightingStatusData.getONTime(i) != lData.getONTime(i)))
						{
							lRelay = ecritLigne(i,lData);
							if (lRelay!=null) lArray.put(lRelay);
						}

					// With no differences mPostRequest is left unchanged, yet the method still
					// returns true.
					if (lArray.length() > 0)
					{
						lObject.put("relay",lArray);
						mPostRequest = lObject.toString();
					}
				} catch(Exception e1) {}
			}
			return true;
		}

		// Piscine
		else if (mProduct.poolProgramming!=null)
		{
			final JSONObject lJsonObject = (JSONObject)pObject;
			try
			{
				final JSONObject lObject = new JSONObject();
				final JSONArray lPool = new JSONArray();
				JSONObject lObjectPump = new JSONObject();

				final String lCommande = lJsonObject.optString("command", "");
				final Boolean lForcesFiltering = lJsonObject.optBoolean("forcesFiltering", false);
				// The extra filtering time defaults to 600 and is used only by a forced manualOn.
				final int lAdditionalFilteringDuration = lJsonObject.optInt("additionalFilteringDuration",600);

				//commande postman Manual On
				// {"pool":[{"index":0,"manualDuration":6600,"action":2},{"index":2,"manualDuration":6000,"action":7}]}
				if (lCommande.equals("manualOn"))
				{
					// Forced filtering sends two entries: the pump (index 0, action 2) for
					// duration plus the extra time, and the chosen output (action 7) for the
					// duration alone; 6000 with the default 600 gives 6600 and 6000.
					if (lForcesFiltering)
					{
						lObjectPump = new JSONObject();
						final JSONObject lObjectPomp = new JSONObject();

						final Integer lDuration = lJsonObject.optInt("duration");

						lObjectPump.put("index",0);// pompe
						lObjectPump.put("manualDuration",(lDuration + lAdditionalFilteringDuration) );
						lObjectPump.put("action",2);

						lObjectPomp.put("index",lJsonObject.optInt("outputIndex",0));
						lObjectPomp.put("manualDuration",lDuration);
						lObjectPomp.put("action",7);

						lPool.put(lObjectPump);
						lPool.put(lObjectPomp);

					}
					else
					{
						final int lIndex = lJsonObject.optInt("outputIndex",0);
						final int lDuree = lJsonObject.optInt("duration",0);

						// Speed is sent only for a variable-speed pump, and only when the request
						// carries it.
						if (mProduct.usesVariableSpeedPump() && (lJsonObject.has("speed") ))
						{
							int speed = 2;
							speed = lJsonObject.optInt("speed",speed);
							lObjectPump.put("speed",speed);
						}
						lObjectPump.put("index",lIndex);
						// A zero duration omits manualDuration.
						if (lDuree > 0) lObjectPump.put("manualDuration",lDuree);
						lObjectPump.put("action",2);
					}
				}
				//commande postman Boost = ManualON
				// { "pool": { "index":1, "time":"10:00", "action":3 } }
				else if (lCommande.equals("boost"))
				{
					final int lIndex = lJsonObject.optInt("outputIndex", 0);
					final int lDuration = lJsonObject.optInt("boostDuration", 0);

					// Boost duration comes in seconds and goes out as HH:MM: 36000 s gives 600
					// min, so "10:00".
					final int lDure = lDuration / 60;
					if (mProduct.usesVariableSpeedPump() && (lJsonObject.has("speed") )){
						int lSpeed = 2;
						lSpeed = lJsonObject.optInt("speed",lSpeed);
						lObjectPump.put("speed",lSpeed);
					}
					lObjectPump.put("index",lIndex);
					lObjectPump.put("time",String.format("%02d:%02d",(lDure/60),(lDure%60)));
					lObjectPump.put("action",3);
				}
				//commande postman stop stopManualCommand
				// { "pool":{"index":0,"action":1} }
				else if (lCommande.equals("stopManualCommand"))
				{
					final int lIndex = lJsonObject.optInt("outputIndex", 0);

					lObjectPump.put("index",lIndex);
					lObjectPump.put("action",1);
				}
				//comande postman AskPompePause
				//	{ "pool": { "index": 0, "manualDuration": 2, "action": 5 } }
				else if (lCommande.equals("pause"))
				{
					final int lIndex = lJsonObject.optInt("outputIndex", 0);
					final int lPause = lJsonObject.optInt("pauseDurationInDays", 0);

					lObjectPump.put("index",lIndex);
					// For a pause, manualDuration carries the number of days.
					lObjectPump.put("manualDuration", lPause);
					lObjectPump.put("action",5);
				}
				// comande postman changeColor
				// { "pool": { "index":2, "action":4 } }
				else if (lCommande.equals("colorChange"))
				{
					final int lIndex = lJsonObject.optInt("outputIndex", 0);

					lObjectPump.put("index",lIndex);
					lObjectPump.put("action",4);
				}
				// changement de couleurs CCEI
				else if (lCommande.equals("colorChangeCCEI"))
				{
					final int lIndex = lJsonObject.optInt("outputIndex", 0);

					lObjectPump.put("index", lIndex);
					lObjectPump.put("action",9);

					if (lJsonObject.has("mode")) {
						final int lMode = lJsonObject.optInt("mode", 2);
						// The mode is packed from bit 16 up over the fixed low value 0x60: mode 2
						// gives 0x60 | 0x20000 = 0x20060.
						lObjectPump.put("manualDuration",0x60 | (lMode<<16));
					}

					if (mProduct.usesVariableSpeedPump() && (lJsonObject.has("speed") )){
						int lSpeed = 2;
						lSpeed = lJsonObject.optInt("speed",lSpeed);
						lObjectPump.put("speed",lSpeed);
					}
				}

				// changement de couleurs Seamaid
				else if (lCommande.equals("colorChangeSeamaid"))
				{
					final int lIndex = lJsonObject.optInt("outputIndex", 0);

					lObjectPump.put("index", lIndex);
					lObjectPump.put("action",10);

					if (lJsonObject.has("mode")) {
						final int lMode = lJsonObject.optInt("mode", 2);
						// Here the mode goes in the top byte: mode 2 gives 2<<24 = 0x2000000.
						lObjectPump.put("manualDuration",lMode<<24);
					}

					if (mProduct.usesVariableSpeedPump() && (lJsonObject.has("speed") )) {
						int lSpeed = 2;
						lSpeed = lJsonObject.optInt("speed", lSpeed);
						lObjectPump.put("speed", lSpeed);
					}
				}

				// With forcesFiltering set, the pool array is sent whatever the command; otherwise
				// the single object is sent, which is empty for an unknown command.
				if (lForcesFiltering)
				{
					lObject.put("pool",lPool);
				}
				else
				{
					lObject.put("pool",lObjectPump);
				}
				mPostRequest = lObject.toString();
			} catch(JSONException e)
			{
				// Only JSON errors are caught in this branch.
				return false;
			}
			return true;
		}

		// Agricole
		else if (mProduct.agriculturalData!=null)
		{
			try
			{
				final JSONObject lJsonObject = (JSONObject)pObject;

				final String lCommande = lJsonObject.optString("command", "");
				final int lDuree = lJsonObject.optInt("duration",0);
				final int lIndexStation = lJsonObject.optInt("outputIndex",0);
				final int lOnDuration = lJsonObject.optInt("onDuration",0);
				final int lOffDuration = lJsonObject.optInt("offDuration",0);


				final JSONObject lObject = new JSONObject();
				final JSONObject watering = new JSONObject();	

				// commande Manual Valve
				if (lCommande.equals("ManualValve"))
				{
					// Duration in minutes is sent as HH:MM; the index stays 0-based, and the
					// on/off durations are passed through as given.
					watering.put("action",2);
					watering.put("time",String.format(Locale.FRANCE,"%02d:%02d",lDuree/60,lDuree%60));
					watering.put("index",lIndexStation);
					watering.put("on",lOnDuration);
					watering.put("off",lOffDuration);
				}

				// commande Manual Stop
				if (lCommande.equals("ManualStop"))
				{
					watering.put("action",0);
					watering.put("index",lIndexStation);
				}

				// An unmatched command posts an empty "ag" object and returns true.
				lObject.put("ag",watering);
				mPostRequest = lObject.toString();
				return true;
			} catch(Exception e) {}
			return false;
		}
		return false;
	}

	//-------------------------------------------------------------------------
	// Ecriture d'une ligne relay
	//-------------------------------------------------------------------------

	private JSONObject ecritLigne(final int pIndex, final LightingStatusData pData)
	{
		// Null comes back when no case matches, for example when both states are 0.
		// post() then skips it.
		JSONObject lRelay = new JSONObject();
		try 
		{
			// Action 0 (stop) is sent only when the current state is 1 and the target is 0 or 2. A
			// target of 1 sends action 3 with its ON time in minutes as HH:MM, e.g. 75 gives
			// "01:15".
			if ((pData.getState(pIndex)==0) && (mProduct.lightingStatusData.getState(pIndex)==1))		// Arrêt
			{
				lRelay.put("action",0);
				lRelay.put("index",pIndex);
			}
			else if ((pData.getState(pIndex)==2)&&(mProduct.lightingStatusData.getState(pIndex)==1))	// Arrêt automatique
			{
				lRelay.put("action",0);
				lRelay.put("index",pIndex);
			}
			else if ((pData.getState(pIndex)==1))														// Marche
			{
				lRelay.put("action",3);
				lRelay.put("index",pIndex);
				lRelay.put("time",String.format(Locale.FRANCE,"%02d:%02d",pData.getONTime(pIndex)/60,pData.getONTime(pIndex)%60));
			}
		} catch(Exception e) {}
		return (lRelay.length() > 0) ? lRelay : null;
	}

	//-------------------------------------------------------------------------
	// Lecture de la réponse
	//-------------------------------------------------------------------------

	@Override
	public int litReponsePOST(final String pSource)
	{
		// Lighting products accept any reply as success without reading it.
		if (mProduct.isLightingProduct()) return 200;
		return handleState(pSource);
	}

	//-------------------------------------------------------------------------

	private boolean litReponseLigne(final JSONObject pObject, final LightingStatusData pData)
	{
		try
		{
			String[] lValue = new String[1];
			boolean lIsDefined = true;

			lIsDefined = Utils.getJSONValue(pObject, "index", lValue);
			if (lIsDefined) {
				int lIndex = Integer.parseInt(lValue[0]);
				if ((lIndex < 1) || (lIndex > 4)) {
					lIsDefined = false;
				} else {
					lIndex--;
					// Récupération du statut courant
					int lState = 0;
					if (Utils.getJSONValue(pObject, "state", lValue)) {
						lState = Integer.parseInt(lValue[0]);
						if (!((lState == 0) || (lState == 1) || (lState == 2))) {
							lState = 0;
						}
					}
					// Récupération de l'origine
					int lOrigin = 0;
					if (Utils.getJSONValue(pObject, "origin", lValue)) {
						lOrigin = Integer.parseInt(lValue[0]);
						if (!((lOrigin == 0) || (lOrigin == 1))) {
							lOrigin = 0;
						}
					}
					// Récupération de la durée
					int lTime = 0;
					if (Utils.getJSONValue(pObject, "time", lValue)) {
						lTime = Integer.parseInt(lValue[0]);
					}

					pData.setState(lIndex, lState, lOrigin, lTime);
				}
			}

			return lIsDefined;
		} catch(Exception e) {}

		return false;
	}

	//-------------------------------------------------------------------------


}
