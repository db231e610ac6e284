/*
 * Holds the setup activity given at construction; running it has no effect because run is empty.
 */
package fr.welmevio.connectedpool.activities;

class PressureSensorSetupNoOpRunnable implements Runnable {
    final StepByStepPressureSensorSetupActivity activity;

    PressureSensorSetupNoOpRunnable(StepByStepPressureSensorSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
