package fr.welmevio.connectedpool.activities;

/**
 * Same steps as PoolSettingsUpdateRunnable1: redraw the screen, then hide the busy indicator.
 */
class PoolSettingsUpdateRunnable2 implements Runnable {
    final PoolSettingsActivity activity;

    PoolSettingsUpdateRunnable2(PoolSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateUI();
        activity.showBusy(false);
    }
}
