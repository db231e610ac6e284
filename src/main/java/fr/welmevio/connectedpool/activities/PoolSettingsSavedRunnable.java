/*
 * When run, redraws the settings screen and then hides the busy indicator.
 */
package fr.welmevio.connectedpool.activities;

class PoolSettingsSavedRunnable implements Runnable {
    final PoolSettingsActivity activity;
    PoolSettingsSavedRunnable(PoolSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateUI();
        activity.showBusy(false);
    }
}
