package fr.welmevio.connectedpool.fragments;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

public class MergedPoolFragment extends WFBLFragment {

    private ArrayList<PoolSensorItem> poolSensorItems = new ArrayList<>();
    private ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();

    private SectionedRecyclerViewAdapter recyclerViewAdapter;

    public RelativeLayout holder;


    /**
     * Builds the sections for the current mode. update() then decides which of them are visible
     * from the devices in connectedPool.
     */
    private class ConnectedGardenMergedRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        MergedPoolFragment fragment;


        public ConnectedGardenMergedRecyclerViewAdapter(MergedPoolFragment fr) {
            super();
            fragment = fr;
            // In ConnectedGarden mode the sections are added as placeholder, inputs, programs.
            // Otherwise only "programs" exists, with an empty title, so its header text is hidden.
            if (App.getInstance().isConnectedGardenBased()) {
                addSection("inputsPlaceholder", new MergedPoolFragment.ConnectedGardenIndicatorsPlaceHolderSection(this.fragment, getString(R.string.sensors), 0));
                addSection("inputs", new MergedPoolFragment.ConnectedGardenIndicatorsSection(this.fragment, getString(R.string.sensors), 0));
                addSection("programs", new MergedPoolFragment.ConnectedGardenPoolProgrammingSection(this.fragment, getString(R.string.commands), 0));
            } else {
                addSection("programs", new MergedPoolFragment.ConnectedGardenPoolProgrammingSection(this.fragment, "", 0));
            }

        }



