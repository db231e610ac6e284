package fr.welmevio.connectedpool.com.http.traitements;

/**
 * classe de donnees pour les parametres reseau WiFi en mode install (client)
 */
public class InstalleWFEnClient {
	// informations de base relatives au relais WiFi
	public String mMID = "";
	/**
	 * Fields default to empty strings, never null, unless a caller assigns null.
	 */
	public String mName = "";
	
	// informations de parametrage specifiques en mode INSTALL
	public String mMSN = "";
	public String mSSIDName = "";
	public String mPWD = "";    //  8 a 63 caracteres
}
