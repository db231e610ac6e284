/*
 * Parses a module's answers into one bundle. The constructor maps tag names to codes, and parseXml
 * resets this class's lists and the TMV. pullXml then calls handleElement per registered start tag
 * in document order. wfbe comes first as the root, so its serial and TMV are known before the
 * children are handled. After the parse, parseXml returns either the errors or the collected data.
 */
package fr.welmevio.connectedpool.com.tcp;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Answers of a module: <wfbe numeroserie="..." TMV="..."> with informations (the serial comes from
 * wfbe), the radio inventory (modules/module), the stations (outputs/output) and the programs
 * (programmes/programme). An answer whose wfbe has no serial (an installation answer) gives no
 * informations.
 */
public class XmlModule extends XmlDevice {

	static final int EXMLINFORMATIONS = 17;
	static final int EXMLMODULES = 18;
	static final int EXMLMODULE = 289;
	static final int EXMLOUTPUTS = 19;
	static final int EXMLOUTPUT = 305;
	static final int EXMLPROGRAMMES = 20;
	static final int EXMLPROGRAMME = 321;
	static final int EXMLERREURS = 22;
	static final int EXMLERREUR = 353;

	private ArrayList<Bundle> mOutputsArray;
	private ArrayList<Bundle> mProgramsArray;
	/**
	 * 0 stands for "no TMV", so an answer with TMV="0" gives the same result as one without the
	 * attribute.
	 */
	private int mTempoMasterValve;

	public XmlModule() {

		getElementBundle().putInt("wfbe", 1);

		getElementBundle().putInt("informations", EXMLINFORMATIONS);
		getElementBundle().putInt("modules", EXMLMODULES);
		getElementBundle().putInt("module", EXMLMODULE);
		getElementBundle().putInt("outputs", EXMLOUTPUTS);
		getElementBundle().putInt("output", EXMLOUTPUT);
		getElementBundle().putInt("programmes", EXMLPROGRAMMES);
		getElementBundle().putInt("programme", EXMLPROGRAMME);

		getElementBundle().putInt("erreurs", EXMLERREURS);
		getElementBundle().putInt("erreur", EXMLERREUR);
	}

	/**
	 * Result keys are erreurs alone, or any of devices, informations, outputs, programmes and TMV.
	 */
	public Bundle parseXml(String p_xml) {

		Bundle globRetBundle = new Bundle(4);

		// pullXml resets only the base state, so these fields are cleared here for each new
		// answer.
		this.mOutputsArray = null;
		this.mProgramsArray = null;
		this.mTempoMasterValve = 0;

		// An XML or read failure becomes an error entry, and that hides every data key from the
		// result.
		try {
			pullXml(p_xml);
		} catch (XmlPullParserException e) {
			getErrorsArray().add(e.toString());
		} catch (IOException e) {
			getErrorsArray().add(e.toString());
		}

		if (getErrorsArray().size() > 0) {
			globRetBundle.putStringArrayList("erreurs", getErrorsArray());
		} else {

			if (getInventoryArray() != null) {
				// The inventory built from modules/module is returned under the key "devices".
				globRetBundle.putParcelableArrayList("devices", getInventoryArray());
			}
			if (getInfoBundle() != null && getInfoBundle().size() > 0) {
				globRetBundle.putBundle("informations", getInfoBundle());
			}
			if (this.mOutputsArray != null) {
				globRetBundle.putParcelableArrayList("outputs", this.mOutputsArray);
			}
			if (this.mProgramsArray != null) {
				globRetBundle.putParcelableArrayList("programmes", this.mProgramsArray);
			}
			if (this.mTempoMasterValve != 0) {
				globRetBundle.putInt("TMV", this.mTempoMasterValve);
			}
		}

		return globRetBundle;
	}

	@Override
	protected void handleElement(int i, Bundle p_extTagBundle) {

		switch (i) {
		case 1: // wfbe
			setSernoString(p_extTagBundle.getString("numeroserie"));
			if (p_extTagBundle.getString("TMV") != null) {
				// A TMV that is not a decimal int throws NumberFormatException, which the catches
				// in parseXml do not cover.
				this.mTempoMasterValve = Integer.parseInt(p_extTagBundle.getString("TMV"));
			}
			break;

		case EXMLINFORMATIONS:
			// Without a wfbe serial the informations element is skipped and the informations key
			// stays absent.
			if (getSernoString() != null) {
				setInfoBundle(new Bundle(8));
				getInfoBundle().putAll(p_extTagBundle);
				// Put after putAll, so the wfbe serial overwrites any numeroserie attribute of the
				// informations element.
				getInfoBundle().putString("numeroserie", getSernoString());
			}
			break;

		case EXMLMODULES:
			// A later modules element replaces the inventory gathered so far.
			setInventoryArray(new ArrayList<Bundle>(8));
			break;
		case EXMLMODULE:
			// "batterie" is a level the callers read as an int
			if (p_extTagBundle.getString("batterie") != null) {
				// The int replaces the string under the same key: batterie="75" becomes the int
				// 75. Non-numeric text throws NumberFormatException, as with TMV.
				p_extTagBundle.putInt("batterie", Integer.parseInt(p_extTagBundle.getString("batterie")));
			}
			if (getInventoryArray() != null) {
				getInventoryArray().add(p_extTagBundle);
			}
			break;

		case EXMLOUTPUTS:
			// A later outputs element starts a new list, dropping the earlier outputs.
			this.mOutputsArray = new ArrayList<Bundle>(8);
			break;
		case EXMLOUTPUT:
			if (this.mOutputsArray != null) {
				this.mOutputsArray.add(p_extTagBundle);
			}
			break;

		case EXMLPROGRAMMES:
			// Same rule for programmes; a programme seen before its list is ignored.
			this.mProgramsArray = new ArrayList<Bundle>(4);
			break;
		case EXMLPROGRAMME:
			if (this.mProgramsArray != null) {
				this.mProgramsArray.add(p_extTagBundle);
			}
			break;

		case EXMLERREURS:
			break;
		case EXMLERREUR:
			// An erreur without libelle adds null, which still counts as an error in parseXml.
			getErrorsArray().add(p_extTagBundle.getString("libelle"));
			break;
		}
	}
}
