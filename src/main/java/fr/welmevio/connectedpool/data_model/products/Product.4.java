package fr.welmevio.connectedpool.data_model.products;
import android.os.Bundle;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.A2EVoltageRegulatorFrameManager;
import fr.welmevio.connectedpool.com.ble.FrameManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.requesters.BluetoothIPXRequester;
import fr.welmevio.connectedpool.com.requesters.BluetoothRequester;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.requesters.Requester;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Each protocol operation is delegated to a requester chosen at call time and kept in the
 * requester field, and product names are derived from the manufacturer type. Every operation posts
 * an error event when no requester is available.
 */
public class Product implements CommunicationProtocol {
    public ManufacturerData manufacturerData;
    public MetaData metadata;
    public GeneralData generalData;
    /* Transient data */
    protected transient FrameManager mFrameManager = new FrameManager(this);
    protected transient A2EVoltageRegulatorFrameManager mA2EVoltageRegulatorFrameManager = new A2EVoltageRegulatorFrameManager();

    private transient Requester requester;

    public CommunicationData communicationData;

    public boolean isWifiAndHttpV2() {
        boolean isHTTPV2;

        // Radio products take the major software version from their parent unit, and the others
        // use their own. Version 6 or above counts as HTTP v2, and the type must also be Wi-Fi.
        if (isRadioProduct()) {
            isHTTPV2 = generalData.getParentMajorVSoft() >= 6;
        } else {
            isHTTPV2 = manufacturerData.getMajorVSoft() >= 6;
        }

        return Product.isWifi(manufacturerData.getType()) && isHTTPV2;
    }

    /**
     * Retourne le tail du SN
     *
     * @return  Tail du SN
     */
    public String getMacAddressTail() {
        // An empty SN gives an empty tail, so the default names then end with a bare dash.
        String tail = "";

        if (!manufacturerData.getSN().isEmpty()) {
            // Keeps the characters between the last 10 (last 12 for type 254) and the last 4 of
            // the SN, so the tail is 6 characters long, or 8 for type 254. For example, a
            // 16-character SN of another type gives substring(6, 12). A non-empty SN must be at
            // least 10 characters long (12 for type 254), or substring throws.
            tail = manufacturerData.getSN().substring(manufacturerData.getSN().length() - (manufacturerData.getType() == 254 ? 12 : 10), manufacturerData.getSN().length() - 4);
        }

        return tail;
    }

