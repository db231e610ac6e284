package fr.welmevio.connectedpool.fragments;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

public class MergedPoolFragment extends WFBLFragment {
    public RelativeLayout holder;

    /**
     * Pairs a product with one of its inputs and the positions used to find that input again.
     */
    static class PoolSensorItem {

        Product device;
        Input   input;
        int     inputIndex;
        int     sensorIndex;

        public PoolSensorItem(Product dev, Input ip, int inputIndex, int sensorIndex) {
            this.device = dev;
            this.input = ip;
            this.inputIndex = inputIndex;
            this.sensorIndex = sensorIndex;
        }

        public PoolSensorItem(Product dev, Input ip, int inputIndex) {
            this.device = dev;
            this.input = ip;
            this.inputIndex = inputIndex;
            // Integer.MAX_VALUE stands for "no sensor index" when the item is built from an input
            // alone.
            this.sensorIndex = Integer.MAX_VALUE;
        }
    }

    /**
     * Single-row section for the water level regulator input at the given index; the row exists
     * only while a regulator is present.
     */
    static class WaterLevelSensorSection extends Section {
        MergedPoolFragment fragment;
        int                index;
        String             title;

        public WaterLevelSensorSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // Returning 0 hides the row when there is no pool or no regulator. Binding relies on
            // this, because it dereferences both without checking.
            if (fragment.connectedPool == null || fragment.connectedPool.getWaterLevelRegulator() == null)
                return 0;
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new InputsViewHolder(view);
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout  container;
            private final ImageView         manometerImageView;
            private final ImageView         arrowImageView;
            private final TextView          bigValueTextView;
            private final TextView          centeredTitleView;
            private final TextView          descriptionTitleView;
            private final TextView          statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                manometerImageView = view.findViewById(R.id.manometerImageView);
                arrowImageView = view.findViewById(R.id.actionArrowImageView);
                bigValueTextView = view.findViewById(R.id.bigValueTextView);
                centeredTitleView = view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = view.findViewById(R.id.statusDateTextView);

