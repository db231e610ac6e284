package fr.welmevio.connectedpool.fragments;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

public class MergedPoolFragment extends WFBLFragment {
    protected ImageView holderPicto;
    public RelativeLayout holder;

    /**
     * Section whose item count follows fragment.poolProgrammingItems. The footer is turned off, so
     * FooterViewHolder is built only if the footer is enabled again.
     */
    static class ConnectedGardenPoolProgrammingSection extends Section {
        MergedPoolFragment fragment;
        String title;
        int index;

        public ConnectedGardenPoolProgrammingSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.custom_footer, R.layout.connected_garden_fragments_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;

            setHasFooter(false);
        }

        @Override
        public int getContentItemsTotal() {
            return fragment.poolProgrammingItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            // An empty title hides the header text view instead of showing an empty line.
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // return a custom instance of ViewHolder for the items of this section

            return new PoolProgrammingViewHolder(view);
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView topTextView, bigTextView, bottomTextView;
            ImageView smallImageView;
            LottieAnimationView bigImageView;

            public PoolProgrammingViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.cardView);
                topTextView = (TextView) itemView.findViewById(R.id.topTextView);
                bigTextView = (TextView) itemView.findViewById(R.id.bigTextView);
                bottomTextView = (TextView) itemView.findViewById(R.id.bottomTextView);
                smallImageView = (ImageView) itemView.findViewById(R.id.smallImageView);
                bigImageView = (LottieAnimationView) itemView.findViewById(R.id.bigImageView);
                // The animated image starts hidden for every item of this section.
                bigImageView.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                // The footer text is fixed when the holder is created. onBindFooterViewHolder sets
                // nothing, so it never changes afterwards.
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows one indicator card for the input selected by index. The same index also sets the
     * alternating background, the footer curve style and the value passed to the click handler.
     */
    static class IndicatorsSection extends Section {
        MergedPoolFragment fragment;
        String title;
        /**
         * Needle angle from the last bind of this section. Each section shows at most one item, so
         * one field per section is enough to animate from the previous reading.
         */
        float oldRotation = 0;
        int index;

        public IndicatorsSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.indicators_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // Zero items when there is no pool, or it has neither a sensor nor a controller.
            // onBindItemViewHolder dereferences connectedPool without a check and relies on this.
            if (fragment.connectedPool == null || (fragment.connectedPool.getPoolSensor() == null && fragment.connectedPool.getPoolController() == null))
                return 0;
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // return a custom instance of ViewHolder for the items of this section

            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder) holder;

