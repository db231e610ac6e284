/*
 * Gives the installation answer's tag codes to the base parser, then turns its callbacks into one
 * result bundle. The constructor fills the tag-to-code map. parseXml resets its own hotspot list
 * and calls pullXml. pullXml calls handleElement for each registered start tag, in document order,
 * and handleElement fills the serial, informations, hotspot and error state that parseXml then
 * reads.
 */
package fr.welmevio.connectedpool.com.tcp;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Installation exchange: the identification request, and the answer of a device in installation
 * mode, whose informations carry their own serial (else the one of wfbe) and whose hotspots list
 * the Wi-Fi networks it sees (ssid, adressemac, canal, rssi, securite).
 */
public class XmlInstall extends XmlDevice {

	/**
	 * Codes must be nonzero, because pullXml reads 0 as an unregistered tag. They must also differ
	 * from one another, since handleElement switches on them.
	 */
	static final int EXMLINFORMATIONS = 17;
	static final int EXMLHOTSPOTS = 18;
	static final int EXMLHOTSPOT = 289;
	static final int EXMLERREURS = 22;
	static final int EXMLERREUR = 353;

	/**
	 * Stays null when the answer has no hotspots element, so parseXml then leaves the hotspots key
	 * out.
	 */
	private ArrayList<Bundle> mHotspotsArray;

	public XmlInstall() {

		// wfbe is the root, so its serial is stored before any nested informations element asks
		// for it.
		getElementBundle().putInt(CtesXMLWF.XMLTAG_WFBE, 1);

		getElementBundle().putInt(CtesXMLWF.XMLTAG_INFORMATIONS, EXMLINFORMATIONS);
		getElementBundle().putInt(CtesXMLWF.XMLTAG_HOTSPOTS, EXMLHOTSPOTS);
		getElementBundle().putInt(CtesXMLWF.XMLTAG_HOTSPOT, EXMLHOTSPOT);

		getElementBundle().putInt(CtesXMLWF.XMLTAG_ERREURS, EXMLERREURS);
		getElementBundle().putInt(CtesXMLWF.XMLTAG_ERREUR, EXMLERREUR);
	}

	/**
	 * <?xml version="1.0" encoding="utf-8"?><wfbe commande="identification" date="..." heure="..." ></wfbe>
	 */
	public String identificationRequest() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<wfbe commande=\"identification\" " + dateEtHeure() + "></wfbe>";
	}

	/**
	 * The result holds either the error list or the data, never both; an answer with one erreur
	 * and a full hotspots list returns only erreurs.
	 */
	public Bundle parseXml(String p_xml) {

		Bundle globRetBundle = new Bundle(3);

		// pullXml clears the base state but not this field, so without this reset a previous
		// answer's hotspots would leak into this result.
		this.mHotspotsArray = null;

		// Any data gathered before a parse failure is dropped, because the added error sends
		// parseXml into the errors branch.
		try {
			pullXml(p_xml);
		} catch (XmlPullParserException e) {
			getErrorsArray().add(e.toString());
		} catch (IOException e) {
			getErrorsArray().add(e.toString());
		}

		if (getErrorsArray().size() > 0) {
			globRetBundle.putStringArrayList(CtesXMLWF.XMLTAG_ERREURS, getErrorsArray());
		} else {
			if (getInfoBundle() != null && getInfoBundle().size() > 0) {
				globRetBundle.putBundle(CtesXMLWF.XMLTAG_INFORMATIONS, getInfoBundle());
			}
			if (this.mHotspotsArray != null) {
				globRetBundle.putParcelableArrayList(CtesXMLWF.XMLTAG_HOTSPOTS, this.mHotspotsArray);
			}
		}

		return globRetBundle;
	}

	@Override
	protected void handleElement(int i, Bundle p_extTagBundle) {

		switch (i) {
		case 1: // wfbe
			setSernoString(p_extTagBundle.getString(CtesXMLWF.XMLTAG_MSN));
			break;

		case EXMLINFORMATIONS:
			// A second informations element replaces the first one rather than merging with it.
			setInfoBundle(new Bundle(8));
			getInfoBundle().putAll(p_extTagBundle);
			// The element's own serial wins; the wfbe serial only fills the gap.
			if (getInfoBundle().getString(CtesXMLWF.XMLTAG_MSN) == null && getSernoString() != null) {
				getInfoBundle().putString(CtesXMLWF.XMLTAG_MSN, getSernoString());
			}
			break;

		case EXMLHOTSPOTS:
			// A later hotspots element starts a fresh list and drops the hotspots collected so
			// far.
			this.mHotspotsArray = new ArrayList<Bundle>(8);
			break;
		case EXMLHOTSPOT:
			// A hotspot met before any hotspots element is ignored.
			if (this.mHotspotsArray != null) {
				this.mHotspotsArray.add(p_extTagBundle);
			}
			break;

		case EXMLERREURS:
			break;
		case EXMLERREUR:
			getErrorsArray().add(p_extTagBundle.getString("libelle"));
			break;
		}
	}
}
