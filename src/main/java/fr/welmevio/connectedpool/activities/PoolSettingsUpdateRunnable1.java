package fr.welmevio.connectedpool.activities;

/**
 * Redraws the screen, then hides the busy indicator.
 */
class PoolSettingsUpdateRunnable1 implements Runnable {
    final PoolSettingsActivity activity;
    PoolSettingsUpdateRunnable1(PoolSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateUI();
        activity.showBusy(false);
    }
}
