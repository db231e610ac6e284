package fr.welmevio.connectedpool.activities;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

public class PoolProgramActivity extends WFBLActivity {

    /**
     * Index into mPrograms that every section reads. It defaults to the first program.
     */
    private int programIndex = 0;

    /**
     * One "commands" row, shown only for a lighting program whose spotlightType is set and is not
     * "other".
     */
    static class SpotlightCommandSection extends Section {
        PoolProgramActivity activity;
        String title;
        int index;

        public SpotlightCommandSection(PoolProgramActivity activityP, String titleP, int indexP) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            activity = activityP;
            title = titleP;
            index = indexP;
        }

        @Override
        public int getContentItemsTotal() {
            // Without a device there is no cache to read, so the section stays empty.
            if (activity.device != null) {
                PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.lighting && program.metadata != null) {
                    // Both "no spotlightType key" and the value for SpotlightType.other hide the
                    // commands row.
                    if (program.metadata.has("spotlightType") && !program.metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue())) {
                        return 1;
                    }
                }
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footer = (FooterViewHolder) holder;

            // This section never shows footer text, so it is always cleared on bind.
            footer.tvTitle.setText("");
            footer.tvTitle.setVisibility(View.GONE);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new SpotlightCommandSectionViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            SpotlightCommandSectionViewHolder itemHolder = (SpotlightCommandSectionViewHolder) holder;

