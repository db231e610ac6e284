/*
 * Runs one identification exchange with a remote unit. The first step sends an XML
 * "identification" command through the parent. The second step parses the reply with an
 * XmlPullParser, hands each accepted element to a decode helper, and turns the outcome into a
 * result code.
 */
package fr.welmevio.connectedpool.com.tcp.traitements;

import fr.welmevio.connectedpool.com.tcp.bases.BaseTraitements;
import fr.welmevio.connectedpool.com.tcp.bases.XML_BaseMaitreActions;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Trt_Identification  extends BaseTraitements {

	private String TAG = "Trt_Identification";

	public Trt_Identification(XML_BaseMaitreActions parent) {
		super(parent);
		mCode = 1;
		mVHrsTps = 5;
	}

	@Override
	protected void etape1InitialiseTraitement() {
		try {
			// Builds a single-line request: the XML declaration, then a wfbe element with
			// commande="identification", then whatever donneDateHeure returns, placed inside the
			// opening tag.
			String buff = "<?"+"xml version=\"1.0\" encoding=\"utf-8\""+"?>";
			buff += "<wfbe " + "commande=\"identification\" ";
			buff += donneDateHeure();
			buff += "></wfbe>";
			mParent.emissionReseau(buff, 5);
		} catch (Exception e) {
		}
	}

	@Override
	protected void etape2AttendFinTraitement() {
		try {
			// Result code 1 means the reply was accepted. Result code 13 means an unexpected
			// element was found or the reply could not be read as XML.
			if( decodeTrameInformations(mParent.mRecu.donneDatas()) ){
				mResultatCode = 1;
			}else{
				mResultatCode = 13;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Parse and read errors become false, so a truncated or malformed reply also ends as result
	 * code 13.
	 */
	private boolean decodeTrameInformations(String datas){
		boolean resultat = false;
		try {
			resultat = decodeInformations(datas);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return resultat;
	}

	// Only "wfbe" and "informations" elements are accepted, and the first one
	// after the start of the document must be "wfbe".
	private boolean decodeInformations(String recu) throws XmlPullParserException, IOException {
		boolean isOk = true;
		boolean debutRecherche = true;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
		xpp.setInput( new StringReader( recu ) );
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					debutRecherche = true;
			    	break;
				case XmlPullParser.START_TAG:
					String nomCourant = xpp.getName();
					if ((nomCourant.equals("wfbe"))
							|| (nomCourant.equals("informations"))) {
						if (debutRecherche) {
							if (xpp.getName().equals("wfbe")) {
								debutRecherche = false;
							} else {
								isOk = false;
								// This break only leaves the switch, so parsing still runs to the
								// end of the document. The leading "informations" element itself
								// is not decoded.
								break;
							}
						}
						if (xpp.getName().equals("wfbe")) {
							decodeElementWFBE(xpp);
						}
						if (xpp.getName().equals("informations")) {
							decodeElementInformations(xpp);
						}
					} else {
						// Once isOk is false it stays false, but later accepted elements are still
						// decoded. For example, "<wfbe><x/><informations/></wfbe>" returns false,
						// yet its informations element is still passed on.
						isOk = false;
					}
					break;
				case XmlPullParser.END_TAG:
					if (!xpp.getName().equals("wfbe")
							&& !xpp.getName().equals("informations")) {
						isOk = false;
					}
					break;
			}
			eventType = xpp.next();
		}
		return isOk;
	}
}
