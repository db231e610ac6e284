/*
 * Guides the user through wintering a pool device, or choosing not to, one screen at a time. The
 * screens are WinteringStep entries in winteringSteps, and the index step marks the current one.
 * onCreate creates only the opening yes/no question. handleAnwerClick appends the rest of the
 * path, based on the answer, the device type and the first controller input. updateUI redraws the
 * title, image and answer rows with a fade, and sets the bottom button from the current step's
 * action. A Winter step or an Ignore answer first sends the wintering state to the server and
 * refreshes the pool status before advancing.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import me.grantland.widget.AutofitTextView;

/**
 * The button listener, updateUI, handleAnwerClick and AnswersSection all call
 * winteringSteps.get(step), so step has to stay within the list's bounds whenever any of them
 * runs.
 */
public class StepByStepWinteringActivity extends WFBLActivity {
    private AutofitTextView titleTextView;
    private LottieAnimationView imageView;

    private Button button;
    private RecyclerView recyclerView;


    /**
     * Looked up from deviceSerialNumber through DataManager in onCreate. Its manufacturer type
     * picks the path and the display name in the texts, and it is the module passed to
     * setModuleWinteringState.
     */
    private Product device;

    /**
     * Serial number of the device being wintered, read from the intent extra or the saved state
     * under the key "deviceSerialNumber". It is the only value onSaveInstanceState stores.
     */
    private String deviceSerialNumber;

    /**
     * Ordered screens of the flow; index 0 is the opening question built in onCreate, and later
     * entries are appended by handleAnwerClick or cut back by the cancel answer.
     */
    private ArrayList<WinteringStep> winteringSteps;
    /**
     * One screen: the title text, an optional picture or Lottie animation, and the action that
     * decides both the controls shown and what a tap does.
     */
    static class WinteringStep {
        /**
         * Next, Winter and End show the bottom button and no answer rows. Start, IgnoreWintering
         * and WinteringTypeChoice hide the button and show two answer rows in the list instead.
         */
        public enum Action {
            Next,
            End,
            Winter,
            Start,
            IgnoreWintering,
            WinteringTypeChoice
        }
        public String title;
        /**
         * Drawable resource id decoded into the image view; 0 leaves the view empty.
         */
        public int image;
        /**
         * Raw resource id of a zipped Lottie animation; when non-zero it takes precedence over
         * image in updateUI.
         */
        public int lottieAnimationId;
        public Action action;

        /**
         * Shortcut that sets lottieAnimationId to 0. Note that the four-argument form takes the
         * animation id before the image id, so calls like (title, 0, R.drawable.x, action) set an
         * image, not an animation.
         */
        WinteringStep(String title, int image, Action action) {
            this(title, 0, image, action);
        }
        WinteringStep(String title, int lottieAnimationId, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
        }
    }


    /**
     * Index of the current screen in winteringSteps. It only moves forward by one, except for the
     * cancel answer, which resets it to 0.
     */
    int step;



    /**
     * Sent with setModuleWinteringState. handleAnwerClick sets it to full, pH_redox or ignore
     * before it appends the matching steps, so the value sent always matches the path being shown.
     */
    private GeneralData.WinteringType winteringType = GeneralData.WinteringType.full;

