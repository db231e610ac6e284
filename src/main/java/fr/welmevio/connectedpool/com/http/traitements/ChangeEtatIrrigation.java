package fr.welmevio.connectedpool.com.http.traitements;

/**
 * classe de donnees pour commander la modification de l'etat du programme d'irrigation
 * attribut mStation : si mStation est égal à 0 alors c'est le programme complet qui est à traiter, si mStation est différent de 0 c'est seulement la station mStation qui est à traiter.
 */
public class ChangeEtatIrrigation {
	public boolean mbON  =true; // true => marche , false => arret
	public int mRainDelay = 0; // nombre de jours d'arret
	/**
	 * Default 0 means a new command targets the complete program unless a station is set.
	 */
	public int mStation = 0;
}
