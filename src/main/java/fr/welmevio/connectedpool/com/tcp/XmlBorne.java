/*
 * Turns a relay's XML answer into a Bundle: the constructor registers each element name with an
 * integer code, parseXml clears the per-answer fields and pulls the text, and handleElement fills
 * those fields from each element's attributes, chosen by that code. parseXml then returns either
 * the errors alone or the informations, acquit and the three product lists. Because the per-answer
 * state lives in instance fields, one instance must not parse two answers at once.
 */
package fr.welmevio.connectedpool.com.tcp;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Answers of a relay ("borne"): <wfbe numeroserie="..." acquit="..."> with informations, and the
 * radio products it detected (produits/produit), associated (associes/associe) or dissociated
 * (dissocies/dissocie), each given by numeroserie, nom, type.
 */
public class XmlBorne extends XmlDevice {

	/**
	 * Each item code is its list's code times 16 plus 1: produits 18 gives produit 18*16+1 = 289,
	 * and likewise 305, 321 and 353.
	 */
	static final int EXMLINFORMATIONS = 17;
	static final int EXMLPRODUITS = 18;
	static final int EXMLPRODUIT = 289;
	static final int EXMLASSOCIES = 19;
	static final int EXMLASSOCIE = 305;
	static final int EXMLDISSOCIES = 20;
	static final int EXMLDISSOCIE = 321;
	static final int EXMLERREURS = 22;
	static final int EXMLERREUR = 353;

	/**
	 * A list stays null when its container element never appeared, so parseXml leaves its key out.
	 */
	private String mAcquit;
	private ArrayList<Bundle> mProduitsArray;
	private ArrayList<Bundle> mAssociesArray;
	private ArrayList<Bundle> mDissociesArray;

	public XmlBorne() {

		getElementBundle().putInt("wfbe", 1);

		getElementBundle().putInt("informations", EXMLINFORMATIONS);
		getElementBundle().putInt("produits", EXMLPRODUITS);
		getElementBundle().putInt("produit", EXMLPRODUIT);
		getElementBundle().putInt("associes", EXMLASSOCIES);
		getElementBundle().putInt("associe", EXMLASSOCIE);
		getElementBundle().putInt("dissocies", EXMLDISSOCIES);
		getElementBundle().putInt("dissocie", EXMLDISSOCIE);

		getElementBundle().putInt("erreurs", EXMLERREURS);
		getElementBundle().putInt("erreur", EXMLERREUR);
	}

	public Bundle parseXml(String p_xml) {

		Bundle globRetBundle = new Bundle(4);

		// Clears the previous answer's results so a reused parser does not report them again.
		this.mAcquit = null;
		this.mProduitsArray = null;
		this.mAssociesArray = null;
		this.mDissociesArray = null;

		// Parser and read failures join the same list as the erreur elements, so the caller finds
		// every failure under erreurs.
		try {
			pullXml(p_xml);
		} catch (XmlPullParserException e) {
			getErrorsArray().add(e.toString());
		} catch (IOException e) {
			getErrorsArray().add(e.toString());
		}

		// Any error hides all content: the bundle then holds only erreurs.
		if (getErrorsArray().size() > 0) {
			globRetBundle.putStringArrayList("erreurs", getErrorsArray());
		} else {
			if (getInfoBundle() != null && getInfoBundle().size() > 0) {
				globRetBundle.putBundle("informations", getInfoBundle());
			}
			if (this.mAcquit != null) {
				globRetBundle.putString("acquit", this.mAcquit);
			}
			if (this.mProduitsArray != null) {
				globRetBundle.putParcelableArrayList("produits", this.mProduitsArray);
			}
			if (this.mAssociesArray != null) {
				globRetBundle.putParcelableArrayList("associes", this.mAssociesArray);
			}
			if (this.mDissociesArray != null) {
				globRetBundle.putParcelableArrayList("dissocies", this.mDissociesArray);
			}
		}

		return globRetBundle;
	}

	@Override
	protected void handleElement(int i, Bundle p_extTagBundle) {

		switch (i) {
		case 1: // wfbe
			setSernoString(p_extTagBundle.getString("numeroserie"));
			this.mAcquit = p_extTagBundle.getString("acquit");
			break;

		case EXMLINFORMATIONS:
			setInfoBundle(new Bundle(8));
			getInfoBundle().putAll(p_extTagBundle);
			// Copies the serial taken from the wfbe root, which works only when wfbe is handled
			// before informations.
			getInfoBundle().putString("numeroserie", getSernoString());
			break;

		case EXMLPRODUITS:
			// A repeated container starts a new list, dropping the items gathered before it.
			this.mProduitsArray = new ArrayList<Bundle>(4);
			break;
		// An item seen before its container opens is dropped, since the list does not exist yet.
		case EXMLPRODUIT:
			if (this.mProduitsArray != null) {
				this.mProduitsArray.add(p_extTagBundle);
			}
			break;

		case EXMLASSOCIES:
			this.mAssociesArray = new ArrayList<Bundle>(4);
			break;
		case EXMLASSOCIE:
			if (this.mAssociesArray != null) {
				this.mAssociesArray.add(p_extTagBundle);
			}
			break;

		case EXMLDISSOCIES:
			this.mDissociesArray = new ArrayList<Bundle>(4);
			break;
		case EXMLDISSOCIE:
			if (this.mDissociesArray != null) {
				this.mDissociesArray.add(p_extTagBundle);
			}
			break;

		case EXMLERREURS:
			break;
		case EXMLERREUR:
			// Each libelle counts as an error, so such an answer returns no content.
			getErrorsArray().add(p_extTagBundle.getString("libelle"));
			break;
		}
	}
}
