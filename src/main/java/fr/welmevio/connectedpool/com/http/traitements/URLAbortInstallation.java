/*
 * Cancels an installation: annuleInstallation sets mbIsGET, then calls demandeDemarrage when get()
 * succeeds and returns that outcome. Here get() and post() return true without other work, and
 * litReponseGET returns 200 without reading the reply text.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.products.Product;

public class URLAbortInstallation extends BaseGestionURL {

    public URLAbortInstallation(Product mProduct, Boolean mbIsServer) {
        super(mProduct, mbIsServer);
        mTAG = "URLAbortInstallation";
        mCodeURL = 4;
        endpoint = "abortinst";
    }

    public boolean annuleInstallation() {
        mbIsGET = true;
        boolean bRet = true;
        if(get()) {
            demandeDemarrage();
        }
        else {
            bRet = false;
        }
        return bRet;
    }

    @Override
    protected boolean get() {
        return true;
    }

    @Override
    protected boolean post(Object object) {
        return true;
    }

    @Override
    public int litReponseGET(String responseStr) {

        return 200;
    }
}