            // Only position 0 exists because getContentItemsTotal returns at most 1.
            if (position == 0) {
                itemHolder.tvTitle.setText(activity.getString(R.string.commands));
                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        activity.onClickSpotlightCommand();
                    }
                });
            }
        }

        class SpotlightCommandSectionViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public SpotlightCommandSectionViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // arrow
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // Without mutate, the grey filter would change the shared drawable state and tint
                // every other use of action_arrow.
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                // Visible by default. Each bind then decides the final text and visibility.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * One shock chlorination row plus a footer explaining why it may be disabled.
     */
    static class ShockChlorinationSection extends Section {
        PoolProgramActivity activity;
        String title;
        int index;

        public ShockChlorinationSection(PoolProgramActivity activityP, String titleP, int indexP) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            activity = activityP;
            title = titleP;
            index = indexP;
        }

        @Override
        public int getContentItemsTotal() {
            // One row when a device is set, none otherwise. The binds below read activity.device,
            // so they rely on this count being 0 when it is null.
            return activity.device != null ? 1: 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;

            header.tvTitle.setText(title);
            header.tvTitle.setAllCaps(true);

            // An empty title hides the header text instead of leaving a blank caps line.
            if(title.isEmpty())
                header.tvTitle.setVisibility(View.GONE);
            else
                header.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * change text label
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footer = (FooterViewHolder) holder;

            // The cache copy holds local edits and the device copy holds the last known device
            // state. The footer and the item both compare the two with the same test, so change
            // them together.
            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            // mPrograms[0] is read from the device, so the timing state ignores edits not yet
            // sent. Unlike the other reads it does not use programIndex.
            boolean timingProgramIsOff = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;
            // True when the mode was edited in the cache but the device still has the old one, so
            // the edit is not sent yet.
            boolean filtrationProgramChanged = deviceProgram.mode != program.mode;

            // A pending mode change takes priority over the timing-off message. When neither
            // applies, the footer is cleared and hidden.
            if (filtrationProgramChanged) {
                if  (getContentItemsTotal() > 0) {
                    footer.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                }
            }
            else if (timingProgramIsOff) {
                if (getContentItemsTotal() > 0) {
                    footer.tvTitle.setText(activity.getString(R.string.featureUnavailableBecauseFiltrationIsOff));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                }
            } else {
                footer.tvTitle.setText("");
                footer.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new ShockChlorinationViewHolder(view);
        }

        /**
         * change text color + onclick enable/disable
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShockChlorinationViewHolder item = (ShockChlorinationViewHolder) holder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            boolean timingProgramIsOff = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;
            boolean filtrationProgramChanged = deviceProgram.mode != program.mode;

            item.tvTitle.setText(activity.getString(R.string.shockChlorination));
            item.tvStatus.setText(activity.getString(R.string.shockChlorinationDescription));
            // The constructor hides tvStatus, so each bind must make it visible again.
            item.tvStatus.setVisibility(View.VISIBLE);

            // The row is greyed out and not clickable while a mode change is pending or timing is
            // off. The listener is set to null, not just left alone, because a recycled holder
            // would otherwise keep the click handler from an earlier bind.
            if (filtrationProgramChanged || timingProgramIsOff) {
                item.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                item.container.setOnClickListener(null);
                item.ivAlert.setVisibility(View.GONE);
            } else {
                item.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                item.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onClickBoost();
                    }
                });
                item.ivAlert.setVisibility(View.VISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                // Visible by default. onBindFooterViewHolder only changes it in some branches.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class ShockChlorinationViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ShockChlorinationViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // arrow
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // Same reason as above: mutate keeps the tint on this copy only.
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // Grey status text, set once here because binding never changes it.
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);

            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * A single row of three speed buttons. The stored field it edits depends on the program type
     * and mode.
     */
    static class RadioGroupSection extends Section {
        PoolProgramActivity activity;
        int index;

        public RadioGroupSection(PoolProgramActivity activityP, int indexP) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_radiogroup_listitem);
            activity = activityP;
            index = indexP;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new RadioGroupSectionHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            RadioGroupSectionHolder itemHolder = (RadioGroupSectionHolder) holder;

            // This is the cached copy, not activity.device, so speed edits stay local to the
            // cache. It is final so the listener below can capture it.
            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            if (position == 0) {
                itemHolder.speed1Button.setText(activity.getString(R.string.speed, "1").toUpperCase());
                itemHolder.speed2Button.setText(activity.getString(R.string.speed, "2").toUpperCase());
                itemHolder.speed3Button.setText(activity.getString(R.string.speed, "3").toUpperCase());
                // Drop the listener before restoring the checked button. Otherwise setChecked
                // would fire it, write the same speed back into the cache and call updateUI while
                // the row is still being bound.
                itemHolder.speedRadioGroup.setOnCheckedChangeListener(null);

                if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                    if (programCache.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                        // Only speeds 1 to 3 map to a button. Any other value checks nothing, so
                        // the group keeps whatever check the recycled row already had.
                        switch (programCache.onSpeed) {
                            case 1:
                                itemHolder.speed1Button.setChecked(true);
                                break;

                            case 2:
                                itemHolder.speed2Button.setChecked(true);
                                break;

                            case 3:
                                itemHolder.speed3Button.setChecked(true);
                                break;
                        }
                    } else {
                        switch (programCache.defaultProgramSpeed) {
                            case 1:
                                itemHolder.speed1Button.setChecked(true);
                                break;

                            case 2:
                                itemHolder.speed2Button.setChecked(true);
                                break;

                            case 3:
                                itemHolder.speed3Button.setChecked(true);
                                break;
                        }
                    }
                } else {
                    switch (programCache.auxiliarySpeed) {
                        case 1:
                            itemHolder.speed1Button.setChecked(true);
                            break;

                        case 2:
                            itemHolder.speed2Button.setChecked(true);
                            break;

                        case 3:
                            itemHolder.speed3Button.setChecked(true);
                            break;
                    }
                }

                // Reattach only after the checked state is restored, so only user taps reach the
                // cache.
                itemHolder.speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Which field a tap edits must follow the same type and mode test as the
                        // binding above. A pool pump in on mode edits onSpeed, a pool pump in any
                        // other mode edits defaultProgramSpeed, and any other type edits
                        // auxiliarySpeed.
                        if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                            if (programCache.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                switch (checkedId) {
                                    case R.id.speed1RadioButton: programCache.onSpeed = 1; break;
                                    case R.id.speed2RadioButton: programCache.onSpeed = 2; break;
                                    case R.id.speed3RadioButton: programCache.onSpeed = 3; break;
                                }
                            } else {
                                switch (checkedId) {
                                    case R.id.speed1RadioButton: programCache.defaultProgramSpeed = 1; break;
                                    case R.id.speed2RadioButton: programCache.defaultProgramSpeed = 2; break;
                                    case R.id.speed3RadioButton: programCache.defaultProgramSpeed = 3; break;
                                }
                            }
                        } else {
                            switch (checkedId) {
                                case R.id.speed1RadioButton: programCache.auxiliarySpeed = 1; break;
                                case R.id.speed2RadioButton: programCache.auxiliarySpeed = 2; break;
                                case R.id.speed3RadioButton: programCache.auxiliarySpeed = 3; break;
                            }
                        }

                        // Runs after every write, including a tap on the button that is already
                        // stored.
                        activity.updateUI();
                    }
                });
            }
        }

        class RadioGroupSectionHolder extends RecyclerView.ViewHolder {
            private RadioGroup speedRadioGroup;
            private RadioButton speed1Button;
            private RadioButton speed2Button;
            private RadioButton speed3Button;

            public RadioGroupSectionHolder(View itemView) {
                super(itemView);
                speedRadioGroup = (RadioGroup) itemView.findViewById(R.id.speedRadioGroup);
                speed1Button = (RadioButton) itemView.findViewById(R.id.speed1RadioButton);
                speed2Button = (RadioButton) itemView.findViewById(R.id.speed2RadioButton);
                speed3Button = (RadioButton) itemView.findViewById(R.id.speed3RadioButton);
            }
        }

        /*
            Data binding
         */

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footer = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // The footer text follows the same type and mode branches as the field the radio group
            // edits.
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                if (program.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                    footer.tvTitle.setText(activity.getString(R.string.onSpeedDescription));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                } else {
                    footer.tvTitle.setText(activity.getString(R.string.defaultSpeedDescription));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                }
            } else {
                footer.tvTitle.setText(activity.getString(R.string.auxiliarySpeedDescription));
                footer.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }
}
