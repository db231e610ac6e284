/*
 * Feeds XML answers to XmlInstall and XmlModule and checks the Bundles they return: informations,
 * hotspots, the module inventory and errors, plus the text of the identification request. One test
 * reuses a single XmlModule to show that a parse keeps nothing of the one before, and another cuts
 * an answer off in the middle of an element.
 */
package fr.welmevio.connectedpool.com.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Port-8255 answers read into the bundles DecouverteXML and TcpRequester read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlParsersTest {

    /**
     * An installation answer with two hotspots, shared by the install test and the module-parser
     * test.
     */
    private static final String INSTALL_ANSWER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<wfbe date=\"2024-03-05\" heure=\"08:07:06\">"
            + "<informations numeroserie=\"1A04000123\" hardware=\"2\" software=\"1.3\" adressemac=\"00:11:22:33:44:55\" nom=\"WF\"/>"
            + "<hotspots><hotspot ssid=\"Home\" adressemac=\"66:77:88:99:AA:BB\" canal=\"6\" rssi=\"-40\" securite=\"WPA2\"/>"
            + "<hotspot ssid=\"Guest\" adressemac=\"66:77:88:99:AA:BC\" canal=\"11\" rssi=\"-70\" securite=\"NONE\"/></hotspots>"
            + "</wfbe>";

    @Test
    public void installAnswerGivesInformationsAndHotspots() {
        Bundle answer = new XmlInstall().parseXml(INSTALL_ANSWER);

        Bundle infos = answer.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);
        assertEquals("1A04000123", infos.getString(CtesXMLWF.XMLTAG_MSN));
        assertEquals("1.3", infos.getString(CtesXMLWF.XMLTAG_VSOFT));
        ArrayList<Bundle> hotspots = answer.getParcelableArrayList(CtesXMLWF.XMLTAG_HOTSPOTS);
        assertEquals(2, hotspots.size());
        assertEquals("Guest", hotspots.get(1).getString(CtesXMLWF.XMLTAG_SSID));
        // The channel is kept as a string, so it is parsed to be compared as a number.
        assertEquals(11, Integer.parseInt(hotspots.get(1).getString("canal")));
    }

    @Test
    public void moduleParserLeavesInstallAnswersToTheInstallParser() {
        // The same text that gives informations to XmlInstall gives none to the module parser.
        assertNull(new XmlModule().parseXml(INSTALL_ANSWER).getBundle(CtesXMLWF.XMLTAG_INFORMATIONS));
    }

    @Test
    public void moduleAnswerTakesItsSerialFromWfbeAndReadsTheInventory() {
        XmlModule parser = new XmlModule();
        Bundle answer = parser.parseXml("<wfbe numeroserie=\"0C02000042\" TMV=\"5\">"
                + "<informations nom=\"Relay\" software=\"4.0\" uuid=\"abc\"/>"
                + "<modules><module numeroserie=\"1B02000007\" nom=\"Valve\" dialogTime=\"2024-03-05T08:00:00\" batterie=\"3\"/></modules>"
                + "</wfbe>");

        // The serial sits on the wfbe element, not on informations, yet it is read into the
        // informations bundle.
        assertEquals("0C02000042", answer.getBundle("informations").getString("numeroserie"));
        // TMV is stored as an int, so getInt finds it.
        assertEquals(5, answer.getInt("TMV"));
        // The module elements come back under the key devices.
        ArrayList<Bundle> devices = answer.getParcelableArrayList("devices");
        assertEquals("1B02000007", devices.get(0).getString("numeroserie"));
        assertEquals(3, devices.get(0).getInt("batterie"));

        // An error answer to the same parser keeps nothing of the previous one.
        Bundle error = parser.parseXml("<wfbe><erreurs><erreur libelle=\"busy\"/></erreurs></wfbe>");
        // The error's libelle attribute is the text that goes into the erreurs list.
        assertEquals("busy", error.getStringArrayList("erreurs").get(0));
        assertNull(error.getBundle("informations"));
    }

    @Test
    public void identificationRequestIsAWfbeCommandWithDateAndTime() {
        String request = new XmlInstall().identificationRequest();

        // The date and time are those of the moment, so only their digit pattern is checked.
        assertTrue(request.matches("<\\?xml version=\"1.0\" encoding=\"utf-8\"\\?>"
                + "<wfbe commande=\"identification\" date=\"\\d{4}-\\d{2}-\\d{2}\" heure=\"\\d{2}:\\d{2}:\\d{2}\" ></wfbe>"));
        assertTrue(request.endsWith(CtesXMLWF.XML_END_TO_COMPARE));
    }

    @Test
    public void aTruncatedAnswerIsAnErrorAndNothingElse() {
        // the connection dropped in the middle of the inventory
        Bundle answer = new XmlModule().parseXml("<wfbe numeroserie=\"0C02000042\">"
                + "<informations nom=\"Relay\" software=\"4.0\"/><modules><module numeroserie=\"1B02");

        assertNotNull(answer.getStringArrayList("erreurs"));
        // The informations element was complete before the cut, yet it is dropped as well: the
        // truncated answer yields errors only.
        assertNull(answer.getBundle("informations"));
        assertNull(answer.getParcelableArrayList("devices"));
    }
}
