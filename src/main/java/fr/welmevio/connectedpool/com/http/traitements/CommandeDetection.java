package fr.welmevio.connectedpool.com.http.traitements;

/**
 * classe de donnees pour commander effectuer la scrutation du bus I2C
 */
public class CommandeDetection {
	public boolean  mbActiveDetection = false;
	/**
	 * Default 1 is the lowest value of the allowed range.
	 */
	public int mCategorie = 1; // entier entre 1 et 255
}
