/*
 * Reads relay states. get needs no preparation and reports success, while post always returns
 * false. GET and POST replies both go to the shared litReponsePOSTGETRelayState parser.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.products.Product;

public class URLRelayState extends BaseGestionURL {
	public URLRelayState(Product product){super(product,false);
		mTAG="URLRelayState";
		mCodeURL=21;
		endpoint="relaystate";
	}

	@Override protected boolean get(){
		return(true);
	}

	@Override protected boolean post(Object objetAEcrire) {
		return(false);
	}

	@Override public int litReponseGET(String reponse) {
		return litReponsePOSTGETRelayState(reponse);
	}
	@Override
	public int litReponsePOST(String reponse){
		return litReponsePOSTGETRelayState(reponse);
	}
}
