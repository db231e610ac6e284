/*
 * Runs a manual water analysis on the pool's sensor over Bluetooth. A button press starts a pass
 * that calls sensorPreFeed with true on every input. A one- or three-minute countdown follows,
 * then a read pass over every input, then a second pre-feed pass with false. After that last pass
 * the collected input values are uploaded and the pool status is fetched. Each step is triggered
 * by a ProductEvent DEVICE_UPDATED for this device, which advances the shared inputIndex and
 * issues the next device call. onPause, the error events and the failure popups all reset the same
 * shared state: ongoingReading, the countdown and the progress views.
 */
package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.ble.BleManager
import fr.welmevio.connectedpool.com.events.BluetoothEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.models.Input
import java.util.ArrayList
import java.util.Locale
import java.util.zip.ZipInputStream
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

/**
 * Relies on WFBLActivity for device, connectedPool, mEnteteTextView, showBusy and mThisActivity,
 * and overrides its event handlers.
 */
class ManualWaterAnalysisActivity : WFBLActivity() {

    /**
     * Input currently being pre-fed or read. Each pass starts at 0 and ends when it reaches
     * device.manufacturerData.nbIn.
     */
    var inputIndex: Int = 0
    /**
     * Countdown length in minutes, read by startIndicatorAnimation when the first pre-feed pass
     * ends: 1 for the quick reading, 3 for the expert analysis.
     */
    var delay: Long = 0
    /**
     * Set from a button press until pause, a communication error, a disconnect or a failure popup
     * callback. While it is set, Bluetooth scan events leave the buttons disabled.
     */
    private var ongoingReading: Boolean = false

    lateinit var lottieAnimationImageView: LottieAnimationView
    /**
     * Null until the first countdown starts. Every reset cancels it so that onFinish cannot start
     * a read pass after the reading was abandoned.
     */
    private var countdown: CountDownTimer? = null

