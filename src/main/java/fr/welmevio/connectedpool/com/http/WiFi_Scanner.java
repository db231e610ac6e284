package fr.welmevio.connectedpool.com.http;

import android.content.Context;

import com.github.druk.rx2dnssd.BonjourService;
import com.github.druk.rx2dnssd.Rx2Dnssd;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;

import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import io.reactivex.disposables.Disposable;

/**
 * Discovery of the Wi-Fi devices before Android 12, through the DNS-SD daemon (Bonjour). Each
 * resolved service becomes a Product, read over HTTP as NSD_Scanner does.
 */
public class WiFi_Scanner
{
    private static final String TAG = "WiFi_Scanner";
    private static WiFi_Scanner instance;

    private final Rx2Dnssd rxDnssd;
    /**
     * One browse a service type. Empty while no scan runs.
     */
    private final ArrayList<Disposable> browsers = new ArrayList<>();

    private WiFi_Scanner(Context context)
    {
        rxDnssd = new Rx2DnssdBindable(context);
    }

    public static WiFi_Scanner getInstance()
    {
        if (instance == null) {
            instance = new WiFi_Scanner(App.getInstance());
        }
        return instance;
    }

    /**
     * A scan already running is kept. Nothing starts when the phone is not on Wi-Fi.
     */
    public synchronized boolean startWiFiScanDevices()
    {
        if (!browsers.isEmpty() || !HTTP_BaseLink.getInstance().estConnecteEnWifi()) {
            return !browsers.isEmpty();
        }
        for (String serviceName : NSD_Scanner.getInstance().getServiceNames()) {
            browsers.add(rxDnssd.browse(serviceName, "local.")
                    .compose(rxDnssd.resolve())
                    .compose(rxDnssd.queryIPRecords())
                    .subscribe(service -> {
                                try {
                                    parseBonjourService(service);
                                } catch (RuntimeException e) {
                                    Log.e(TAG, "Unreadable service: " + e);
                                }
                            },
                            throwable -> Log.e(TAG, "Browse failed: " + throwable)));
        }
        return true;
    }

    /**
     * Ends each browse (and with the last one the daemon binding), so the next start browses anew.
     */
    public synchronized void stopWiFiScanDevices()
    {
        for (Disposable browser : browsers) {
            browser.dispose();
        }
        browsers.clear();
    }

    /**
     * Same reading as NSD_Scanner: for "_solemv2._tcp" the serial is the service name, otherwise
     * the TXT records give it with the MAC, MID, versions and mode.
     */
    private synchronized void parseBonjourService(BonjourService service)
    {
        if (service.isLost() || Utils.service_DonneAdresse(service).isEmpty()) {
            return;
        }
        Product product;
        if (service.getRegType().contains("_solemv2._tcp")) {
            String sn = service.getServiceName();
            product = DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(sn.substring(0, 2), 16));
            if (product == null) {
                return;
            }
            product.manufacturerData.setSN(sn);
            product.manufacturerData.setVSoft("6.0.0");
        } else {
            String sn = Utils.service_DonneNumeroSerie(service);
            if (sn.length() < 2) {
                return;
            }
            product = DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(sn.substring(0, 2), 16));
            if (product == null) {
                return;
            }
            // LEVEL reads "(Hard:X Soft:Y)"
            String[] versions = Utils.service_DonneNiveau(service).replace("(Hard:", "").replace("Soft:", "").replace(")", "").split(" ");
            product.generalData.setName(service.getServiceName().toUpperCase());
            product.manufacturerData.setWifiAddress(Utils.service_DonneAdresseMAC(service));
            product.manufacturerData.setSN(sn);
            product.manufacturerData.setIDWeb(Utils.service_DonneMIDSerie(service));
            product.manufacturerData.setIHard(versions[0]);
            product.manufacturerData.setVSoft(versions.length > 1 ? versions[1] : "");
            if (Utils.service_DonneFonction(service).contains("Setup")) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.I;
            } else {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.N;
            }
        }
        product.SetHTTPLink(new HTTP_BaseLink());
        product.communicationData.setByNet(true);
        product.communicationData.setIPAddress(Utils.service_DonneAdresse(service));
        NSD_Scanner.getInstance().read(product);
    }
}
