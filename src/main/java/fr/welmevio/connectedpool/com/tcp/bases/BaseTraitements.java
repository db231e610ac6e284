package fr.welmevio.connectedpool.com.tcp.bases;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of one treatment run by XML_BaseMaitreActions. lanceTraitement runs step 1, DonneesRecues
 * runs step 2 and FinTraitement runs step 3, and subclasses override the protected steps. Each
 * public entry point catches every exception, so a failing step never reaches the calling thread.
 */
public class BaseTraitements
{
    public String							TAG = "BaseTraitements";
	
	// définition des éléments de la classe d'un traitement
	
	// controle de l'envoi de notification sur la phase de lancement du traitement
	private boolean							mbFirstE1;
	
	// référence sur le parent
	protected XML_BaseMaitreActions			mParent;
	// code du traitement
	protected int							mCode;
	// résultats de l'application du traitement
	protected int							mResultatCode;
	protected int							mResultatParametre;
	// valeurs de contrôles pour le traitement
	protected int							mVHrsTps;

	// constructeur
	public BaseTraitements(XML_BaseMaitreActions pMActions)
	{
		// Controls when the start notification goes out: only on the first run of step 1, even if
		// the same treatment is launched again.
		mbFirstE1 = true;
		mParent = pMActions;
		mCode = 1;
		mResultatCode = 0;
		mResultatParametre = 0;
		mVHrsTps = 5;
	}
	
	// consultation résultat d'un traitement
	public int getCodeResultat()
	{
		return mResultatCode;
	}
	
	// méthode de consultation du code du traitement
	public int getCodeTraitement()
	{
		return mCode;
	}

	// méthode principale de la machine à états
	public void lanceTraitement()
	{
		try
		{
			initialiseDonnees();				
			etape1InitialiseTraitement();
		}
		catch(Exception e)
		{
			
		}
	}

	public void DonneesRecues()
	{
		try
		{
			etape2AttendFinTraitement();
		}
		catch(Exception e)
		{
			
		}
	}

	protected void initialiseDonnees()
	{
	}

	protected void etape1InitialiseTraitement()
	{
		try
		{
			// notification éventuelle du début du traitement
			if ( mbFirstE1 && mParent != null )
				mParent.notifieDebutTraitement(mCode);
			mbFirstE1 = false;

			// A result of 1 means "continue". ListeTraitements launches the next treatment only
			// when the previous result is 1.
			mResultatCode = 1;
		}
		catch(Exception e)
		{}
	}

	protected void etape2AttendFinTraitement()
	{
		
	}

	// notification de la fin du traitement
	public void FinTraitement()
	{
		try
		{
			etape3FinTraitement();
		}
		catch(Exception e)
		{
			
		}
	}
	
	protected void etape3FinTraitement()
	{
		try
		{
			// After the end notification, signaleUneFinTraitement posts a Step event, which makes
			// the engine loop move on to the next treatment.
			mParent.notifieFinTraitement(mCode,mResultatCode,mResultatParametre);

			// appel fonction de notification de fin
			if ( mParent != null )
				mParent.signaleUneFinTraitement();
		}
		catch(Exception e)
		{
			
		}
	}
	
	// méthode de création de la date/heure système courante
	protected String donneDateHeure()
	{
		String buff = "";

		try
		{
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the +1: March gives 2, written as "03". The
			// trailing space lets further attributes be appended. If formatting fails, the result
			// is "".
			buff = String.format("date=\"%04d-%02d-%02d\" heure=\"%02d:%02d:%02d\" ",
								 c.get(Calendar.YEAR),
								 c.get(Calendar.MONTH)+1,
								 c.get(Calendar.DAY_OF_MONTH),
				                 c.get(Calendar.HOUR_OF_DAY),
				                 c.get(Calendar.MINUTE),
				                 c.get(Calendar.SECOND));
		}
		catch(Exception e)
		{
				
		}
		
		return buff;

	}
	
