// Stand-in for RxDNSSD's Rx2Dnssd (com.github.andriydruk:rx2dnssd): browse, resolve and IP query, as WiFi_Scanner calls them.
package com.github.druk.rx2dnssd;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

public interface Rx2Dnssd {

    /** Services of regType as they are found (lost flag clear) and lost (lost flag set). */
    Flowable<BonjourService> browse(String regType, String domain);

    /** Each found service resolved into its host, port and TXT records; lost ones pass as they are. */
    FlowableTransformer<BonjourService, BonjourService> resolve();

    /** The IP addresses of each service. */
    FlowableTransformer<BonjourService, BonjourService> queryIPRecords();
}
