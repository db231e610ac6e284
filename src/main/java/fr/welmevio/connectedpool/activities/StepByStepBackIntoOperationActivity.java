/*
 * Runs a step-by-step screen that brings a wintered pool analyzer back into operation. onCreate
 * loads the device by serial number, from saved state or the launching intent, and closes the
 * screen when no device is found. The shared currentStep drives the screen: updateUI shows its
 * title in a WebView and refreshes a one-section RecyclerView. That section's AnswersSection reads
 * the step to pick how many answer buttons to show and their labels. Each button passes its
 * position to handleAnwerClick, which either swaps in a new step and redraws, or starts a
 * follow-up activity (calibration, pool settings or a browser) and usually finishes this one.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public class StepByStepBackIntoOperationActivity extends WFBLActivity {

    /**
     * Stays null when the serial number is missing or empty, or when DataManager has no device for
     * it; onCreate then finishes the screen.
     */
    public Product device;

    private RecyclerView recyclerView;

    private WebView titleWebView;
    private TextView abortButton;
    private Button doneButton;
    private CurvesView curvesView;

    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreated activity reloads the
     * same device.
     */
    private String deviceSerialNumber;

    private StepByStepRecyclerViewAdapter recyclerViewAdapter;

    /**
     * One screen of the flow: type selects the answer buttons and the click handling, and title is
     * rendered as HTML in titleWebView. Every construction in this class passes 0 for image.
     */
    static class SetupStep {

        public String title;
        public int image;
        public Type type;

        public enum Type {
            start,
            doYouHaveYourPhxCalibrationSolution,
            verifyPoolSettings,
            end,
        }

        SetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }

    }

    /**
     * Read by updateUI, handleAnwerClick and AnswersSection; the flow advances by replacing this
     * object and then calling updateUI.
     */
    private SetupStep currentStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_by_step_back_into_operation);

        titleWebView = findViewById(R.id.titleWebView);
        abortButton = findViewById(R.id.abort_button);
        doneButton = findViewById(R.id.done_button);
        // Colour 0 is fully transparent, so the layout background shows behind the title HTML.
        titleWebView.setBackgroundColor(0);

        recyclerView = findViewById(R.id.recyclerView);
        // Saved state is checked before intent extras, so after recreation the serial number comes
        // from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        }

        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);

        if (device == null) {
            finish();
            return;
        }
        // Only a wintered device starts the flow, at the start step; any other device finishes the
        // screen.
        if (device.generalData.isWintered()) {
            currentStep = new SetupStep(SetupStep.Type.start, getString(R.string.putAnalyzerBackIntoOperation), 0);
        } else {
            finish();
        }
        // The adapter keeps a reference to this activity so its section can read currentStep and
        // send clicks back to handleAnwerClick.
        recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepBackIntoOperationActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button has no action for any step
                switch (currentStep.type) {
                    default:
                        break;
                }

            }
        });

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAbort(v);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        mEnteteTextView = findViewById(R.id.enteteTextView);

        // The toolbar arrow behaves exactly like the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Sets the header to the calibrate text; updateUI, called from onResume, later replaces it
        // with the back-into-operation text.
        initGUID();
    }

    /**
     * Wraps titleText in a centered div and loads it into titleWebView. Where the WebView supports
     * forced dark mode, the setting follows the system night flag: on for night, off for day or
     * undefined. The return value is always the empty string, and updateUI ignores it.
     */
    private String setTitle(String titleText) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            final int nightModeFlags = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(titleWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    WebSettingsCompat.setForceDark(titleWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    break;
            }
        }
        String mimeType = "text/html; charset=UTF-8";
        String encoding = null;
        // titleText goes into the markup unescaped, so HTML inside a title string is rendered as
        // markup.
        String html = String.format("<div style=\"text-align:center; font-family: 'Roboto', sans-serif; font-size: large\">%s" + "</div>", titleText );
        titleWebView.loadData(html, mimeType, encoding);
        return "";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads from savedInstanceState.
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so the current step is shown again when the user comes back to
        // this screen.
        updateUI();
    }


    private void onClickAbort(View v) {
        finish();
    }

    @Override
    protected void updateUI() {

        super.updateUI();
        // Replaces the header that initGUID set during onCreate.
        mEnteteTextView.setText(getString(R.string.putBackIntoOperation));


        setTitle(currentStep.title);

        // Makes AnswersSection recount and rebind its buttons for the step now in currentStep.
        recyclerViewAdapter.update();

        // Every step type hides both the done and the abort button, so the answer buttons in the
        // list are the only way to move on.
        switch (currentStep.type) {
            case end: {
                doneButton.setVisibility(View.GONE);
                abortButton.setVisibility(View.GONE);
            }
            break;
            case verifyPoolSettings: {
                doneButton.setVisibility(View.GONE);
                abortButton.setVisibility(View.GONE);
            }
            break;
            case start: {
                doneButton.setVisibility(View.GONE);
                abortButton.setVisibility(View.GONE);
            }
            break;
            case doYouHaveYourPhxCalibrationSolution: {
                doneButton.setVisibility(View.GONE);
                abortButton.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * anwerIndex is the position of the tapped button in AnswersSection. For example, at the start
     * step, index 0 ("yes") leaves for calibration, and index 1 ("calibrate later") switches to
     * the end step and redraws.
     */
    public void handleAnwerClick(int anwerIndex) {

        switch (currentStep.type) {
            case start:
                switch (anwerIndex) {
                    case 0:
                        // Devices of either LRPG EU type go to the pool guard setup; all others go
                        // to sensor calibration. Both get inputIndex 1, fromInstallation false and
                        // backIntoOperation true, and this screen finishes so going back does not
                        // return to it.
                        if(device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU){
                            Intent poolguardIntent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                            poolguardIntent.putExtra("fromInstallation", false);
                            poolguardIntent.putExtra("backIntoOperation",true);
                            poolguardIntent.putExtra("inputIndex", 1);
                            startActivity(poolguardIntent);
                            finish();
                        }
                        else{
                            Intent calibratePhxPoolSensors = new Intent(mThisActivity, SensorCalibrationActivity.class);
                            calibratePhxPoolSensors.putExtra("inputIndex", 1);
                            calibratePhxPoolSensors.putExtra("fromInstallation", false);
                            calibratePhxPoolSensors.putExtra("backIntoOperation",true);
                            startActivity(calibratePhxPoolSensors);
                            finish();
                        }

                        break;
                    case 1:
                        // After this switch, AnswersSection shows a single OK button, and tapping
                        // it reaches the end case below.
                        currentStep = new SetupStep(SetupStep.Type.end, getString(R.string.yourAnalyzerIsBackIntoServiceGoToTheCalibrationLater), 0);
                        updateUI();
                        break;
                }
                break;
            case verifyPoolSettings:
                switch (anwerIndex) {
                    case 0:
                        startActivity(new Intent(mThisActivity, PoolSettingsActivity.class));
                        // Runs the slide animations for the change to the pool settings screen.
                        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;
                }

                break;
            case doYouHaveYourPhxCalibrationSolution:
                switch (anwerIndex) {
                    case 0:

                        // Same routing by device type and the same extras as the "yes" answer of
                        // the start step.
                        if(device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU){
                            Intent poolguardIntent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                            poolguardIntent.putExtra("fromInstallation", false);
                            poolguardIntent.putExtra("backIntoOperation",true);
                            poolguardIntent.putExtra("inputIndex", 1);
                            startActivity(poolguardIntent);
                            finish();
                        }
                        else{
                            Intent calibratePhxPoolSensors = new Intent(mThisActivity, SensorCalibrationActivity.class);
                            calibratePhxPoolSensors.putExtra("inputIndex", 1);
                            calibratePhxPoolSensors.putExtra("fromInstallation", false);
                            calibratePhxPoolSensors.putExtra("backIntoOperation",true);
                            startActivity(calibratePhxPoolSensors);
                            finish();
                        }

                        break;
                    case 1:
                        // Open the shop page, signed in when the user has a shop token
                        JSONObject userJSON = App.getInstance().getUserJSON();
                        String url = null;
                        if (userJSON.length() > 0) {
                            String email = userJSON.optString("email", "");
                            JSONObject jsonObj = userJSON.optJSONObject("waterair");
                            if (jsonObj != null) {
                                String token = jsonObj.optString("token", "");
                                if (!email.isEmpty() && !token.isEmpty())
                                    url = "https://login.poolshop.example/sigLogin?email=" + Uri.encode(email) + "&sig=" + Uri.encode(token) + "&followUrl=https://www.poolshop.example/fr/boutique/entretien/piscine-connectee/kit-start-sleep-easycare.html";
                                else
                                    url = "https://www.poolshop.example/fr/boutique/entretien/piscine-connectee/kit-start-sleep-easycare.html";
                            } else {
                                url = "https://www.poolshop.example/fr/boutique/entretien/piscine-connectee/kit-start-sleep-easycare.html";
                            }
                        } else url = "https://www.poolshop.example/fr/boutique/entretien/piscine-connectee/kit-start-sleep-easycare.html";

                        if (url != null && !url.isEmpty())
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                        break;
                }

                break;
            case end:
                // The OK button of the end step hands off to handlePoolSensorBackIntoOperation.
                handlePoolSensorBackIntoOperation();
                break;
        }
    }

    /**
     * Fades v out, runs runnable when the fade-out ends (while the view is hidden), then fades it
     * back in. Any content swap therefore happens unseen. The method is static and touches no
     * activity state.
     */
    public static void animatedChange(final Context context, final View v, final Runnable runnable) {
        final Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                v.startAnimation(anim_in);

            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * The list of answer buttons. Both the count and the labels are computed from
     * activity.currentStep on each query, so a step change shows up only after the adapter is
     * notified.
     */
    static class AnswersSection extends Section {

        StepByStepBackIntoOperationActivity activity;
        int index;

        public AnswersSection(StepByStepBackIntoOperationActivity activity, int index) {

            super(R.layout.button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {


            // The start step and the calibration-solution question offer two answers; the
            // pool-settings check and the end step offer a single OK.
            switch (activity.currentStep.type) {
                case start:
                case doYouHaveYourPhxCalibrationSolution:
                    return 2;
                case verifyPoolSettings:
                case end:
                    return 1;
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
            AnswersViewHolder itemHolder = (AnswersViewHolder) holder;

            // Label order has to match the index cases in handleAnwerClick: 0 is yes or OK, and 1
            // is "later" or "no".
            switch (activity.currentStep.type) {
                case start:
                    switch (position) {
                        case 0:
                            itemHolder.button.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            itemHolder.button.setText(activity.getString(R.string.calibrateLater));
                            break;
                    }
                    break;
                case doYouHaveYourPhxCalibrationSolution:
                    switch (position) {
                        case 0:
                            itemHolder.button.setText(activity.getString(R.string.yes));
                            break;
                        case 1:
                            itemHolder.button.setText(activity.getString(R.string.no));
                            break;
                    }
                    break;
                case verifyPoolSettings:
                case end:

                    switch (position) {
                        case 0:
                            itemHolder.button.setText(activity.getString(R.string.ok));
                            break;
                    }
                    break;
            }

            // The bound position is captured in the listener, so a tap reports the index this
            // button had when it was bound.
            itemHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All answers share one view type, so one layout and one holder class are enough.
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {

            private Button button;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                button = (Button) itemView.findViewById(R.id.button);
            }
        }
    }


    /**
     * Holds exactly one section, the answer buttons, added under key "1" in the constructor.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepBackIntoOperationActivity activity;


        public StepByStepRecyclerViewAdapter(StepByStepBackIntoOperationActivity activity) {

            this.activity = activity;

            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            // A full refresh is used because the item count changes between steps, for example
            // from 2 to 1 when the start step becomes the end step.
            notifyDataSetChanged();
        }


    }
}