    lateinit var toolbar: Toolbar
    private lateinit var button_quick_analysis: Button
    private lateinit var button_complete_analysis: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var indicatorTextView: TextView
    private lateinit var timerTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manual_water_analysis_activity)

        toolbar = findViewById(R.id.toolbar)
        button_quick_analysis = findViewById(R.id.button_quick_reading)
        button_complete_analysis = findViewById(R.id.button_expert_analysis)
        progressBar = findViewById(R.id.activity_indicator)
        indicatorTextView = findViewById(R.id.indicator_textView)
        timerTextView = findViewById(R.id.timer_textView)
        // The progress widgets stay hidden until a countdown runs.
        progressBar.visibility = View.INVISIBLE
        indicatorTextView.visibility = View.INVISIBLE
        timerTextView.visibility = View.INVISIBLE
        button_quick_analysis.text = App.getInstance().getString(R.string.quickAnalysis)
        button_complete_analysis.text = App.getInstance().getString(R.string.completeAnalysis)
        button_quick_analysis.setOnClickListener { buttonQuickReadingAction() }
        button_complete_analysis.setOnClickListener { buttonExpertAnalysisAction() }

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        // The toolbar's up arrow acts as the back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.analysis)
        // Without a pool sensor there is nothing to analyse, so the activity closes before
        // initLottie or the button state reads device.
        device = connectedPool.poolSensor
        if (device == null) {
            finish()
            return
        }
        initLottie()
        // Both analyses need Bluetooth transport and a known Bluetooth device. Otherwise the
        // buttons start disabled, and onBluetoothEvent may enable them later.
        button_quick_analysis.isEnabled = device.communicationData.isByBluetooth && device.communicationData.bluetoothDevice != null
        button_complete_analysis.isEnabled = device.communicationData.isByBluetooth && device.communicationData.bluetoothDevice != null
    }

    /**
     * Loads the animation inside a fade and loops it forever while a reading runs. It is called at
     * start and after every reset, so the composition is reloaded from scratch each time. The
     * composition arrives asynchronously through the listener, so the view can stay blank briefly
     * after the fade-out.
     */
    private fun initLottie() {
        lottieAnimationImageView = findViewById(R.id.imageView)
        lottieAnimationImageView.visibility = View.VISIBLE
        lottieAnimationImageView.repeatCount = LottieDrawable.INFINITE

        animatedChange(this, lottieAnimationImageView) {
            lottieAnimationImageView.cancelAnimation()
            lottieAnimationImageView.setImageDrawable(null)

            // Declared lazy so that the light-theme resource is opened only when night mode is off
            // and this stream is actually passed.
            val zipInputStream by lazy { ZipInputStream(resources.openRawResource(R.raw.lottie_water_analysis)) }
            // The dark theme has its own animation
            LottieCompositionFactory.fromZipStream(
                if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    ZipInputStream(resources.openRawResource(R.raw.lottie_water_analysis_dark))
                else zipInputStream,
                null
            )
                .addListener { composition ->
                    lottieAnimationImageView.setComposition(composition)
                }
        }
    }

    /**
     * Quick reading: pre-feeds input 0, and onProductEvent walks the remaining inputs. Disabling
     * both buttons stops a second press from restarting the sequence while inputIndex is in use.
     */
    private fun buttonQuickReadingAction() {

        ongoingReading = true
        lottieAnimationImageView.playAnimation()
        delay = 1L
        inputIndex = 0
        device.sensorPreFeed(0, true)
        button_quick_analysis.isEnabled = false
        button_complete_analysis.isEnabled = false
    }

    /**
     * Same sequence as the quick reading; the two differ only in delay, which gives a three-minute
     * wait here.
     */
    private fun buttonExpertAnalysisAction() {

        ongoingReading = true
        lottieAnimationImageView.playAnimation()
        delay = 3L
        inputIndex = 0
        device.sensorPreFeed(0, true)
        button_quick_analysis.isEnabled = false
        button_complete_analysis.isEnabled = false
    }

    fun startIndicatorAnimation(delayMinutes: Long) {
        // Converts minutes to milliseconds: a delay of 3 gives 3 × 60 × 1000 = 180000 ms. The
        // timer ticks once per second.
        val millisInFuture = delayMinutes * 60 * 1000

        progressBar.visibility = View.VISIBLE
        indicatorTextView.visibility = View.VISIBLE
        timerTextView.visibility = View.VISIBLE
        progressBar.animate()
        countdown = object : CountDownTimer(millisInFuture, 1000) {
            override fun onTick(millisUntilFinished: Long) {

                // Worked example: with 179400 ms left, seconds is 179, and the timer shows "02 :
                // 59" (179 / 60 = 2, 179 % 60 = 59).
                val seconds = millisUntilFinished / 1000
                val indicatorText =
                    getString(R.string.analysisInProgress) + "...\n"
                val timerText =
                    String.format(Locale.FRANCE, "%02d : %02d", seconds / 60, seconds % 60)

                // The bold span covers the whole timer string, from 0 to its length.
                val spannableString = SpannableString(timerText)
                val boldSpan = StyleSpan(Typeface.BOLD)
                spannableString.setSpan(
                    boldSpan, 0, spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )

                indicatorTextView.text = indicatorText
                timerTextView.text = spannableString
            }

            // When the wait ends, the read pass starts at input 0. Each later DEVICE_UPDATED
            // without the pre-feed key reads the next input.
            override fun onFinish() {
                inputIndex = 0
                device.readSensorValue(inputIndex)
            }
        }.start()
    }

    /**
     * Fades v out, runs runnable once the fade-out ends so the change happens while the view is
     * hidden, then fades v back in. The fade-in listener does nothing.
     */
    fun animatedChange(c: Context?, v: View, runnable: () -> Unit) {
        val animFadeOut = AnimationUtils.loadAnimation(c, R.anim.fade_out)
        val animFadeIn = AnimationUtils.loadAnimation(c, R.anim.fade_in)
        animFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                runnable.invoke()
                animFadeIn.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                })
                v.startAnimation(animFadeIn)
            }
        })
        v.startAnimation(animFadeOut)
    }

    /**
     * Acts only on scan events for this activity's device, and only when no reading is under way.
     * The buttons are then refreshed from the current Bluetooth state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onBluetoothEvent(event: BluetoothEvent) {
        super.onBluetoothEvent(event)
        // Events that arrive while the activity is not resumed are ignored.
        if (isResumed) {
            if (event.product != null && event.product == device) {
                val type = event.type
                if (type == BluetoothEvent.BLUETOOTH_SCAN && !ongoingReading) {
                    button_quick_analysis.isEnabled =
                        device.communicationData.isByBluetooth && device.communicationData.bluetoothDevice != null
                    button_complete_analysis.isEnabled =
                        device.communicationData.isByBluetooth && device.communicationData.bluetoothDevice != null
                }
            }
        }
    }

    /**
     * Leaving the screen abandons any reading. The countdown is cancelled so onFinish will not
     * call readSensorValue, the widgets are hidden, and the buttons again depend on the Bluetooth
     * link. Clearing ongoingReading lets scan events update the buttons once more.
     */
    override fun onPause() {
        super.onPause()
        ongoingReading = false
        lottieAnimationImageView.cancelAnimation()

        progressBar.clearAnimation()
        countdown?.cancel()

        indicatorTextView.visibility = View.INVISIBLE
        timerTextView.visibility = View.INVISIBLE
        progressBar.visibility = View.INVISIBLE
        button_quick_analysis.isEnabled =
            device.communicationData.isByBluetooth && device.communicationData.bluetoothDevice != null
        button_complete_analysis.isEnabled =
            device.communicationData.isByBluetooth && device.communicationData.bluetoothDevice != null
        initLottie()
    }

    /**
     * Drops events for other products and events that arrive while not resumed. Because onPause
     * also cancels the countdown, a reading interrupted by a pause does not continue on return.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        if (isResumed) {
            if (event.product != null && event.product == device) {
                when (event.type) {
                    // A communication error plays a sound, ends the Bluetooth connection and
                    // resets the screen. Unlike onPause, it enables both buttons without checking
                    // the Bluetooth link.
                    ProductEvent.ERROR_COM -> {
                        ongoingReading = false
                        SoundPlayer.getInstance().playSound(false)
                        BleManager.getInstance().endConnection()
                        lottieAnimationImageView.cancelAnimation()
                        progressBar.clearAnimation()
                        countdown?.cancel()
                        indicatorTextView.visibility = View.INVISIBLE
                        timerTextView.visibility = View.INVISIBLE
                        progressBar.visibility = View.INVISIBLE
                        button_quick_analysis.isEnabled = true
                        button_complete_analysis.isEnabled = true
                        initLottie()
                    }
                    // A disconnect gets the same reset as a communication error.
                    ProductEvent.DEVICE_DISCONNECTED -> {
                        ongoingReading = false
                        SoundPlayer.getInstance().playSound(false)
                        BleManager.getInstance().endConnection()
                        lottieAnimationImageView.cancelAnimation()

                        progressBar.clearAnimation()
                        countdown?.cancel()
                        indicatorTextView.visibility = View.INVISIBLE
                        timerTextView.visibility = View.INVISIBLE
                        progressBar.visibility = View.INVISIBLE
                        button_quick_analysis.isEnabled = true
                        button_complete_analysis.isEnabled = true
                        initLottie()
                    }
                    // Selects the pass by the body's contents. sensorPreFeedStarted true replies
                    // to a pre-feed with true, false replies to a pre-feed with false, and a body
                    // without the key replies to a sensor read.
                    ProductEvent.DEVICE_UPDATED -> {
                        if (event.body?.containsKey("sensorPreFeedStarted") == true) {
                            if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                                // Example with nbIn = 3: replies for inputs 0 and 1 trigger
                                // pre-feeds of inputs 1 and 2. The third reply raises inputIndex
                                // to 3, which starts the countdown.
                                inputIndex++
                                if (inputIndex < device.manufacturerData.nbIn)
                                    device.sensorPreFeed(inputIndex, true)
                                else {
                                    // Uses the delay set by whichever button started the reading.
                                    startIndicatorAnimation(delay)
                                }
                            } else {
                                if (!event.body.getBoolean("sensorPreFeedStarted", false)) {
                                    // Closing pass with false. Values are sent only after the
                                    // reply for the last input.
                                    inputIndex++
                                    if (inputIndex < device.manufacturerData.nbIn)
                                        device.sensorPreFeed(inputIndex, false)
                                    else {
                                        // Copies the first nbIn entries of mInputs in order.
                                        // mInputs must hold at least nbIn entries for the indexing
                                        // to succeed.
                                        val inputsData = ArrayList<Input>()
                                        // The Bluetooth connection is closed before the upload
                                        // starts.
                                        BleManager.getInstance().endConnection()
                                        showBusy(false)
                                        for (i in 0 until device.manufacturerData.nbIn) {
                                            inputsData.add(device.inputsData.mInputs[i])
                                        }
                                        try {
                                            showBusy(true)
                                            lottieAnimationImageView.cancelAnimation()
                                            progressBar.clearAnimation()
                                            countdown?.cancel()
                                            indicatorTextView.visibility = View.INVISIBLE
                                            timerTextView.visibility = View.INVISIBLE
                                            progressBar.visibility = View.INVISIBLE
                                            // Upload step. Its success callback fetches the pool
                                            // status, and its failure callback shows the error
                                            // popup below.
                                            NetworkingModule.setInputsData(device, inputsData,
                                                {
                                                    NetworkingPool.getConnectedPoolStatus(
                                                        connectedPool,
                                                        {
                                                            // Status fetched: the check popup's callback
                                                            // finishes the activity.
                                                            App.getInstance().infoManager.showPopupCheck(
                                                                mThisActivity, ""
                                                            ) { finish() }
                                                        }, {
                                                            // Status fetch failed: the popup callback resets the
                                                            // screen the same way a communication error does and
                                                            // re-enables both buttons.
                                                            App.getInstance().infoManager.showPopupCross(
                                                                mThisActivity,
                                                                getString(R.string.errorInternetNotAvailable)
                                                            ) {
                                                                ongoingReading = false
                                                                showBusy(false)
                                                                BleManager.getInstance().endConnection()
                                                                lottieAnimationImageView.cancelAnimation()
                                                                progressBar.clearAnimation()
                                                                countdown?.cancel()
                                                                indicatorTextView.visibility = View.INVISIBLE
                                                                timerTextView.visibility = View.INVISIBLE
                                                                progressBar.visibility = View.INVISIBLE
                                                                button_quick_analysis.isEnabled = true
                                                                button_complete_analysis.isEnabled = true
                                                                initLottie()
                                                            }
                                                        }
                                                    )
                                                },
                                                {
                                                    // Upload failed: same popup and reset as a failed
                                                    // status fetch.
                                                    App.getInstance().infoManager.showPopupCross(
                                                        mThisActivity,
                                                        getString(R.string.errorInternetNotAvailable)
                                                    ) {
                                                        ongoingReading = false
                                                        showBusy(false)
                                                        BleManager.getInstance().endConnection()
                                                        lottieAnimationImageView.cancelAnimation()
                                                        progressBar.clearAnimation()
                                                        countdown?.cancel()
                                                        indicatorTextView.visibility = View.INVISIBLE
                                                        timerTextView.visibility = View.INVISIBLE
                                                        progressBar.visibility = View.INVISIBLE
                                                        button_quick_analysis.isEnabled = true
                                                        button_complete_analysis.isEnabled = true
                                                        initLottie()
                                                    }
                                                }
                                            )
                                        } catch (e: JSONException) {
                                            // A JSONException thrown while starting the upload
                                            // gets the same popup and reset.
                                            App.getInstance().infoManager.showPopupCross(
                                                mThisActivity,
                                                getString(R.string.errorInternetNotAvailable)
                                            ) {
                                                ongoingReading = false
                                                showBusy(false)
                                                BleManager.getInstance().endConnection()
                                                lottieAnimationImageView.cancelAnimation()
                                                progressBar.clearAnimation()
                                                countdown?.cancel()
                                                indicatorTextView.visibility = View.INVISIBLE
                                                timerTextView.visibility = View.INVISIBLE
                                                progressBar.visibility = View.INVISIBLE
                                                button_quick_analysis.isEnabled = true
                                                button_complete_analysis.isEnabled = true
                                                initLottie()
                                            }

                                        }
                                    }
                                }
                            }
                        } else {
                            // Read reply. Example with nbIn = 3: replies for inputs 0 and 1
                            // trigger reads of inputs 1 and 2. After the third reply, the closing
                            // pre-feed pass with false begins.
                            inputIndex++
                            if (inputIndex < device.manufacturerData.nbIn)
                                device.readSensorValue(inputIndex)
                            else {
                                // Resets to 0 so the closing pass starts from the first input.
                                inputIndex = 0
                                device.sensorPreFeed(inputIndex, false)
                            }
                        }
                    }
                }
            }
        }
    }
}
