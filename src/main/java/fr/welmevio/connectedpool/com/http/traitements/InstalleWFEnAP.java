package fr.welmevio.connectedpool.com.http.traitements;

/**
 * classe de donnees pour les parametres reseau WiFi en mode access point
 */
public class InstalleWFEnAP {
	// informations de base relatives au relais WiFi
	public String mMID = "";
	public String mNom = "";
	
	// informations de parametrage specifiques en mode SOFTAP
	public String mSSID = "";
	/**
	 * Fields default to empty strings, never null, unless a caller assigns null.
	 */
	public String mSecurite = "";
	public int    mCanal = 0;
	public String mPWD = "";    //  4 a 63 caracteres
}
