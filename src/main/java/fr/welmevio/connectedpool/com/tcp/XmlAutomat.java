/*
 * Parses a device's XML reply and builds the lighting command sent back. The constructor maps tag
 * names to codes in the element bundle, and handleElement receives those codes together with each
 * element's attribute bundle. parseXml clears the status and line lists, runs pullXml, and returns
 * either the error texts or the collected inventory, information, status and line data. A ligne
 * element selects the current line and resets the slot index, and each depart that follows fills
 * the next slot. toXmlLighting builds the opposite direction: a command document with one ligne
 * per lighting line.
 */
package fr.welmevio.connectedpool.com.tcp;

import android.os.Bundle;
import android.text.TextUtils;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.RelayLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class XmlAutomat extends XmlDevice {

	/**
	 * Codes stored against tag names and switched on in handleElement, so each value must be
	 * distinct, including the 1 used for wfbe.
	 */
	static final int EXMLAUTOMATES = 17;
	static final int EXMLAUTOMATE = 273;
	static final int EXMLMODULES = 18;
	static final int EXMLMODULE = 289;
	static final int EXMLINFORMATIONS = 19;
	static final int EXMLSTATUT = 20;
	static final int EXMLSTATUTLIGNE = 321;
	static final int EXMLLIGNES = 21;
	static final int EXMLLIGNE = 337;
	static final int EXMLACTION = 5393;
	static final int EXMLDEPARTS = 5394;
	static final int EXMLDEPART = 86305;
	static final int EXMLERREURS = 22;
	static final int EXMLERREUR = 353;

	private ArrayList<Bundle> mStatusArray;
	private ArrayList<RelayLine> mLinesArray;
	private RelayLine mCurrentLine;
	/**
	 * Index of the next slot of mCurrentLine to fill; each ligne element resets it to 0.
	 */
	private int mStartIndex;

	public XmlAutomat() {

		getElementBundle().putInt("wfbe", 1);

		getElementBundle().putInt("automates" , EXMLAUTOMATES);
		getElementBundle().putInt("automate" , EXMLAUTOMATE);

		getElementBundle().putInt("modules" , EXMLMODULES);
		getElementBundle().putInt("module" , EXMLMODULE);

		getElementBundle().putInt("informations", EXMLINFORMATIONS);
		getElementBundle().putInt("statut", EXMLSTATUT);
		getElementBundle().putInt("statutligne", EXMLSTATUTLIGNE);
		getElementBundle().putInt("lignes", EXMLLIGNES);
		getElementBundle().putInt("ligne", EXMLLIGNE);
		getElementBundle().putInt("action", EXMLACTION);
		getElementBundle().putInt("departs", EXMLDEPARTS);
		getElementBundle().putInt("depart", EXMLDEPART);

		getElementBundle().putInt("erreurs", EXMLERREURS);
		getElementBundle().putInt("erreur", EXMLERREUR);
	}

	/**
	 * Errors and results are exclusive: if any error text was collected, from a parser exception
	 * or an erreur element, only "erreurs" is returned. Empty results are left out, so a reply
	 * holding only lines yields a bundle with just "lignes".
	 */
	public Bundle parseXml(String p_xml) {

		Bundle globRetBundle = new Bundle(4);

		// The lists are cleared so entries from a previous reply are not returned again.
		if (this.mStatusArray != null) {
			this.mStatusArray.clear();
		}
		if (this.mLinesArray != null) {
			this.mLinesArray.clear();
		}

		try {
			pullXml(p_xml);
		} catch (XmlPullParserException e) {
			getErrorsArray().add(e.toString());
		} catch (IOException e) {
			getErrorsArray().add(e.toString());
		}

		if (getErrorsArray().size()>0) {
			globRetBundle.putStringArrayList("erreurs", getErrorsArray());
		} else {

			if (getInventoryArray() != null && getInventoryArray().size() > 0) {
				globRetBundle.putParcelableArrayList("devices", getInventoryArray());
			}
			if (getInfoBundle() != null && getInfoBundle().size() > 0) {
				globRetBundle.putBundle("informations", getInfoBundle());
			}
			if (this.mStatusArray != null && this.mStatusArray.size() > 0) {
				globRetBundle.putParcelableArrayList("statut",this.mStatusArray);
			}
			if (this.mLinesArray != null && this.mLinesArray.size()>0) {
				globRetBundle.putParcelableArrayList("lignes", this.mLinesArray);
			}
		}

		return globRetBundle;
	}

	/**
	 * Some cases depend on element order. The serial from wfbe is copied into informations, statut
	 * needs informations before it to record the alarm, and ligne and depart elements rely on the
	 * lists created by their container elements.
	 */
	@Override
	protected void handleElement(int i, Bundle p_extTagBundle) {

		switch (i) {
		case 1: // wfbe
			setSernoString(p_extTagBundle.getString("numeroserie"));
			break;

		// Falls through into the modules case, so either container tag creates the inventory list
		// if it is still absent.
		case EXMLAUTOMATES: {
		}
		case EXMLMODULES: {

			if (getInventoryArray() == null) {
				setInventoryArray(new ArrayList<Bundle>(8));
			}
		}
			break;
		case EXMLAUTOMATE: // -- fallthru
		// Relies on an enclosing automates or modules element having created the list.
		case EXMLMODULE: {
			getInventoryArray().add(p_extTagBundle);
		}
			break;

		case EXMLINFORMATIONS: {
			setInfoBundle(new Bundle(8));
			getInfoBundle().putAll(p_extTagBundle);
			getInfoBundle().putString("numeroserie",getSernoString());
		}
			break;
		case EXMLSTATUT: {
			String s = p_extTagBundle.getString("alarme");
			if (getInfoBundle() != null && s != null) {
				getInfoBundle().putString("alarme", s);
			}
			if (this.mStatusArray == null) {
				this.mStatusArray = new ArrayList<Bundle>(4);
			}
		}
			break;
		case EXMLSTATUTLIGNE: {
			// Relies on an earlier statut element having created the list.
			this.mStatusArray.add(p_extTagBundle);
		}
			break;

		case EXMLLIGNES: {
			// This always creates four empty lines, so only ligne numbers 1 to 4 are stored.
			this.mLinesArray = new ArrayList<RelayLine>();
			for (int j = 0; j < 4; ++j) {
				this.mLinesArray.add(new RelayLine());
			}
		}
			break;
		case EXMLLIGNE: {

			// The num attribute must hold integer text, or parseInt throws.
			int ind = Integer.parseInt(p_extTagBundle.getString("num"));
			String tmpstr = p_extTagBundle.getString("nom");
			String mode = p_extTagBundle.getString("mode");

			// The default name is the localized line label followed by the number, for example the
			// label plus " 2" for num 2.
			if (tmpstr == null || tmpstr.equals("")) {
				tmpstr = String.format(Locale.FRANCE, "%s %d",
						App.getInstance().getString(R.string.ligne), ind);
			}

			// An out-of-range number clears mCurrentLine, so the depart elements that follow are
			// ignored.
			if (this.mLinesArray == null || ind < 1 || ind > this.mLinesArray.size()) {
				this.mCurrentLine = null;
				break;
			}

			this.mCurrentLine = this.mLinesArray.get(ind - 1);

			this.mCurrentLine.setName(tmpstr);// do not add line # here
			// Any mode other than "fixe", compared without regard to case, marks the line as
			// random.
			this.mCurrentLine.setRandom(!mode.equalsIgnoreCase("fixe"));

			this.mStartIndex = 0;
		}
			break;
		case EXMLACTION: {
		}
			break;
		case EXMLDEPARTS: {
		}
			break;
		case EXMLDEPART: {

			String t = p_extTagBundle.getString("debut");
			String t2 = p_extTagBundle.getString("fin");
			String w = p_extTagBundle.getString("jours");

			// A missing time stays -1. Times are parsed as "HH:MM" from characters 0–1 and 3–4, so
			// "07:30" gives 450 minutes and "24:00" gives 1440.
			int t_debut_minutes = -1;

			if (t != null) {
				int t_heures = Integer.parseInt(t.substring(0, 2));
				int t_minutes = Integer.parseInt(t.substring(3, 5));

				t_debut_minutes = t_heures * 60 + t_minutes;
			}

			int t_fin_minutes = -1;

			if (t2 != null) {
				int t_heures = Integer.parseInt(t2.substring(0, 2));
				int t_minutes = Integer.parseInt(t2.substring(3, 5));

				t_fin_minutes = t_heures * 60 + t_minutes;
			}

			// Departs beyond the slot count, or with no current line, are dropped, but their times
			// have already been parsed, so malformed text still throws.
			if (this.mCurrentLine == null || this.mStartIndex < 0
					|| this.mStartIndex >= this.mCurrentLine.mSlots.length) {
				break;
			}

			this.mCurrentLine.mSlots[this.mStartIndex].setTime(t_debut_minutes,t_fin_minutes);
			this.mCurrentLine.mSlots[this.mStartIndex].setDays(Integer.parseInt(w));
			++this.mStartIndex;
		}
			break;
		case EXMLERREURS:
			break;
		case EXMLERREUR:
			// A collected error text makes parseXml return only the errors.
			getErrorsArray().add(p_extTagBundle.getString("libelle"));
			break;
		}
	}
	
	/**
	 * Builds one ligne element numbered index+1. State 1 with a non-zero ON time sends LANCERLIGNE
	 * with an HH:MM duration, so 90 becomes "01:30". State 0 sends ARRETLIGNE, and anything else,
	 * including state 1 with zero time, sends AUTOLIGNE.
	 */
	protected String toXmlWire(int index, LightingData newLightingData, LightingStatusData newStatusData) {
		String xmlstring;
		int state = newStatusData.getState(index);

		int x = newStatusData.getONTime(index);
		
		xmlstring = String.format(
				"<ligne num=\"%d\" nom=\"%s\" mode=\"%s\" >", index + 1,
				escapeXml(newLightingData.mLines[index].getName()),
				(newLightingData.mLines[index].isRandom() ? "aleatoire"	: "fixe"));

		if (state == 1 && x != 0)
		{
			xmlstring += String.format("<action type=\"LANCERLIGNE\" ><duree>%02d:%02d</duree></action>",x / 60, x % 60);
		} else if (state == 0) {
			xmlstring += "<action type=\"ARRETLIGNE\" ></action>";
		} else {
			xmlstring += "<action type=\"AUTOLIGNE\" ></action>";
		}

		// One-element arrays act as out-parameters for getTime.
		int[] t_debut_minutes = new int[1];
		int[] t_fin_minutes = new int[1];

		xmlstring += "<departs>";
		// Exactly eight depart elements are written, so each line is expected to have at least
		// eight slots.
		for (int i = 0; i < 8; ++i) {

			newLightingData.mLines[index].mSlots[i].getTime(t_debut_minutes,t_fin_minutes);

			int t_jours = newLightingData.mLines[index].mSlots[i].getDays();

			// Unused slots, where both times are negative or no days are set, are written as
			// 24:00/24:00 with 0 days. Otherwise 450 and 1080 minutes become debut "07:30" and fin
			// "18:00".
			if (((t_debut_minutes[0] < 0) && (t_fin_minutes[0] < 0))
					|| (t_jours == 0)) {
				xmlstring += "<depart debut=\"24:00\" fin=\"24:00\" jours=\"0\"/>";
			} else {

				xmlstring += String.format(
						"<depart debut=\"%02d:%02d\" fin=\"%02d:%02d\" jours=\"%d\"/>",
						t_debut_minutes[0] / 60, t_debut_minutes[0] % 60,
						t_fin_minutes[0] / 60, t_fin_minutes[0] % 60, t_jours);
			}
		}

		xmlstring += "</departs>";

		xmlstring += "</ligne>";

		return xmlstring;
	}
	
	/**
	 * nomproduit is included only when the name differs from ORIG_GD, while every line of
	 * newLightingData is written whether or not it changed.
	 */
	public String toXmlLighting(ManufacturerData newMD,	GeneralData newGD, LightingData newLightingData, LightingStatusData newStatusData,
			GeneralData ORIG_GD, LightingData ORIG_lightingData) {
		String xmlstring = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		
		xmlstring += String.format("<wfbe commande=\"eclairage\" numeroserie=\"%s\" %s>", newMD.getSN(), dateEtHeure()); 
		
		if(newGD.getName().equals(ORIG_GD.getName()) == false) {
			xmlstring += String.format("<nomproduit>%s</nomproduit>", escapeXml(newGD.getName()));
		}
		
		xmlstring += "<lignes>";
		for (int i = 0; i < newLightingData.mLines.length; i++) {
			xmlstring += toXmlWire(i, newLightingData, newStatusData);
		}
		xmlstring += "</lignes>";
		xmlstring += "</wfbe>";
		
		return xmlstring;	
	}

	private static String escapeXml(String s) {
		// htmlEncode escapes the markup characters so names cannot break the element or its quoted
		// attributes, and a null name stays null.
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	

}