	/**
	 * Reads the numeroserie, date and heure attributes of the current element and ignores any
	 * others. Date and time are joined with "T", so a missing heure leaves only the date followed
	 * by "T". mParent.mMDToUse and mGDToUse must be set before this is called.
	 */
	protected void decodeElementWFBE(XmlPullParser xp)
	{
		String	szTS = "";
		String  szHR = "";
		
		try
		{
			int i=0;
			
			while ( i < xp.getAttributeCount() )
			{
				if ( xp.getAttributeName(i).equals("numeroserie") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise le numéro de série
					mParent.mMDToUse.setSN(s);
				}
				else if ( xp.getAttributeName(i).equals("date") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise la chaine de la date
					szTS = s;
				}
				else if ( xp.getAttributeName(i).equals("heure") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise la chaine de l'heure
					szHR = s;
				}
				i++;
			}
			mParent.mGDToUse.setDateHeureCourante(szTS+"T"+szHR);
		}
		catch(Exception e)
		{}
	}
	
	protected void decodeElementInformations(XmlPullParser xp)
	{
		try
		{
			int i=0;
			
			while ( i < xp.getAttributeCount() )
			{
				if ( xp.getAttributeName(i).equals("type") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise le type
					int	nbOut = 0;
					// identification du type
					if ( s.contains("WF-OL") )
					{
						mParent.mMDToUse.setType(CtesWFBL.MTYPE_WFOL);
						// nombre de sorties donné par le dernier caractère
						nbOut = donneNbOut(s);
					}
					else if ( s.contains("WF-MB-US") )
					{
						mParent.mMDToUse.setType(CtesWFBL.MTYPE_WFMB_US);	
					}
					else if ( s.contains("WF-MB-EU") )
					{
						mParent.mMDToUse.setType(CtesWFBL.MTYPE_WFMB_EU);
					}
					else if ( s.contains("WF-IP-EU") )
					{
						mParent.mMDToUse.setType(CtesWFBL.MTYPE_WFIP_EU);
						// nombre de sorties donné par le dernier caractère
						nbOut = donneNbOut(s);				
					} 
					else if ( s.contains("WF-IP-US") )
					{
						mParent.mMDToUse.setType(CtesWFBL.MTYPE_WFIP_US);
						// nombre de sorties donné par le dernier caractère
						nbOut = donneNbOut(s);				
					}
					else
					{
						mParent.mMDToUse.setType(CtesWFBL.MTYPE_WFIS);
						// nombre de sorties donné par le dernier caractère
						nbOut = donneNbOut(s);
					}
					mParent.mMDToUse.setNbOut(nbOut);
				}
				else if ( xp.getAttributeName(i).equals("adressemac") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise le mac address
					mParent.mMDToUse.setWifiAddress(s);
				}
				else if ( xp.getAttributeName(i).equals("nom") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise le nom production
					mParent.mGDToUse.setName(s);
				}
				else if ( xp.getAttributeName(i).equals("hardware") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise la version matérielle
					mParent.mMDToUse.setIHard(s);
				}
				else if ( xp.getAttributeName(i).equals("software") )
				{
					String s = xp.getAttributeValue(i);
					// mémorise le numéro de version
					mParent.mMDToUse.setVSoft(s);
				}
				else if ( xp.getAttributeName(i).equals("modewifi") )
				{
					// mode de la liaison wifi, non exploité
					xp.getAttributeValue(i);
				}
				else if ( xp.getAttributeName(i).equals("ssid") )
				{
					// ESSID, non exploité
					xp.getAttributeValue(i);
				}
				else if ( xp.getAttributeName(i).equals("securite") )
				{
					// activation de la sécurité WPA2, non exploitée
					xp.getAttributeValue(i);
				}
				
				i++;
			}
		}
		catch(Exception e)
		{}
		
	}
		
	// nombre de sorties donné par le dernier caractère, 0 s'il n'est pas numérique
	private int donneNbOut(String s)
	{
		try
		{
			return Integer.parseInt(s.substring(s.length()-1));
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	protected void decodeTrameEtatIrrigation(byte[] trame)
	{

	}
		
	protected void DecodeDatasIrrigation_TrameType1(byte[] trame, int base)
	{
		
	}
	
}
