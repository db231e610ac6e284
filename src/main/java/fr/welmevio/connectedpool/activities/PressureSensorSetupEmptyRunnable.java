/*
 * A Runnable that keeps the setup activity given to its constructor and does nothing when run.
 */
package fr.welmevio.connectedpool.activities;

class PressureSensorSetupEmptyRunnable implements Runnable {
    final StepByStepPressureSensorSetupActivity activity;

    PressureSensorSetupEmptyRunnable(StepByStepPressureSensorSetupActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void run()
    {

    }
}
