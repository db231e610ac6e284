package fr.welmevio.connectedpool.com.tcp;

import android.os.Bundle;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the parsers of the port-8255 answers. The values travel as attributes, e.g.
 * <wfbe numeroserie="..."><informations nom="..." software="..."/></wfbe>. Each element named in
 * getElementBundle() is handed to handleElement, at its start tag and in document order, with its
 * code and a bundle of its attributes; other elements are skipped.
 */
public abstract class XmlDevice {

	private final Bundle mElementBundle = new Bundle();
	private ArrayList<String> mErrorsArray = new ArrayList<>();
	private ArrayList<Bundle> mInventoryArray;
	private Bundle mInfoBundle;
	private String mSernoString;

	/**
	 * Tag name to element code.
	 */
	protected Bundle getElementBundle() {
		return mElementBundle;
	}

	protected abstract void handleElement(int i, Bundle p_extTagBundle);

	/**
	 * What a previous answer left is cleared first, so one parser serves several answers.
	 */
	protected void pullXml(String p_xml) throws XmlPullParserException, IOException {
		mErrorsArray = new ArrayList<>();
		mInventoryArray = null;
		mInfoBundle = null;
		mSernoString = null;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(p_xml));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				int code = mElementBundle.getInt(parser.getName(), 0);
				if (code != 0) {
					Bundle attributes = new Bundle(parser.getAttributeCount());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						attributes.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					handleElement(code, attributes);
				}
			}
			eventType = parser.next();
		}
	}

	/**
	 * Attributes of a request's wfbe element, e.g. date="2024-03-05" heure="08:07:06" followed by
	 * a space.
	 */
	protected String dateEtHeure() {
		Calendar c = Calendar.getInstance();
		return String.format("date=\"%04d-%02d-%02d\" heure=\"%02d:%02d:%02d\" ",
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	protected ArrayList<String> getErrorsArray() {
		return mErrorsArray;
	}

	protected ArrayList<Bundle> getInventoryArray() {
		return mInventoryArray;
	}

	protected void setInventoryArray(ArrayList<Bundle> inventoryArray) {
		mInventoryArray = inventoryArray;
	}

	protected Bundle getInfoBundle() {
		return mInfoBundle;
	}

	protected void setInfoBundle(Bundle infoBundle) {
		mInfoBundle = infoBundle;
	}

	protected String getSernoString() {
		return mSernoString;
	}

	protected void setSernoString(String sernoString) {
		mSernoString = sernoString;
	}
}