                // Text size and arrow image are fixed once when the holder is created; binding
                // only changes text and visibility.
                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));

            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView          tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder  holder = (HeaderViewHolder)viewHolder;
            holder.tvTitle.setText(title);
            holder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
            // The title must not be null; an empty title collapses the header entirely.
            if (title.isEmpty())
                holder.tvTitle.setVisibility(View.GONE);
            else
                holder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * The footer is configured entirely in its constructor, so binding changes nothing.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            FooterViewHolder  holder = (FooterViewHolder)viewHolder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            InputsViewHolder holder = (InputsViewHolder)viewHolder;
            Input ip = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[index];
            int sensorOffset = 0;
            if (fragment.connectedPool.getPoolSensor() != null) {
                // Counts the rows drawn above this one: every pool sensor input, plus one row when
                // a pressure analyzer is present. This keeps the alternating background continuous
                // across sections.
                sensorOffset = fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            }

            if (fragment.connectedPool.getPressureAnalyzer() != null) {
                ++sensorOffset;
            }

            // An even combined position gets a white background; an odd one keeps the layout's own
            // colour. For example, with 3 pool sensor inputs, a pressure analyzer and index 0, the
            // offset is 4 and the row is white.
            if (((index + sensorOffset) % 2) == 0)
                holder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

            holder.centeredTitleView.setVisibility(View.GONE);
            holder.descriptionTitleView.setVisibility(View.VISIBLE);

            double    value = ip.getCalculatedCurrentValue();
            long      msecs = WFBLUtils.getDateMillis(ip.getLastMeasureDate());
            // A zero timestamp means no measurement date, so the date line is hidden rather than
            // showing a bogus time.
            if (msecs == 0)
                holder.statusDateTextView.setVisibility(View.GONE);
            else {
                holder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(msecs));
                holder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            holder.descriptionTitleView.setText(fragment.getString(R.string.automaticFilling));
            holder.descriptionTitleView.setVisibility(View.VISIBLE);
            holder.manometerImageView.setVisibility(View.INVISIBLE);
            holder.arrowImageView.setVisibility(View.INVISIBLE);
            // Any non-zero value reads as OK; exactly 0 reads as low.
            holder.bigValueTextView.setText(value != 0 ? R.string.ok : R.string.low);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwards the regulator and this input's index to the fragment's shared
                    // indicator click handling.
                    fragment.handleIndicatorClick(fragment.connectedPool.getWaterLevelRegulator(), index);
                }
            });
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView = view.findViewById(R.id.curvesView);
                // Picks the curve direction from the index parity so that the footer matches the
                // alternating row colours.
                curvesView.setType((index % 2) == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }
    }

    /**
     * Single-row section showing pressure analyzer input `index`; input 0 gets a manometer dial
     * with an animated arrow.
     */
    static class PressureSensorSection extends Section {
        MergedPoolFragment fragment;
        int                index;
        String             title;
        float              oldRotation = 0;

        public PressureSensorSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            // Zero rows when the pool or the analyzer is missing, so onBindItemViewHolder never
            // runs without them.
            if (fragment.connectedPool == null || fragment.connectedPool.getPressureAnalyzer() == null)
                return 0;
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new InputsViewHolder(view);
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout  container;
            private final ImageView         manometerImageView;
            private final ImageView         arrowImageView;
            private final TextView          bigValueTextView;
            private final TextView          centeredTitleView;
            private final TextView          descriptionTitleView;
            private final TextView          statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                manometerImageView = view.findViewById(R.id.manometerImageView);
                // Unlike the water level row, the arrow here is the right indicator view, rotated
                // over the dial.
                arrowImageView = view.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView = view.findViewById(R.id.bigValueTextView);
                centeredTitleView = view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView = view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = view.findViewById(R.id.statusDateTextView);

                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));

            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView          tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder  holder = (HeaderViewHolder)viewHolder;
            holder.tvTitle.setText(title);
            holder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray));
            if (title.isEmpty())
                holder.tvTitle.setVisibility(View.GONE);
            else
                holder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            FooterViewHolder  holder = (FooterViewHolder)viewHolder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            InputsViewHolder holder = (InputsViewHolder)viewHolder;
            Input ip = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[index];
            int sensorOffset = 0;
            if (fragment.connectedPool.getPoolSensor() != null) {
                // Only the pool sensor inputs come before this row, so the offset does not count
                // the pressure analyzer itself.
                sensorOffset = fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            }
            if (((index + sensorOffset) % 2) == 0)
                holder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

            holder.centeredTitleView.setVisibility(View.GONE);
            holder.descriptionTitleView.setVisibility(View.VISIBLE);

            double    value = ip.getCalculatedCurrentValue();
            long      msecs = WFBLUtils.getDateMillis(ip.getLastMeasureDate());
            if (msecs == 0)
                holder.statusDateTextView.setVisibility(View.GONE);
            else {
                holder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(msecs));
                holder.statusDateTextView.setVisibility(View.VISIBLE);
            }
            if (index == 0) {
                holder.centeredTitleView.setVisibility(View.GONE);
                holder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                holder.descriptionTitleView.setVisibility(View.VISIBLE);
                // Integer.MAX_VALUE marks an input with no reading; it shows "--" here and hides
                // the arrow below.
                if (value == Integer.MAX_VALUE)
                    holder.bigValueTextView.setText("--");
                else {
                    // Formats to one decimal in the default locale, so 1.26 shows as "1.3" and the
                    // decimal separator can be a comma.
                    holder.bigValueTextView.setText(String.format("%.1f", ip.calculatedPressureRelativeToAtmospheric(value)) + " " + fragment.getString(R.string.compactBar));
                }
                holder.bigValueTextView.setVisibility(View.VISIBLE);
            }
            // Only input 0 has a dial, so any other index leaves the angle at 0.
            float   angle = 0;
            if (index == 0) {
                holder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                // Clamp the pressure to the 0..3 bar dial, then map it to -90..90 degrees
                angle = (float) ip.calculatedPressureRelativeToAtmospheric(value);
                if (angle < 0)
                    angle = 0;
                else if (angle > 3)
                    angle = 3;
                // Centres the clamped pressure and scales it to degrees: 0 bar gives -90, 1.5 bar
                // gives 0, 2.25 bar gives (2.25 - 1.5) * 60 = 45, and 3 bar or more gives 90.
                angle -= 1.5;
                angle *= 60;
            }

            if (value == Integer.MAX_VALUE)
                holder.arrowImageView.setVisibility(View.INVISIBLE);
            else {
                holder.arrowImageView.setVisibility(View.VISIBLE);
                // The arrow is reset to the previous angle and then turned by the difference, so
                // each new reading sweeps from the old position. For example, going from 30 to 45
                // degrees turns it by 15 degrees over 1000 ms. oldRotation belongs to the section,
                // so it survives rebinding.
                holder.arrowImageView.setRotation(oldRotation);
                holder.arrowImageView.animate().rotationBy(angle - oldRotation).setDuration(1000).start();
                oldRotation = angle;
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwards the analyzer and this input's index to the fragment's shared
                    // indicator click handling.
                    fragment.handleIndicatorClick(fragment.connectedPool.getPressureAnalyzer(), index);
                }
            });
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView = view.findViewById(R.id.curvesView);
                curvesView.setType((index % 2) == 0 ? CurvesView.CurvesType.indicators_white_grey : CurvesView.CurvesType.indicators_grey_white);
            }
        }
    }

    /**
     * Lists the fragment's pool programming items; the row count follows poolProgrammingItems at
     * each query.
     */
    static class PoolProgrammingSection extends Section {
        MergedPoolFragment fragment;
        String             title;
        int                index;

        public PoolProgrammingSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The list must be non-null; an empty list leaves only the header and footer.
            return fragment.poolProgrammingItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new PoolProgrammingViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView          tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder  holder = (HeaderViewHolder)viewHolder;
            holder.tvTitle.setText(title);
            // An empty title hides the header text instead of leaving a blank line.
            if (title.isEmpty())
                holder.tvTitle.setVisibility(View.GONE);
            else
                holder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            FooterViewHolder  holder = (FooterViewHolder)viewHolder;

        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // The footer always shows the waiting-for-synchronization text; nothing here hides
                // it again.
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

}