    /**
     * Retourne le nom de la centrale
     *
     * @return  Nom de la centrale
     */
    public String getDefaultName() {
        // These controller checks run before the type switch, so they override whatever name the
        // type would give.
        if (isSweelerRobotController()) {
            return "Sweeler Robot";
        }

        if (isTwoWirePowerMonitoringController()) {
            return "LoWi";
        }

        // Uses the stored name as it is, with no SN tail.
        if (isPolytropicController()) {
            return generalData.getName();
        }

        String                  tail = getMacAddressTail();

        switch (manufacturerData.getType()) {
            case 5:
            case 13:
                return "LRMB-" + tail;

            case 6:
                // String.format("00%02X", 7) gives "0007". Client code 0007 selects the WATBOX
                // name and any other code selects LRMBETH.
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "WATBOX-" + tail;
                else
                    return "LRMBETH-" + tail;
            case 12:
            case 35:
                return "LRBST-REACT-" + tail;
            case 40:
            case 41:
            case 84:
                return "LRBST-REACT-4G-" + tail;
            case 14:
            case 15:
                return "LRBST-A-" + tail;
            case 16:
            case 17:
                return "LRMB10-" + tail;
            case 18:
                return "WF" + manufacturerData.getNbOut() + "IS-" + tail;
            case 8:
            case 36:
                return "LRBST25-" + tail;
            case 19:
            case 20:
                return "LRMB30-" + tail;
            case 1:
            case 9:
                return "WFMB-" + tail;
            case 23:
                return "BLPT" + manufacturerData.getNbOut() + "-" + tail;
            case 21:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "BPC-" + tail;
                else
                    return "LRPC-" + tail;
            case 101:
                return "LRPH-" + tail;
            case 253:
                // Type 253 is shared, and the A2E voltage regulator check decides between the PLUG
                // and IPX names.
                if (isA2EVoltageRegulatorController())
                    return "PLUG-" + tail;
                else
                    return "IPX-" + tail;
            case 116:
            case 124:
                return "LRMS-" + tail;
            case 117:
            case 126:
                return "LRFL-" + tail;
            case 25:
                return "LRPG-" + tail;
            case 47:
                return "LRPG2-" + tail;
            case 55:
                return "LRPSWAN-" + tail;
            case 148:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "AC1-" + tail;
                else if (manufacturerData.getClientCode().equals(String.format("00%02X", 12)))
                    return "OASSIST-" + tail;
                else
                    return "LRPS-" + tail;
            case 151:
                if (manufacturerData.getClientCode().equals(String.format("00%02X", 7)))
                    return "BPC-" + tail;
                else
                    return "MPC-" + tail;
            case 42:
                return "LRPB-VS-" + tail;
            case 48:
                return "LRPCVS-" + tail;
            case 73:
                return "LRPCVS2-" + tail;
            case 33:
                return "OAIN-" + tail;
            case 38:
            case 46:
                return "LR" + manufacturerData.getNbOut() + "IS-" + tail;
            case 34:
                return "BL" + manufacturerData.getNbOut() + "IS-" + tail;
            case 37:
            case 39:
                return "LRBST-4G-" + tail;
            case 214:
            case 222:
                return "LR" + manufacturerData.getNbOut() + "IPFL-" + tail;
            case 58:
            case 59:
                return "LRLEVEL-" + tail;
            case 29:
            case 30:
                return "LRPR-" + tail;
            case 26:
                return "LR" + manufacturerData.getNbOut() + "IPWAN-" + tail;
            case 230:
            case 238:
                return "LR" + manufacturerData.getNbOut() + "IP-" + tail;
            case 226:
                return "BL" + manufacturerData.getNbOut() + "IP-" + tail;
            case 242:
            case 250:
                return "WF" + manufacturerData.getNbOut() + "IP-" + tail;

            case 100:
            case 104:
                return "LRNIV-DIN-" + tail;
            case 102:
            case 110:
                return "LR" + manufacturerData.getNbOut() + "AG-" + tail;
            case 98:
                return "BL" + manufacturerData.getNbOut() + "AG-" + tail;
            case 82:
                return "BLNR-" + tail;
            case 254:
                return "Taggy-" + tail;
            case 99:
            case 4095:
                return "LRCAN-" + tail;
            case 162:
                return "SmartIS-" + tail;
            case 67:
                return "WF" + manufacturerData.getNbOut() + "OL-" + tail;
            case 66:
                return "BL" + manufacturerData.getNbOut() + "OL-" + tail;
            case 178:
                return "WB-" + tail;
            case 71:
            case 79:
                return "OPILOT-" + tail;
            case 87:
            case 89:
                return "LREXT-" + tail;
            case 103:
            case 105:
                // Pool power is checked before LR power, so a product flagged as both is named
                // LRENERGY.
                if (metadata.isPoolPower())
                    return "LRENERGY-" + tail;
                else if (metadata.isLRPower())
                    return "LRPOWER-" + tail;
                else
                    return "LRMS485-DIN-" + tail;
            case 76:
            case 77:
                return "LRMS-RS485-" + tail;
            case 74:
            case 75:
                return "LRLIGHT-" + tail;
        }

        // An unlisted type gives an empty string rather than null.
        return "";
    }

