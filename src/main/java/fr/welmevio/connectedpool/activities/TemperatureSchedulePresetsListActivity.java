/*
 * Lists the temperature schedule presets that DataManager reports as available for one pool
 * program, and hands the chosen one to TemperatureScheduleActivity. The program and schedule
 * indices come from the saved state or the launching intent and are passed on unchanged. Each
 * onResume starts a preset fetch through NetworkingPool and refreshes at once from what
 * DataManager already holds; both fetch callbacks refresh again. Every refresh replaces
 * presetsList, and the single section reads its row count and labels from that list.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONObject;

public class TemperatureSchedulePresetsListActivity  extends WFBLActivity {
    private Product device;

    private RecyclerView recyclerView;
    private TemperatureSchedulesListRecyclerViewAdapter recyclerViewAdapter;

    private int programIndex;
    private int scheduleIndex;

    /**
     * Replaced wholesale on every updateUI; it starts empty so the section reports zero rows
     * before the first refresh.
     */
    private ArrayList<JSONObject> presetsList;
    /**
     * Kept only long enough to serialise it into the intent; it is not saved with the instance
     * state.
     */
    private JSONObject selectedPreset;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.temperature_schedule_presets_list_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        this.mEnteteTextView = ((TextView) findViewById(R.id.enteteTextView));
        mEnteteTextView.setText(getString(R.string.addASchedule));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        device = connectedPool.getPoolController();

        // As in the edit screen, a saved state wins over the intent extras, and missing values
        // default to program 0, schedule 0.
        if(savedInstanceState != null)
        {
            programIndex = savedInstanceState.getInt("programIndex",0);
            scheduleIndex = savedInstanceState.getInt("scheduleIndex",0);
        }
        else if(getIntent() != null)
        {
            programIndex = getIntent().getIntExtra("programIndex", 0);
            scheduleIndex = getIntent().getIntExtra("scheduleIndex", 0);
        }

        presetsList = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new TemperatureSchedulesListRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        initRunnableStatusDetect();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Both callbacks given to the fetch only refresh the list, which rereads DataManager. The
        // immediate updateUI below shows whatever is already cached while the fetch runs.
        NetworkingPool.INSTANCE.getTemperatureSchedulesPresets(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
        updateUI();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("programIndex", programIndex);
        savedInstanceState.putInt("scheduleIndex", scheduleIndex);
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();
        // Rereads the presets for the current program on each refresh, so the list follows fetch
        // results and cache changes; programIndex must index into mPrograms.
        presetsList = DataManager.getInstance().getAvailableTemperatureSchedulePresetsFor(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex]);
        recyclerViewAdapter.update();
    }

    private class TemperatureSchedulesListRecyclerViewAdapter extends SectionedRecyclerViewAdapter{
        public TemperatureSchedulesListRecyclerViewAdapter(Product device)
        {
            // One section with index 0, the only index for which CustomSection shows rows.
            addSection(String.valueOf(0), new CustomSection((TemperatureSchedulePresetsListActivity) mThisActivity,getString(R.string.selectASchedule),0));
        }
        public void update()
        {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Preset rows with a title header and an empty footer; rows are counted from and labelled by
     * the activity's presetsList.
     */
    static class CustomSection extends Section{


        TemperatureSchedulePresetsListActivity activity;
        String title;
        int index;


        public CustomSection(TemperatureSchedulePresetsListActivity activity, String title,int index) {
            super(R.layout.custom_header,R.layout.custom_footer,R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Only index 0 has rows; any other index yields an empty section.
            return index == 0 ? activity.presetsList.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CenteredViewHolder itemHolder = (CenteredViewHolder) holder;

            if(index == 0){
                // A preset without a name shows an empty label.
                itemHolder.tvTitle.setText(this.activity.presetsList.get(position).optString("name",""));
                itemHolder.tvInfo.setVisibility(View.GONE);
                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the row's index within this section and is looked up in
                        // presetsList when the click happens.
                        activity.onClickPreset(position);
                    }
                });
            }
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
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            // The footer has nothing to bind and is shown as inflated.
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position){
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

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
        class CenteredViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View infoSwitch;
            private final View ivAlert;
            private final View productImageView;

            private final View container;

            public CenteredViewHolder(View view) {
                super(view);

                productImageView = view.findViewById(R.id.productImageView);
                infoSwitch = view.findViewById(R.id.infoSwitch);
                ivAlert = view.findViewById(R.id.alertImageView);

                // The shared list item layout has an image, a switch and an alert icon that preset
                // rows never use, so each holder hides them once.
                productImageView.setVisibility(View.GONE);
                infoSwitch.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);

                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo = (TextView) view.findViewById(R.id.infoTextView);

                container = view.findViewById(R.id.container);
            }
        }
    }


    /**
     * Sends the preset as a JSON string along with the unchanged indices.
     * TemperatureScheduleActivity uses it only when the target slot is not yet set in the program.
     */
    private void onClickPreset(int position)
    {
        selectedPreset = presetsList.get(position);
        Intent intent = new Intent(mThisActivity, TemperatureScheduleActivity.class);
        intent.putExtra("programIndex",programIndex);
        intent.putExtra("scheduleIndex",scheduleIndex);
        intent.putExtra("selectedPreset",selectedPreset.toString());
        startActivity(intent);
        // Replaces the default transition with the slide animations for the move to the edit
        // screen.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

}
