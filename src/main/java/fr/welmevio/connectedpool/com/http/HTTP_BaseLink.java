/*
 * Answers connectivity questions through the Wi-Fi and connectivity system services, which it
 * takes from the application context when it is built. It reports whether Wi-Fi is connected with
 * an assigned IP address, whether any network is active, and the SSID of the current Wi-Fi
 * network. estConnecteEnWifi and donneSSID run the same three checks in order: Wi-Fi enabled,
 * Wi-Fi network connected and available, and a non-zero IP in the connection info. getInstance
 * gives a lazily created shared instance, but the constructor is public, so callers such as the
 * scanner also build their own. Public model fields start null, and a server ID list starts empty.
 */
package fr.welmevio.connectedpool.com.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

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

import java.util.ArrayList;

public class HTTP_BaseLink
{
	private WifiManager		mWifiManager;
	/**
	 * Field initializers run before the constructor body, so the context is already set when the
	 * constructor fetches the system services.
	 */
	public Context mContext = App.getInstance();
	private ConnectivityManager mConnectivity;

	/**
	 * All of these start null and are never read or written in this class; other code fills them.
	 */
	public ManufacturerData	        mMDToUse	    = null;
	public GeneralData			    mGDToUse		= null;
    public CommunicationData		mCDToUse		= null;
    public IrrigationData			mIDToUse	    = null;
    public IrrigationStatusData		mISDToUse	    = null;
    public LightingData				mRDToUse		= null;
    public LightingStatusData		mRSDToUse	    = null;
    public RelayScanStatusData		mMBSDToUse		= null;
    public RelayInventory			mMBTAToUse		= null;

	/**
	 * Created in the constructor, so clearAllLists and getListeIDsServeur always see a non-null
	 * list after construction.
	 */
	private ArrayList<String>		mListeIDSrvWeb					  = null;

	public WifiManager getWifiManager() { return mWifiManager; }

	public ArrayList<String> getListeIDsServeur() { return mListeIDSrvWeb; }

	public void clearAllLists()
	{	mListeIDSrvWeb.clear();
	}
	
	public HTTP_BaseLink() 
	{	// fill the lists
		mListeIDSrvWeb = new ArrayList<>();
		mListeIDSrvWeb.clear();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static HTTP_BaseLink instance;
	
	/**
	 * Synchronized so that two threads calling this for the first time still end up sharing a
	 * single instance.
	 */
	public static synchronized HTTP_BaseLink getInstance()
	{	if ( instance == null )
		{	instance = new HTTP_BaseLink();
		}
		return instance;
	}

	/**
	 * Returns true only when all three checks pass; for example, Wi-Fi enabled and connected but
	 * with an IP of 0, meaning no address yet, gives false.
	 */
	public boolean estConnecteEnWifi()
	{ boolean bResultat = false;

      if ( getWifiManager().isWifiEnabled() )
	  { ConnectivityManager conn_act = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conn_act.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ( netInfo.isConnected() && netInfo.isAvailable() )
        { WifiManager myWifiManage = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
          WifiInfo info = myWifiManage.getConnectionInfo();
          // So wifi is enabled,
          // we still need to check if we have a valid IP address
          // by checking with getIpAddress.
          if ( info != null && info.getIpAddress() != 0 )
          { bResultat = true;
          }
        }
      }
	  return bResultat;
	}

	/**
	 * Unlike estConnecteEnWifi, this accepts any active network type, and counts a network that is
	 * still connecting as online; no active network gives false.
	 */
	public boolean isOnline() 
	{ boolean isOnline = false;

	  ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	  final NetworkInfo netInfo = cm.getActiveNetworkInfo();
	  if ( netInfo != null && netInfo.isConnectedOrConnecting() ) 
      { isOnline = true;
      }
    
 	  return isOnline;
	}
	
	// Donne le SSID du reseau auquel on est connecte
	public String donneSSID()
	{String strReturn    = "";
	 
	 // Same gate as estConnecteEnWifi; if any check fails the empty string is returned.
	 if ( getWifiManager().isWifiEnabled() )
	 { ConnectivityManager conn_act = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo netInfo = conn_act.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	   if ( netInfo.isConnected() && netInfo.isAvailable() )
	   { WifiManager myWifiManage = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	     WifiInfo info = myWifiManage.getConnectionInfo();
         // So wifi is enabled,
         // we still need to check if we have a valid IP address
         // by checking with getIpAddress.
         if ( info != null && info.getIpAddress() != 0 )
         { String strTemp = info.getSSID();
           // Enleve les '"' eventuels autour du SSID
           strReturn = strTemp.substring(strTemp.substring(0,1).equals("\"") ? 1 : 0,
    		                           strTemp.substring(strTemp.length() - 1, strTemp.length()).equals("\"") ? strTemp.length() - 1 : strTemp.length()); 
         }
       }
     }
	 return strReturn;
	}
}
