package fr.welmevio.connectedpool.com.http.traitements;

import java.util.ArrayList;

/**
 * classe de donnees pour commander l'association de relais WF
 */
public class CommandeAssociation {
	public boolean  mbAssociation = true; // true => associer relais, false => dissocier relais
	public boolean  mForced = false;      // true => forcer la sauvegarde heliotis  memo, false => standard 
	/**
	 * Starts empty, so a new command holds no serial numbers until filled; readers should still
	 * handle null because the field is public.
	 */
	public ArrayList<String> mTblAssocieDissocie = new ArrayList<String>(); // liste des msn a associer/dissocier la liste peut etre null ou vide si les arguments ne sont pas renseigne
	
}
