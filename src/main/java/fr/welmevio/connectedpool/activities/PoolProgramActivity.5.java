package fr.welmevio.connectedpool.activities;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/**
 * Controller used to configure a program of the pool pump.
 */
public class PoolProgramActivity extends WFBLActivity {
    /**
     * Index into mPrograms, used the same way for the device and for its cache entry.
     */
    private int programIndex = 0;
    private PoolProgramRecyclerViewAdapter recyclerViewAdapter;

    static class PoolTreatmentSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public PoolTreatmentSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // With no device there is nothing to read, so the section has no rows.
            if (activity.device != null) {
                // Reads the cached program, not the device one. Without shutter dependency only
                // the shutter switch row is listed; with it the hourly activation rate row is
                // added as position 1.
                if (!DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].isShutterDependant) {
                    return 1;
                }
                return 2;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(this.title);
            // An empty title hides the header text rather than leaving a blank line above the
            // card.
            if (this.title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolTreatmentViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PoolTreatmentViewHolder itemHolder = (PoolTreatmentViewHolder) holder;
            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Only a section built with index 0 fills its rows; other indices leave the holder as
            // inflated.
            if (this.index == 0) {
                if (position == 0) {
                    itemHolder.tvTitle.setText(activity.getString(R.string.shutterMode));
                    itemHolder.tvStatus.setVisibility(View.GONE);
                    // Clear the old listener before setChecked: a recycled holder may still carry
                    // a listener from an earlier bind, which would fire here and write a stale
                    // value back into the program.
                    itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
                    itemHolder.onOffSwitch.setChecked(programCache.isShutterDependant);
                    itemHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                            // The listener writes into the cached program, not into
                            // device.poolProgramming, so toggling edits the cache that
                            // getContentItemsTotal reads.
                            programCache.isShutterDependant = isChecked;
                            if (!isChecked) {
                                // Turning shutter dependency off resets the hourly rate to 60
                                // minutes, shown as 60 * 100 / 60 = 100 %.
                                programCache.auxiliaryCyclicDuration = 60;
                            }
                            // The row count (1 or 2) depends on isShutterDependant, so the list
                            // has to be refreshed after the change.
                            activity.updateUI();
                        }
                    });
                    // Only the input at index 1 decides whether the switch is enabled, so
                    // inputsData must hold at least two inputs. update() instead scans every input
                    // for a shutter type.
                    final Input.SensorType type = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[1].getType();
                    if (type == Input.SensorType.shutter_NO || type == Input.SensorType.shutter_NC) {
                        itemHolder.onOffSwitch.setEnabled(true);
                    } else {
                        itemHolder.onOffSwitch.setEnabled(false);
                    }
                    itemHolder.onOffSwitch.setVisibility(View.VISIBLE);
                    // Row 0 has no row click. Clearing it stops a recycled row 1 holder from still
                    // opening the duration picker.
                    itemHolder.container.setOnClickListener(null);
                } else if (position == 1) {
                    itemHolder.tvTitle.setText(activity.getString(R.string.hourlyActivationRate));
                    // Minutes per hour shown as an integer percentage. Multiplying before dividing
                    // keeps precision: 30 gives 50 %, 45 gives 75 %, 20 gives 33 % after
                    // truncation.
                    itemHolder.tvStatus.setText(programCache.auxiliaryCyclicDuration * 100 / 60 + " " + activity.getString(R.string.compactPercentage));
                    itemHolder.tvStatus.setVisibility(View.VISIBLE);
                    // This row hides the switch, so its listener is dropped too, in case the
                    // holder was last bound as row 0.
                    itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
                    itemHolder.onOffSwitch.setVisibility(View.GONE);
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onClickAuxiliaryCyclicDuration();
                        }
                    });
                }
            }
        }

        class PoolTreatmentViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle, tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public PoolTreatmentViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);
                final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate(); // avoid recoloring all arrows together
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // Header text is fixed at 13 sp whatever the layout declares.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }
    }

    /**
     * Section keys are the strings "0" to "6" and update() looks sections up by the same keys, so
     * a key changed here must be changed there. "6" is always the speed radio group, even when
     * lower keys are absent: heat pump uses 0 to 4 and 6, backwash 0, 1 and 6.
     */
    private class PoolProgramRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PoolProgramRecyclerViewAdapter(PoolProgramActivity activity) {
            super();
            setRecyclerViewSectionMode(RecyclerViewSectionMode.cardview);
            // The section layout follows the program type stored on the device, while update()
            // takes mode and rule from the DataManager cache.
            final PoolProgramming.PoolProgram program = PoolProgramActivity.this.device.poolProgramming.mPrograms[PoolProgramActivity.this.programIndex];
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                this.addSection(String.valueOf(0), new AutomaticFilteringSection(activity, "", 0));
                this.addSection(String.valueOf(1), new WindowsSection(activity, "", 0));
                this.addSection(String.valueOf(2), new TemperatureSchedulesSection(activity, "", 0));
                this.addSection(String.valueOf(3), new DailyAjustSection(activity, "", "", 0));
                this.addSection(String.valueOf(4), new BoostSection(activity, "", 0));
                this.addSection(String.valueOf(5), new FrostFreeSection(activity, "",
                        PoolProgramActivity.this.getString(R.string.frostProtectionDescription), 0));
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                    // The radio group is given a null item wrapper, unlike the sections around it.
                    this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                this.addSection(String.valueOf(0), new PoolTreatmentSection(activity, "", 0));

                // For pH treatment, the set point and manual command sections are added only when
                // metadata carries pHSetpoint.
                if (program.getMetadata() != null && program.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())) {
                    this.addSection(String.valueOf(1), new ShockChlorinationSection(activity, "", 0));

                    // 2.147483647E09 is Integer.MAX_VALUE as a double. Used as the optDouble
                    // fallback, it tells a missing pHSetpoint apart from a real one; a stored
                    // value equal to it would also count as missing.
                    if (program.getMetadata().optDouble("pHSetpoint", 2.147483647E09) != 2.147483647E09) {
                        this.addSection(String.valueOf(2), new pHSetPointSection(activity, "", 0));
                        this.addSection(String.valueOf(3), new ManualCommandsSection(activity, "", 0));
                    }
                } else if (program.getMetadata() == null || (program.metadata.optString("treatmentType") == null ||
                        program.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.chlorine.getStringValue()))) {
                    this.addSection(String.valueOf(1), new ShockChlorinationSection(activity, "", 0));
                    this.addSection(String.valueOf(2), new ManualCommandsSection(activity, "", 0));
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
                this.addSection(String.valueOf(0), new WindowsSection(activity, "", 0));
                this.addSection(String.valueOf(1), new ManualCommandsSection(activity, "", 0));
                // Null metadata falls to the color change section; otherwise any spotlightType
                // other than "other" gets spotlight commands.
                if (program.metadata != null && !program.metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue())) {
                    this.addSection(String.valueOf(2), new SpotlightCommandSection(activity, "", 0));
                } else {
                    this.addSection(String.valueOf(2), new ColorChangeSection(activity, "", 0));
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
                this.addSection(String.valueOf(0), new HeatingFilteringPrioritySection(activity, PoolProgramActivity.this.getString(R.string.priority), 0));
                this.getSection(String.valueOf(0)).setItemWrapperResourceId(null);
                this.addSection(String.valueOf(1), new TemperatureSetPointsSection(activity, "", 0));
                this.addSection(String.valueOf(2), new WindowsSection(activity, PoolProgramActivity.this.getString(R.string.activationTimeRanges), 0));
                this.addSection(String.valueOf(3), new ManualCommandsSection(activity, "", 0));
                this.addSection(String.valueOf(4), new HeatPumpStartSeasonBoost(activity, "", 0));
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                    this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                this.addSection(String.valueOf(0), new BackwashSection(activity, "", 0));
                // The reminder section sits at key "1" only when the feature is available.
                if (App.getInstance().isFeatureAvailable(App.Feature.backwashReminder))
                    this.addSection(String.valueOf(1), new BackwashReminderSection(activity));
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                    this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                }
            } else { // All other program types
                this.addSection(String.valueOf(0), new WindowsSection(activity, "", 0));
                this.addSection(String.valueOf(1), new ManualCommandsSection(activity, "", 0));
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    // For the remaining types the speed choice is offered only if the type forces
                    // filtering.
                    if (program.programType.forcesFiltering()) {
                        this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                        this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                    }
                }
            }
        }

        /**
         * Shows or hides sections by key from the cached mode and rule. Every branch must use only
         * keys the constructor added for the same program type.
         */
        public void update() {
            final PoolProgramming.PoolProgram program = PoolProgramActivity.this.device.poolProgramming.mPrograms[PoolProgramActivity.this.programIndex];
            final PoolProgramming.PoolProgram cachedProgram = DataManager.getInstance().getDeviceCache(PoolProgramActivity.this.device).poolProgramming.mPrograms[PoolProgramActivity.this.programIndex];
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    // Temperature rule: filtering, temperature schedules, daily adjust, boost and
                    // frost protection are shown and plain windows are hidden. Any other auto rule
                    // shows filtering, windows and boost only.
                    if (cachedProgram.rule == PoolProgramming.PoolProgram.PoolProgramRule.temperature) {
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(true);
                    } else {
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(false);
                    }
                    // section 6 only exists for variable speed pumps
                    if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                        // In auto the speed radio group is hidden only for the variableSpeed rule.
                        if (cachedProgram.rule != PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed) {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(true);
                        } else {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(false);
                        }
                    }
                    // pool max temperature
                    if (PoolProgramActivity.this.device.poolProgramming.maxDailyTemperature != 2.147483647E09) {
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setHasFooter(true);
                    } else {
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setHasFooter(false);
                    }
                } else { // OFF or ON
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(false);
                    // section 6 only exists for variable speed pumps
                    if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                        // Outside auto, the speed choice stays visible only while the pump is
                        // forced on.
                        if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(true);
                        } else {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(false);
                        }
                    }
                }
                // Runs after the mode branches, so for device type 23 section 0 stays hidden
                // whatever the mode chose.
                if (PoolProgramActivity.this.device.manufacturerData.getType() == 23) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                }
                // Section 8 is looked up and null-checked before use. When present it is visible
                // in every mode except off.
                if (PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(8)) != null) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(8)).setVisible(cachedProgram.mode != PoolProgramming.PoolProgram.PoolProgramMode.off);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                // The shock chlorination section is hidden in every mode.
                PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    Input shuttersInput = null;
                    if (PoolProgramActivity.this.device.inputsData != null) {
                        // The first input wired as a shutter sensor is enough. With no inputsData,
                        // section 0 stays hidden in auto.
                        for (final Input input : PoolProgramActivity.this.device.inputsData.mInputs) {
                            if (input.getType() == Input.SensorType.shutter_NC || input.getType() == Input.SensorType.shutter_NO) {
                                shuttersInput = input;
                                break;
                            }
                        }
                    }
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(shuttersInput != null);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                } else {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                } else if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                } else { // OFF
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(false);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                // Backwash only forces section 0 visible; the reminder and speed sections keep the
                // visibility they already have.
                PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                } else if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                    // Forced on leaves only the spotlight or color section (key "2") visible.
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                } else { // OFF
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
            } else { // all other programs' cards
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                } else { // OFF or ON
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                }
            }
            // Visibility changes alter item positions, so the whole list is rebound.
            PoolProgramActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
