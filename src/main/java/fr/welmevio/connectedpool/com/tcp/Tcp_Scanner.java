/*
 * Lazily created singleton that starts and stops LAN discovery through XML_BaseLink on its own
 * "WiFiScan" background thread. Start and stop work is posted to that thread's handler so it runs
 * in order, and the same handler is handed to decouvreLAN, though its handleMessage only does the
 * default handling.
 */
package fr.welmevio.connectedpool.com.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class Tcp_Scanner {

    private static Tcp_Scanner instance;
    private Handler handler;
    /**
     * Written only on the background thread, but read by startTcpScanDevices on the caller's
     * thread.
     */
    private Boolean isScanning;

    /**
     * Get instance
     * @return instance
     */
    public static Tcp_Scanner getInstance() {

        if (Tcp_Scanner.instance == null) {
            Tcp_Scanner.instance = new Tcp_Scanner();
        }

        return Tcp_Scanner.instance;
    }

    private Tcp_Scanner() {

        HandlerThread handlerThread = new HandlerThread("WiFiScan");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        this.handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        this.isScanning = false;
    }

    /**
     * Start TCP scan network
     * @return true if a scan is running
     */
    public boolean startTcpScanDevices() {

        synchronized (Tcp_Scanner.instance) {

            if (this.isScanning) {
                stopTcpScan();
            }

            // The returned value is read before the posted runnables run, so it reflects the state
            // from before this call, for example false on a first start.
            if (XML_BaseLink.getInstance().estConnecteEnWifi()) {

                this.handler.post(new Runnable() {

                    @Override
                    public void run() {

                        XML_BaseLink.getInstance().decouvreLAN(Tcp_Scanner.this.handler);
                        Tcp_Scanner.this.isScanning = true;
                    }
                });
            }

            return this.isScanning;
        }
    }

    /**
     * Stop current TCP scan
     */
    private void stopTcpScan() {

        synchronized (Tcp_Scanner.instance) {

            // Dropping pending posts first means a start that was queued but has not yet run is
            // cancelled by a stop.
            this.handler.removeCallbacksAndMessages(null);

            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    if (Tcp_Scanner.this.isScanning) {
                        XML_BaseLink.getInstance().stoppeDecouverteLAN();
                        Tcp_Scanner.this.isScanning = false;
                    }

                }
            });
        }
    }

    public void stopTcpScanDevices() {
        stopTcpScan();
    }
}
