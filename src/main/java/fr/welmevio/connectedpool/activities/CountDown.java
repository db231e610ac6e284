/*
 * Wraps an Android CountDownTimer that ticks each second, storing the remaining milliseconds in
 * countDown and then -1 when finished, and runs the callback after each change.
 */
package fr.welmevio.connectedpool.activities;

import android.os.CountDownTimer;

class CountDown {
    CountDownTimer countDownTimer;
    long countDown;

    CountDown() {
        countDown = 0;
    }

    /**
     * Stops any running timer and resets countDown to 0, the not-started state.
     */
    public void clear() {
        countDown = 0;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void launchCountDown(long max, Runnable callback) {
        countDownTimer = new CountDownTimer(max, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDown = millisUntilFinished;
                callback.run();
            }

            @Override
            public void onFinish() {
                countDown = -1;
                callback.run();
            }
        };
        countDownTimer.start();
    }
}
