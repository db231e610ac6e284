/*
 * Shows the app's cross-style popup with the "internet not available" message, using the setup
 * activity's mThisActivity as the popup's context.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

class ShowInternetErrorRunnable implements Runnable {
    final StepByStepControllerSetupActivity activity;

    ShowInternetErrorRunnable(StepByStepControllerSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        App.getInstance().getInfoManager().showPopupCross(activity.mThisActivity, activity.getString(R.string.errorInternetNotAvailable));
    }
}