    /**
     * Retourne le nom du produit
     *
     * @param productType               Type du produit
     * @return                          Nom du produit
     */
    public static String getDisplayName(int productType) {
        // The result depends only on the type, so client codes and controller variants are not
        // told apart here, and 3618 is named only in this switch. Localised names read the App
        // instance's strings, so that instance must already exist.
        switch (productType) {
            case 5:
            case 13:
                return "LR-MB";
            case 6:
                return "LR-MB-ETH";
            case 12:
            case 35:
                return "LR-BST-REACT";
            case 40:
            case 41:
            case 84:
                return "LR-BST-REACT-4G";
            case 14:
            case 15:
                return "LR-BST-Autonome";
            case 16:
            case 17:
                return "LR-MB-10";
            case 18:
                return "WF-IS";
            case 8:
            case 36:
                return "LR-BST";
            case 1:
            case 9:
                return "WF-MB";
            case 19:
            case 20:
                return "LR-MB-30";
            case 23:
                return App.getInstance().getString(R.string.poolTimer);
            case 21:
                return App.getInstance().getString(R.string.poolCommand);
            case 101:
                return "BPC2";
            case 253:
                return "IPX";
            case 116:
            case 124:
                return "LR-MS";
            case 117:
            case 126:
                return "LR-FL";
            case 25:
                return App.getInstance().getString(R.string.indoorAnalyzer);
            case 47:
                return App.getInstance().getString(R.string.indoorAnalyzer);
            case 55:
                return App.getInstance().getString(R.string.poolSense) + " WAN";
            case 148:
                return App.getInstance().getString(R.string.oAssist);
            case 48:
                return App.getInstance().getString(R.string.poolCommand) + " VS";
            case 73:
                return App.getInstance().getString(R.string.poolCommand) + " VS2";
            case 42:
                return App.getInstance().getString(R.string.poolBox) + " VS";
            case 33:
                return App.getInstance().getString(R.string.oAssistIn);
            case 38:
            case 46:
                return "LR-IS";
            case 34:
                return "BL-IS";
            case 37:
            case 39:
                return "LR-BST-4G";
            case 214:
            case 222:
                return "LR-IP-FL";
            case 58:
            case 59:
                return App.getInstance().getString(R.string.waterLevelRegulator);
            case 29:
            case 30:
                return App.getInstance().getString(R.string.pressureAnalyzer);
            case 26:
                return "LR-IP-WAN";
            case 230:
            case 238:
                return "LR-IP";
            case 226:
                return "BL-IP";
            case 242:
            case 250:
                return "WF-IP";
            case 100:
            case 104:
                return App.getInstance().getString(R.string.waterLevelRegulator);
            case 102:
            case 110:
                return "LR-AG";
            case 98:
                return "BL-AG";
            case 254:
                return "TAGGY";
            case 3618:
                return "BL-KR V2.0";
            case 82:
                return "BL-NR";
            case 99:
            case 4095:
                return App.getInstance().getString(R.string.canAnalyzer);
            case 162:
                return "Smart-IS";
            case 67:
                return "WF-OL";
            case 66:
                return "BL-OL";
            case 178:
                return "WooBee";
            case 71:
            case 79:
                return App.getInstance().getString(R.string.oPilot);
            case 87:
            case 89:
                return App.getInstance().getString(R.string.expansionModule);
            case 103:
            case 105:
                return App.getInstance().getString(R.string.powerAnalyzer);
            case 76:
            case 77:
                return "LR-MS-RS485";
            case 74:
            case 75:
                return "LR-LIGHT";
        }

        // An unlisted type gives an empty string rather than null.
        return "";
    }

    // ****************************************************************
    //
    // Public Methods
    //
    // ****************************************************************

    /**
     * Check that the programming has been sent and has not been modified since
     *
     * @return  True if the programming has been sent|False Otherwise
     */
    public boolean dataHasBeenSent() {
        // Equal update and send times still count as sent. Any update after the last send makes
        // this false, and so does a product whose programming was never sent.
        return generalData.hasBeenSent() && getProgrammingLastUpdatedAt() <= getProgrammingLastSentAt();
    }

    public long getProgrammingLastUpdatedAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingUpdatedAt());
    }

    public long getProgrammingLastSentAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingSentAt());
    }

    public FrameManager getFrameManager() {
        return mFrameManager;
    }

    public A2EVoltageRegulatorFrameManager getIPXFrameManager() { return mA2EVoltageRegulatorFrameManager; }

    /**
     * Clones the product through its JSON encoding.
     *
     * @return  Cloned Product
     */
    @Override
    public Product clone() {
        // Only what jsonEncode writes into this object is passed to DataManager to build the copy.
        JSONObject object = new JSONObject();

        jsonEncode(object);

        return DataManager.getInstance().initFromJSON(object);
    }

    // ****************************************************************
    //
    // Helper methods
    //
    // ****************************************************************

    /**
     * Passe la centrale hors ligne et notifie l'erreur
     */
    protected void notifyError() {
        Bundle bundle = new Bundle();

        // The product is set offline before the event is posted, so subscribers already see it
        // offline.
        communicationData.setOffLine();

        // The phase is added only when a requester is set, so subscribers must handle a bundle
        // without it.
        if (getRequester() != null) {
            bundle.putInt("phase", getRequester().getPhase());
        }

        EventBus.getDefault().post(new ProductEvent(this, 1, bundle));
    }

    /**
     * @return Returns the client's requester
     */
    public Requester getRequester() {
        return requester;
    }

    /**
     * Permet de setter le requester
     *
     * @param requester Requester de la centrale
     */
    public void setRequester(Requester requester) {
        this.requester = requester;
    }

    @Override
    public void identification() {
        // The preferred requester is stored before the call, so getRequester and the phase in
        // notifyError refer to the one in use. When none is available, the previous requester is
        // kept and an error is posted instead. The other delegating methods follow the same
        // pattern.
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.identification();
        } else {
            notifyError();
        }
    }

    @Override
    public void identificationInstall() {
        // The preferred requester only decides whether the call goes ahead. Install identification
        // always uses a new Bluetooth requester, and the IPX variant for type 253.
        if (this.getPrefferedRequester() != null) {
            if (manufacturerData.getType() != 253) {
                this.requester = new BluetoothRequester(this);
            } else {
                this.requester = new BluetoothIPXRequester(this);
            }

            this.requester.identificationInstall();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String wifiMacAddress, int base64Length) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitBleInstall(wifiMacAddress, base64Length);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitBleInstall(String wifiMacAddress, int base64Length, boolean isIC) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitBleInstall(wifiMacAddress, base64Length, isIC);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall();
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnAP params) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall(params);
        } else {
            notifyError();
        }
    }

    @Override
    public void exitWiFiInstall(InstalleWFEnClient params) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.exitWiFiInstall(params);
        } else {
            notifyError();
        }
    }

    @Override
    public void getHotspots() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // Types 5, 13, 6, 16 and 19 always scan hotspots through a new Bluetooth requester,
            // but only when some preferred requester exists.
            if (manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 6 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 19
            ) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.getHotspots();
        } else {
            notifyError();
        }
    }

    @Override
    public void wifiConfig(String ssid, Hotspot hotspot, String password) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // Uses the same Bluetooth override as getHotspots for types 5, 13, 6, 16 and 19.
            if (manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 6 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 19
            ) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.wifiConfig(ssid, hotspot, password);
        } else {
            notifyError();
        }
    }

    @Override
    public void writeName(String name) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.writeName(name);
        } else {
            notifyError();
        }
    }

    @Override
    public void writeInternetParams(GeneralData data, boolean useDHCP) {
        // Internet parameters go only through a local requester, and without one the call ends in
        // notifyError.
        Requester requester = this.getPrefferedRequester(Requester.RequesterType.local);

        if (requester != null) {
            this.requester = requester;
            requester.writeInternetParams(data, useDHCP);
        } else {
            notifyError();
        }
    }

    @Override
    public void inventory() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.inventory();
        } else {
            notifyError();
        }
    }

    @Override
    public void readSecurityCode() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // Every type except 253 reads the security code through a new Bluetooth requester, and
            // type 253 keeps the preferred one.
            if (manufacturerData.getType() != 253) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.readSecurityCode();
        } else {
            notifyError();
        }
    }

    @Override
    public void writeSecurityCode(int securityCode) {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            // Follows the same rule as readSecurityCode: Bluetooth for every type except 253.
            if (manufacturerData.getType() != 253) {
                requester = new BluetoothRequester(this);
            }

            this.requester = requester;
            requester.writeSecurityCode(securityCode);
        } else {
            notifyError();
        }
    }

    @Override
    public void readConfiguration() {
        Requester requester = this.getPrefferedRequester();

        if (requester != null) {
            this.requester = requester;
            requester.readConfiguration();
        } else {
            notifyError();
        }
    }

}
