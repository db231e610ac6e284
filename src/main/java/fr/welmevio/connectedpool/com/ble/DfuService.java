package fr.welmevio.connectedpool.com.ble;

import android.app.Activity;

import fr.welmevio.connectedpool.activities.BleDfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that BLDFU and IPXUpdater start; its notification opens BleDfuActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return BleDfuActivity.class;
    }
}