    private WinteringRecyclerViewAdapter recyclerViewAdapter;

    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wintering);


        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        // Any Lottie composition loaded later loops until updateUI cancels it on the next screen
        // change.
        imageView.setRepeatCount(LottieDrawable.INFINITE);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);



        // After recreation, the serial comes from the saved bundle rather than the intent. Only
        // the serial survives, so the flow restarts at the opening question with step 0.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                DataManager dm = DataManager.getInstance();
                device = dm.getDevice(deviceSerialNumber);
            } else {
                device = this.device;
            }
            // The early return stops the rest of onCreate from building the steps and listeners,
            // which would otherwise read device.manufacturerData.
            if (device == null) {
                this.finish();
                return;
            }
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                DataManager dm = DataManager.getInstance();
                device = dm.getDevice(deviceSerialNumber);
            } else {
                device = this.device;
            }
            if (device == null) {
                this.finish();
                return;
            }
        }

        // The list starts with the single Start question, which joins the "time to winter" text
        // and the "do you want to" text on two lines.
        winteringSteps = new ArrayList<>();
        winteringSteps.add(new WinteringStep(String.format("%s\n%s", getString(R.string.itIsTimeToWinterYourX, Product.getDisplayName(device.manufacturerData.getType())), getString(R.string.doYouWantToWinterIt)), 0, WinteringStep.Action.Start));

        step = 0;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only visible for Next, Winter and End, so those are the only
                // actions handled here; the other actions are answered through the list rows.
                switch (winteringSteps.get(step).action) {
                    case Next:
                        step++;
                        updateUI();
                        break;
                    case Winter:
                        // Winter: the view shows busy until the server calls return. step is not
                        // advanced until the module state has been sent.
                        showBusy(true);
                        NetworkingModule.INSTANCE.setModuleWinteringState(device, true, winteringType, new Runnable() {
                            @Override
                            public void run() {
                                // The pool status is refreshed next. Its success and failure
                                // callbacks do the same thing, so the flow moves to the End screen
                                // either way once the module state was accepted.
                                NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        step++;
                                        updateUI();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        step++;
                                        updateUI();
                                    }
                                });
                            }
                        }, new Runnable() {
                            // If sending the module state fails, step is left unchanged and a
                            // popup is shown, so pressing the button again retries the same Winter
                            // step.
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
                        break;
                    case End:
                        finish();
                        break;
                }
            }
        });

        recyclerViewAdapter = new WinteringRecyclerViewAdapter((StepByStepWinteringActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(layoutManager);


        mWarningTold = false;
        // TOOLBAR
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Sets the header once, but onResume then calls updateUI, which replaces the header with
        // the wintering title.
        initGUID();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the serial is saved; the appended steps and step are rebuilt from scratch when the
        // activity is recreated.
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // Looks the header view up again and gives it a first text; updateUI overwrites it on
        // every refresh.
        mEnteteTextView.setText(getString(R.string.calibrate));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground redraws the current step, including the first display
        // after onCreate.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(getString(R.string.wintering));

        // The text is read from winteringSteps when the fade-out ends, not when updateUI is
        // called, so it shows whatever step holds at that moment.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(winteringSteps.get(step).title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Stops the looping animation and clears the previous picture, so a step without
                // an image or animation shows an empty view rather than the last one.
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);
                if (winteringSteps.get(step).lottieAnimationId != 0) {
                    // The animation is parsed asynchronously from the zipped raw resource and only
                    // played when the listener receives the composition. Every step built in this
                    // activity passes 0 here, so the bitmap branch below is the one taken.
                    LottieCompositionFactory.fromZipStream(new ZipInputStream(getResources().openRawResource(winteringSteps.get(step).lottieAnimationId)), null).addListener(new LottieListener<LottieComposition>() {
                        @Override
                        public void onResult(LottieComposition result) {
                            imageView.setComposition(result);
                            imageView.playAnimation();
                        }
                    });
                } else {
                    // Decodes the drawable sampled to the view's current width and height, which
                    // the view has by the time the fade-out has finished.
                    if (winteringSteps.get(step).image != 0) {
                        imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), winteringSteps.get(step).image, imageView.getWidth(), imageView.getHeight()));
                    }
                }
            }
        });

        // Refreshing the adapter makes AnswersSection re-read the current action, so the two
        // answer rows appear or vanish with the fade.
        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });



        // The button state changes immediately, while the three fades above are still running. For
        // example, moving from Start (step 0) to a Next step shows the button at once, with the
        // text "next".
        switch (winteringSteps.get(step).action) {
            case Next:
                button.setText(getString(R.string.next));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            case Winter:
                button.setText(getString(R.string.iWinterMyX, Product.getDisplayName(device.manufacturerData.getType())));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            case End:
                button.setText(getString(R.string.done));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            // These steps are answered through the two list rows, so the button is hidden and
            // disabled to keep it from also changing step.
            case Start:
            case IgnoreWintering:
            case WinteringTypeChoice:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Fades v out, runs actionWhileDown while it is invisible, then fades it back in. Each call
     * uses its own pair of animations, so the three views can fade at the same time without
     * sharing listeners.
     */
    public static void animatedChange(final Context ctx, final View v, final Runnable actionWhileDown) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                // The content swap happens only after the fade-out ends, so the old content never
                // flashes before it disappears.
                actionWhileDown.run();
                animIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                v.startAnimation(animIn);
            }
            public void onAnimationRepeat(Animation a) {
            }
            public void onAnimationStart(Animation a) {
            }
        });


        // The fade-out is started last, after its listener is set, so its end callback is always
        // delivered.
        v.startAnimation(fadeOutAnimation);
    }


    /**
     * Called by an answer row with its position, 0 for the first row and 1 for the second. Its
     * meaning depends on the current step's action when the click happens. The Start answers
     * append a whole path and move to its first entry, WinteringTypeChoice does the same, and
     * IgnoreWintering either contacts the server or rewinds to the start.
     */
    public void handleAnwerClick(int position) {
        switch (winteringSteps.get(this.step).action) {
            case Start:
                switch (position) {
                    case 0:
                        // Steps depend on the product type code
                        switch (device.manufacturerData.getType()) {
                            // For these types, the full path appends 11 steps after the question:
                            // the Winter step is at index 10 and End at 11. The pH/redox path
                            // appends 4 steps, with Winter at 3 and End at 4.
                            case CtesWFBL.MTYPE_LRPS_WAN:
                            case 148:
                                // The shorter pH_redox path is chosen only when a pool controller
                                // exists and its first input is an external PT100 thermometer;
                                // every other case gets the full path.
                                if (connectedPool.getPoolController() != null && connectedPool.getPoolController().inputsData.mInputs[0].getType() == Input.SensorType.thermometer_PT100_external) {
                                    winteringType = GeneralData.WinteringType.pH_redox;
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.youAreAboutToWinterYourXYouWillNoLongerReceivePHAndORPMeasurementsWhileYourProductIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.takeYourAnalyzerOutOfTheWater), 0, R.drawable.float_out_of_the_water, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.placeYourAnalyzerInYourPoolsSkimmer), 0, R.drawable.place_the_float_in_the_skimmer, StepByStepWinteringActivity.WinteringStep.Action.Winter));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.doneYourXIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));
                                } else {
                                    winteringType = GeneralData.WinteringType.full;
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.takeYourAnalyzerOutOfTheWater), 0, R.drawable.float_out_of_the_water, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.unscrewTheCoverOfTheFloatingAnalyzer), 0, R.drawable.open_the_float, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.takeTheBatteriesOutOfTheHolder), 0, R.drawable.install_batteries, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.screwTheCoverOfTheFloatingAnalyzer), 0, R.drawable.close_the_float, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.unclipTheBottomOfTheFloatingAnalyzer), 0, R.drawable.unclip_the_bottom_of_the_float, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.fillTheSensorsStorageCapWithWaterFromYourPool), 0, R.drawable.fill_the_cap, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.screwTheCapOnTheProbe), 0, R.drawable.screw_the_cap_on_the_probe, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.clipTheBottomOfTheFloatingAnalyzer), 0, R.drawable.clip_the_bottom_of_the_float, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.storeYourXAwayFromFrostInACoolDryPlace, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Winter));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.doneYourXIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));
                                }
                                break;
                            // For these types, the pH_redox path is two steps (Winter at index 1,
                            // End at 2). The full path is nine steps, with Winter at index 8 and
                            // End at 9.
                            case CtesWFBL.MTYPE_LRPG_EU:
                            case CtesWFBL.MTYPE_LRPG2_EU:
                                if (connectedPool.getPoolController() != null && connectedPool.getPoolController().inputsData.mInputs[0].getType() == Input.SensorType.thermometer_PT100_external) {
                                    winteringType = GeneralData.WinteringType.pH_redox;
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.youAreAboutToWinterYourXYouWillNoLongerReceivePHAndORPMeasurementsWhileYourProductIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Winter));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.doneYourXIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));
                                } else {
                                    winteringType = GeneralData.WinteringType.full;
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.disconnectThePowerSupplyFromYourAnalyzer), 0, R.drawable.unplug, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.openTheFrontHoodOfYourAnalyzer), 0, R.drawable.open_the_front_hood, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.disconnectTheConnectorsOfThePHAndORPProbes), 0, R.drawable.disconnect_the_probes_connectors, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.closeTheFrontHoodOfYourAnalyzer), 0, R.drawable.close_the_front_hood, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.removeThePHAndORPProbesFromTheirHolder), 0, R.drawable.remove_the_probes_from_their_holder, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.closeTheProbeHoldersUsingTheWinteringPlugs), 0, R.drawable.close_probe_holders_with_plugs, StepByStepWinteringActivity.WinteringStep.Action.Next));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.soakTheProbesInAGlassOfWaterAndStoreThemAwayFromFrostInACoolDryPlace), 0, R.drawable.soak_the_probes_in_a_glass_of_water, StepByStepWinteringActivity.WinteringStep.Action.Winter));
                                    winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.doneYourXIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));
                                }
                                break;
                        }

                        // step goes from 0 to 1, the first appended screen. This relies on the
                        // switch above having added at least one step.
                        step++;
                        updateUI();
                        break;
                    case 1:
                        // "No" answer: two steps are appended, a confirmation question
                        // (IgnoreWintering) at index 1 and a closing End screen at index 2. The
                        // ignore choice is recorded in winteringType before the confirmation is
                        // shown.
                        winteringType = GeneralData.WinteringType.ignore;
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(String.format("%s\n%s", getString(R.string.ifYourPoolIsNotProtectedAgainstFreezingWeRecommendThatYouWinterYourX, Product.getDisplayName(device.manufacturerData.getType())), getString(R.string.areYouSureYouWantToIgnoreWintering)), 0, StepByStepWinteringActivity.WinteringStep.Action.IgnoreWintering));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.notedYourXWillNotBeWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));

                        step++;
                        updateUI();
                        break;
                }
                break;
            // Row 0 chooses the full path with the manual steps on the analyzer. Row 1 chooses
            // pH_redox, whose length again depends on the first input being an external PT100.
            case WinteringTypeChoice:
                switch (position) {
                    case 0:
                        winteringType = GeneralData.WinteringType.full;
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Next));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.disconnectThePowerSupplyFromYourAnalyzer), 0, R.drawable.unplug, StepByStepWinteringActivity.WinteringStep.Action.Next));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.openTheFrontHoodOfYourAnalyzer), 0, R.drawable.open_the_front_hood, StepByStepWinteringActivity.WinteringStep.Action.Next));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.disconnectTheConnectorsOfThePHAndORPProbes), 0, R.drawable.disconnect_the_probes_connectors, StepByStepWinteringActivity.WinteringStep.Action.Next));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.closeTheFrontHoodOfYourAnalyzer), 0, R.drawable.close_the_front_hood, StepByStepWinteringActivity.WinteringStep.Action.Next));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.removeThePHAndORPProbesFromTheirHolder), 0, R.drawable.remove_the_probes_from_their_holder, StepByStepWinteringActivity.WinteringStep.Action.Next));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.closeTheProbeHoldersUsingTheWinteringPlugs), 0, R.drawable.close_probe_holders_with_plugs, StepByStepWinteringActivity.WinteringStep.Action.Next));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.soakTheProbesInAGlassOfWaterAndStoreThemAwayFromFrostInACoolDryPlace), 0, R.drawable.soak_the_probes_in_a_glass_of_water, StepByStepWinteringActivity.WinteringStep.Action.Winter));
                        winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.doneYourXIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));
                        step++;
                        updateUI();
                        break;
                    case 1:
                        winteringType = GeneralData.WinteringType.pH_redox;
                        // With an external PT100, the path is the warning as the Winter step, then
                        // End. Otherwise it is a warning, an unplug step that sends the state,
                        // then End.
                        if (connectedPool.getPoolController() != null && connectedPool.getPoolController().inputsData.mInputs[0].getType() == Input.SensorType.thermometer_PT100_external) {
                            winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.youAreAboutToWinterYourXYouWillNoLongerReceivePHAndORPMeasurementsWhileYourProductIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Winter));
                            winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.doneYourXIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));
                        } else {
                            winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, StepByStepWinteringActivity.WinteringStep.Action.Next));
                            winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.disconnectThePowerSupplyFromYourAnalyzer), 0, R.drawable.unplug, StepByStepWinteringActivity.WinteringStep.Action.Winter));
                            winteringSteps.add(new StepByStepWinteringActivity.WinteringStep(getString(R.string.doneYourXIsWintered, Product.getDisplayName(device.manufacturerData.getType())), 0, R.drawable.congratulations, StepByStepWinteringActivity.WinteringStep.Action.End));
                        }
                        step++;
                        updateUI();
                        break;
                }
                break;
            case IgnoreWintering:
                switch (position) {
                    // Confirming the ignore choice sends winteringType, set to ignore earlier,
                    // through the same server sequence as the Winter button. Once the status
                    // refresh ends, either way, it advances from the confirmation to the End
                    // screen.
                    case 0:  // IGNORE
                        showBusy(true);
                        NetworkingModule.INSTANCE.setModuleWinteringState(device, true, winteringType, new Runnable() {
                            @Override
                            public void run() {
                                NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        step++;
                                        updateUI();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        step++;
                                        updateUI();
                                    }
                                });
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
                        break;
                    case 1: // CANCEL
                        // Cancel rewinds to the opening question: step returns to 0, and
                        // everything after index 0 is removed. A later Start answer can then
                        // append a fresh path without keeping entries from the ignore branch.
                        this.step = 0;
                        winteringSteps.removeAll(winteringSteps.subList(1, winteringSteps.size()));
                        updateUI();
                        break;
                }
                break;
        }
    }




    /**
     * Wraps a single answer section; the list's contents come entirely from that section, which
     * reads the activity's current step.
     */
    private class WinteringRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepWinteringActivity activity;

        public WinteringRecyclerViewAdapter(StepByStepWinteringActivity context) {
            this.activity = context;

            // The section is registered once under the tag "1"; its row count is recomputed each
            // time the adapter is notified.
            addSection(String.valueOf(1), new AnswersSection(context, 0));
        }

        /**
         * Rebinds everything, so getContentItemsTotal and onBindItemViewHolder re-run against the
         * new step.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }



    /**
     * Provides the answer rows, each a button from step_by_step_button_listitem. It reads
     * winteringSteps and step directly from the activity, so it always reflects the current step.
     */
    static class AnswersSection extends Section {

        StepByStepWinteringActivity activity;
        int index;


        public AnswersSection(StepByStepWinteringActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Two rows for the three question actions and none otherwise. This is the counterpart
            // of updateUI hiding the bottom button for those same actions.
            switch (activity.winteringSteps.get(activity.step).action) {
                case Start:
                case IgnoreWintering:
                case WinteringTypeChoice:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new AnswersViewHolder(view);
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder h = (AnswersViewHolder) holder;
            switch (activity.winteringSteps.get(activity.step).action) {
                case Start:
                    switch (position) {
                        case 0:
                            h.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            h.tvTitle.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;
                case IgnoreWintering:
                    switch (position) {
                        case 0:
                            h.tvTitle.setText(activity.getString(R.string.ignore));
                            break;
                        case 1:
                            h.tvTitle.setText(activity.getString(R.string.cancel));
                            break;
                    }
                    break;
                case WinteringTypeChoice:
                    switch (position) {
                        case 0:
                            h.tvTitle.setText(activity.getString(R.string.passive));
                            break;
                        case 1:
                            h.tvTitle.setText(activity.getString(R.string.active));
                            break;
                    }
                    break;
            }
            // The click passes the bound position; handleAnwerClick then looks at the step's
            // action at click time to decide what that position means.
            h.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }


        /**
         * All rows use the same layout, so a single view type is reported.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        //-----------------------------------
        // Item view holder
        //-----------------------------------
        class AnswersViewHolder extends RecyclerView.ViewHolder {

            /**
             * The row's button, found by R.id.button inside the item layout; it shows the answer
             * label and receives the click.
             */
            private Button tvTitle;


            public AnswersViewHolder(View itemView) {

                super(itemView);


                tvTitle = (Button) itemView.findViewById(R.id.button);

            }

        }

    }



}
