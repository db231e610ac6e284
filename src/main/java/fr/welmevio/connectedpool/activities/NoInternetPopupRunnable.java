/*
 * Runnable that shows the no-internet error popup with a close cross on the given
 * OutputSetupActivity, for use as a network failure callback.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

class NoInternetPopupRunnable implements Runnable
{
    final OutputSetupActivity activity;

    @Override
    public void run()
    {
        App.getInstance().getInfoManager().showPopupCross(activity.mThisActivity, activity.getString(R.string.errorInternetNotAvailable));
    }

    NoInternetPopupRunnable(OutputSetupActivity _activity)
    {
        activity = _activity;
    }
}
