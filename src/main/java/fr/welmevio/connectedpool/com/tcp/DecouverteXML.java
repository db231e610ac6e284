package fr.welmevio.connectedpool.com.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import fr.welmevio.connectedpool.com.events.WiFiEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Découverte TCP des produits présents sur le réseau local
 */

public class DecouverteXML extends Handler
{
    /**
     * Receives second-pass replies. It is created without a Looper, so it is bound to the thread
     * running the constructor, whereas this object uses the looper it is given.
     */
    protected Handler mIdentHandler;
    public static final int TCP_SCANNER_RESULT = 5522178;
    private XmlInstall mXmlInstall;

    private XML_BaseLink mParent;

    //Message qui est envoyé à la fin de la découverte XML
    private Handler mMainHandler;
    private Context mContext;

    /**
     * Addresses to identify in the second pass; only its keys and its size are read here.
     */
    private Bundle mIpBundle;
    private Bundle mSnSsidIpBundle;
    private boolean mStopScan;
    private boolean mScanOnlyInstallIP;

    /**
     * Batch size of the sweep, and also the count mNbScans must reach before the next batch
     * starts.
     */
    private final static int NB_TASKS = 56;

    /**
     * Probe results counted for the current batch. nextTcp presets it so that a short final batch
     * still ends at NB_TASKS.
     */
    private int mNbScans;

    /**
     * mIpFrom is the next address to probe and mIpUpto the exclusive end, both packed with the
     * first octet in the high byte. mIpSelf is the device's own address in the same form.
     */
    private long mIpFrom;
    private long mIpUpto;
    private long mIpSelf;
    private int mIpBundleIndex;
    private int[] mOwnIp={0,0,0,0};
    private Bundle mIpInventoryBundle;

