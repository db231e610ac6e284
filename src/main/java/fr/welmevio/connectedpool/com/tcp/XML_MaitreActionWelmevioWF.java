package fr.welmevio.connectedpool.com.tcp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import fr.welmevio.connectedpool.com.tcp.bases.XML_BaseMaitreActions;

/**
 * Classe de gestion de l'XML.
 * 
 *
 */
public class XML_MaitreActionWelmevioWF extends XML_BaseMaitreActions{
	

	
	private String TAG = XML_MaitreActionWelmevioWF.class.getSimpleName();
	
	
	/**
	 * Constructeur du maître Action SOLE Web.
	 * 
	 */
	public XML_MaitreActionWelmevioWF(Context pActivity) {
		super(pActivity);
	}
	
	/**
	 * Commande XML pour identifier la connexion du web vers la carte
	 * 
	 * @param pClientHandler
	 *            gestionnaire des messages retour de la carte
	 * @param pKey
	 *            paramètre transmis au démarrage de l'action
	 * @return vrai si on a demarré, faux sinon
	 */
	public boolean Identifie(Handler pClientHandler, String pKey) {
		boolean sent = false;
		try {
			this.mUsrHandler = pClientHandler;

			this.mCodeSsAction = 2;
			logi("identification - 1");
			this.mTrtSsAction.razTraitements();

			this.mTrtSsAction.ajoutTraitement(1);

			sent = demarreAction(pKey);
		} catch (Exception e) {
			Log.e(TAG, "identification", e);
		}
		return sent;
	}
}
