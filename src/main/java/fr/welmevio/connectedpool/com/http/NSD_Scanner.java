/*
 * Finds devices on the local network with DNS-SD discovery for two service types and resolves each
 * service found. It turns each resolved service into a Product, queries the device over HTTP, and
 * on a 200 reply adds it to DataManager's nearby list and posts a WiFiEvent. Start and stop run as
 * tasks on a dedicated HandlerThread, which also acquires and releases the multicast lock;
 * isScanning records that the start task has run. Found services queue in servicesToResolve and
 * are resolved one at a time. Synchronized methods lock this, which is the singleton, the same
 * monitor as the synchronized(getInstance()) blocks.
 */
package fr.welmevio.connectedpool.com.http;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.events.WiFiEvent;
import fr.welmevio.connectedpool.com.http.traitements.BaseGestionURL;
import fr.welmevio.connectedpool.com.http.traitements.URLInformation;
import fr.welmevio.connectedpool.com.http.traitements.URLInstallation;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NSD_Scanner
{

    private static final String TAG = "NSD_Scanner";
    private static NSD_Scanner instance;
    /**
     * Bound to the NSDScan thread's looper, so every posted start, stop and listener-removal task
     * runs on that one thread in order.
     */
    private final Handler handler;
    /** Multicast lock, used to activate network scanning */
    WifiManager.MulticastLock multicastLock;
    /**
     * Volatile because the handler thread sets it while callers of startScanDevices and
     * stopScanDevices read it on other threads.
     */
    private volatile Boolean isScanning = false;
    /**
     * Maps each service type to its discovery listener, so a type is never discovered twice and
     * stop can end every discovery; only handler-thread tasks change it.
     */
    private Map<String, NsdManager.DiscoveryListener> services = new HashMap<>();
    /**
     * Services found and not resolved yet, the one being resolved first: NsdManager resolves one
     * service at a time and fails a second resolve while one runs.
     */
    private final ArrayList<NsdServiceInfo> servicesToResolve = new ArrayList<>();

    NsdManager mNsdManager;

    private NSD_Scanner(Context context)
    {
        final HandlerThread handlerThread = new HandlerThread("NSDScan");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Lazily creates the scanner with the application instance as context.
     */
    public static NSD_Scanner getInstance()
    {
        if(instance == null) {
            instance = new NSD_Scanner(App.getInstance());
        }
        return instance;
    }

    /**
     * Returns isScanning as it stands when called; because the real work is posted, a first
     * successful call usually returns false before the start task has run.
     */
    public boolean startScanDevices()
    {
        synchronized(getInstance()) {
            boolean permissionsOK = true;
            // On Android 13 and above, scanning also needs the NEARBY_WIFI_DEVICES permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsOK = ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
            }
            // Already scanning returns true without posting again; no Wi-Fi connection or a
            // missing permission returns false and starts nothing.
            if (isScanning || !HTTP_BaseLink.getInstance().estConnecteEnWifi() || !permissionsOK) {
                return isScanning;
            } else {
                handler.post(() -> {
                    if (isScanning) {
                        // A start task posted earlier has already run and holds the lock
                        return;
                    }
                    // Multicast lock, used to activate network scanning
                    WifiManager wm = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    multicastLock = wm.createMulticastLock("multicastLock");
                    // Reference counted, so each acquire needs its own release; the stop task
                    // releases once.
                    multicastLock.setReferenceCounted(true);
                    multicastLock.acquire();
                    for (String serviceName : getServiceNames()) {
                        synchronized (NSD_Scanner.getInstance()) {
                            try {
                                // Types that already have a listener keep their running discovery.
                                if (!services.containsKey(serviceName)) {
                                    NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                                        @Override
                                        public synchronized void onDiscoveryStarted(String serviceType) {
                                            Log.d(TAG, "Service discovery started");
                                        }

                                        @Override
                                        public synchronized void onServiceFound(NsdServiceInfo service) {
                                            Log.d(TAG, "Service discovery success : " + service);
                                            Log.d(TAG, "Host = " + service.getServiceName());
                                            Log.d(TAG, "port = " + String.valueOf(service.getPort()));
                                            Log.d(TAG, "this = " + this);
                                            synchronized (NSD_Scanner.getInstance()) {
                                                // If the list now holds one service, no resolve is
                                                // running, so one starts; otherwise the running
                                                // chain reaches it. For example, A found gives size
                                                // 1 and A resolves; B found meanwhile gives size 2
                                                // and waits; when A is done it is removed and B
                                                // resolves.
                                                servicesToResolve.add(service);
                                                if (servicesToResolve.size() == 1) {
                                                    resolveNextService();
                                                }
                                            }
                                        }

                                        @Override
                                        public synchronized void onServiceLost(NsdServiceInfo service) {
                                            Log.e(TAG, "service lost" + service);
                                        }

                                        @Override
                                        public synchronized void onDiscoveryStopped(String serviceType) {
                                            Log.i(TAG, "Discovery stopped: " + serviceType);
                                        }

                                        @Override
                                        public synchronized void onStartDiscoveryFailed(String serviceType, int errorCode) {
                                            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                                            // Removes the entry whose value is this listener,
                                            // posted so the map is only changed on the handler
                                            // thread; a later start can then retry this type.
                                            handler.post(() -> services.values().remove(this));
                                        }

                                        @Override
                                        public synchronized void onStopDiscoveryFailed(String serviceType, int errorCode) {
                                            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                                            // A failed stop is retried once with the same
                                            // listener.
                                            mNsdManager.stopServiceDiscovery(this);
                                        }
                                    };
                                    // The listener is stored after the call; if discoverServices
                                    // throws, it is not stored and the catch below only prints the
                                    // trace.
                                    mNsdManager.discoverServices(serviceName, NsdManager.PROTOCOL_DNS_SD, listener);
                                    services.put(serviceName, listener);
                                }
                            } catch ( Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // Set once the loop ends, even if some service types failed to start.
                    isScanning = true;
                });
                return isScanning;
            }
        }
    }

    /**
     * Builds a new list on each call; parseResolvedNSDService reads the two types differently.
     */
    public ArrayList<String> getServiceNames() {
        ArrayList<String> serviceNames = new ArrayList<String>();
        serviceNames.add("_solemwf._tcp");
        serviceNames.add("_solemv2._tcp");
        return serviceNames;
    }

    /**
     * The lock is released by the posted stop task, but only when isScanning is set. That is the only
     * case in which the start task has run and acquired it.
     */
    public void stopScanDevices()
    {
        synchronized(getInstance()) {

            // Drops pending tasks, including a start task that has not run yet; in that case
            // isScanning stays false, the stop task does nothing, and the lock is never taken.
            handler.removeCallbacksAndMessages(null);
            handler.post(() -> {

                    if (isScanning && mNsdManager != null) {
                        for( NsdManager.DiscoveryListener listener : services.values()){
                            try {
                                mNsdManager.stopServiceDiscovery(listener);
                            } catch ( Exception e ) {
                                // The discovery may already be stopped: nothing to do
                            }
                        }
                        // Emptying the map lets the next start register every type again.
                        services.clear();
                        multicastLock.release();
                        isScanning = false;
                    }

            });
        }
    }

    /**
     * Resolves the first of servicesToResolve; once it is resolved or has failed, the next one.
     */
    private synchronized void resolveNextService()
    {
        // Precondition: the list is not empty; callers call this only when it has just reached one
        // entry or is not empty after a removal.
        mNsdManager.resolveService(servicesToResolve.get(0), new NsdManager.ResolveListener() {
            @Override
            public synchronized void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed" + errorCode);
                serviceResolveDone();
            }

            @Override
            public synchronized void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "Resolve Succeeded. " + serviceInfo);
                try {
                    // A RuntimeException from parsing, such as a missing attribute or a bad hex
                    // prefix, is logged so the queue still moves on.
                    parseResolvedNSDService(serviceInfo);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Unreadable service: " + e);
                }
                serviceResolveDone();
            }
        });
    }

    private synchronized void serviceResolveDone()
    {
        // Removes the head, which is the service just resolved or failed.
        servicesToResolve.remove(0);
        if (!servicesToResolve.isEmpty()) {
            resolveNextService();
        }
    }

    /**
     * Reuses the product DataManager already knows that matches the scanned one, if any, and
     * copies the fresh IP address and hotspot list onto it; each call gives it a new
     * HTTP_BaseLink.
     */
    private void notifyScannedDevice(Product scannedProduct)
    {
        Product product = DataManager.getInstance().getDevice(scannedProduct);
        if (product == null) {
            product = scannedProduct;
        }
        product.SetHTTPLink(new HTTP_BaseLink());
        product.communicationData.setByNet(true);
        product.communicationData.setIPAddress(scannedProduct.communicationData.getIPAddress());
        product.installationData.listeHotSpots = scannedProduct.installationData.listeHotSpots;

        DataManager.getInstance().addProductToWiFiNearbyDevicesList(product);

        //A new device or an another hotspot has been found
        EventBus.getDefault().post(new WiFiEvent(product, WiFiEvent.WIFI_SCAN, null));
    }

    private synchronized void parseResolvedNSDService(NsdServiceInfo serviceInfo)
    {
        Product product = null;

        // For this type the service name is the serial number; its first two characters are read
        // as hex, so "1A..." gives product type 26.
        if (serviceInfo.getServiceType().contains("_solemv2._tcp")) {
            String sn = serviceInfo.getServiceName();
            int productType = Integer.parseInt(sn.substring(0, 2), 16);

            product = DataManager.getInstance().createProductWithManufacturerType(productType);

            // An unknown product type leaves null, and the service is dropped without any request.
            if(product == null) {
                return;
            } else {
                product.manufacturerData.setSN(sn);
                product.manufacturerData.setVSoft("6.0.0");
            }
        } else {
            // For the other type the serial number and the other values come from TXT attributes,
            // decoded from bytes as UTF-8.
            String sn = new String(serviceInfo.getAttributes().get("MSN"), StandardCharsets.UTF_8);
            int productType = Integer.parseInt(sn.substring(0, 2), 16);

            product = DataManager.getInstance().createProductWithManufacturerType(productType);

            if(product == null) {
                return;
            } else {
                String mode = new String(serviceInfo.getAttributes().get("DO"), StandardCharsets.UTF_8);
                String mid = new String(serviceInfo.getAttributes().get("MID"), StandardCharsets.UTF_8);
                String mac = new String(serviceInfo.getAttributes().get("MAC"), StandardCharsets.UTF_8);
                String versions = new String(serviceInfo.getAttributes().get("LEVEL"), StandardCharsets.UTF_8);
                // For example "(Hard:3 Soft:2.1)" becomes "3 2.1" after the three replacements, so
                // the hard value is "3" and the soft value is "2.1".
                versions = versions.replace("(Hard:","");
                versions = versions.replace("Soft:","");
                versions = versions.replace(")","");
                String[] versionsTab = versions.split(" ");
                String ihard = versionsTab[0];
                String vsoft = versionsTab[1];
                product.generalData.setName(serviceInfo.getServiceName().toUpperCase());
                product.manufacturerData.setWifiAddress(mac);
                product.manufacturerData.setSN(sn);
                product.manufacturerData.setIDWeb(mid);
                product.manufacturerData.setIHard(ihard);
                product.manufacturerData.setVSoft(vsoft);

                // A DO attribute containing "Setup" selects mode I; any other value selects N.
                if(mode.contains("Setup")) {
                    product.communicationData.communicationMode = CommunicationData.CommunicationMode.I;
                } else {
                    product.communicationData.communicationMode = CommunicationData.CommunicationMode.N;
                }
            }
        }
        product.SetHTTPLink(new HTTP_BaseLink());
        product.communicationData.setByNet(true);
        // The IP address comes from the host the resolve returned.
        product.communicationData.setIPAddress(serviceInfo.getHost().getHostAddress());
        read(product);
    }

    void read(Product product)
    {
        BaseGestionURL gestionURL;

        if ( product.communicationData.getIPAddress().equals("192.168.240.1") && product.communicationData.communicationMode == CommunicationData.CommunicationMode.I ) {
            gestionURL = new URLInstallation(product, false);
        } else {
            gestionURL = new URLInformation(product, product.isWifiAndHttpV2());
        }
        BaseGestionURL finalGestionURL = gestionURL;
        WebRequest req = WebConstants.createModuleWebRequest(Request.Method.GET, gestionURL.donneURL(),
                (Response.Listener<JSONObject>) response -> {
                    int nStatutHTTP = finalGestionURL.litReponseGET(response.toString());
                    if (nStatutHTTP == 200 ) {
                        if (product.communicationData.isByNet())
                            product.generalData.getWebSrv();
                        notifyScannedDevice(product);
                    }
                }, error -> {});

        // 20000 ms timeout and 2 retries, so up to 3 attempts; a backoff multiplier of 0 keeps
        // each attempt at 20 s.
        req.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                0f));

        HashMap<String, String> params = new HashMap<>();
        params.put("Connection", "close");
        // Date header built by the chosen URL builder from its own server and HTTP v2 flags.
        params.put("Date", gestionURL.donneDateHeure(gestionURL.mbUseServeur,gestionURL.isHTTPV2));

        req.addHeaders(params);
        // The tag lets code that holds the queue cancel these requests as a group.
        req.setTag("default");

        // Access the RequestQueue through your singleton class.
        App.getInstance().addToRequestQueue(req);
    }

    /**
     * Posts a DEVICE_BLACKLISTED event for the product first, then reports it like any other
     * scanned device.
     */
    private void postProductEventAndNotify(Product product)
    {
        EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_BLACKLISTED));
        notifyScannedDevice(product);
    }
}
