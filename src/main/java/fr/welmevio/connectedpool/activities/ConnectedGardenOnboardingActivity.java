/*
 * Runs a step-by-step setup wizard for a connected garden, one feature at a time (garden, pool,
 * watering, lighting). The featureSteps list acts as a queue: its head is the feature being
 * configured, and it travels through intents and saved state so other setup activities can carry
 * it on. onCreate builds the first GardenSetupStep from that head and from the devices the current
 * garden already has. The bottom button and the yes/no answer rows then either start another
 * activity or drop the head and build the next step, after which updateUI fades the views to the
 * new content. AnswersSection reads the activity's currentStep to decide how many answer rows to
 * show.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConnectedGardenOnboardingActivity extends WFBLActivity {
    private RecyclerView recyclerView;
    private GardenSetupRecyclerViewAdapter recyclerViewAdapter;
    private Button button;
    private ImageView imageView;
    private TextView titleTextView;
    private TextView mOptionTextView;
    /**
     * The step on screen, read by updateUI, by the button handler, by handleAnswerClick and by
     * AnswersSection; it is rebuilt from featureSteps rather than saved.
     */
    private GardenSetupStep currentStep;
    /**
     * Forwarded unchanged to every setup activity started from here.
     */
    private Boolean fromInstallation = false;
    /**
     * Remaining features in order, with index 0 being the one shown; "no" answers and "already
     * added" steps remove the head before moving on.
     */
    private ArrayList<FeatureStep> featureSteps;
    private FeatureStep currentFeatureStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_setup);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        imageView = (ImageView) findViewById(R.id.imageView);
        button = (Button) findViewById(R.id.button);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mOptionTextView = (TextView) findViewById(R.id.optionTextView);

        // Saved state wins over the intent so a recreated activity keeps the queue as it was,
        // including heads already removed.
        if(savedInstanceState != null){
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else {
            if(getIntent() != null) {
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
                featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            }
        }

        // A missing or empty list falls back to the full garden, pool, watering, lighting
        // sequence; end is not added here, so the end step appears only if a caller passes it.
        if(featureSteps == null || featureSteps.isEmpty()) {
            featureSteps = new ArrayList<>();

            featureSteps.add(FeatureStep.garden);
            featureSteps.add(FeatureStep.pool);
            featureSteps.add(FeatureStep.watering);
            featureSteps.add(FeatureStep.lighting);
        }
        // Safe to read index 0 because the block above guarantees at least one element.
        currentFeatureStep = featureSteps.get(0);

        mOptionTextView.setText(R.string.disconnect);
        // Disconnect clears the stored token and user JSON, opens the login screen and finishes
        // this activity so back does not return to setup.
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getInstance().setUserToken("");
                App.getInstance().setUserJSON(new JSONObject());

                Intent intent = new Intent(mThisActivity, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                finish();
            }
        });
        mOptionTextView.setVisibility(View.VISIBLE);

        // Set the first step
        if(currentFeatureStep == FeatureStep.garden) {
            currentStep = new GardenSetupStep(
                    GardenSetupStep.Type.intro,
                    getString(R.string.gardenCreationDescription),
                    0
            );
        } else if (currentFeatureStep == FeatureStep.pool){
            if(connectedGarden == null || connectedGarden.getConnectedPools().size() == 0) {
                currentStep = new GardenSetupStep(
                        GardenSetupStep.Type.poolQuestion,
                        getString(R.string.doYouWantToConfigureAConnectedPool),
                        0
                );
            } else {
                currentStep = new GardenSetupStep(
                        GardenSetupStep.Type.poolAlreadyAdded,
                        getString(R.string.weHaveDetectedAConnectedPoolOnYourAccountAndAddedItToYourGarden),
                        0
                );
            }
        } else if(currentFeatureStep == FeatureStep.watering) {
            if(connectedGarden == null || connectedGarden.getWateringProducts().size() == 0) {
                currentStep = new GardenSetupStep(
                        GardenSetupStep.Type.wateringQuestion,
                        getString(R.string.doYouHaveAnyWateringEquipmentToConfigure),
                        0
                );
            } else {
                currentStep = new GardenSetupStep(
                        GardenSetupStep.Type.wateringDevicesAlreadyAdded,
                        getString(R.string.weHaveDetectedWateringModulesOnYourAccountAndAddedItToYourGarden),
                        0
                );
            }
        } else if(currentFeatureStep == FeatureStep.lighting) {
            if(connectedGarden == null || connectedGarden.getLightingProducts().size() == 0) {
                currentStep = new GardenSetupStep(
                        GardenSetupStep.Type.lightingQuestion,
                        getString(R.string.doYouHaveAnyLightingEquipmentToConfigure),
                        0
                );
            } else {
                currentStep = new GardenSetupStep(
                        GardenSetupStep.Type.lightingDevicesAlreadyAdded,
                        getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden),
                        0
                );
            }
        } else if(currentFeatureStep == FeatureStep.end) {
            currentStep = new GardenSetupStep(
                    GardenSetupStep.Type.end,
                    getString(R.string.congratulations),
                    0
            );
        }

        // The adapter holds one AnswersSection, which reads currentStep each time the list is
        // refreshed.
        recyclerViewAdapter = new GardenSetupRecyclerViewAdapter((ConnectedGardenOnboardingActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Only intro, the three "already added" steps and end can reach this handler, because
        // updateUI hides and disables the button for question steps.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                switch (currentStep.type) {
                    case intro:
                        // Clears the previous device and pool choice and creates a new garden,
                        // registering it in the DataManager list before MapActivity opens; the
                        // queue is passed on with garden still at its head.
                        device = null;
                        connectedPool = null;
                        connectedGarden = new ConnectedGarden();

                        DataManager.getInstance().addConnectedGardenToList(connectedGarden);

                        intent = new Intent(mThisActivity, MapActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);

                        startActivity(intent);
                        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;

                    case poolAlreadyAdded:
                        // Skips pool the same way a "no" answer does: drop the head, then choose
                        // watering's question or "already added" step from the garden's watering
                        // products.
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.watering;

                        if(connectedGarden.getWateringProducts().size() == 0) {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.wateringQuestion,
                                    getString(R.string.doYouHaveAnyWateringEquipmentToConfigure),
                                    0
                            );
                        } else {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.wateringDevicesAlreadyAdded,
                                    getString(R.string.weHaveDetectedWateringModulesOnYourAccountAndAddedItToYourGarden),
                                    0
                            );
                        }
                        updateUI();
                        break;

                    case wateringDevicesAlreadyAdded:
                        // Same pattern one feature later: drop watering and move to lighting.
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.lighting;

                        if(connectedGarden.getLightingProducts().size() == 0) {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.lightingQuestion,
                                    getString(R.string.doYouHaveAnyLightingEquipmentToConfigure),
                                    0
                            );
                        } else {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.lightingDevicesAlreadyAdded,
                                    getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden),
                                    0
                            );
                        }
                        updateUI();
                        break;

                    // Both finish the wizard; NEW_TASK with CLEAR_TASK makes the main view the
                    // only task entry, so back cannot return into setup.
                    case lightingDevicesAlreadyAdded:
                    case end:
                        intent = App.getMainViewIntent(mThisActivity);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;

                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        // The navigation icon acts as back, although the home and up displays are turned off just
        // above.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sets the header title once the toolbar and its header view are in place.
        initGUID();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        // Only these two values are saved; currentStep is rebuilt from the queue head in onCreate.
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        // Title
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running updateUI here shows the first step and refreshes it again on return from a child
        // activity.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Reset on every refresh in case the base updateUI changed the header.
        mEnteteTextView.setText(getString(R.string.setup));

        // Each of the three views fades out, changes in the runnable, then fades in on its own, so
        // the text, image and list change while hidden.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(currentStep.title);
            }
        });
        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // An image of 0 means none, and the view is cleared; each step built in this class
                // passes 0. Otherwise the resource is decoded sampled to the view's current size.
                if(currentStep.image != 0) {
                    Bitmap bitmap = Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight());

                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        });
        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });
        // Steps moved on by the button show it with Begin or Next; question steps hide and disable
        // it so that only the answer rows act.
        switch (currentStep.type) {
            case intro:
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.begin));
                break;

            case poolAlreadyAdded:
            case wateringDevicesAlreadyAdded:
            case lightingDevicesAlreadyAdded:
            case end:
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
                break;

            case poolQuestion:
            case wateringQuestion:
            case lightingQuestion:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Position 0 is yes and 1 is no, the order AnswersSection binds them in. Yes starts another
     * activity with the queue unchanged; no drops the head and builds the next step here.
     */
    public void handleAnswerClick(int position) {
        Intent intent;

        switch (currentStep.type) {
            case poolQuestion:
                switch (position) {
                    case 0: // yes
                        // The pool settings screen gets the queue with pool still at its head.
                        intent = new Intent(mThisActivity, PoolSettingsActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;

                    case 1: // no
                        // Skipping pool: with the default queue, garden was removed earlier, so
                        // the head becomes watering.
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.watering;

                        if (connectedGarden.getWateringProducts().size() == 0) {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.wateringQuestion,
                                    getString(R.string.doYouHaveAnyWateringEquipmentToConfigure),
                                    0
                            );
                        } else {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.wateringDevicesAlreadyAdded,
                                    getString(R.string.weHaveDetectedWateringModulesOnYourAccountAndAddedItToYourGarden),
                                    0
                            );
                        }
                        updateUI();
                        break;
                }
                break;
            case wateringQuestion:
                switch (position) {
                    case 0: // yes
                        // Cleared so the setup screen starts without a selected device.
                        device = null;

                        intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    case 1: // no
                        // Skipping watering: drop its head and choose lighting's question or
                        // "already added" step.
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.lighting;

                        if (connectedGarden.getLightingProducts().size() == 0) {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.lightingQuestion,
                                    getString(R.string.doYouHaveAnyLightingEquipmentToConfigure),
                                    0
                            );
                        } else {
                            currentStep = new GardenSetupStep(
                                    GardenSetupStep.Type.lightingDevicesAlreadyAdded,
                                    getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden),
                                    0
                            );
                        }
                        updateUI();
                        break;
                }
                break;
            case lightingQuestion:
                switch (position) {
                    case 0: // yes
                        device = null;

                        intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    case 1: // no
                        // Lighting is the last feature, so "no" goes straight to the main view,
                        // clearing the task; the queue is left as it is.
                        intent = App.getMainViewIntent(mThisActivity);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * Fades v out and, once the fade-out ends, runs runnable and then fades v back in, so the
     * caller's change is applied while the view is invisible. Each call loads its own animation
     * pair, so several views can animate at once.
     */
    public static void animatedChange(Context context, final View v, final Runnable runnable) {
        final Animation animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation animationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        // Apply changes
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();

                // The fade-in needs no follow-up, so its callbacks stay empty.
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                v.startAnimation(animationIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starting the fade-out is the only direct step; everything else runs from the listener.
        v.startAnimation(animationOut);
    }

    /**
     * Supplies the yes/no rows for question steps; the row count and labels come from the
     * activity's currentStep, so calling notifyDataSetChanged after a step change is enough to
     * refresh them.
     */
    static class AnswersSection extends Section {
        ConnectedGardenOnboardingActivity activity;
        int index;

        public AnswersSection(ConnectedGardenOnboardingActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Two rows for a question and none otherwise, so the list is empty whenever the button
            // is shown.
            switch (activity.currentStep.type) {
                case poolQuestion:
                case wateringQuestion:
                case lightingQuestion:
                    return 2; // yes & no

                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder stepByStepItemViewHolder = (AnswersViewHolder) holder;

            // Labels follow the fixed order 0 is yes, 1 is no, which handleAnswerClick relies on.
            switch (activity.currentStep.type) {
                case poolQuestion:
                case wateringQuestion:
                case lightingQuestion:
                    switch (position) {
                        case 0: // yes
                            stepByStepItemViewHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        case 1: // no
                            stepByStepItemViewHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;
            }

            // The listener is set again on every bind, so a reused holder forwards the position it
            // was last bound to.
            stepByStepItemViewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnswerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share the single layout given to the constructor.
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);

                // Looks up the button inside the row layout, not the activity's bottom button,
                // even though both use the same id.
                tvTitle = (Button) itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * One screen of the wizard: title text, an image resource id where 0 means none, and a type
     * that drives the button and the answer rows.
     */
    static class GardenSetupStep {
        public enum Type {
            intro,
            poolQuestion,
            poolAlreadyAdded,
            wateringQuestion,
            wateringDevicesAlreadyAdded,
            lightingQuestion,
            lightingDevicesAlreadyAdded,
            end
        }

        public String title;
        public int image;
        public Type type;

        GardenSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }

    private class GardenSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        ConnectedGardenOnboardingActivity activity;

        public GardenSetupRecyclerViewAdapter(ConnectedGardenOnboardingActivity context) {
            super();

            this.activity = context;

            // The only section, keyed "1"; index 0 is stored on the section but not read by the
            // code shown here.
            addSection(String.valueOf(1), new AnswersSection(context, 0));
        }

        public void update() {
            // A full refresh makes the section report its item count again for the new step.
            notifyDataSetChanged();
        }
    }

    /**
     * Parcelable so the queue can pass through Intent extras and a Bundle; only intValue is
     * written.
     */
    public enum FeatureStep implements Parcelable {
        none(0),
        garden(1),
        pool(2),
        watering(3),
        lighting(4),
        end(5);

        private int intValue;
        private FeatureStep(int i) {
            intValue = i;
        }

        /**
         * Linear search over the constants; an unknown value gives none. For example, 3 gives
         * watering and 9 gives none.
         */
        public static FeatureStep fromIntValue(int value) {
            for(FeatureStep featureStep : FeatureStep.values()) {
                if(featureStep.getIntValue() == value) {
                    return featureStep;
                }
            }

            return FeatureStep.none;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Reads back the written int and returns the existing constant, so a step read back from a
         * parcel is the same object as the constant and the == checks in onCreate still match.
         */
        public static final Parcelable.Creator<FeatureStep> CREATOR = new Parcelable.Creator<FeatureStep>() {
            @Override
            public FeatureStep createFromParcel(Parcel source) {
                return FeatureStep.fromIntValue(source.readInt());
            }

            @Override
            public FeatureStep[] newArray(int size) {
                return new FeatureStep[size]; // create an array of FeatureStep
            }
        };

        @Override
        public int describeContents() {
            // Nothing special, such as a file descriptor, is in the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(intValue);
        }
    }
}
