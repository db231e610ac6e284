/*
 * Translates a product's irrigation setup to and from the JSON body of the irricfg endpoint.
 * post() builds one object holding a "programs" array of three entries from ecritProgramme and a
 * "stations" array with one entry per output from ecritStation. GET and POST replies both go
 * through litReponse, which returns the reply's "error" code if it has one. Otherwise it feeds
 * each program to litProgramme and each station to litStation, writing straight into the product's
 * irrigation data. Station watering times travel as HH:MM text but are held in seconds.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLIrricfg extends BaseGestionURL
{
	//-------------------------------------------------------------------------
	//  Constructor
	//-------------------------------------------------------------------------

	public URLIrricfg(final Product pProduct, final Boolean pAlternatif)
	{
		super(pProduct,pAlternatif);
		// Tag, code 12 and endpoint are set after super(), so they replace whatever the base
		// constructor left in these fields.
		mTAG =  "URLIrricfg";
		mCodeURL = 12;
		endpoint = "irricfg";
	}

	//-------------------------------------------------------------------------
	// Ecriture d'un programme au format JSON
	//-------------------------------------------------------------------------

	@SuppressWarnings("ConstantConditions")
	private JSONObject ecritProgramme(final int pIndex, final IrrigationProgram program)
	{
		// Any exception while reading the program or filling the object makes the result null,
		// which post() takes as failure.
		JSONObject json = new JSONObject();
		try 
		{
			json.put("id",pIndex);
			json.put("wb",program.getWaterBudget());
			json.put("cycle",program.getCycle());
			// Week days are remapped with week07to71 before sending; litProgramme applies
			// week71to07 when reading them back.
			json.put("days", WFBLUtils.week07to71(program.getWeekDays()));
			json.put("nbdays",program.getPeriodLength());
			json.put("synchro",program.getSynchroDay());
			final JSONArray lArray = new JSONArray();
			final int[] lStartTimes = program.getStartTimes();
				for (int j=0;j<lStartTimes.length;j++)
					lArray.put(lStartTimes[j]);
			json.put("st",lArray);
		} catch(Exception exception){json = null;}
		return json;
	}

	//-------------------------------------------------------------------------
	// Ecriture d'une station au format JSON
	//-------------------------------------------------------------------------

	private JSONObject ecritStation(final int pIndex, final Product pProduct)
	{
		JSONObject json = new JSONObject();

		try
		{
			// Stations are numbered from 1 on the wire while outputs are indexed from 0;
			// litStation subtracts 1 again.
			json.put("s",pIndex+1);
			json.put("n",pProduct.outputs.get(pIndex).getName());
			json.put("p",pProduct.irrigationData.getEUProgramIndexForStationAtIndex(pIndex));

			// Seconds become HH:MM with leftover seconds dropped: 5400 s gives 5400/3600 = 1 and
			// (5400%3600)/60 = 30, so "01:30"; 5430 s gives "01:30" too.
			json.put("t",String.format(Locale.FRANCE,"%02d:%02d"
					,pProduct.irrigationData.getEUWateringDurationForStationAtIndex(pIndex)/3600
					,(pProduct.irrigationData.getEUWateringDurationForStationAtIndex(pIndex)%3600)/60));
		} catch (Exception e)
		{
			// Null makes post() abandon the whole message, e.g. when the output index has no entry
			// in outputs.
			json = null;
		}

		return json;
	}

	//-------------------------------------------------------------------------
	// Initialisation du message POST
	//-------------------------------------------------------------------------
	// NB Un message POST contient la concaténation des 3 programmes et des sorties
	//-------------------------------------------------------------------------

	@Override
	protected boolean post(final Object pObject)
	{
		try
		{
			final Product lProduct = (Product) pObject;
			final JSONArray lPrograms = new JSONArray();
			final JSONArray lStations = new JSONArray();
			final JSONObject lMessage = new JSONObject();
			// True means nothing has failed yet; both loops stop at the first null entry, and the
			// message is then not stored.
			boolean lbErreur = true;
			JSONObject lObject;

			// Message d'écriture des 3 programmes
			for (int i=0;i<3 && lbErreur;i++)
			{
				// Exactly three programs are written, with ids 0 to 2, so mPrograms needs at least
				// three entries; an index error ends in the outer catch and returns false.
				lObject = ecritProgramme(i,lProduct.irrigationData.mPrograms[i]);
				if (lObject==null) lbErreur = false; else lPrograms.put(lObject);
			}

			// Message d' écriture des stations et de leur programme
			for (int i=0;i<mProduct.manufacturerData.getNbOut() && lbErreur;i++)
			{
				// The station count comes from the manufacturer data's output count, so outputs
				// must hold that many entries or ecritStation returns null.
				lObject = ecritStation(i,lProduct);
				if (lObject==null) lbErreur = false; else lStations.put(lObject);
			}

			if (lbErreur)
			{
				lMessage.put("programs",lPrograms);
				lMessage.put("stations",lStations);
				// mPostRequest is replaced only by a complete message; on any failure it keeps its
				// previous value.
				mPostRequest = lMessage.toString();
			}

			return lbErreur;
		} catch (Exception e) {}
		return false;
	}

	//-------------------------------------------------------------------------
	// Lecture d'un programme
	//-------------------------------------------------------------------------

	private boolean litProgramme(final JSONObject pObject, final IrrigationProgram[] pPrograms)
	{
		try 
		{
			boolean[] lIsDefined = {false};
			String[] lValue = new String[1];
			
			// getJSONValue, as used here, reports whether the key is present and puts its text in
			// lValue[0]; without an "id" the method returns false, which stops litReponse's loop.
			lIsDefined[0] = Utils.getJSONValue(pObject,"id",lValue);
			if (lIsDefined[0])
			{
				final int lIndex = Integer.parseInt(lValue[0]);
				// An id outside 0..2 changes nothing but still returns true, so later programs are
				// still read. Each field below is optional and a missing key keeps the current
				// value.
				if ((lIndex >= 0) && (lIndex < 3)) {
					final IrrigationProgram program = pPrograms[lIndex];
					if (Utils.getJSONValue(pObject, "wb", lValue)) program.setWaterBudget(Integer.parseInt(lValue[0]));
					if (Utils.getJSONValue(pObject, "cycle", lValue)) program.setCycle(Integer.parseInt(lValue[0]));
					if (Utils.getJSONValue(pObject, "days", lValue))
						program.setWeekDays(WFBLUtils.week71to07(Integer.parseInt(lValue[0])));
					if (Utils.getJSONValue(pObject, "nbdays", lValue)) program.setPeriodLength(Integer.parseInt(lValue[0]));
					if (Utils.getJSONValue(pObject, "synchro", lValue)) program.setSynchroDay(Integer.parseInt(lValue[0]));
					final JSONArray lArray = pObject.getJSONArray("st");
					if (lArray != null) {
						// Start times fill an 8-slot array from index 0 and unsent slots stay 0,
						// e.g. [360,1080] gives {360,1080,0,0,0,0,0,0}; more than 8 entries throw,
						// and the method returns false.
						final int[] lStartTimes = new int[8];
						for (int j = 0; j < lArray.length(); j++) lStartTimes[j] = lArray.getInt(j);
						program.setStartTimes(lStartTimes);
					}
					program.copyFieldsToProgram(pPrograms[lIndex]);
				}
			}
			return lIsDefined[0];
		} catch (Exception e) {}
		return false;
	}

	//-------------------------------------------------------------------------
	// Lecture d'une station
	//-------------------------------------------------------------------------

	private boolean litStation(final JSONObject pObject, final Product pProduct)
	{
		try 
		{
			boolean[] lIsDefined = { false };
			String[] lValue = new String[1];
			
			lIsDefined[0] = Utils.getJSONValue(pObject,"s",lValue);
			if (lIsDefined[0])
			{
				// The wire number is 1-based; a number outside 1..outputs.size() makes the method
				// return false.
				final int lIndex = Integer.parseInt(lValue[0])-1;
				if ((lIndex >= 0)&&(lIndex < pProduct.outputs.size()))
				{
					// An empty name is ignored, so the output keeps its current name.
					if (Utils.getJSONValue(pObject,"n",lValue))
						if (!lValue[0].equals("")) pProduct.outputs.get(lIndex).setName(lValue[0]);
							
					// Durée au format HH:MM convertie en minutes
					int lDuree = 0;
					// HH:MM text becomes minutes, e.g. "01:30" gives 1*60 + 30 = 90; a missing "t"
					// leaves 0.
					if (Utils.getJSONValue(pObject,"t",lValue))
						lDuree = (Integer.parseInt(lValue[0].substring(0,lValue[0].indexOf(":")))*60)
								 + Integer.parseInt(lValue[0].substring(lValue[0].indexOf(":")+1));
						
					int lProgram = 0;
					if (Utils.getJSONValue(pObject,"p",lValue))
						lProgram = Integer.parseInt(lValue[0]);
					// A station belongs to one program only. The chosen program (0 when "p" is
					// missing) gets the duration in seconds (90 min becomes 5400 s) and every
					// other program gets 0, so a program number out of range leaves 0 everywhere.
					for (int i=0;i<pProduct.irrigationData.mPrograms.length;i++)
					{
						if (i==lProgram)
						{
							pProduct.irrigationData.mPrograms[i].setDureeStation(lIndex,lDuree*60);
						}
						else
						{
							pProduct.irrigationData.mPrograms[i].setDureeStation(lIndex,0);
						}
					}
				}
				else return false;
			}
			return lIsDefined[0];
		} catch (Exception e) {}
		return false;
	}

	//-------------------------------------------------------------------------
	// Lecture de la réponse POST et GET
	//-------------------------------------------------------------------------

	private int litReponse(final String pSource)
	{
		// 19 comes back when the reply can't be parsed or a program or station entry fails to
		// read; 200 means everything was applied.
		int lCode = 19;

		try 
		{
			final JSONObject lObjetJSon = new JSONObject(pSource);
			boolean lIsDefined = true;
			boolean lErreurTrace = false;
			String[] lValue = new String[1];

			// A reply carrying "error" has that value parsed and returned as the result code, and
			// no data is read.
			if (!(lErreurTrace = Utils.getJSONValue(lObjetJSon,"error",lValue)))
			{
				// With no irrigation data on the product nothing is read, and the reply still
				// counts as success.
				if (mProduct.irrigationData!=null)
				{
					JSONArray lTableau;
					if ((lTableau = lObjetJSon.getJSONArray("programs")) != null)
					{
						// Reading stops at the first entry that returns false; the station loop
						// below is then skipped as well, since it checks the same flag.
						for (int i = 0; i < lTableau.length() && lIsDefined; i++) {
							lIsDefined = litProgramme((JSONObject) lTableau.get(i), mProduct.irrigationData.mPrograms);
						}
						// Securite : On s'assure que les programmes qui doivent être initialisés ont bien un nom
						for (int i = 0; i < mProduct.irrigationData.mPrograms.length; i++)
						{
							if (i < IrrigationData.getMinimumProgramsToInit())
							{
								String name = mProduct.irrigationData.mPrograms[i].getName();
								mProduct.irrigationData.mPrograms[i].setName(name);
							}
						}
					}

					if ((lTableau = lObjetJSon.getJSONArray("stations")) != null)
					{
						for (int i=0; i<lTableau.length() && lIsDefined; i++)
							lIsDefined = litStation((JSONObject)lTableau.get(i),mProduct);
					}
				}
				if (!lIsDefined)
					return lCode;
				else
					lCode = 200;
			}
			else
			{
				lCode = Integer.parseInt(lValue[0]);
			}
		} catch(Exception e) {}

		return lCode;
	}

	//-------------------------------------------------------------------------
	@Override
	public int litReponseGET(final String pSource) { return litReponse(pSource);}
	
	//-------------------------------------------------------------------------
	@Override
	public int litReponsePOST(final String pSource) { return litReponse(pSource);}

	//-------------------------------------------------------------------------
	@Override
	protected boolean get()
	{ return true; }
}