            Input input;
            if (fragment.connectedPool.getPoolSensor() != null)
                input = fragment.connectedPool.getPoolSensor().inputsData.mInputs[index];
            else if (fragment.connectedPool.getPoolController() != null) {
                // Controller input 0 is read from the controller itself. Indexes 1 and up map to
                // inputs index - 1 of the first IPX module, so index 3 reads module input 2.
                if (index == 0)
                    input = fragment.connectedPool.getPoolController().inputsData.mInputs[index];
                else {
                    // the other inputs come from the first IPX module of the controller
                    Product product = DataManager.getInstance().getDevice((String) fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                    // If the module device is not known to DataManager, nothing in the holder is
                    // bound.
                    if (product == null)
                        return;
                    input = product.inputsData.mInputs[index - 1];
                }
            } else
                return;

            // Even indexes get a white background. Odd ones keep the layout's background, which
            // matches the curve style chosen in the footer.
            if (index % 2 == 0)
                inputsHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

            // For every type listed in the switch below, the centered title is hidden again. So
            // this choice only lasts for a type the switch does not list.
            if (index != 2) {
                inputsHolder.centeredTitleView.setVisibility(View.GONE);
                inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            } else {
                inputsHolder.descriptionTitleView.setVisibility(View.GONE);
                inputsHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            // Integer.MAX_VALUE marks a missing measurement
            double value = input.getCalculatedCurrentValue();
            float newAngle = 0;

            // A date of 0 millis means no measurement date, and the status line is hidden.
            long lastMeasureDate = WFBLUtils.getDateMillis(input.getLastMeasureDate());
            if (lastMeasureDate == 0)
                inputsHolder.statusDateTextView.setVisibility(View.GONE);
            else {
                inputsHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn)+" "+WFBLUtils.getRepresentation(lastMeasureDate));
                inputsHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            switch (input.getType()) {
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    // Integer.MAX_VALUE is exactly representable as a double, so comparing it to
                    // the sentinel with == is exact.
                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--°");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.1f", value)+"°");
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case pHSensor:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.1f", value));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case redoxSensor:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.orp));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.0f", value));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case pressureSensor:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.1f", input.calculatedPressureRelativeToAtmospheric(value)) + fragment.getString(R.string.compactBar));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case flowswitch_NO:
                case flowswitch_NC:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(R.string.filtering);
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(((int) value) != 0 ? fragment.getString(R.string.active) : fragment.getString(R.string.inactive));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case chlorine:
                    inputsHolder.centeredTitleView.setVisibility(View.GONE);
                    inputsHolder.descriptionTitleView.setText(fragment.getString(R.string.chlorine));
                    inputsHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (value == Integer.MAX_VALUE)
                        inputsHolder.bigValueTextView.setText("--");
                    else
                        inputsHolder.bigValueTextView.setText(String.format("%.0f", value) + fragment.getString(R.string.ppm));
                    inputsHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
            }

            // Picks the dial image and needle angle for each type. Any type with no branch here
            // keeps newAngle at 0, which centers the needle.
            if (App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                if (input.getType() == Input.SensorType.thermometer_analog || input.getType() == Input.SensorType.thermometer_PT100 || input.getType() == Input.SensorType.thermometer_PT100_external) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    // Rounding to one decimal before clamping makes the needle match the displayed
                    // text.
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 0) input_value = 0.0f;
                    else if (input_value > 35) input_value = 35;
                    // 0..35 maps to -110..+110 degrees. For example, 25 gives (25 - 17.5) *
                    // 6.285714 ≈ 47.1 degrees.
                    newAngle = (input_value - 17.5f) * 6.285714f;
                } else if (input.getType() == Input.SensorType.pHSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_02));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 6.1f) input_value = 6.1f;
                    else if (input_value > 8.3f) input_value = 8.3f;
                    // 6.1..8.3 maps to -110..+110 degrees. For example, 7.4 gives 0.2 * 100 = 20
                    // degrees.
                    newAngle = (input_value - 7.2f) * 100;
                } else if (input.getType() == Input.SensorType.redoxSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 0);
                    if (input_value < 300) input_value = 300.0f;
                    else if (input_value > 900) input_value = 900;
                    // 300..900 maps to -110..+110 degrees. For example, 750 gives 150 * 0.36666667
                    // = 55 degrees.
                    newAngle = (input_value - 600.0f) * 0.36666667f;
                } else if (input.getType() == Input.SensorType.pressureSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                    float input_value = (float) input.calculatedPressureRelativeToAtmospheric(value);
                    if (input_value < 0) input_value = 0.0f;
                    else if (input_value > 3) input_value = 3;
                    // 0..3 maps to -90..+90 degrees. For example, 1.0 gives -0.5 * 60 = -30
                    // degrees.
                    newAngle = (input_value - 1.5f) * 60;
                } else if (input.getType() == Input.SensorType.flowswitch_NC || input.getType() == Input.SensorType.flowswitch_NO) {
                    inputsHolder.manometerImageView.setImageDrawable(null);
                } else if (input.getType() == Input.SensorType.chlorine) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                    float input_value = (float) value;
                    if (input_value < 0.1f) input_value = 0.1f;
                    else if (input_value > 5.5f) input_value = 5.5f;
                    // 0.5 maps to -90 degrees. For example, 2.0 gives 1.5 / 5.4 * 180 - 90 = -40
                    // degrees. The clamp limits give about -103.3 degrees for 0.1 and about 76.7
                    // degrees for 5.5.
                    newAngle = (float) ((input_value - 0.5) / 5.4 * 180.0f - 90.0f);
                }
            } else {
                // These dial mappings match the ui_v3 branch but all use the ocedis_mano drawable.
                // Pressure has no dial here, so its needle stays at 0 degrees.
                if (input.getType() == Input.SensorType.thermometer_analog || input.getType() == Input.SensorType.thermometer_PT100 || input.getType() == Input.SensorType.thermometer_PT100_external) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 0) input_value = 0.0f;
                    else if (input_value > 35) input_value = 35;
                    newAngle = (input_value - 17.5f) * 6.285714f;
                } else if (input.getType() == Input.SensorType.pHSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 1);
                    if (input_value < 6.1f) input_value = 6.1f;
                    else if (input_value > 8.3f) input_value = 8.3f;
                    newAngle = (input_value - 7.2f) * 100;
                } else if (input.getType() == Input.SensorType.redoxSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano));
                    float input_value = (float) Utilitaires.roundToDecimal(value, 0);
                    if (input_value < 300) input_value = 300.0f;
                    else if (input_value > 900) input_value = 900;
                    newAngle = (input_value - 600.0f) * 0.36666667f;
                } else if (input.getType() == Input.SensorType.pressureSensor) {
                    inputsHolder.manometerImageView.setImageDrawable(null);
                } else if (input.getType() == Input.SensorType.flowswitch_NC || input.getType() == Input.SensorType.flowswitch_NO) {
                    inputsHolder.manometerImageView.setImageDrawable(null);
                }
            }

            // The needle is hidden when there is no measurement. At index 3 it is also hidden
            // unless the input is a pressure sensor.
            if (value == Integer.MAX_VALUE || (index == 3 && input.getType() != Input.SensorType.pressureSensor))
                inputsHolder.arrowImageView.setVisibility(View.INVISIBLE);
            else {
                inputsHolder.arrowImageView.setVisibility(View.VISIBLE);
                // rotationBy is relative. Resetting to the last angle first lets the animation
                // sweep from the previous reading, not from whatever rotation a recycled view
                // still had.
                inputsHolder.arrowImageView.setRotation(oldRotation);

                inputsHolder.arrowImageView.animate().rotationBy(newAngle - oldRotation).setDuration(1000).start();

                // The next bind animates from this angle.
                oldRotation = newAngle;
            }

            // The listener is replaced on every bind. It reports the section index, not the
            // adapter position.
            inputsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleIndicatorClick(index);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int sectionIndex) {
            // There is a single item layout, so every position uses view type 0.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);

                curvesView = (CurvesView) view.findViewById(R.id.curvesView);


                // The curve style alternates with the row background: white-to-grey under even
                // indexes, grey-to-white under odd ones.
                curvesView.setType((index % 2 == 0) ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {
            private final ConstraintLayout container;
            private final ImageView manometerImageView, arrowImageView;
            private final TextView bigValueTextView, centeredTitleView, descriptionTitleView, statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);

                container = (ConstraintLayout) view.findViewById(R.id.container);
                manometerImageView = (ImageView) view.findViewById(R.id.manometerImageView);
                arrowImageView = (ImageView) view.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = (TextView) view.findViewById(R.id.bigValueTextView);
                centeredTitleView = (TextView) view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                // The needle drawable is chosen once per holder from the ui_v3 flag. The dial
                // image is chosen on each bind from the same flag, so both always follow one
                // style.
                if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3))
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.ocedis_mano_arrow));
                else
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }
    }

    /**
     * Placeholder section with exactly one item. All of its content is set when the holder is
     * created, so binding changes nothing.
     */
    static class IndicatorsPlaceHolderSection extends Section {
        MergedPoolFragment fragment;
        String title;
        int index;

        public IndicatorsPlaceHolderSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_placeholder_listitem);

            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            // return a custom instance of ViewHolder for the items of this section

            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            // Placeholder headers are drawn grey, unlike the other sections' headers.
            headerHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int sectionIndex) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout holder;
            private final ImageView holderPicto;

            public InputsViewHolder(View view) {
                super(view);

                holder = (RelativeLayout) view.findViewById(R.id.holder);
                holderPicto = (ImageView) view.findViewById(R.id.holder_imageView);
                Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.passing_time_clock);
                // The drawable is mutated before tinting. Otherwise the color filter would also
                // apply to other views sharing the same drawable state.
                drawable.mutate();
                // The color is fully opaque. SRC_ATOP keeps the drawable's own alpha and replaces
                // only its color.
                drawable.setColorFilter(0xfff5f6f6, PorterDuff.Mode.SRC_ATOP);

                holderPicto.setImageDrawable(drawable);
            }
        }
    }

}
