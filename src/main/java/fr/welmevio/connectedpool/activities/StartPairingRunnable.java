/*
 * Runnable that calls startPairing on the capture activity given to its constructor whenever it
 * runs.
 */
package fr.welmevio.connectedpool.activities;

class StartPairingRunnable implements Runnable {

    final BarcodeCaptureActivity activity;

    StartPairingRunnable(BarcodeCaptureActivity barcodeCaptureActivity) {
        activity = barcodeCaptureActivity;
    }

    @Override
    public void run() {
        activity.startPairing();
    }
}