        /**
         * hasPlaceHolder means at least one sensing device is known. hasContent means at least one
         * of them has a measured value to show.
         */
        public void update() {
            boolean hasPlaceHolder = false;
            boolean hasContent = false;
            MergedPoolFragment.this.recyclerViewAdapter.notifyDataSetChanged();
            if (fragment.connectedPool != null) {
                // 2.147483647E9 marks an input without a measured value
                if (fragment.connectedPool.getPoolSensor() != null) {
                    hasPlaceHolder = true;
                    // Inputs are indexed up to getNbIn(), so mInputs must hold at least that many
                    // entries. Undefined inputs are skipped whatever their value.
                    for (int i = 0; i < fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];
                        if (in.getType() != Input.SensorType.undefined) {
                            // For bus-connected sensors the value lives on each sub-sensor, not on
                            // the input itself. One measured sub-sensor is enough. The break
                            // leaves only the sub-sensor loop, but hasContent is already true.
                            if (fragment.connectedPool.getPoolSensor().usesBusConnectedSensor()) {
                                for (Input sensor : in.getSensors()) {
                                    if (sensor.getCalculatedCurrentValue() != 2.147483647E9) {
                                        hasContent = true;
                                        break;
                                    }
                                }
                            } else {
                                if (in.getCalculatedCurrentValue() != 2.147483647E9) {
                                    hasContent = true;
                                    break;
                                }
                            }
                        }
                    }
                } else if (fragment.connectedPool.getPoolController() != null) {
                    hasPlaceHolder = true;
                    hasContent = true;
                }
                if (fragment.connectedPool.getPressureAnalyzer() != null) {
                    hasPlaceHolder = true;
                    for (int i = 0; i < fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];
                        // Here an input counts only if it has a measured value and a defined type.
                        // The same rule applies to the water level regulator and the can level
                        // indicator below.
                        if (in.getCalculatedCurrentValue() != 2.147483647E9 && in.getType() != Input.SensorType.undefined) {
                            hasContent = true;
                            break;
                        }
                    }
                }
                if (fragment.connectedPool.getWaterLevelRegulator() != null) {
                    hasPlaceHolder = true;
                    for (int i = 0; i < fragment.connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];
                        if (in.getCalculatedCurrentValue() != 2.147483647E9 && in.getType() != Input.SensorType.undefined) {
                            hasContent = true;
                            break;
                        }
                    }
                }
                if (fragment.connectedPool.getCanLevelIndicator() != null) {
                    hasPlaceHolder = true;
                    for (int i = 0; i < fragment.connectedPool.getCanLevelIndicator().manufacturerData.getNbIn(); i++) {
                        Input in = fragment.connectedPool.getCanLevelIndicator().inputsData.mInputs[i];
                        if (in.getCalculatedCurrentValue() != 2.147483647E9 && in.getType() != Input.SensorType.undefined) {
                            hasContent = true;
                            break;
                        }
                    }
                }

                // This sets hasContent but not hasPlaceHolder, so a heat pump controller alone
                // never makes either indicator section visible. It only counts when another device
                // above has set hasPlaceHolder.
                if (fragment.connectedPool.getPolytropicHeatPumpController() != null) {
                    hasContent = true;
                }


                for (Section section : getSectionsMap().values()) {
                    if (section instanceof ConnectedGardenIndicatorsSection) {
                        // The sensor card list and the "wait for first upload" card share every
                        // condition except hasContent, so at most one of the two is ever visible.
                        // Both also need a gateway or a LoRaWAN pool sensor; without either,
                        // neither shows even when data exists.
                        section.setVisible(hasPlaceHolder && hasContent && (MergedPoolFragment.this.connectedPool.getGateway() != null || (MergedPoolFragment.this.connectedPool.getPoolSensor() != null && MergedPoolFragment.this.connectedPool.getPoolSensor().isLoRaWANProduct())));
                    }else if(section instanceof ConnectedGardenIndicatorsPlaceHolderSection) {
                        section.setVisible(hasPlaceHolder && !hasContent  && (MergedPoolFragment.this.connectedPool.getGateway() != null || (MergedPoolFragment.this.connectedPool.getPoolSensor() != null && MergedPoolFragment.this.connectedPool.getPoolSensor().isLoRaWANProduct())));
                    }

                }
                // The "programs" section is added in both constructor branches, so this lookup
                // finds it in either mode. It shows only when poolProgrammingItems is non-empty.
                getSection("programs").setVisible(!MergedPoolFragment.this.poolProgrammingItems.isEmpty());
            } else {
                for (Section section : getSectionsMap().values()) {
                    section.setVisible(false);
                }
            }
        }
    }


    /**
     * Single-card section shown while a device is known but no measured input exists yet.
     */
    static class ConnectedGardenIndicatorsPlaceHolderSection extends Section {

        String title;
        int index;
        MergedPoolFragment fragment;


        public ConnectedGardenIndicatorsPlaceHolderSection(MergedPoolFragment fr, String title, int index) {
            super(R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fr;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // The placeholder always has exactly one card: the message to wait for the first data
            // upload.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
            return new ConnectedGardenIndicatorsPlaceHolderSection.InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ConnectedGardenIndicatorsPlaceHolderSection.InputsViewHolder itemHolder = (ConnectedGardenIndicatorsPlaceHolderSection.InputsViewHolder) holder;



                itemHolder.bigTextView.setText(fragment.getString(R.string.wait1HourForTheFirstDataUpload));

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ConnectedGardenIndicatorsPlaceHolderSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            ConnectedGardenIndicatorsPlaceHolderSection.HeaderViewHolder h = (ConnectedGardenIndicatorsPlaceHolderSection.HeaderViewHolder) viewHolder;
            h.tvTitle.setText(title);
            // An empty title hides the header text instead of leaving a blank line.
            if (title.isEmpty()) {
                h.tvTitle.setVisibility(View.GONE);
            } else {
                h.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new ConnectedGardenIndicatorsPlaceHolderSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            ConnectedGardenIndicatorsPlaceHolderSection.FooterViewHolder footerHolder = (ConnectedGardenIndicatorsPlaceHolderSection.FooterViewHolder) holder;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }


        class InputsViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public InputsViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = itemView.findViewById(R.id.topTextView);
                bigTextView = itemView.findViewById(R.id.bigTextView);
                bottomTextView = itemView.findViewById(R.id.bottomTextView);
                smallImageView = itemView.findViewById(R.id.smallImageView);
                bigImageView = itemView.findViewById(R.id.bigImageView);
                // The animation view is hidden once when the holder is created; nothing in this
                // section shows it again.
                bigImageView.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                curvesView = itemView.findViewById(R.id.curvesView);
                // Even indexes get white/grey curves and odd ones grey/white. The adapter builds
                // every section with index 0, so in this fragment this is always white/grey.
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row in the section uses the single item view type 0.
            return 0;
        }
    }


    /**
     * Section with one card per sensor input. Each card's label, value format and image are chosen
     * from the input's type and its device.
     */
    static class ConnectedGardenIndicatorsSection extends Section {


        float oldRotation = 0;
        String title;
        int index;

        MergedPoolFragment fragment;

        public ConnectedGardenIndicatorsSection(MergedPoolFragment fr, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fr;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // One card per entry in poolSensorItems. onBindItemViewHolder indexes that list by
            // position.
            return this.fragment.poolSensorItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
            return new ConnectedGardenIndicatorsSection.InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ConnectedGardenIndicatorsSection.InputsViewHolder itemHolder = (ConnectedGardenIndicatorsSection.InputsViewHolder) holder;
            final Product device = this.fragment.poolSensorItems.get(position).device;
            // An item without a device gets no text and no click listener from this method.
            if (device == null) {
                return;
            }
            final Input in = this.fragment.poolSensorItems.get(position).input;
            // 2.147483647E9 means no value has been measured
            double value = in.getCalculatedCurrentValue();
            long timestamp = WFBLUtils.getDateMillis(in.getLastMeasureDate());
            // A timestamp of 0 means no measure date, so the date line is hidden rather than
            // showing a zero date.
            if (timestamp == 0) {
                itemHolder.bottomTextView.setVisibility(View.GONE);
            } else {
                itemHolder.bottomTextView.setText(WFBLUtils.getRepresentation(timestamp));
                itemHolder.bottomTextView.setVisibility(View.VISIBLE);
            }
            Drawable smallIcon = ContextCompat.getDrawable(this.fragment.mActivity,in.getType().getTypeDashboardPicto());
            // mutate() gives this drawable its own state. Without it, the colour filter could tint
            // other drawables loaded from the same resource.
            smallIcon.mutate();
            smallIcon.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
            itemHolder.smallImageView.setImageDrawable(smallIcon);
            // Holders are recycled, so every bind first resets to the default layout: image
            // hidden, big text shown. The turbine_flowmeter case then flips these for water level
            // regulators.
            itemHolder.mainImageView.setVisibility(View.GONE);
            itemHolder.bigTextView.setVisibility(View.VISIBLE);

            switch (in.getType()) {
                case shutter_NO:
                case shutter_NC:
                    itemHolder.topTextView.setText(R.string.shutter);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    // Shutters have no no-value check: 0 reads as opened and anything else as
                    // closed, so the no-value marker also reads as closed.
                    itemHolder.bigTextView.setText(value == 0 ? R.string.opened : R.string.closed);
                    itemHolder.bigTextView.setVisibility(View.VISIBLE);
                    break;
                case pHSensor:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.pH));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        // One decimal in the default locale, e.g. 7.24 becomes "7.2", or "7,2"
                        // where the locale uses a decimal comma.
                        itemHolder.bigTextView.setText(String.format("%.1f", value));
                    }
                    break;
                case chlorine:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.chlorine));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        // No decimals, e.g. 1.6 becomes "2" followed by the ppm suffix.
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + this.fragment.getString(R.string.ppm));
                    }
                    break;
                case pressureSensor:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.pressure));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.1f", value) + this.fragment.getString(R.string.compactBar));
                    }
                    break;
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.compactWaterTemperature));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--\u00b0");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.1f", value) + "\u00b0");
                    }
                    break;
                case powerExport:
                    itemHolder.topTextView.setText(R.string.powerExport);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + this.fragment.getString(R.string.compactWatt));
                    }
                    break;
                case energyMeter:
                    itemHolder.topTextView.setText(R.string.energyMeter);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + " kWh");
                    }
                    break;
                case energyMeterExport:
                    itemHolder.topTextView.setText(R.string.exportedEnergyMeter);
                    itemHolder.topTextView.setVisibility(View.VISIBLE);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value) + " kWh");
                    }
                    break;
                case redoxSensor:
                    itemHolder.topTextView.setText(this.fragment.getString(R.string.orp));
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        itemHolder.bigTextView.setText(String.format("%.0f", value));
                    }
                    break;
                case flowswitch_NC:
                case flowswitch_NO:
                    itemHolder.topTextView.setText(R.string.filtering);
                    if (value == 2.147483647E9) {
                        itemHolder.bigTextView.setText("--");
                    } else {
                        // The value is truncated to int before the test, so 0.7 counts as inactive
                        // and 1.2 as active.
                        itemHolder.bigTextView.setText((int) value != 0 ? this.fragment.getString(R.string.active) : this.fragment.getString(R.string.inactive));
                    }
                    break;
                case genericTor_NC:
                case genericTor_NO:
                    if(device.isCanLevelIndicator()){
                        itemHolder.topTextView.setText(in.metadata.equipmentType.getLabel());
                        itemHolder.topTextView.setVisibility(View.VISIBLE);
                        // Like shutters, these on/off inputs are not checked for the no-value
                        // marker; only an exact 0.0 gives the first label.
                        itemHolder.bigTextView.setText(value == 0.0 ? R.string.correct : R.string.lowLevel);
                        itemHolder.bigTextView.setVisibility(View.VISIBLE);
                    }else {
                        // Outside the can level indicator, this replaces the type's own small icon
                        // with the filling icon, tinted the same way.
                        Drawable fillingIcon = ContextCompat.getDrawable(this.fragment.mActivity,R.drawable.picto_filling);
                        fillingIcon.mutate();
                        fillingIcon.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        itemHolder.smallImageView.setImageDrawable(fillingIcon);
                        itemHolder.topTextView.setText(R.string.automaticFilling);
                        itemHolder.topTextView.setVisibility(View.VISIBLE);
                        itemHolder.bigTextView.setText(value == 0.0 ? R.string.low : R.string.high);
                        itemHolder.bigTextView.setVisibility(View.VISIBLE);
                    }
                    break;
                case turbine_flowmeter:
                    if (device.isWaterLevelRegulator()) {
                        Drawable fillingIcon = ContextCompat.getDrawable(this.fragment.mActivity,R.drawable.picto_filling);
                        fillingIcon.mutate();
                        fillingIcon.setColorFilter(ContextCompat.getColor(this.fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        itemHolder.smallImageView.setImageDrawable(fillingIcon);
                        itemHolder.topTextView.setText(R.string.waterLevel);
                        itemHolder.topTextView.setVisibility(View.VISIBLE);
                        // This reads the activity's connectedPool, not the fragment's. A filling
                        // state of 0 selects the "fill" image. A null state or any other value
                        // selects the "ok" image.
                        if(((BaseActivity)this.fragment.mActivity).connectedPool.getWaterFillingState() != null && ((BaseActivity)this.fragment.mActivity).connectedPool.getWaterFillingState() == 0) {
                            itemHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),R.drawable.water_level_fill));
                        }else{
                            itemHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(),R.drawable.water_level_ok));
                        }
                        itemHolder.mainImageView.setVisibility(View.VISIBLE);
                        // For the water level regulator the image replaces both texts, so the
                        // measure date is hidden even when a timestamp exists.
                        itemHolder.bigTextView.setVisibility(View.GONE);
                        itemHolder.bottomTextView.setVisibility(View.GONE);
                    } else {
                        itemHolder.topTextView.setVisibility(View.GONE);
                        itemHolder.bigTextView.setVisibility(View.GONE);
                    }
                    break;
            }
            // The position passed on is the position within this section, which is also the index
            // into poolSensorItems.
            itemHolder.container.setOnClickListener(v -> this.fragment.handleIndicatorClick(device, position));
        }


        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ConnectedGardenIndicatorsSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            ConnectedGardenIndicatorsSection.HeaderViewHolder h = (ConnectedGardenIndicatorsSection.HeaderViewHolder) viewHolder;
            h.tvTitle.setText(title);
            if (title.isEmpty()) {
                h.tvTitle.setVisibility(View.GONE);
            } else {
                h.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new ConnectedGardenIndicatorsSection.FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            ConnectedGardenIndicatorsSection.FooterViewHolder footerHolder = (ConnectedGardenIndicatorsSection.FooterViewHolder) holder;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }


        class InputsViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;
            ImageView mainImageView;

            public InputsViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = itemView.findViewById(R.id.topTextView);
                bigTextView = itemView.findViewById(R.id.bigTextView);
                bottomTextView = itemView.findViewById(R.id.bottomTextView);
                smallImageView = itemView.findViewById(R.id.smallImageView);
                bigImageView = itemView.findViewById(R.id.bigImageView);
                bigImageView.setVisibility(View.GONE);
                mainImageView = itemView.findViewById(R.id.mainImageView);
                // The main image starts hidden. Bind hides it again on each use and only the water
                // level regulator case shows it.
                mainImageView.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                curvesView = itemView.findViewById(R.id.curvesView);
                curvesView.setType(index % 2 == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }


    static class ConnectedGardenPoolProgrammingSection extends Section {


        MergedPoolFragment fragment;

        /**
         * The title and index are accepted but not kept, so the header shows no title text.
         */
        public ConnectedGardenPoolProgrammingSection(MergedPoolFragment fr, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_fragments_generic_listitem);
            this.fragment = fr;

        }

        @Override
        public int getContentItemsTotal() {
            // This section reports no content rows, so only its header and footer are laid out,
            // and onBindItemViewHolder is never reached for it.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int position) {
            return new ConnectedGardenPoolProgrammingSection.PoolProgrammingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ConnectedGardenPoolProgrammingSection.PoolProgrammingViewHolder itemHolder = (ConnectedGardenPoolProgrammingSection.PoolProgrammingViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder =(FooterViewHolder) holder;
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // The footer always shows the waiting-for-synchronization text, set once when the
                // holder is created.
                tvTitle.setText(ConnectedGardenPoolProgrammingSection.this.fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }


        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView;
            TextView bigTextView;
            TextView bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = itemView.findViewById(R.id.topTextView);
                bigTextView = itemView.findViewById(R.id.bigTextView);
                bottomTextView = itemView.findViewById(R.id.bottomTextView);
                smallImageView = itemView.findViewById(R.id.smallImageView);
                bigImageView = itemView.findViewById(R.id.bigImageView);
                bigImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }


}
