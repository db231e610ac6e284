/*
 * Handles relay detection: post turns a CommandeDetection into a body with a 0/1 "detection" flag
 * and the category, and the two reply readers copy the device's answer into
 * mProduct.relayScanStatusData. litReponseGET stores the detected type, name and msn;
 * litReponsePOST stores the detection state and detected category. Both return 200 on success, the
 * "error" value when that key is present, or 19 when the reply cannot be parsed.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

/**
 * enfant de la classe gestionURL , gerant la detection des relais
 */
public class URLDetection extends BaseGestionURL {

    public URLDetection(Product product , Boolean bIsServeur) {
        super(product,bIsServeur);

        mTAG = "URLDetection";
        mCodeURL = 31;
        endpoint = "detection";
    }

    @Override
    protected boolean get()
    {
        return true ;
    }

    @Override
    protected boolean post(Object ParametreDetection)
    {
        boolean bRet = false;
        try
        {

            // body json de requête POST
            JSONObject param_POST = new JSONObject();

            // remplissage du champ detection et categorie
            CommandeDetection comDetect = (CommandeDetection) ParametreDetection;
            if (comDetect.mbActiveDetection)
            {
                // The boolean is sent as 1 or 0, e.g. active detection in category 3 gives
                // {"detection":1,"categorie":3}.
                param_POST.put("detection", 1);
            } else
            {
                param_POST.put("detection", 0);
            }
            param_POST.put("categorie", comDetect.mCategorie);

            // post creation
            mPostRequest = param_POST.toString();
            bRet = true;
        }
        catch (Exception ignored)
        {

        }

        return( bRet );
    }

    @Override
    public int litReponseGET( String mReponse )
    {
        String[] vars = new String[1];
        int errCode = 19;

        // mise a jour valeurs detection
        try
        {
            // Invalid JSON throws here and the method returns 19 before any field is touched.
            JSONObject jsonRootObject = new JSONObject(mReponse);

            // qu'est ce qu on a dans la reponse
            if (mProduct.relayScanStatusData != null)
            {
                /* Detection of error in return which can come from server or from RF */
                boolean bOK = (!Utils.getJSONValue(jsonRootObject , "error", vars));
                // When relayScanStatusData is null the reply is parsed but nothing is stored and
                // 200 is still returned.
                if( bOK ){
                    if (Utils.getJSONValue(jsonRootObject, "type", vars))
                    {
                        mProduct.relayScanStatusData.setDetectedType(vars[0]);
                    }
                    if (Utils.getJSONValue(jsonRootObject, "name", vars))
                    {
                        mProduct.relayScanStatusData.setDetectedNom(vars[0]);
                    }
                    if (Utils.getJSONValue(jsonRootObject, "msn", vars))
                    {
                        mProduct.relayScanStatusData.setDetectedMSN(vars[0]);
                    }
                }
                else{
                    // Returns the device's error value directly; a non-numeric value throws and
                    // falls back to 19.
                    return Integer.parseInt(vars[0]);
                }
            }
            errCode = 200;
        }
        catch (Exception ignored) {}

        return(errCode);

    }

    @Override
    public int litReponsePOST(String responseStr)
    {
        String[] vars = new String[1];
        int errCode = 19;

        // mise a jour donnees detection
        try
        {
            // Same pattern as the GET reader: invalid JSON gives 19, a null relayScanStatusData
            // gives 200 with no update.
            JSONObject jsonRootObject = new JSONObject(responseStr);

            // qu'est ce qu on a dans la reponse
            if (mProduct.relayScanStatusData != null)
            {
                /* Detection of error in return which can come from server or from RF */
                boolean bOK = (!Utils.getJSONValue(jsonRootObject , "error", vars));
                if( bOK ){
                    if (Utils.getJSONValue(jsonRootObject, "detection", vars))
                    {
                        int detect = Integer.parseInt(vars[0]);

                        // Only the value 1 marks detection as running; 0 or any other number marks
                        // it stopped.
                        if (detect == 1)
                        {
                            mProduct.relayScanStatusData.setDetectionEnCours(true);
                        } else
                        {
                            mProduct.relayScanStatusData.setDetectionEnCours(false);
                        }
                    }
                    if (Utils.getJSONValue(jsonRootObject, "categorie", vars))
                    {
                        // A non-numeric category throws and returns 19, after the detection state
                        // above may already have been stored.
                        int categorie = Integer.parseInt(vars[0]);
                        mProduct.relayScanStatusData.setCategorieDetectee(categorie);
                    }
                }
                else{
                    // A present "error" key skips every update and returns its numeric value.
                    return Integer.parseInt(vars[0]);
                }
            }
            errCode = 200;
        }
        catch (Exception ignored){}

        return(errCode);

    }
}
