package fr.welmevio.connectedpool.com.tcp;

/**
 * Constants of the XML exchange over TCP: port, timeouts, frame size and the tag names that the
 * parsers use as bundle keys.
 */
public class CtesXMLWF
{
    /**
     * Port utilisé par Xml pour l'interface wifi.
     **/
    public static final int SOCKET_PORT_WF = 8255;
    /**
     * Le temps maxi avant de considere qu'evenement n'a pas repondu
     */
    public static final int HORSTEMPS_CONNECT = 400;
    /**
     * L'hors temps général de XML
     */
    public static final int HORSTEMPS_GENERAL = 5;
    /**
     * Nombre maxi d'emission
     */
    public static final int NBREEMISSIONS = 3;
    /**
     * Taille maxi d'une requete XML
     */
    public static final int TLL_TRAME_XML = 4096;
    /**
     * Hors temps de chaque requete XML
     */
    public static final int[] HRSTEMPS_XML_SECTEUR = {1000, 2000, 4000};
    /**
     * Type des differents threads
     */
    public static final int TRT_IDENTIFICATION = 1;
    /**
     * Terminaison d'un traitement
     */
    public static final int FINTRAITEMENT = 3;
    /**
     * Balise de fin de la derniere requete
     */
    public static final String XML_END_TO_COMPARE = "/wfbe>";
    /**
     * Liste des tags XML
     **/
    public static final String XMLTAG_INFORMATIONS = "informations";
    /**
     * Tag names double as keys of the parsed bundles; DecouverteXML reads these from the
     * "informations" bundle.
     */
    public static final String XMLTAG_IHARD = "hardware";
    public static final String XMLTAG_VSOFT = "software";
    public static final String XMLTAG_MADRESSE = "adressemac";
    /**
     * Serial number string: its first two characters are read as hex for the product class and the
     * next two for the output count, e.g. "0A04..." gives class 10 with 4 outputs.
     */
    public static final String XMLTAG_MSN = "numeroserie";
    public static final String XMLTAG_NOM = "nom";
    public static final String XMLTAG_DATE = "date";
    public static final String XMLTAG_HEURE = "heure";
    public static final String XMLTAG_HOTSPOTS = "hotspots";
    public static final String XMLTAG_HOTSPOT = "hotspot";
    public static final String XMLTAG_SSID = "ssid";
    public static final String XMLTAG_SECURITE = "securite";
    public static final String XMLTAG_TYPE = "type";
    public static final String XMLTAG_MODE = "modewifi";
    public static final String XMLTAG_WFBE = "wfbe";
    public static final String XMLTAG_ERREURS = "erreurs";
    public static final String XMLTAG_ERREUR = "erreur";
}
