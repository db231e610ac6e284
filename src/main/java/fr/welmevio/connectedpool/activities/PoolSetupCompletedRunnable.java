/*
 * Success callback bound to a ControllerSetupActivity. It plays the success sound, ends the busy
 * state and refreshes the list. It then opens PoolSettingsActivity with the slide animation when
 * the connected pool's electrolyser model is still Undefined.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

class PoolSetupCompletedRunnable implements Runnable {

    final ControllerSetupActivity activity;

    PoolSetupCompletedRunnable(ControllerSetupActivity activity) {
        this.activity = activity;
    }

    //Success
    @Override
    public void run() {

        SoundPlayer.getInstance().playSound(true);
        activity.showBusy(false);
        activity.updateUI();

        if (activity.connectedPool.getElectrolyserModel()==ConnectedPool.ElectrolyserModel.Undefined) {
            Intent intent = new Intent(activity.mThisActivity, PoolSettingsActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }
}
