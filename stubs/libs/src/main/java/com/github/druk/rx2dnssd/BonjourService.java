// Stand-in for RxDNSSD's BonjourService (com.github.andriydruk:rx2dnssd, not served by Maven
// Central): a service found by DNS-SD, as com.http.Utils and WiFi_Scanner read it: its name, type,
// lost flag, addresses, port and TXT records.
package com.github.druk.rx2dnssd;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BonjourService {

    private final String serviceName;
    private final String regType;
    private final boolean lost;
    private final List<InetAddress> inetAddresses;
    private final int port;
    private final Map<String, String> txtRecords;

    public BonjourService(List<InetAddress> inetAddresses, int port, Map<String, String> txtRecords) {
        this(null, null, false, inetAddresses, port, txtRecords);
    }

    public BonjourService(String serviceName, String regType, boolean lost,
                          List<InetAddress> inetAddresses, int port, Map<String, String> txtRecords) {
        this.serviceName = serviceName != null ? serviceName : "";
        this.regType = regType != null ? regType : "";
        this.lost = lost;
        this.inetAddresses = inetAddresses != null ? new ArrayList<>(inetAddresses) : new ArrayList<InetAddress>();
        this.port = port;
        this.txtRecords = txtRecords != null ? new HashMap<>(txtRecords) : new HashMap<String, String>();
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRegType() {
        return regType;
    }

    /** True when the browse reported the service gone; such a service carries no address. */
    public boolean isLost() {
        return lost;
    }

    public List<InetAddress> getInetAddresses() {
        return Collections.unmodifiableList(inetAddresses);
    }

    public int getPort() {
        return port;
    }

    public Map<String, String> getTxtRecords() {
        return Collections.unmodifiableMap(txtRecords);
    }
}
