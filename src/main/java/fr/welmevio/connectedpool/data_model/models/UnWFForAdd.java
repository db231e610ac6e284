/*
 * Holds a flat set of public fields that callers fill in directly.
 */
package fr.welmevio.connectedpool.data_model.models;

public class UnWFForAdd {
    public String mMSN;
    public int mMType;
    public int mNbVoies;
    public String mVSoft;
    public String mIHard;
    public String mNom;
    public String mAdIP;
    public String mMID;
    public String mSSID_Str;
    public String mMacAddr;
    public int mPort;
    public boolean mbIrrigation;
    public boolean mbRelais;
    public boolean mbOtafu;
    public boolean mbInstallation;

    /**
     * Starts every string empty rather than null, every flag false and the count at 0, with 18 in
     * mMType and 80 in mPort.
     */
    public UnWFForAdd() {
        this.mMSN = "";
        this.mMType = 18;
        this.mNbVoies = 0;
        this.mVSoft = "";
        this.mIHard = "";
        this.mNom = "";
        this.mAdIP = "";
        this.mMID = "";
        this.mSSID_Str = "";
        this.mMacAddr = "";
        this.mPort = 80;
        this.mbIrrigation = false;
        this.mbRelais = false;
        this.mbOtafu = false;
        this.mbInstallation = false;
    }
}
