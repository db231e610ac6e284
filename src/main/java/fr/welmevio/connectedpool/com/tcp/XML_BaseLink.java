/*
 * Process-wide singleton holding the app context, the Wi-Fi and connectivity services, the list of
 * discovered devices that can be added, and public holders for data models. decouvreLAN starts a
 * DecouverteXML on a new HandlerThread when Wi-Fi is connected and none is already running;
 * otherwise it sends an error message to the caller's handler. stoppeDecouverteLAN stops and drops
 * that explorer so the next decouvreLAN builds a fresh one.
 */
package fr.welmevio.connectedpool.com.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.models.UnWFForAdd;

import java.util.ArrayList;

public class XML_BaseLink{

    ////////////////////COMMUNICATIONS

    private WifiManager mWifiManager;
    public Context mContext;
    private ConnectivityManager mConnectivity ;

    /**
     * Null whenever no discovery is running, which lets these methods keep at most one explorer at
     * a time.
     */
    private DecouverteXML mExploreLAN = null;

    public WifiManager getWifiManager() {
        return this.mWifiManager ;
    }
    /**
     * Liste des WF "découverts dans LAN et qu'on peut ajouter à notre liste de matériel.
     */
    private ArrayList <UnWFForAdd> mListeWF;

    /**
     * Returns the live list, but decouvreLAN replaces it with a new one, so a reference fetched
     * earlier stops seeing new entries.
     */
    public ArrayList<UnWFForAdd> getListeWFToAdd() {
        return mListeWF;
    }
    public ManufacturerData mMDToUse = null;
    public GeneralData mGDToUse = null;
    public CommunicationData mCDToUse = null;
    public IrrigationData mIDToUse = null;
    public IrrigationStatusData mISDToUse = null;
    public LightingData mRDToUse = null;
    public LightingStatusData mRSDToUse = null;
    public RelayScanStatusData mMBSDToUse = null;
    public RelayInventory mMBTAToUse = null;

    public XML_BaseLink() {
        this.mContext		= App.getInstance();
        this.mWifiManager		= (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
        this.mConnectivity 		= (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mListeWF = new ArrayList<UnWFForAdd> ();
        this.mListeWF.clear();
    }

    private static XML_BaseLink instance;

    /**
     * Synchronized, so concurrent first calls share a single instance.
     */
    public synchronized static XML_BaseLink getInstance() {

        if (XML_BaseLink.instance == null) {
            XML_BaseLink.instance = new XML_BaseLink();
        }

        return XML_BaseLink.instance;
    }

    public void clearAllLists() {
        this.mListeWF.clear();
    }


    public void decouvreLAN(Handler mainHandler) {
        // The list is replaced even when Wi-Fi is off or a discovery is already running.
        this.mListeWF = new ArrayList<UnWFForAdd> ();

        if (estConnecteEnWifi()) {

            // A second call while a discovery is running keeps the existing explorer, and the new
            // mainHandler is not used.
            if (this.mExploreLAN == null) {

                HandlerThread handlerThread = new HandlerThread("xmlThreadDecouverte");
                handlerThread.start();

                this.mExploreLAN = new DecouverteXML(this, handlerThread.getLooper(), mainHandler, this.mContext);
            }

        } else {
            // no Wi-Fi: report the discovery as failed
            Message msg = Message.obtain(mainHandler, 11, 0, 0);

            Bundle stateMsgData = new Bundle(1);
            stateMsgData.putBoolean("iserror", true);

            msg.setData(stateMsgData);
            msg.sendToTarget();
        }

    }

    public void stoppeDecouverteLAN() {

        if (this.mExploreLAN != null) {
            this.mExploreLAN.StoppeDecouverte();
            this.mExploreLAN = null;
        }
    }

    ////////////////////////Etat Reseau
    public boolean estConnecteEnWifi() {
        // The result is true only when Wi-Fi is enabled, the Wi-Fi network info reports connected
        // and available, and the connection info has a non-zero IP address.
        boolean result = false;

        if (getWifiManager().isWifiEnabled()) {
            ConnectivityManager cm = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (info.isConnected() && info.isAvailable()) {
                result = true;
            }

            WifiManager wifi =(WifiManager)this.mContext.getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();

            if (wifiInfo == null || wifiInfo.getIpAddress() == 0)
                result = false;

        }

        return result;
    }
}