    public DecouverteXML(XML_BaseLink nomClasseParente, Looper looper, Handler mainHandler, Context context)
    {
        super(looper);

        mIdentHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                manageMsgIdentification(msg);}
        };

        mXmlInstall = new XmlInstall();
        mStopScan = false;
        mScanOnlyInstallIP = false;

        Log.i("XML", "Debut découverte XML");
        mParent = nomClasseParente;
        //Gestion de Handler
        mMainHandler= mainHandler;

        mContext = context;

        mIpBundle = new Bundle(4);
        mSnSsidIpBundle = new Bundle(4);
        mIpInventoryBundle = new Bundle(4);


        //Obtention des informations de la station courante
        final int networkAddress = ((WifiManager) App.getInstance().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();

        // Decode current ip
        mOwnIp[0]=networkAddress&0xff;
        mOwnIp[1]=networkAddress>>8&0xff;
        mOwnIp[2]=networkAddress>>16&0xff;
        mOwnIp[3]=networkAddress>>24&0xff;

        Handler handler = new Handler();
        // Posting checkTcp with a 1 ms delay on the constructing thread's looper lets the
        // constructor return before scanning starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                checkTcp();
            }
        }, 1);

    }


    //On arrête la découverte
    public void StoppeDecouverte ()
    {
        Log.i("XML", "Stop découverte XML");
        // Moving mIpFrom to mIpUpto ends the sweep loop at its next check. mStopScan makes both
        // handlers and the ARP pass ignore everything that follows.
        mStopScan = true;
        mIpFrom=mIpUpto;
    }

    public boolean getScanOnlyInstallIP () {return mScanOnlyInstallIP;}

    private String getOwnIp()
    {
        return String.format("%d.%d.%d.%d",mOwnIp[0],mOwnIp[1],mOwnIp[2],mOwnIp[3]);
    }

    private void checkTcp()
    {

        // A first octet of 0 means there is no address. The range is then left empty, so nextTcp
        // goes straight to the ARP pass.
        if (mOwnIp[0]>0)
        {
            mIpSelf=(mOwnIp[0]<<24)+(mOwnIp[1]<<16)+(mOwnIp[2]<<8)+mOwnIp[3];
            mIpFrom=(mOwnIp[0]<<24)+(mOwnIp[1]<<16)+(mOwnIp[2]<<8)+1;
            mIpUpto=(mOwnIp[0]<<24)+(mOwnIp[1]<<16)+(mOwnIp[2]<<8)+253;
        } else
        {
            mIpFrom=0;
            mIpUpto=0;
        }

        String nextIp = getOwnIp();

        // The test is on the device's own address string, so any address in 192.168.240.x takes
        // this path.
        if (nextIp.startsWith("192.168.240"))
        {
            // This single probe completes the round count and no sweep follows, so its result
            // starts the second pass and the end message.
            mNbScans = NB_TASKS - 1;
            mIpFrom = mIpUpto;
            // The reply comes back to this handler rather than mIdentHandler, so it is counted by
            // handleMessage like a sweep probe.
            TcpManager communication = new TcpManager(this, "192.168.240.1");
            communication.setCommand(mXmlInstall.identificationRequest(), new int[]{1000, 2000, 4000});
            new Thread(communication).start();

        } else
        {
            Handler next = new Handler();
            next.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    nextTcp();
                }
            }, 1);
        }

    }

    private void nextTcp()
    {

        // The sweep also stops once Wi-Fi drops; the rest of the range is then skipped and the ARP
        // pass runs.
        if ((mIpFrom < mIpUpto)&&(wifiConnected())) {
            // Send tcp command to Tops
            mNbScans=(int)Math.max(0, NB_TASKS-(mIpUpto-mIpFrom));
            for (int i = 0; (i < NB_TASKS)&&(mIpFrom < mIpUpto); i++) {

                // Decode next ip
                String nextIp = String.format("%d.%d.%d.%d",(mIpFrom>>24)&0xff,(mIpFrom>>16)&0xff,(mIpFrom>>8)&0xff,mIpFrom&0xff);

                // send Tcp
                TcpManager communication = new TcpManager(this, nextIp);
                // Also passes whether the target equals this device's own address.
                communication.setCommand(mXmlInstall.identificationRequest(), new int[]{1000, 2000, 4000},mIpFrom==mIpSelf);
                new Thread(communication).start();
                mIpFrom++;
                try{
                    // A 10 ms pause between thread starts. It runs on this handler's thread, so a
                    // full batch holds that thread for about 560 ms.
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                e.printStackTrace();
                }
            }
        } else
        {
           // Reached once the range is used up or empty, or Wi-Fi is down; a stopped scan does
           // nothing more.
           if (!mStopScan)
           {

               // ARP addresses join those that answered the sweep. Bundle keys are unique, so an
               // address found both ways is identified once in this pass.
               Set<String> keys = getArpBundle().keySet();
               for (String key:keys)
               {
                   mIpBundle.putInt(key,7);
               }

               // With nothing to identify, message 11 is sent at once with obj set to true.
               if (mIpBundle.size() == 0)
               {
                   Message m  = Message.obtain(mMainHandler, 11, 0, 0);
                   m.setData(mSnSsidIpBundle);
                   m.obj = true;
                   m.sendToTarget();

               } else
               {

                   mIpBundleIndex=0;


                   // Second pass: each address gets an identification request, and its reply goes
                   // to mIdentHandler.
                   keys = mIpBundle.keySet();
                   for (String key:keys)
                   {
                       TcpManager communication = new TcpManager(mIdentHandler, key);

                       communication.setCommand(mXmlInstall.identificationRequest(), new int[]{1000, 2000, 4000},key.equals(getOwnIp()));
                       new Thread(communication).start();
                       try{
                           Thread.sleep(10);
                       } catch (InterruptedException e) { }
                   }
               }
           }
        }

    }


    private void sendInstallCheckResult(boolean dataReceived, boolean hotSpotsReceived, Bundle bundleProduit)
    {
        String sn = bundleProduit.getString(CtesXMLWF.XMLTAG_MSN);

        // The first two hex digits of the serial choose the product class, so "0A…" gives type 10.
        // A null result means no class exists for that type, and the reply is dropped.
        Product currentProductWithGoodClass = DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(sn.substring(0,2),16));


        if (currentProductWithGoodClass == null)
        {
            return;
        }


        // Digits three and four give the number of outputs, so "0A04…" gives 4.
        currentProductWithGoodClass.manufacturerData.setNbOut(Integer.parseInt(sn.substring(2,4),16));
        currentProductWithGoodClass.manufacturerData.setVSoft(bundleProduit.getString(CtesXMLWF.XMLTAG_VSOFT));
        currentProductWithGoodClass.manufacturerData.setIHard(bundleProduit.getString(CtesXMLWF.XMLTAG_IHARD));
        currentProductWithGoodClass.manufacturerData.setWifiAddress(bundleProduit.getString(CtesXMLWF.XMLTAG_MADRESSE));
        currentProductWithGoodClass.manufacturerData.setSN(sn);
        currentProductWithGoodClass.communicationData.setByNet(true);
        currentProductWithGoodClass.communicationData.setByWebSrv(false);
        // The address is fixed to the one checkTcp probes alone, rather than taken from the reply.
        currentProductWithGoodClass.communicationData.setIPAddress("192.168.240.1");

        ArrayList<Bundle> parcels = bundleProduit.getParcelableArrayList("hotspots");

        if (parcels != null && parcels.size() > 0)
        {
            // Sorts case-insensitively by SSID, placing entries without an SSID after named ones.
            Collections.sort(parcels, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {

                    String x1 = ((Bundle)o1).getString(CtesXMLWF.XMLTAG_SSID);
                    String x2 = ((Bundle)o2).getString(CtesXMLWF.XMLTAG_SSID);
                    if(x1 != null && x2 != null)
                        return x1.compareToIgnoreCase(x2);
                    else if(x1 != null)
                        return -1;
                    else
                        return +1;
                }
            });
            currentProductWithGoodClass.installationData.listeHotSpots = new ArrayList<>();
            ArrayList<Hotspot> hotspots = new ArrayList<>();
            for (Bundle b:parcels)
            {

                Hotspot hotspot = new Hotspot();

                hotspot.mSSID = b.getString(CtesXMLWF.XMLTAG_SSID);
                hotspot.mAdresseMAC = b.getString(CtesXMLWF.XMLTAG_MADRESSE);
                // canal and rssi must be numeric strings, otherwise parseInt throws. Hotspots
                // without an SSID are dropped after sorting, so the kept list stays in SSID order.
                hotspot.mCanal = Integer.parseInt(b.getString("canal"));
                hotspot.mRSSI = Integer.parseInt(b.getString("rssi"));
                hotspot.mSecurite = b.getString(CtesXMLWF.XMLTAG_SECURITE);
                if ((hotspot.mSSID != null)&&(!hotspot.mSSID.isEmpty())) hotspots.add(hotspot);

            }

            currentProductWithGoodClass.installationData.listeHotSpots = hotspots;

        } else
        {
            currentProductWithGoodClass.installationData.listeHotSpots = new ArrayList<>();
        }

        currentProductWithGoodClass.SetXMLLink(new XML_BaseLink());
        currentProductWithGoodClass.generalData.setName(bundleProduit.getString(CtesXMLWF.XMLTAG_NOM));

        notifyScannedDevice(currentProductWithGoodClass);
    }

    /**
     * Creates a bundle ip --> mac from the ARP table, keeping the addresses with the known mac prefix
     * and the ones whose mac appears several times
     **/
    private Bundle getArpBundle()
    {
        final Bundle macIpBundle = new Bundle(32);
        final Bundle ipMacBundle = new Bundle(16);
        BufferedReader bufReader = null;

        // Get all IP addresses available in the ARP table
        try
        {
            // Each line after the header is one entry: column 0 is the IP and column 3 the
            // hardware address.
            bufReader = new BufferedReader( new FileReader("/proc/net/arp"));
            String line;

            bufReader.readLine();                              // Skip header

            // An exception on any line, such as one with fewer than four fields or a hardware
            // address shorter than eight characters, ends the loop silently while keeping the
            // entries already collected.
            while( ( line = bufReader.readLine() ) != null ) { // Do while new line exist
                String[] tokens = line.split(" +");            // Split line with space

                // A zero address marks an entry with no resolved hardware address.
                if (tokens[3].equalsIgnoreCase("00:00:00:00:00:00")) continue;   // Skip wrong mac
                // Entries whose hardware address starts with this prefix are kept unconditionally.
                if (tokens[3].substring(0,8).equalsIgnoreCase("58:B9:61"))
                {
                    ipMacBundle.putString(tokens[0],tokens[3]);
                    continue;
                }
                // Any other IP is kept only when its hardware address already appeared on an
                // earlier line, so of two lines sharing one address only the second IP is kept.
                if( macIpBundle.containsKey(tokens[3]) )         // When mac exist
                    ipMacBundle.putString(tokens[0],tokens[3]);  // Save mac

                macIpBundle.putString(tokens[3], tokens[1]);        // Add mac --> ip
            }
            macIpBundle.clear();
        }
        catch( Exception e )
        {
        }

        // Close the bufReader
        if( bufReader != null )
        {
            try { bufReader.close(); } catch( Exception ignore ) { }
        }

        return ipMacBundle;
    }

    /**
     * Is wifi connected
     **/
    private boolean wifiConnected()
    {
        // Wi-Fi must be both connected and available; a missing Wi-Fi NetworkInfo counts as
        // disconnected.
        final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi != null && wifi.isConnected() && wifi.isAvailable()) return true;
        else return false;
    }

    protected void manageMsgIdentification(Message m) {
        if( !mStopScan )
        {
          // Counts every reply, whether it failed or not. The counter is reset to 0 when the
          // second pass starts.
          mIpBundleIndex++;
           // Si il y a une réponse
            if (m.what==TcpManager.TCP_MANAGER_ACK) {
            final String ip = m.getData().getString("ip");
            final String strReponse = m.getData().getString("answer");
            Boolean mSurcharge = false;
            Bundle informationsBundle;
            Bundle progBundle;

            //Creation d'un objet qui sera amenée a contenir les informations

            progBundle = new Bundle(1);
            informationsBundle = new Bundle(1);

            // Parser pour les nouveaux modules
            XmlModule xmlModule = new XmlModule();
            // The reply is parsed in the module format first. If that yields no informations
            // section, it is parsed again with the XmlInstall parser.
            progBundle = xmlModule.parseXml(strReponse);
            informationsBundle = progBundle.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);

            if (informationsBundle == null)
            {
                // Parcours pour les TopS
                XmlInstall xmlInstall = new XmlInstall();
                progBundle = xmlInstall.parseXml(strReponse);
                informationsBundle = progBundle.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);

                mSurcharge = true;
            }

            if (informationsBundle != null)
            {
                String sn = informationsBundle.getString(CtesXMLWF.XMLTAG_MSN);

                 // The serial is decoded as in sendInstallCheckResult. An unknown type returns
                 // early, so this reply sends no message 11.
                 Product currentProductWithGoodClass = DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(sn.substring(0,2),16));


                 if (currentProductWithGoodClass == null)
                 {
                     return;
                 }


                ArrayList<Bundle> parcels = progBundle.getParcelableArrayList("hotspots");
                if (parcels != null && parcels.size() > 0)
                {
                    Collections.sort(parcels, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            String x1 = ((Bundle)o1).getString(CtesXMLWF.XMLTAG_SSID);
                            String x2 = ((Bundle)o2).getString(CtesXMLWF.XMLTAG_SSID);
                            if(x1 != null)
                                return x1.compareToIgnoreCase(x2);
                            else
                                return +1;
                        }
                    });
                    currentProductWithGoodClass.installationData.listeHotSpots = new ArrayList<>();
                    ArrayList<Hotspot> hotspots = new ArrayList<>();
                    for (Bundle b:parcels)
                    {

                      Hotspot hotspot = new Hotspot();

                        hotspot.mSSID = b.getString(CtesXMLWF.XMLTAG_SSID);
                        hotspot.mAdresseMAC = b.getString(CtesXMLWF.XMLTAG_MADRESSE);
                        hotspot.mCanal = Integer.parseInt(b.getString("canal"));
                        hotspot.mRSSI = Integer.parseInt(b.getString("rssi"));
                        hotspot.mSecurite = b.getString(CtesXMLWF.XMLTAG_SECURITE);
                        if ((hotspot.mSSID != null)&&(!hotspot.mSSID.isEmpty())) hotspots.add(hotspot);

                    }

                    currentProductWithGoodClass.installationData.listeHotSpots = hotspots;

                } else
                {
                    currentProductWithGoodClass.installationData.listeHotSpots = new ArrayList<>();
                }

                currentProductWithGoodClass.manufacturerData.setNbOut (Integer.parseInt(sn.substring(2,4),16));
                currentProductWithGoodClass.manufacturerData.setVSoft ( informationsBundle.getString(CtesXMLWF.XMLTAG_VSOFT) );
                currentProductWithGoodClass.manufacturerData.setIHard ( informationsBundle.getString(CtesXMLWF.XMLTAG_IHARD) );
                currentProductWithGoodClass.manufacturerData.setWifiAddress ( informationsBundle.getString(CtesXMLWF.XMLTAG_MADRESSE) );
                currentProductWithGoodClass.manufacturerData.setSN(sn);
                currentProductWithGoodClass.communicationData.setByNet(true);
                currentProductWithGoodClass.communicationData.setByWebSrv(false);
                // Unlike sendInstallCheckResult, the IP comes from the reply message, so the
                // product is recorded at the address that answered.
                currentProductWithGoodClass.communicationData.setIPAddress( ip );
                currentProductWithGoodClass.SetXMLLink ( new XML_BaseLink (  ) );

                currentProductWithGoodClass.generalData.setName( informationsBundle.getString(CtesXMLWF.XMLTAG_NOM) );



                notifyScannedDevice( currentProductWithGoodClass );

            }
            // Sent for every acknowledged reply that is not dropped above, including replies where
            // no informations section was found. It passes on the reply's obj unchanged.
            Message me  = Message.obtain(mMainHandler, 11, 0, 0);
            me.setData(mSnSsidIpBundle);
            me.obj = m.obj;
            me.sendToTarget();

            Log.i("TCP", "SCANNER STOP "+me.obj.toString());

        }
        }
    }



    @Override
    public void handleMessage ( Message msg )
    {
        // After StoppeDecouverte, sweep and single-probe results are ignored.
        if( !mStopScan )
        {

            switch (msg.what )
            {
            case TcpManager.TCP_MANAGER_ACK:

                // When mScanOnlyInstallIP is set, a reply is handed to sendInstallCheckResult
                // instead of being counted.
                if (mScanOnlyInstallIP)
                {

                    String strReponse = msg.getData().getString("answer");
                    Bundle productProgBundle = new Bundle(2);

                    // Parser pour les nouveaux modules
                    productProgBundle = mXmlInstall.parseXml(strReponse);
                    Bundle informationsBundle = productProgBundle.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);
                    ArrayList<Bundle> parcelables = productProgBundle.getParcelableArrayList("hotspots");

                    boolean hotspotsReceived = true;

                    if (parcelables == null) hotspotsReceived = false;

                    sendInstallCheckResult(false,hotspotsReceived,informationsBundle);
                    return;

                }

                String ipTcp = msg.getData().getString("ip");

                // An answering address is identified right away and also remembered for the second
                // pass, so it is normally identified twice.
                mIpBundle.putInt(ipTcp,7);
                TcpManager communication2 = new TcpManager(mIdentHandler,ipTcp,false);
                communication2.setCommand(mXmlInstall.identificationRequest(),new int[]{1000, 2000, 4000}, ipTcp.equals(getOwnIp()));
                new Thread(communication2).start();
                try{Thread.sleep(10); } catch (InterruptedException e) { }
                mNbScans++;
            break;
            case TcpManager.TCP_MANAGER_NACK:
            case TcpManager.TCP_MANAGER_TIMEOUT:
            case TcpManager.TCP_MANAGER_EXCEPTION:

                if (mScanOnlyInstallIP)
                {
                    sendInstallCheckResult(true,false,null);
                    return;
                }

                mNbScans++;
                break;
            }

            if (mNbScans==NB_TASKS)
            {
                Handler next = new Handler();
                next.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextTcp();
                    }
                }, 1);


            }

        }

    }


    private void notifyScannedDevice(Product currentProductWithGoodClass) {
        // If DataManager already knows this device, that instance is updated instead, so existing
        // references see the new IP, hotspots and link.
        Product product = DataManager.getInstance().getDevice(currentProductWithGoodClass);


        if (product == null)
        {
            product = currentProductWithGoodClass;
        }
        product.SetXMLLink(new XML_BaseLink());
        product.communicationData.setByNet(true);
        product.communicationData.setIPAddress(currentProductWithGoodClass.communicationData.getIPAddress());
        product.installationData.listeHotSpots = currentProductWithGoodClass.installationData.listeHotSpots;
        // The product is added to the nearby list and announced with WIFI_SCAN for each identified
        // reply.
        DataManager.getInstance().addProductToWiFiNearbyDevicesList(product);


        EventBus.getDefault().post(new WiFiEvent(product, WiFiEvent.WIFI_SCAN, null));

    }
}
