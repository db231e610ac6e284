package fr.welmevio.connectedpool.activities;

/**
 * Same steps as PoolSettingsSavedRunnable: redraw the screen, then hide the busy indicator.
 */
class PoolSettingsSaveFailedRunnable implements Runnable {
    final PoolSettingsActivity activity;

    PoolSettingsSaveFailedRunnable(PoolSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateUI();
        activity.showBusy(false);
    }
}
