/*
 * Requests a firmware update on the "otafu" endpoint: demandeOTAFU switches the request to GET and
 * starts it, since get() has nothing to prepare, and any GET reply counts as 200.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.products.Product;

public class URLOtafu extends BaseGestionURL
{
	//-------------------------------------------------------------------------
	//  Constructor
	//-------------------------------------------------------------------------

	public URLOtafu(final Product pProduct, final Boolean pAlternatif)
	{
		super(pProduct,pAlternatif);
		mTAG =  "URLOtafu";
		mCodeURL = 5;
		endpoint = "otafu";
	}

	//-------------------------------------------------------------------------
	// Envoi de la demande de mise à jour du firmware
	//-------------------------------------------------------------------------

	public boolean demandeOTAFU()
	{
		// GET is selected before starting; get() always returns true, so the request is always
		// started and the method returns true.
		mbIsGET = true;
		
		if (get()) demandeDemarrage();
		else return false;
		
		return true;
	}
	
	//-------------------------------------------------------------------------
	@Override
	protected boolean get() { return true; }
	
	//-------------------------------------------------------------------------
	@Override
	public int litReponseGET(final String pSource) { return 200;}

	//-------------------------------------------------------------------------
}
