/*
 * Error callback bound to a ControllerSetupActivity; when run, it shows the cross popup with the
 * no-internet message on that activity.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

class ConnectionErrorRunnable implements Runnable {

    final ControllerSetupActivity activity;

    ConnectionErrorRunnable(ControllerSetupActivity activity) {
        this.activity = activity;
    }

    //Error
    @Override
    public void run() {
        App.getInstance().getInfoManager().showPopupCross(activity.mThisActivity, activity.getString(R.string.errorInternetNotAvailable));
    }
}
