package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.dialogs.BackwashReminderDurationDialog;

import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONObject;

public class PoolProgramActivity extends WFBLActivity {


    /**
     * Section for backwash reminder settings: an on/off toggle, then the frequency and automatic
     * activation rows when the reminder is on.
     */
    static class BackwashReminderSection extends Section {
        PoolProgramActivity activity;

        public BackwashReminderSection(PoolProgramActivity activity) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_togglable_listitem);

            this.activity = activity;
        }

        @Override
        public int getContentItemsTotal() {
            // The row count must match the positions handled in onBindItemViewHolder: 1 shows only
            // the reminder toggle, 2 adds the frequency row, and 3 adds the automatic activation
            // row when that feature is available.
            if(activity.connectedPool.getBackwashReminder().getFrequency() > 0) {
                if (App.getInstance().isFeatureAvailable(App.Feature.automaticBackwash)) return 3;
                else return 2;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View header) {
            return new HeaderViewHolder(header);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View footer) {
            return new FooterViewHolder(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View itemView, int viewType) {
            return new CustomViewHolder(itemView);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The description text embeds the automatic activation label, so it refers to the row
            // by the same name.
            footerHolder.tvTitle.setText(activity.getString(R.string.automaticBackwashDescription, activity.getString(R.string.automaticActivation)));

            // This uses the same condition as the third row in getContentItemsTotal, so the
            // description appears only when the automatic activation row is present.
            if(activity.connectedPool.getBackwashReminder().getFrequency() > 0 && App.getInstance().isFeatureAvailable(App.Feature.automaticBackwash)) {
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            CustomViewHolder itemHolder = (CustomViewHolder) holder;

            switch (position) {

                case 0:
                    itemHolder.toggleSwitch.setVisibility(View.VISIBLE);
                    itemHolder.tvInfo.setVisibility(View.GONE);

                    itemHolder.tvTitle.setText(App.getInstance().getString(R.string.reminders));
                    itemHolder.toggleSwitch.setChecked(activity.connectedPool.getBackwashReminder().getFrequency() > 0);
                    itemHolder.toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        activity.showBusy(true);

                        if (isChecked) {
                            // A frequency of 0 is what marks the reminder as off everywhere in
                            // this section, so switching it on has to store a non-zero default,
                            // here 15.
                            activity.connectedPool.getBackwashReminder().setFrequency(15);
                        } else {
                            activity.connectedPool.getBackwashReminder().setFrequency(0);
                        }

                        // The model has already been changed at this point; on success, updateUI
                        // rebuilds the rows so the count follows the new frequency.
                        Networking.updateConnectedPool(activity.connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                activity.showBusy(false);
                                activity.updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                            }
                        });

                    });
                    break;

                case 1:
                    itemHolder.toggleSwitch.setVisibility(View.GONE);
                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    itemHolder.tvTitle.setText(activity.getString(R.string.frequency));
                    itemHolder.tvInfo.setText(activity.connectedPool.getBackwashReminder().getFrequency() + " jours");

                    itemHolder.container.setOnClickListener(v -> {

                        // The dialog starts from the current frequency; the chosen value is
                        // delivered to mBackwashReminderDurationSelectionHandler.
                        new BackwashReminderDurationDialog(activity, activity.mBackwashReminderDurationSelectionHandler, activity.connectedPool.getBackwashReminder().getFrequency()).show();
                    });
                    break;

                case 2:
                    itemHolder.toggleSwitch.setVisibility(View.VISIBLE);
                    itemHolder.tvInfo.setVisibility(View.GONE);

                    itemHolder.tvTitle.setText(activity.getString(R.string.automaticActivation));
                    itemHolder.toggleSwitch.setChecked(activity.connectedPool.getBackwashReminder().getAutomaticBackwash());
                    itemHolder.toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        activity.showBusy(true);

                        activity.connectedPool.getBackwashReminder().setAutomaticBackwash(isChecked);

                        Networking.updateConnectedPool(activity.connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                activity.showBusy(false);
                                activity.updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same layout, so one view type is enough.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                // The footer starts visible; each bind then decides whether to hide it.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        static class CustomViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final SwitchCompat toggleSwitch;
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                toggleSwitch = itemView.findViewById(R.id.toggleSwitch);
                container = itemView.getRootView();
            }
        }
    }


    /**
     * Section showing the filtering mode of the selected program, with a footer giving either the
     * filtering time ranges for today's temperature or a recommended duration.
     */
    static class AutomaticFilteringSection extends Section {
        PoolProgramActivity activity;
        String title;
        int index;

        public AutomaticFilteringSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            // Without a device there is no cached programming to read, so the section shows no
            // rows.
            if (activity.device != null) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View header) {
            return new HeaderViewHolder(header);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View footer) {
            return new FooterViewHolder(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View itemView, int viewType) {
            return new ModeFilteringViewHolder(itemView);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);

            // An empty title hides the header text view; title must not be null because isEmpty is
            // called on it.
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);

            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {

            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            String footerString = "";

            PoolProgramming poolProgramming = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming;
            double temperature = activity.device.poolProgramming.maxDailyTemperature;

            // compute recommended filtering time depending on temperature
            // If Rule is not by temperature, we get the total filtering time
            // If Rule is by temperature, we must retrieve the temperature ranges

            boolean canIterateOnTemperatures = true;
            // The footer always reads program 0, whatever programIndex the mode row uses.
            PoolProgramming.PoolProgram program = poolProgramming.mPrograms[0];

            // Integer.MAX_VALUE marks an unknown temperature
            if (program.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto && temperature != Integer.MAX_VALUE) {

                PoolProgramming.PoolProgram.TemperatureSchedule schedule = null;
                int timeInMin = -1;
                try {
                    //get filtering schedule for today
                    int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    schedule = program.getFilteringScheduleFor(dayOfWeek);

                    // Without a schedule for today or a temperature rule, no ranges can be listed,
                    // so the footer falls back to the first preset's total time for today's
                    // temperature band.
                    if (schedule == null || program.rule != PoolProgramming.PoolProgram.PoolProgramRule.temperature) {

                        // This clears the flag so the range listing below is skipped and the
                        // preset text is kept.
                        canIterateOnTemperatures = false;

                        // Use the first preset
                        ArrayList<JSONObject> presetsSchedules = DataManager.getInstance().getTemperatureSchedulePresets();
                        if (presetsSchedules != null && !presetsSchedules.isEmpty()) {

                            PoolProgramming.PoolProgram.TemperatureSchedule preset = new PoolProgramming.PoolProgram.TemperatureSchedule();
                            preset.jsonIJCDecode(presetsSchedules.get(0));
                            // Preset total time is divided by 60 with integer division, so a total
                            // of 28800 shows as 480 and 28859 also shows as 480.
                            timeInMin = PoolProgramming.PoolProgram.TemperatureSchedule.getTotalTime(preset.thresholds.get(preset.indexes.get(poolProgramming.getTemperatureThresholdIndexFrom(temperature)))) / 60;
                            footerString += activity.getString(R.string.recommendedFilteringTime, timeInMin);
                        }
                    }
                } catch (Exception ignored) {
                    canIterateOnTemperatures = false;
                }

                if (canIterateOnTemperatures) {

                    ArrayList<PoolProgramming.PoolProgram.TimeRange> ranges = null;

                    try {

                        int index = poolProgramming.getTemperatureThresholdIndexFrom(temperature);
                        try {
                            // adaptOffset / 60 uses integer division, so 120 moves the schedule
                            // position by 2 and 90 moves it by only 1; a negative offset moves it
                            // back.
                            ranges = schedule.getThresholdAtIndex(schedule.getIndexAtPosition(index) + poolProgramming.mPrograms[0].adaptOffset / 60);
                        } catch (Exception ignored) {
                        }

                        if (ranges != null) {
                            // Assignment, not append: this path runs only when the preset fallback
                            // did not, so nothing is lost.
                            footerString = activity.getString(R.string.filteringTimeRanges) + " : ";
                            for (int i = 0; i < ranges.size(); i++) {
                                if (i > 0) footerString += ", ";
                                // Range bounds are divided by 60 with integer division, so a range
                                // of 480 to 750 is shown as 8 to 12.
                                footerString += activity.getString(R.string.fromXToY, ranges.get(i).start / 60, ranges.get(i).end / 60);
                            }
                            footerString += ".";
                        }

                    } catch (Exception ignored) {
                    }
                }
            }

            // The footer is left blank when the mode is not auto, the temperature is unknown or
            // nothing could be computed.
            footerHolder.tvTitle.setText(footerString);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            PoolProgramming poolProgramming = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming;
            // programIndex must be a valid index into mPrograms, or this throws while binding.
            PoolProgramming.PoolProgram program = poolProgramming.mPrograms[activity.programIndex];

            ModeFilteringViewHolder itemHolder = (ModeFilteringViewHolder) holder;

            itemHolder.tvTitle.setText(R.string.mode);
            itemHolder.tvStatus.setText(program.rule.toString());
            itemHolder.tvStatus.setVisibility(View.VISIBLE);

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The section has a single row, so position is always 0 here.
                    activity.onClickMode(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class ModeFilteringViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ModeFilteringViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.VISIBLE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }

        class AutomaticFilteringViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public AutomaticFilteringViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.VISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                // The header text size is fixed at 13sp, whatever the layout sets.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Index of the program whose mode is shown and edited in AutomaticFilteringSection.
     */
    private int programIndex;
}
