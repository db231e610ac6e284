package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import java.util.Calendar;

public class PoolProgramActivity extends WFBLActivity
{
    /**
     * Cap on fixed time windows. Once reached, the "add" row is dropped from the windows section.
     */
    private static final int MAX_NUMBER_OF_TIME_WINDOWS = 8;
    /**
     * Cap on temperature schedules. Once reached, the "add" row is dropped from the schedules
     * section.
     */
    private static final int MAX_NUMBER_OF_SCHEDULES = 7;

    /**
     * Every section reads mPrograms[programIndex] from the device cache on each count and bind
     * call rather than holding the program. The selected index must be valid for that array.
     */
    private int programIndex;

    /**
     * Lists the time windows of the selected program, followed by an "add" row when allowed. Its
     * footer shows today's total duration.
     */
    static class WindowsSection extends Section
    {

        String title;
        int index;
        PoolProgramActivity activity;

        public WindowsSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int res = 0;
            // With no device the section reports zero rows, so no item is bound against a missing
            // cache entry.
            if (((PoolProgramActivity)activity).device != null)
            {
                // The program is looked up again on each call so the count follows the current
                // cache contents.
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity)activity).device).poolProgramming.mPrograms[activity.programIndex];
                if(poolProgram.rule == PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed)
                {
                    // In variable-speed mode the row count is the set windows plus one trailing
                    // "add" row, and no check against MAX_NUMBER_OF_TIME_WINDOWS is made in this
                    // branch.
                    res = poolProgram.getNumberOfSettedWindows() + 1;
                }
                else
                {
                    // For fixed windows the trailing "add" row appears only while fewer than
                    // MAX_NUMBER_OF_TIME_WINDOWS are set. For example, 5 set windows give 6 rows
                    // and 8 give 8 rows.
                    res = poolProgram.getNumberOfSettedWindows();
                    if(poolProgram.getNumberOfSettedWindows() < PoolProgramActivity.MAX_NUMBER_OF_TIME_WINDOWS)
                    {
                        res += 1;
                    }
                }
            }
            return res;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            // The header is forced to upper case regardless of how the title string is written.
            headerViewHolder.tvTitle.setAllCaps(true);
            // An empty title hides the header text entirely instead of leaving a blank line.
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerViewHolder = (WindowsSection.FooterViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity)activity).device).poolProgramming.mPrograms[activity.programIndex];

            // Calendar.DAY_OF_WEEK is passed unchanged, which is 1 for Sunday through 7 for
            // Saturday, so getTotalWindowsDurationFor must use that numbering.
            int totalTime = poolProgram.getTotalWindowsDurationFor(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            if(totalTime == 0)
            {
                // The text is cleared as well as hidden so a recycled footer cannot keep a
                // previous total.
                footerViewHolder.tvTitle.setText("");     //ADD BLANK CELL TO IMPROVE UI
                footerViewHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                // The total is split by 60 into a quotient and a remainder for the two format
                // arguments. For example, 135 gives 2 and 15.
                footerViewHolder.tvTitle.setText(activity.getString(R.string.totalOperatingTimeForToday, totalTime/60, totalTime%60));
                footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int spanCount) {
            return new WindowsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final WindowsViewHolder windowsViewHolder = (WindowsSection.WindowsViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity)activity).device).poolProgramming.mPrograms[activity.programIndex];

            PoolProgramming.PoolProgram.PoolWindow pw = null;
            // Positions below the set count are real windows and the position equal to it is the
            // "add" row. Set windows must therefore fill the first slots of mVariableSpeedWindows
            // or mWindows for position to index them directly.
            if(position < poolProgram.getNumberOfSettedWindows())
            {
                if(poolProgram.rule == PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed)
                {
                    pw = poolProgram.mVariableSpeedWindows.get(position);
                    windowsViewHolder.tvTitle.setText(pw.getTimeStringRepresentation(activity)  + " - " + activity.getString(R.string.speed, String.valueOf(pw.mSpeed)));
                }
                else
                {
                    pw = poolProgram.mWindows[position];
                    windowsViewHolder.tvTitle.setText(pw.getTimeStringRepresentation(activity));
                }

                // Both text color and status visibility are set in each branch because holders are
                // recycled between real rows and the "add" row. Setting them in only one branch
                // would leak the previous row's look.
                windowsViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                windowsViewHolder.tvStatus.setText(pw.getDaysStringRepresentation(activity));
                windowsViewHolder.tvStatus.setVisibility(View.VISIBLE);
            }
            else
            {
                windowsViewHolder.tvTitle.setText(activity.getString(R.string.addATimeSlot));
                windowsViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                windowsViewHolder.tvStatus.setVisibility(View.GONE);
            }

            // The listener captures the position at bind time, so a change in the window count
            // needs a rebind. Otherwise clicks would report stale indexes.
            windowsViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A position equal to the set count means the "add" row was tapped, not an
                    // existing window.
                    activity.onClickWindow(position);
                }
            });

        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            // All rows share one layout, so a single view type is enough.
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                // The footer starts visible. The bind step decides the final visibility each time.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class WindowsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public WindowsViewHolder(View view)
            {
                super(view);

                ivProduct = (ImageView)view.findViewById(R.id.productImageView);
                ivAlert = (ImageView)view.findViewById(R.id.alertImageView);
                tvTitle = (TextView)view.findViewById(R.id.titleTextView);
                tvStatus = (TextView)view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch)view.findViewById(R.id.infoSwitch);
                container = (LinearLayout)view.findViewById(R.id.container);

                Drawable alert_img_drwbl = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                alert_img_drwbl.mutate();	//If not calling mutate(), the drawables get shared (same instance of Drawable is returned) and any change on one impacts the other
                // The gray tint is applied to the mutated copy only, so other users of
                // action_arrow keep their own color.
                alert_img_drwbl.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(alert_img_drwbl);

                // Product image and switch are never used by these rows. The status line starts
                // hidden and is shown only when a real window is bound.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Shows the two temperature setpoints in auto mode, or a heat-pump note in on mode.
     */
    static class TemperatureSetPointsSection extends Section
    {

        String title;
        int index;
        PoolProgramActivity activity;

        public TemperatureSetPointsSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int res = 0;
            if (((PoolProgramActivity) activity).device != null) {
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity) activity).device).poolProgramming.mPrograms[activity.programIndex];
                // Rows exist only in auto mode: position 0 is the active setpoint and position 1
                // the standby setpoint. Any other mode yields no rows.
                if (poolProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    res = 2;
                }
            }
            return res;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new TemperatureSetPointsSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final TemperatureSetPointsSection.HeaderViewHolder headerViewHolder = (TemperatureSetPointsSection.HeaderViewHolder) holder;
            // Only visibility follows title here. Unlike the other sections, the title text itself
            // is not assigned.
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new TemperatureSetPointsSection.FooterViewHolder(view);
        }

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final TemperatureSetPointsSection.FooterViewHolder footerViewHolder = (TemperatureSetPointsSection.FooterViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity)activity).device).poolProgramming.mPrograms[activity.programIndex];

            // In on mode the section has no content rows because only auto produces them, so this
            // note is the only visible part besides the header.
            if(poolProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on)
            {
                footerViewHolder.tvTitle.setText(activity.getString(R.string.pleaseNoteThisModeUsesTheSetpointTemperatureOfYourHeatPump));
                footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                footerViewHolder.tvTitle.setVisibility(View.GONE);
            }
		}
		
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int spanCount) {
            return new TemperatureSetPointsSection.TemperatureSetPointsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final TemperatureSetPointsSection.TemperatureSetPointsViewHolder tspViewHolder = (TemperatureSetPointsSection.TemperatureSetPointsViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity)activity).device).poolProgramming.mPrograms[activity.programIndex];

            {

                if(position == 0)
                {
                    tspViewHolder.tvTitle.setText(activity.getString(R.string.setpoint));
                    // Integer.MAX_VALUE marks a threshold with no value. The "unused" text is
                    // shown instead of a number with a degree suffix.
                    tspViewHolder.tvStatus.setText(poolProgram.temperatureThresholdActive != Integer.MAX_VALUE ? Integer.toString(poolProgram.temperatureThresholdActive) + Input.SensorUnit.degreeCelsius.toString() : activity.getString(R.string.unused));
                    tspViewHolder.tvStatus.setVisibility(View.VISIBLE);
                }
                else if(position == 1)
                {
                    tspViewHolder.tvTitle.setText(activity.getString(R.string.standbySetpoint));
                    // Uses the same Integer.MAX_VALUE rule as the active setpoint, applied to the
                    // standby threshold.
                    tspViewHolder.tvStatus.setText(poolProgram.temperatureThresholdInactive != Integer.MAX_VALUE ? Integer.toString(poolProgram.temperatureThresholdInactive) + Input.SensorUnit.degreeCelsius.toString() : activity.getString(R.string.unused));
                    tspViewHolder.tvStatus.setVisibility(View.VISIBLE);
                }
            }

            tspViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes 0 for the active setpoint row and 1 for the standby row, matching the
                    // positions above.
                    activity.onClickTemperatureSetPointsSection(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class TemperatureSetPointsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public TemperatureSetPointsViewHolder(View view)
            {
                super(view);


                ivProduct = (ImageView)view.findViewById(R.id.productImageView);
                ivAlert = (ImageView)view.findViewById(R.id.alertImageView);
                tvTitle = (TextView)view.findViewById(R.id.titleTextView);
                tvStatus = (TextView)view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch)view.findViewById(R.id.infoSwitch);
                container = (LinearLayout)view.findViewById(R.id.container);

                Drawable alert_img_drwbl = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                alert_img_drwbl.mutate();	//If not calling mutate(), the drawables get shared (same instance of Drawable is returned) and any change on one impacts the other
                alert_img_drwbl.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(alert_img_drwbl);

                // Product image and switch stay hidden for setpoint rows. The status line is made
                // visible on bind for positions 0 and 1.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The gray status color is set once per holder because no bind step changes it.
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Lists the temperature schedules of the selected program, followed by an "add" row while the
     * cap and available presets allow.
     */
    static class TemperatureSchedulesSection extends Section
    {

        String title;
        int index;
        PoolProgramActivity activity;

        public TemperatureSchedulesSection(PoolProgramActivity activity, String title, int index)
        {
            // This section is built without a footer layout, which is why it defines no footer
            // holder or footer binding.
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            int res = 0;
            if (((PoolProgramActivity) activity).device != null) {
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity) activity).device).poolProgramming.mPrograms[activity.programIndex];
                // The "add" row is offered only when fewer than MAX_NUMBER_OF_SCHEDULES exist and
                // at least one preset is still available. For example, 3 schedules with presets
                // left give 4 rows, 3 with none left give 3, and 7 always give 7.
                if (poolProgram.getNumberOfSettedSchedules() < PoolProgramActivity.MAX_NUMBER_OF_SCHEDULES && !DataManager.getInstance().getAvailableTemperatureSchedulePresetsFor(poolProgram).isEmpty())
                {
                    res = poolProgram.getNumberOfSettedSchedules() + 1;
                }
                else
                {
                    res = poolProgram.getNumberOfSettedSchedules();
                }
            }
            return res;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty())
            {
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity) activity).device).poolProgramming.mPrograms[activity.programIndex];
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int spanCount)
        {
            return new TemperatureSchedulesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final TemperatureSchedulesViewHolder tswViewHolder = (TemperatureSchedulesViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(((PoolProgramActivity)activity).device).poolProgramming.mPrograms[activity.programIndex];

            {
                // Schedules are read from temperatureSchedules by position, so set schedules must
                // occupy its leading entries. The position equal to the count is the "add" row.
                if (position < poolProgram.getNumberOfSettedSchedules()) {
                    tswViewHolder.tvTitle.setText(poolProgram.temperatureSchedules[position].name);
                    tswViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                    tswViewHolder.tvStatus.setText(poolProgram.temperatureSchedules[position].getDaysStringRepresentation(activity));
                    tswViewHolder.tvStatus.setVisibility(View.VISIBLE);
                } else {
                    tswViewHolder.tvTitle.setText(activity.getString(R.string.addASchedule));
                    tswViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                    tswViewHolder.tvStatus.setVisibility(View.GONE);
                }

                tswViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A position equal to the schedule count means the "add" row was tapped.
                        activity.onClickSchedule(position);
                    }
                });
            }

        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class TemperatureSchedulesViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public TemperatureSchedulesViewHolder(View view)
            {
                super(view);

                ivProduct = (ImageView)view.findViewById(R.id.productImageView);
                ivAlert = (ImageView)view.findViewById(R.id.alertImageView);
                tvTitle = (TextView)view.findViewById(R.id.titleTextView);
                tvStatus = (TextView)view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch)view.findViewById(R.id.infoSwitch);
                container = (LinearLayout)view.findViewById(R.id.container);

                Drawable alert_img_drwbl = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                alert_img_drwbl.mutate();	//If not calling mutate(), the drawables get shared (same instance of Drawable is returned) and any change on one impacts the other
                alert_img_drwbl.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(alert_img_drwbl);

                // As in the other sections, only title, status and arrow are used. The status line
                // is revealed for existing schedules on bind.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }
}
