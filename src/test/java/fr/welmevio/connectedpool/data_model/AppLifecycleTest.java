package fr.welmevio.connectedpool.data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.com.http.NSD_Scanner;
import fr.welmevio.connectedpool.com.http.WiFi_Scanner;

/**
 * The app leaves the front (the user goes home) and comes back: its Bluetooth scan and its discovery of
 * the devices on the Wi-Fi network stop, then start again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest extends BleTest {

    @Test
    public void theScanStopsInTheBackgroundAndStartsAgainOnReturn() throws Exception {
        Activity main = signIn();
        assertNotNull(nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01"));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification.Builder(main, "alerts").setContentTitle("Pool alert").build());

        // home: the main screen stops; the app is in the background once its last screen has
        ActivityController<?> screen = controller(main);
        screen.pause().stop();
        pass(1);
        assertFalse(App.getInstance().isInForeground);
        await(() -> scans().isEmpty(), 2000);   // the scan stops on the scanner's own thread
        assertTrue(scans().toString(), scans().isEmpty());
        pass(2);
        assertTrue(scans().isEmpty());
        assertEquals(1, Shadows.shadowOf(notifications).size());

        // back to the app: it scans again, sees the controller, and its notifications are cleared
        screen.restart().resume();
        assertTrue(App.getInstance().isInForeground);
        await(() -> scans().size() == 1, 2000);
        assertEquals(1, scans().size());
        assertNotNull(nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01"));
        assertEquals(0, Shadows.shadowOf(notifications).size());
    }

    @Test
    public void theNetworkDiscoveryStopsInTheBackgroundAndStartsAgainOnReturn() throws Exception {
        onWiFi();
        Activity main = signIn();
        await(() -> discoveries() == 2, 2000);   // one a service type, started on the scanner's own thread
        assertEquals(2, discoveries());

        ActivityController<?> screen = controller(main);
        screen.pause().stop();
        pass(1);
        assertFalse(App.getInstance().isInForeground);
        await(() -> discoveries() == 0, 2000);
        assertEquals(0, discoveries());

        screen.restart().resume();
        await(() -> discoveries() == 2, 2000);
        assertEquals(2, discoveries());
    }

    @Test
    public void devicesFoundTogetherAreResolvedOneAfterTheOther() throws Exception {
        onWiFi();
        signIn();
        await(() -> discoveries() == 2, 2000);
        NsdManager.DiscoveryListener browse = nsd().getDiscoveryListeners("_solemv2._tcp").get(0);
        NsdServiceInfo first = service("1A0000000001"), second = service("1A0000000002");
        browse.onServiceFound(first);
        browse.onServiceFound(second);

        // Android resolves one service at a time: the second waits for the first
        assertEquals(1, resolves(first));
        assertEquals(0, resolves(second));
        nsd().getResolveListeners(first).get(0).onResolveFailed(first, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(1, resolves(second));
    }

    /** Before Android 12 the app discovers the same services through the DNS-SD daemon (WiFi_Scanner). */
    @Test
    public void theWiFiScannerOfOlderReleasesStopsAndStartsAgain() throws Exception {
        onWiFi();
        WiFi_Scanner scanner = WiFi_Scanner.getInstance();

        assertTrue(scanner.startWiFiScanDevices());
        assertEquals(2, discoveries());
        scanner.stopWiFiScanDevices();
        assertEquals(0, discoveries());
        assertTrue(scanner.startWiFiScanDevices());
        assertEquals(2, discoveries());
    }

    /** The network singletons start anew, as in a new process, and the next test's start so too. */
    @After
    public void forgetTheNetwork() throws Exception {
        setStatic(HTTP_BaseLink.class, "instance", null);
        setStatic(NSD_Scanner.class, "instance", null);
        setStatic(WiFi_Scanner.class, "instance", null);
    }

    /** The phone is on a Wi-Fi network and the app may look for devices on it. */
    private void onWiFi() throws Exception {
        forgetTheNetwork();
        Context context = App.getInstance();
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        Shadows.shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    private static ShadowNsdManager nsd() {
        return Shadows.shadowOf((NsdManager) App.getInstance().getSystemService(Context.NSD_SERVICE));
    }

    /** The network service discoveries the phone runs. */
    private static int discoveries() {
        int count = 0;
        for (String type : new String[]{"_solemwf._tcp", "_solemv2._tcp"}) {
            count += nsd().getDiscoveryListeners(type) != null ? nsd().getDiscoveryListeners(type).size() : 0;
        }
        return count;
    }

    /** The resolves of this service the phone was asked for. */
    private static int resolves(NsdServiceInfo service) {
        return nsd().getResolveListeners(service) != null ? nsd().getResolveListeners(service).size() : 0;
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType("_solemv2._tcp");
        return service;
    }

    /** The scans the phone runs. */
    private static java.util.Set<?> scans() {
        return Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static ActivityController<?> controller(Activity activity) throws Exception {
        return (ActivityController<?>) get(ShadowActivity.class, Shadows.shadowOf(activity), "controller");
    }
}
