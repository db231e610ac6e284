/*
 * Moves the controller setup activity to its pH-container-volume step by replacing currentStep
 * with a new setPHCanVolume step, then calls updateUI so the screen shows that step's title.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;

class SetPhCanVolumeStepRunnable implements Runnable {
    final StepByStepControllerSetupActivity activity;

    SetPhCanVolumeStepRunnable(StepByStepControllerSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.currentStep = new StepByStepControllerSetupActivity.SetupStep(StepByStepControllerSetupActivity.SetupStep.Type.setPHCanVolume,
                activity.getString(R.string.waterairEnterTheVolumeOfYourPHContainer));
        activity.updateUI();
    }
}
