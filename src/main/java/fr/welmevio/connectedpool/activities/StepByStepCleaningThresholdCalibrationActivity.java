/*
 * Walks the user through filter cleaning-threshold calibration as a fixed chain of steps, one per
 * press of a single button. currentStep holds the step on screen. The button handler builds the
 * next step from the current step's type and calls updateUI. updateUI redraws the title, the image
 * (with an optional Lottie animation) and the list through
 * StepByStepPressureSensorSetupActivity.animatedChange. The chain runs from
 * cleaningThresholdDetermination to congratulations, and a press on congratulations finishes the
 * activity.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.Utilitaires;

import me.grantland.widget.AutofitTextView;

public class StepByStepCleaningThresholdCalibrationActivity extends WFBLActivity {

    private AutofitTextView titleTextView;
    /**
     * Package-private so LottieCompositionResultListener can set compositions on it and play them.
     */
    LottieAnimationView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private CleaningThresholdCalibrationRecyclerViewAdapter recyclerViewAdapter;
    /**
     * The step on screen. It is replaced by a new object on each transition, never edited in
     * place, and it is read by updateUI, the click handler and
     * AnswersSection.getContentItemsTotal.
     */
    private CleaningThresholdCalibrationSetupStep currentStep;
    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_pressure_sensor_setup);

        titleTextView = (AutofitTextView) findViewById(R.id.titleTextView);
        imageView = (LottieAnimationView) findViewById(R.id.imageView);
        button = (Button) findViewById(R.id.button);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Must be set before anything reads currentStep.type; onResume calls updateUI after
        // onCreate, and a null step there would throw.
        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.cleaningThresholdDetermination,
                getString(R.string.weAreGoingToDetermineTheCleaningThresholdOfYourFilter),
                R.drawable.waterair_calibration_start);

        // The cast succeeds only if mThisActivity refers to an instance of this class.
        recyclerViewAdapter = new CleaningThresholdCalibrationRecyclerViewAdapter((StepByStepCleaningThresholdCalibrationActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each case replaces the step with the next one in the chain. For example, a press
                // while on markMaximalPressure produces markCleaningThreshold with the "two lines
                // under the maximum pressure" text. Every case except the last then calls
                // updateUI.
                switch (currentStep.type) {
                    case cleaningThresholdDetermination:
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.keepDeviceCloseToThePlugin,
                                getString(R.string.keepSmartphoneOrTabletCloseToPlugInEcoR),
                                R.drawable.waterair_device_close_to_plug_in);
                        updateUI();
                        break;
                    case keepDeviceCloseToThePlugin:
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.checkTheDischargeValveIsOpen,
                                getString(R.string.checkThatTheSuctionValveIsOpened),
                                R.drawable.waterair_open_discharge_valve);
                        updateUI();
                        break;
                    case checkTheDischargeValveIsOpen:
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.startFiltering,
                                getString(R.string.turnOnTheFiltration),
                                R.drawable.waterair_turn_on_filtration);
                        updateUI();
                        break;
                    case startFiltering:
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.closeTheDischargeValve,
                                getString(R.string.closeTheDischargeValve),
                                R.drawable.waterair_close_discharge_valve);
                        updateUI();
                        break;
                    case closeTheDischargeValve:
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.markMaximalPressure,
                                getString(R.string.noteTheMaximumPressureIndicatedOnTheManometer),
                                R.drawable.waterair_maximal_pressure);
                        updateUI();
                        break;
                    case markMaximalPressure:
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.markCleaningThreshold,
                                getString(R.string.markTheCleaningThresholdWithTwoLinesUnderTheMaximumPressure),
                                R.drawable.waterair_filtering_nominal_threshold);
                        updateUI();
                        break;
                    case markCleaningThreshold:
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.openTheDischargeValve,
                                getString(R.string.openTheDischargeValve),
                                R.drawable.waterair_open_discharge_valve);
                        updateUI();
                        break;
                    case openTheDischargeValve:
                        // Only this step uses the four-argument constructor, so it is the only one
                        // whose lottieAnimationId is non-zero and that plays an animation.
                        currentStep = new CleaningThresholdCalibrationSetupStep(CleaningThresholdCalibrationSetupStep.Type.congratulations,
                                getString(R.string.congratulationsSetupIsNowComplete),
                                R.drawable.congratulations,
                                R.raw.lottie_tuba_illustration);
                        updateUI();
                        break;
                    // The last step does not redraw; the press closes the activity instead.
                    case congratulations:
                        finish();
                        break;
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up-arrow settings are applied only when a
        // bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // The toolbar's up arrow is handled the same way as the system back key, whatever step is
        // showing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initGUID();
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibration));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first rendering of a step happens here rather than in onCreate, and the screen is
        // redrawn each time the activity comes back to the foreground.
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Each change is passed to animatedChange as a lambda, and every lambda reads currentStep
        // when it runs.
        StepByStepPressureSensorSetupActivity.animatedChange(mThisActivity, titleTextView, () -> titleTextView.setText(currentStep.title));
        StepByStepPressureSensorSetupActivity.animatedChange(mThisActivity, imageView, () -> {
            // Stops the previous step's animation and clears its drawable before the new bitmap is
            // set, so an old animation does not keep running over the new image.
            imageView.cancelAnimation();
            imageView.setImageDrawable(null);
            // The bitmap is decoded at the view's current width and height, which sizes the sample
            // to the view.
            imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
            // A lottieAnimationId of 0 means the step has no animation, and then only the static
            // bitmap is shown.
            if (currentStep.lottieAnimationId != 0) {
                imageView.setAnimation(currentStep.lottieAnimationId);
                imageView.playAnimation();
            }
        });
        StepByStepPressureSensorSetupActivity.animatedChange(mThisActivity, recyclerView, () -> recyclerViewAdapter.update());

        // Only the default branch exists, so on every step, congratulations included, the button
        // is visible, enabled and labelled "next".
        switch (currentStep.type) {
            default:
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(getString(R.string.next));
                break;
        }

    }

    /**
     * Describes one screen of the walkthrough: its title text, its drawable resource, an optional
     * raw Lottie resource, and the type the click handler switches on.
     */
    static class CleaningThresholdCalibrationSetupStep {
        public String title;
        public int image;
        public int lottieAnimationId;
        public Type type;

        /**
         * Declaration order does not follow the walkthrough order, which comes only from the click
         * switch. For example, openTheDischargeValve is declared fourth but is reached eighth.
         */
        public enum Type {
            cleaningThresholdDetermination,
            keepDeviceCloseToThePlugin,
            checkTheDischargeValveIsOpen,
            openTheDischargeValve,
            startFiltering,
            closeTheDischargeValve,
            markMaximalPressure,
            markCleaningThreshold,
            congratulations
        }

        /**
         * With this constructor lottieAnimationId is 0, so updateUI plays no animation for the
         * step.
         */
        CleaningThresholdCalibrationSetupStep(Type _type, String _title, int _image) {
            title = _title;
            image = _image;
            type = _type;
            lottieAnimationId = 0;
        }

        CleaningThresholdCalibrationSetupStep(Type _type, String _title, int _image, int _animation) {
            title = _title;
            image = _image;
            type = _type;
            lottieAnimationId = _animation;

        }


    }


    /**
     * Holds a single section keyed "1". update redraws the whole list with notifyDataSetChanged
     * rather than changing individual rows.
     */
    private class CleaningThresholdCalibrationRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepCleaningThresholdCalibrationActivity activity = null;

        public CleaningThresholdCalibrationRecyclerViewAdapter(StepByStepCleaningThresholdCalibrationActivity activity) {
            this.activity = activity;
            // The one AnswersSection gets index 0 and shares the activity so it can read
            // currentStep.
            this.addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * A list section whose rows use the button list-item layout; clicking a row's button forwards
     * that row's position to the activity's handleAnswerClick.
     */
    static class AnswersSection extends Section {

        StepByStepCleaningThresholdCalibrationActivity activity = null;
        int index;

        public AnswersSection(StepByStepCleaningThresholdCalibrationActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share a single view type, 0.
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // Only the default branch exists, so for every step type the section reports zero
            // content rows.
            switch (activity.currentStep.type) {
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder((view));
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((AnswersViewHolder) holder).tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the position given to this bind call, and it passes
                    // that value when the button is clicked.
                    activity.handleAnswerClick(position);
                }
            });
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {

            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                // This is the button inside the row's own view, looked up by R.id.button, and is
                // not the activity's main button.
                tvTitle = (Button) itemView.findViewById(R.id.button);
            }
        }
    }

    public void handleAnswerClick(int position) {
    }
}
