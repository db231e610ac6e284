/*
 * Lets the user edit one automatic action of a device input: which relay outputs it drives and,
 * except on pool extenders, how long it runs. The screen works on a local copy of the cached
 * input, located by inputIndex and actionIndex from saved state or the launching intent. List taps
 * and picker changes alter only that copy. Tapping the done text copies the result into the device
 * cache, filling per-output settings first for pool extenders. It then sends the cache through the
 * networking module and closes the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.InputOutputsAction;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

/**
 * Holds the indices locating the edited action in the cached inputs, the local Input copy that
 * takes every edit until validation, and the three pickers used for the run duration.
 */
public class InputOutputsActionActivity extends WFBLActivity {
    private RecyclerView recyclerView;
    private PoolWindowRecyclerViewAdapter recyclerViewAdapter;
    private TextView mOptionTextView;

    private Input input;
    /**
     * Positions in the cached inputs array and in the chosen input's action array. Both default to
     * 0 when neither saved state nor the intent carries them.
     */
    private int inputIndex, actionIndex;

    private CurvesView curvesView;
    private LinearLayout pickerLayout;
    private CustomNumberPicker numberPickerHour, numberPickerMinute, numberPickerSecond;
    private TextView textViewHours, textViewMins, textViewSecs;
    /**
     * Run duration in seconds shown by the pickers; it stays 0 when the action has no duration
     * set.
     */
    private int duration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_outputs_action_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Saved state is read before the intent, so a recreated screen reopens the same action.
        if (savedInstanceState != null) {
            inputIndex = savedInstanceState.getInt("inputIndex", 0);
            actionIndex = savedInstanceState.getInt("actionIndex", 0);
        } else {
            if (getIntent() != null) {
                inputIndex = getIntent().getIntExtra("inputIndex", 0);
                actionIndex = getIntent().getIntExtra("actionIndex", 0);
            }
        }

        // The cache lookups below all go through the device, so the screen closes at once without
        // one.
        if (device == null) {
            finish();
            return;
        }

