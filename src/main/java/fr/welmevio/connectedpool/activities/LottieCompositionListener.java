/*
 * Receives a loaded Lottie composition, sets it on the setup activity's animation view and starts
 * playback at once, using the activity given to the constructor.
 */
package fr.welmevio.connectedpool.activities;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;

class LottieCompositionListener implements LottieListener<LottieComposition> {
    final StepByStepPressureSensorSetupActivity activity;

    LottieCompositionListener(StepByStepPressureSensorSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(LottieComposition result) {
        activity.imageView.setComposition(result);
        activity.imageView.playAnimation();
    }
}
