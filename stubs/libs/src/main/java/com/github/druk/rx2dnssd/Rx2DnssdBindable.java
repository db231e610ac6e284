// Stand-in for RxDNSSD's Rx2DnssdBindable (com.github.andriydruk:rx2dnssd), done over Android's NsdManager.
package com.github.druk.rx2dnssd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Rx2DnssdBindable implements Rx2Dnssd {

    private final NsdManager nsdManager;

    public Rx2DnssdBindable(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /** NsdManager browses the local domain only, so domain is not used. */
    @Override
    public Flowable<BonjourService> browse(String regType, String domain) {
        return Flowable.create(emitter -> {
            NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                @Override public void onDiscoveryStarted(String serviceType) { }
                @Override public void onDiscoveryStopped(String serviceType) { }
                @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
                @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    emitter.tryOnError(new NsdException("Discovery of " + serviceType + " failed", errorCode));
                }
                @Override public void onServiceFound(NsdServiceInfo info) {
                    emitter.onNext(new BonjourService(info.getServiceName(), info.getServiceType(), false, null, 0, null));
                }
                @Override public void onServiceLost(NsdServiceInfo info) {
                    emitter.onNext(new BonjourService(info.getServiceName(), info.getServiceType(), true, null, 0, null));
                }
            };
            emitter.setCancellable(() -> {
                try { nsdManager.stopServiceDiscovery(listener); } catch (IllegalArgumentException notStarted) { }
            });
            nsdManager.discoverServices(regType, NsdManager.PROTOCOL_DNS_SD, listener);
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * One resolution at a time: before Android 14 NsdManager refuses a second one while one runs
     * (FAILURE_ALREADY_ACTIVE), which is retried. A service that cannot be resolved is dropped.
     */
    @Override
    public FlowableTransformer<BonjourService, BonjourService> resolve() {
        return upstream -> upstream.concatMap(service -> service.isLost() ? Flowable.just(service)
                : resolveOne(service)
                        .timeout(15, TimeUnit.SECONDS)
                        .retryWhen(errors -> errors.take(10).flatMap(e -> e instanceof NsdException
                                && ((NsdException) e).errorCode == NsdManager.FAILURE_ALREADY_ACTIVE
                                ? Flowable.timer(500, TimeUnit.MILLISECONDS) : Flowable.error(e)))
                        .onErrorResumeNext(Flowable.<BonjourService>empty()));
    }

    /** NsdManager's resolution already gives the host addresses, so services pass as they are. */
    @Override
    public FlowableTransformer<BonjourService, BonjourService> queryIPRecords() {
        return upstream -> upstream;
    }

    private Flowable<BonjourService> resolveOne(BonjourService service) {
        return Flowable.create(emitter -> {
            NsdServiceInfo query = new NsdServiceInfo();
            query.setServiceName(service.getServiceName());
            query.setServiceType(service.getRegType());
            nsdManager.resolveService(query, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    emitter.tryOnError(new NsdException("Resolution of " + info.getServiceName() + " failed", errorCode));
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    List<InetAddress> addresses = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            ? info.getHostAddresses()
                            : info.getHost() != null ? Collections.singletonList(info.getHost()) : null;
                    Map<String, String> txt = new HashMap<>();
                    for (Map.Entry<String, byte[]> entry : info.getAttributes().entrySet()) {
                        byte[] value = entry.getValue();
                        txt.put(entry.getKey(), value != null ? new String(value, StandardCharsets.UTF_8) : "");
                    }
                    // The type is the browsed one: NsdManager may report it otherwise once resolved.
                    emitter.onNext(new BonjourService(info.getServiceName(), service.getRegType(), false, addresses, info.getPort(), txt));
                    emitter.onComplete();
                }
            });
        }, BackpressureStrategy.BUFFER);
    }

    /** A failure NsdManager reports, with its error code. */
    static final class NsdException extends Exception {
        final int errorCode;
        NsdException(String message, int errorCode) { super(message + ": error " + errorCode); this.errorCode = errorCode; }
    }
}