        //On initialise la copie (local) de l'automatisme
        input = new Input();
        //On recopie les attributs de l'automatisme existant si il existe
        if (DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].inputOutputsActions.length > actionIndex) {
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].copyFieldsTo(input);
        }
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.Automatisme));

        //Gère le clic sur la flèche de retour dans la barre d'outils
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter builds a single section whose rows read and toggle the outputs mask of
        // input.inputOutputsActions[actionIndex].
        recyclerViewAdapter = new PoolWindowRecyclerViewAdapter(((InputOutputsActionActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);


        mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });
        //spinners
        pickerLayout = findViewById(R.id.pickerLayout);
        numberPickerHour = findViewById(R.id.hourPicker);
        numberPickerMinute = findViewById(R.id.minutePicker);
        numberPickerSecond = findViewById(R.id.secondPicker);
        //textview
        textViewHours = findViewById(R.id.textViewHours);
        textViewMins = findViewById(R.id.textViewMins);
        textViewSecs = findViewById(R.id.textViewSecs);

        // Pour les pool extenders on ne configure pas la durée
        if (device.isLRPoolExtender()) {
            pickerLayout.setVisibility(View.GONE);
        } else {
            initPickers();
        }
    }

    /**
     * Fonction d'initialisation des "numberPickers" (choix des heures/minutes/secondes paires)
     */
    private void initPickers() {
        // On initialise la durée s'il y en a une
        if (input.inputOutputsActions[actionIndex].duration != Integer.MAX_VALUE) {
            // Integer.MAX_VALUE marks an unset duration, in which case the pickers start at
            // 00:00:00.
            duration = input.inputOutputsActions[actionIndex].duration;
        }
        // Splits the seconds into hours, minutes and leftover seconds; for example 3725 gives h =
        // 1, m = 2, s = 5.
        int h = duration / 3600;
        int m = (duration - (h * 3600)) / 60;
        int s = (duration - (h * 3600) - m * 60);
        // *** picker 1 ***
        // affichage des heures
        String[] valuesH = new String[25];
        // Allowing 24 makes 24:00:00 reachable; the listener below then caps the other pickers.
        numberPickerHour.setMaxValue(24);
        numberPickerHour.setMinValue(0);
        numberPickerHour.setLongClickable(false);
        numberPickerHour.setClickable(false);
        for (int i = 0; i < 25; i++) {
            valuesH[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        numberPickerHour.setDisplayedValues(valuesH);

        // *** picker 2 ***
        // affichage des minutes
        String[] valuesM = new String[60];
        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setMinValue(0);
        numberPickerMinute.setLongClickable(false);
        numberPickerMinute.setClickable(false);
        for (int i = 0; i < 60; i++) {
            valuesM[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        numberPickerMinute.setDisplayedValues(valuesM);

        // *** picker 3 ***
        // affichage des secondes
        String[] valuesS = new String[30];
        // The seconds picker has 30 positions, and position i is labelled 2 × i, so it covers 00
        // to 58 in even steps.
        numberPickerSecond.setMaxValue(29);
        numberPickerSecond.setMinValue(0);
        numberPickerSecond.setLongClickable(false);
        numberPickerSecond.setClickable(false);
        // on affiche que les secondes paires
        for (int i = 0; i < 30; i++) {
            valuesS[i] = String.format(Locale.FRANCE, "%02d", i * 2);
        }
        numberPickerSecond.setDisplayedValues(valuesS);

        numberPickerHour.setValue(h);
        numberPickerMinute.setValue(m);
        // The picker position is half the leftover seconds, so an odd value is rounded down: s = 5
        // selects position 2, labelled 04, and 3725 is shown as 01:02:04.
        numberPickerSecond.setValue(s / 2);
        numberPickerHour.setMaxValue(24);
        // À 24 h la durée ne peut pas dépasser 24:00:00
        numberPickerHour.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (newVal == 24) {
                numberPickerMinute.setMaxValue(0);
                if (numberPickerMinute.getValue() == 0) {
                    numberPickerSecond.setMaxValue(0);
                }
            } else {
                numberPickerMinute.setMaxValue(59);
                numberPickerSecond.setMaxValue(29);
            }
            // The seconds position counts double: 1 h, 30 min and position 15 give 3600 + 1800 +
            // 30 = 5430 seconds.
            input.inputOutputsActions[actionIndex].duration = numberPickerHour.getValue() * (3600) + numberPickerMinute.getValue() * (60) + numberPickerSecond.getValue() * (2);
        });
        // Minute and second changes recompute the duration the same way, without touching the
        // other pickers' ranges.
        numberPickerMinute.setOnValueChangedListener((picker, oldVal, newVal) -> input.inputOutputsActions[actionIndex].duration = numberPickerHour.getValue() * (3600) + numberPickerMinute.getValue() * (60) + numberPickerSecond.getValue() * (2));
        numberPickerSecond.setOnValueChangedListener((picker, oldVal, newVal) -> input.inputOutputsActions[actionIndex].duration = numberPickerHour.getValue() * (3600) + numberPickerMinute.getValue() * (60) + numberPickerSecond.getValue() * (2));

        // The listeners are set only after setValue, so they do not run for the initial values.
        // The 24 h cap for a stored duration of 24 hours or more is therefore applied here.
        if (numberPickerHour.getValue() == 24) {
            numberPickerMinute.setMaxValue(0);
            if (numberPickerMinute.getValue() == 0) {
                numberPickerSecond.setMaxValue(0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two indices are kept; after recreation the local copy is rebuilt from the
        // cache, so edits not yet validated are lost.
        outState.putInt("inputIndex", inputIndex);
        outState.putInt("actionIndex", actionIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list each time the screen comes back, since the cached device may have
        // changed meanwhile.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null) {
            // The adapter can be missing when onCreate returned before creating it, so the refresh
            // is skipped then.
            recyclerViewAdapter.update();
        }

    }


    private void onValidate() {

        if (device.isLRPoolExtender()) {
            for (int j = 0; j < device.lightingData.mLines.length; j++) {
                //Si la sortie n'a pas été sélectionnée
                if ((input.inputOutputsActions[actionIndex].outputs & 1 << j) == 0) {
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputLowRawValueAction = InputOutputSettings.AlertActionType.none;
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputHighRawValueAction = InputOutputSettings.AlertActionType.none;
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputLowRawValue = Integer.MAX_VALUE;
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputHighRawValue = Integer.MAX_VALUE;
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).alert = false;
                } else {
                    // Sortie sélectionnée : commande manuelle 1 sur la valeur basse, commande manuelle 0 sur la valeur haute
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputLowRawValueAction = InputOutputSettings.AlertActionType.manualCommand1;
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputHighRawValueAction = InputOutputSettings.AlertActionType.manualCommand0;
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputLowRawValue = 0;
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).outputHighRawValue = 1;
                    // The alert flag is turned off in both branches.
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].getInputOutputsSettings(j).alert = false;
                }
            }
            // Whatever actionIndex is, actions 0 and 1 are rewritten. Action 0 becomes a standard
            // command and action 1 a stop command, both on every schedule bit, with on, off and
            // duration all set to 0.
            input.inputOutputsActions[0].type = InputOutputsAction.CommandType.standard;
            input.inputOutputsActions[0].schedule = 16777215; //24 low bits set to 1
            input.inputOutputsActions[0].on = 0;
            input.inputOutputsActions[0].off = 0;
            input.inputOutputsActions[0].duration = 0;
            input.inputOutputsActions[0].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].inputOutputsActions[0]);
            input.inputOutputsActions[1].type = InputOutputsAction.CommandType.stop;
            input.inputOutputsActions[1].schedule = 16777215; //24 low bits set to 1
            input.inputOutputsActions[1].on = 0;
            input.inputOutputsActions[1].off = 0;
            input.inputOutputsActions[1].duration = 0;
            // Action 1 takes action 0's outputs mask, so the stop command covers the same lines as
            // the start command copied into the cache just above.
            input.inputOutputsActions[1].outputs = input.inputOutputsActions[0].outputs;
            input.inputOutputsActions[1].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].inputOutputsActions[1]);
        } else {
            // Other products change only the edited action: it becomes a standard command on every
            // schedule bit, and its on value is the picker duration in seconds.
            input.inputOutputsActions[actionIndex].type = InputOutputsAction.CommandType.standard;
            input.inputOutputsActions[actionIndex].schedule = 16777215; //24 low bits set to 1
            input.inputOutputsActions[actionIndex].on = input.inputOutputsActions[actionIndex].duration;
            //On recopie l'automatisme mis à jour dans le cache
            input.inputOutputsActions[actionIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].inputOutputsActions[actionIndex]);
        }

        //sauvegarde des changements
        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);

        // No callbacks are passed to the module update, so nothing on this screen reacts to its
        // outcome before closing.
        finish();
    }


    @Override
    protected void handleDeviceUpdate(Product product) {
        // Reacts only while the screen is resumed, and only to updates for the device being
        // edited.
        if (isResumed && device != null && device.equals(product)) {

            // Si une différence autre que la programmation est détectée
            boolean dc = DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product);
            // The popup is hidden only when neither the configuration nor the programming
            // differs; in every other case it is shown.
            if (!dc && !DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
                App.getInstance().hideModuleUpdatePopup();
            } else {
                App.getInstance().showModuleUpdatePopup(mThisActivity);
            }
            // The list is refreshed whichever way the popup goes, so rows follow the device's
            // current lines.
            updateUI();
        }
    }


    /**
     * List section with a header and one row per relay line that may serve as an output. Its rows
     * read and write the activity's local input copy directly.
     */
    static class ActionOutputsSection extends Section {

        InputOutputsActionActivity activity;
        String title;
        int index;

        public ActionOutputsSection(InputOutputsActionActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {
            // The count is 0 for products that are not lighting products, which leaves the section
            // empty.
            int count = 0;

            if (activity.device.isLightingProduct()) {
                if(activity.device.isLRPoolExtender()){
                    RelayLine[] relayLinesList = activity.device.lightingData.mLines;
                    for (RelayLine relayLine : relayLinesList) {
                        // Pool extenders count lines whose auxiliary type is defined and not
                        // filtering-dependent, the same filter used when binding rows.
                        if(relayLine.poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined && !relayLine.poolAuxiliaryType.isFilteringDependant()){
                            count++;
                        }
                    }
                }else {
                    // Other lighting products use the size of setPrograms(), while binding walks
                    // lines whose auxiliary type is defined. Each position only finds its own line
                    // when these two agree.
                    count = activity.device.lightingData.setPrograms().size();
                }
            }
            return count;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type_view) {
            return new ActionOutputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final ActionOutputsViewHolder actionOutputsViewHolder = (ActionOutputsViewHolder) holder;
            // Ends up as the row's position in the relay line array, which is also its bit in the
            // outputs mask.
            int index;

            if (activity.device.isLightingProduct()) {
                RelayLine[] relayLinesList =  activity.device.lightingData.mLines;

                int i = 0;
                boolean isOutputActive = true;
                int j = 0;
                // Counts only qualifying lines until the count reaches position. With lines
                // [undefined, defined, undefined, defined] and position 1, the loop breaks on the
                // fourth line with j = 3. If position is never reached, j ends at the array
                // length.
                for (RelayLine relayLine : relayLinesList) {
                    if(activity.device.isLRPoolExtender()){
                        if(relayLine.poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined && !relayLine.poolAuxiliaryType.isFilteringDependant()){
                            if (i == position) {
                                break;
                            }
                            i++;
                        }
                    }else{
                        if (relayLine.poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                            if (i == position) {
                                break;
                            }
                            i++;
                        }
                    }
                    j++;
                }
                //on récupère l'indice de la ligne relais que l'on veut configurer
                index = j;

                //On vérifie si la sortie est activé pour cet automatisme
                if ((activity.input.inputOutputsActions[activity.actionIndex].outputs & (1 << index)) == 0) {
                    isOutputActive = false;
                }
                // Pool extender rows show the line's name followed by the default name of its
                // auxiliary type, or only that default name when the line has no name.
                String manualName = activity.device.lightingData.mLines[index].getName();
                if(activity.device.isLRPoolExtender()){
                    if(!manualName.isEmpty()){
                        manualName +=" - "+activity.device.lightingData.mLines[index].poolAuxiliaryType.getDefaultName();
                    }else{
                        manualName = activity.device.lightingData.mLines[index].poolAuxiliaryType.getDefaultName();
                    }
                }
                actionOutputsViewHolder.tvTitle.setText(manualName);

                // INVISIBLE rather than GONE keeps the checkmark's space, so titles stay aligned
                // whether or not a line is selected.
                actionOutputsViewHolder.ivAlert.setVisibility(isOutputActive ? View.VISIBLE : View.INVISIBLE);

                // The click handler captures the state at bind time. Because updateUI rebinds
                // every row after a tap, the next tap sees the new state.
                final boolean finalIsOutputActive = isOutputActive;
                final int finalIndex = index;
                actionOutputsViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalIsOutputActive) {
                            // Clearing or setting only this line's bit leaves the other selected
                            // outputs untouched.
                            activity.input.inputOutputsActions[activity.actionIndex].outputs = activity.input.inputOutputsActions[activity.actionIndex].outputs & ~(1 << finalIndex);
                        } else {
                            activity.input.inputOutputsActions[activity.actionIndex].outputs = activity.input.inputOutputsActions[activity.actionIndex].outputs | (1 << finalIndex);
                        }
                        activity.updateUI();
                    }
                });
            }
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class ActionOutputsViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public ActionOutputsViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                container = (LinearLayout) itemView.findViewById(R.id.container);
                // Calling mutate gives this row its own drawable state, so tinting the checkmark
                // with the primary color does not change other users of the same resource.
                Drawable image = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                image.mutate();
                image.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(image);

                ivProduct.setVisibility(View.GONE);

                tvStatus.setVisibility(View.GONE);
                // The checkmark starts hidden; onBindItemViewHolder shows it for active outputs.
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adapter holding the single outputs section, registered under key "0" with an empty title.
     */
    private class PoolWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public PoolWindowRecyclerViewAdapter(InputOutputsActionActivity activity) {
            addSection(String.valueOf(0), new ActionOutputsSection(activity, "", 0));
        }

        public void update() {
            // Notifies through the activity's adapter field, which holds this same instance once
            // onCreate has stored it, so every row is rebound.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
