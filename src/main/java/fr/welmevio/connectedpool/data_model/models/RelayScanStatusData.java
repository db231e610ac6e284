package fr.welmevio.connectedpool.data_model.models;

/**
 * State of the detection of a new radio product by a relay: whether a detection is running, the
 * category asked for, and the type, name and serial number (MSN) of the product found.
 */
public class RelayScanStatusData {

    private boolean mDetectionEnCours;
    private int mCategorieDetectee;
    private String mDetectedType;
    private String mDetectedNom;
    private String mDetectedMSN;

    public RelayScanStatusData() {
        doReset();
    }

    public void doReset() {
        mDetectionEnCours = false;
        mCategorieDetectee = 0;
        mDetectedType = "";
        mDetectedNom = "";
        mDetectedMSN = "";
    }

    public boolean getDetectionEnCours() {
        return mDetectionEnCours;
    }

    public void setDetectionEnCours(boolean detectionEnCours) {
        mDetectionEnCours = detectionEnCours;
    }

    public int getCategorieDetectee() {
        return mCategorieDetectee;
    }

    public void setCategorieDetectee(int categorieDetectee) {
        mCategorieDetectee = categorieDetectee;
    }

    public String getDetectedType() {
        return mDetectedType;
    }

    public void setDetectedType(String detectedType) {
        mDetectedType = detectedType == null ? "" : detectedType;
    }

    public String getDetectedNom() {
        return mDetectedNom;
    }

    public void setDetectedNom(String detectedNom) {
        mDetectedNom = detectedNom == null ? "" : detectedNom;
    }

    public String getDetectedMSN() {
        return mDetectedMSN;
    }

    public void setDetectedMSN(String detectedMSN) {
        mDetectedMSN = detectedMSN == null ? "" : detectedMSN;
    }

    /**
     * A product is detected once the detection is over and a serial number came back.
     */
    public boolean estProduitDetecte() {
        return !mDetectionEnCours && !mDetectedMSN.isEmpty();
    }

    public void copyFieldsTo(RelayScanStatusData dest) {
        dest.mDetectionEnCours = mDetectionEnCours;
        dest.mCategorieDetectee = mCategorieDetectee;
        dest.mDetectedType = mDetectedType;
        dest.mDetectedNom = mDetectedNom;
        dest.mDetectedMSN = mDetectedMSN;
    }
}
