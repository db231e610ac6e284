/*
 * Edits one temperature schedule of a pool program on a working copy, and writes it back to the
 * device cache only on confirmation. onCreate reads the program and schedule indices and an
 * optional preset JSON. It then fills the working copy from the cached schedule when that slot is
 * already set, or from the preset otherwise, and finishes when neither is available. A sectioned
 * list shows seven weekday rows that toggle bits of the copy's days mask and, for a slot that is
 * already set, a delete row. Both the Done button and delete go through onValidate, which copies
 * the edit into the cache, re-sorts the program's schedules and returns to PoolProgramActivity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Calendar;

import org.json.JSONObject;

public class TemperatureScheduleActivity  extends WFBLActivity {
    private Product device;

    private CurvesView curvesView;
    private RecyclerView recyclerView;
    private TemperatureScheduleRecyclerViewAdapter recyclerViewAdapter;

    private TextView mOptionTextView;

    /**
     * Working copy edited by the weekday rows and the delete row; the cached schedule changes only
     * when onValidate copies this back into it.
     */
    private PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule;

    private int programIndex;
    private int scheduleIndex;
    /**
     * Preset used to initialise a slot that is not yet set. It stays an empty object when no
     * preset was passed or it failed to parse, which makes onCreate finish for a new slot.
     */
    private JSONObject selectedPreset = new JSONObject();


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.temperature_schedule_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = ((CurvesView) findViewById(R.id.blueCurves));
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // A saved state takes priority over the launching intent, so a recreated activity keeps
        // the indices and preset it had instead of rereading the extras.
        if(savedInstanceState != null)
        {
            programIndex = savedInstanceState.getInt("programIndex",0);
            scheduleIndex = savedInstanceState.getInt("scheduleIndex",0);
            // Parse errors are swallowed, leaving selectedPreset as the empty object it was
            // initialised with.
            try
            {
                selectedPreset = new JSONObject(savedInstanceState.getString("selectedPreset",""));
            }catch (Exception e){
            }
        }
        else if(getIntent() != null)
        {
            programIndex = getIntent().getIntExtra("programIndex", 0);
            scheduleIndex = getIntent().getIntExtra("scheduleIndex", 0);
            try
            {
                selectedPreset = new JSONObject(getIntent().getStringExtra("selectedPreset"));
            }catch (Exception e){
            }
        }

        device = connectedPool.getPoolController();
        // Without a pool controller there is no cache to read or write, so the activity closes
        // before any view is set up.
        if(device == null)
        {
            finish();
            return;
        }

        // A fresh program is built only to obtain a schedule object for this slot. Its contents
        // are overwritten just below, and the cache is untouched until onValidate.
        temperatureSchedule = new PoolProgramming.PoolProgram(programIndex).temperatureSchedules[scheduleIndex];

        // The slot exists and is being edited when the program has more set schedules than
        // scheduleIndex. For example, with 3 set schedules, scheduleIndex 2 copies the cached
        // schedule, while scheduleIndex 3 takes the preset path.
        if(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedSchedules() > scheduleIndex)
        {
            DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureSchedules[scheduleIndex].copyFieldsTo(temperatureSchedule);
        }
        else
        {
            PoolProgramming.PoolProgram.TemperatureSchedule tempSche = new PoolProgramming.PoolProgram.TemperatureSchedule();
            // A new slot needs a preset to start from; without one there is nothing to edit, so
            // the activity closes.
            if(selectedPreset == null || selectedPreset.length() == 0)
            {
                finish();
                return;
            }
            // The preset is decoded into a separate schedule and then copied, so the working copy
            // comes out of the same copyFieldsTo step as in the cached case.
            tempSche.jsonIJCDecode(selectedPreset);
            tempSche.copyFieldsTo(temperatureSchedule);
        }


        this.mEnteteTextView = ((TextView) findViewById(R.id.enteteTextView));
        mEnteteTextView.setText(temperatureSchedule.name);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The sections keep this activity and read and write temperatureSchedule through it, so
        // the adapter must be built after the working copy is filled above.
        recyclerViewAdapter = new TemperatureScheduleRecyclerViewAdapter((TemperatureScheduleActivity)mThisActivity);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("programIndex", programIndex);
        savedInstanceState.putInt("scheduleIndex", scheduleIndex);
        // Stored as a JSON string and parsed back in onCreate, so a recreated activity can rebuild
        // a slot that is not yet set from its preset.
        savedInstanceState.putString("selectedPreset", selectedPreset.toString());
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();
        // The adapter is null when onCreate finished early, before creating it.
        if(recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * Commits the working copy into the cached program's slot, then sorts that program's
     * temperature schedules and runs uncheckDaysIfNeeded for this index. When PoolProgramActivity
     * is already in the task, CLEAR_TOP finishes the activities above it, this one included.
     */
    private void onValidate()
    {
        temperatureSchedule.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureSchedules[scheduleIndex]);
        DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].sortTemperatureSchedules();
        DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].uncheckDaysIfNeeded(scheduleIndex);
        Intent intent = new Intent(mThisActivity, PoolProgramActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Ignores updates that arrive while not resumed or that concern another device. Otherwise it
     * syncs the module update popup with the cache's comparison against the device, then refreshes
     * the list.
     */
    protected void handleDeviceUpdate(Product device)
    {
        if(isResumed && this.device != null && this.device.equals(device))
        {
            // The popup is hidden only when neither the configuration nor the programming
            // differs. In every other case it is shown.
            if(!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) && (DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device) == false))
                App.getInstance().hideModuleUpdatePopup();
            else
                App.getInstance().showModuleUpdatePopup(mThisActivity);
            updateUI();
        }
    }

    /**
     * Two sections keyed "0" and "1": the weekday rows and the delete row.
     */
    private class TemperatureScheduleRecyclerViewAdapter extends SectionedRecyclerViewAdapter{
        public TemperatureScheduleRecyclerViewAdapter(TemperatureScheduleActivity activity)
        {
            addSection(String.valueOf(0), new TemperatureScheduleDaysSection(activity,"",0));
            addSection(String.valueOf(1), new DeleteSection(activity,"",0));
        }
        /**
         * The delete row shows only while the slot already exists in the cache, so a schedule
         * started from a preset has nothing to delete until it is committed.
         */
        public void update()
        {
            recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getNumberOfSettedSchedules() > scheduleIndex);
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Single-row section whose row resets the working copy and commits it through onValidate, so
     * the reset values land in the cached slot.
     */
    static class DeleteSection extends Section{

        TemperatureScheduleActivity activity;
        String title;
        int index;


        public DeleteSection(TemperatureScheduleActivity activity, String title,int index) {
            super(R.layout.custom_header,R.layout.home_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DisconnectViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DisconnectViewHolder itemHolder = (DisconnectViewHolder) holder;

            // Only section index 0 gets a label and a click handler, and the adapter creates this
            // section with 0.
            if(index == 0){
                if(position == 0){
                    itemHolder.ivProduct.setVisibility(View.GONE);
                    itemHolder.tvTitle.setText(R.string.delete);
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                    itemHolder.tvTitle.setGravity(Gravity.CENTER);
                }

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reset is applied to the working copy first, so onValidate copies the
                        // cleared values into the cache like any other edit.
                        activity.temperatureSchedule.doReset();
                        activity.onValidate();
                    }
                });
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position){
            return 0;
        }

        class DisconnectViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final TextView tvTitle;
            private final ImageView ivAlert;

            public DisconnectViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                ivAlert.setVisibility(View.GONE);
            }
        }
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

    }

    /**
     * Seven rows listing the week in the locale's order. Each row shows a checkmark when its bit
     * is set in the working copy's days mask, and a click toggles that bit.
     */
    static class TemperatureScheduleDaysSection extends Section{

        TemperatureScheduleActivity activity;
        String title;
        int index;
        /**
         * One Calendar shared by all rows and moved to the bound row's weekday on each bind, so
         * its date matters only inside onBindItemViewHolder.
         */
        Calendar calendar;

        public TemperatureScheduleDaysSection(TemperatureScheduleActivity activity, String title,int index) {
            super(R.layout.custom_header,R.layout.custom_half_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
            calendar = Calendar.getInstance();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new TemperatureScheduleDaysViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            TemperatureScheduleDaysViewHolder itemHolder = (TemperatureScheduleDaysViewHolder) holder;


            // Calendar weekdays run from SUNDAY=1 to SATURDAY=7. With a Monday-first locale (first
            // day 2), position 0 gives 2 (Monday), position 5 gives 7 (Saturday) and position 6
            // gives 8 % 7 = 1 (Sunday).
            calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + position) % 7);
            // The "cccc" pattern gives the full standalone weekday name, whose first letter is
            // then upper-cased.
            String day = DateFormat.format("cccc", calendar.getTime()).toString();
            if(!day.isEmpty())
                day = day.substring(0, 1).toUpperCase() + day.substring(1);

            // Bit offset of this day in the schedule's days mask
            final int i = (position + (calendar.getFirstDayOfWeek() - 2)) % 7;
            // Java's % keeps the dividend's sign, so a negative i is shifted into 0..6. The
            // mapping puts Monday at bit 0 and Sunday at bit 6 for either first day: Monday-first
            // gives k = position, and Sunday-first (1) maps position 0 to -1 and then 6, and
            // position 1 to 0.
            final int k = i < 0 ? 7 + i:i;
            boolean daySelected = (activity.temperatureSchedule.days & (1 << (k))) != 0;
            itemHolder.tvTitle.setText(day);
            itemHolder.ivAlert.setVisibility(daySelected ? View.VISIBLE : View.INVISIBLE);

            // daySelected and k are captured at bind time, so the click flips the bit from that
            // state. updateUI then rebinds every row, so the next click sees the new mask.
            // Example: days 0b0000011 with k = 1 becomes 0b0000001.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int days = activity.temperatureSchedule.days;
                    if (daySelected)
                        days &= ~(1 << (k));
                    else
                        days |= (1 << (k));

                    activity.temperatureSchedule.days = days;
                    activity.updateUI();
                }
            });
        }

        @Override
        public int getContentItemsTotal() {
            // Always seven weekday rows.
            return 7;
        }

        @Override
        public int getItemViewTypeForPosition(int position){
            return 0;
        }

        class TemperatureScheduleDaysViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final TextView tvStatus;
            private final TextView tvTitle;
            private final ImageView ivAlert;

            private final LinearLayout container;

            public TemperatureScheduleDaysViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);

                container = (LinearLayout) view.findViewById(R.id.container);

                // mutate gives this holder its own drawable state, so the colour filter does not
                // spread to other users of the same checkmark resource.
                Drawable checkmarkDrawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                checkmarkDrawable.mutate();
                checkmarkDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(checkmarkDrawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // INVISIBLE keeps the icon's space, so the row layout does not shift when the
                // checkmark appears.
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }


}
