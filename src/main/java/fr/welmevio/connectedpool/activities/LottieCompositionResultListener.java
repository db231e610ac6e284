/*
 * Receives a loaded Lottie composition and puts it on the calibration activity's animation view,
 * starting playback right away; it reaches that view through the package-visible imageView field.
 */
package fr.welmevio.connectedpool.activities;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;

class LottieCompositionResultListener implements LottieListener<LottieComposition> {
    final StepByStepCleaningThresholdCalibrationActivity activity;

    LottieCompositionResultListener(StepByStepCleaningThresholdCalibrationActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onResult(LottieComposition result) {
        activity.imageView.setComposition(result);
        activity.imageView.playAnimation();
    }
}
