/*
 * Asks the user whether to do their regular water treatment today, offering Yes and No as a
 * two-item list under a toolbar with a back arrow. Tapping either item calls handleAnwerClick with
 * its position, which posts the pool's remote identifier and the answer through NetworkingPool. On
 * success a check popup appears and its callback finishes the activity; on failure the busy state
 * is cleared and a no-internet popup appears. updateUI runs on each resume and fills the heading
 * with the pool's treatment type when connectedPool is set.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChlorineTreatmentActivity extends WFBLActivity {
    private LottieAnimationView imageView;
    private AutofitTextView titleTextView;
    private RecyclerView recyclerView;
    private Button button;
    private CurvesView curvesView;
    private ChlorineTreatmentRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chlorine_treatment_activity);

        titleTextView= findViewById(R.id.titleTextView);
        imageView= findViewById(R.id.imageView);
        button= findViewById(R.id.button);
        recyclerView= findViewById(R.id.recyclerView);
        // mThisActivity is cast to this class, so it must be this activity; the adapter passes it
        // to the section for click callbacks.
        recyclerViewAdapter = new ChlorineTreatmentRecyclerViewAdapter((ChlorineTreatmentActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // The layout's standalone button and animation are hidden; the answers are the list's
        // buttons instead.
        button.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (fr.welmevio.connectedpool.custom_views.CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(fr.welmevio.connectedpool.custom_views.CurvesView.CurvesType.toolbar_blue_reversed);

        // Provisional heading; updateUI replaces it with the treatment-type text when
        // connectedPool is set.
        mEnteteTextView= (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.waterTreatment));

        // Pour activer back on toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if (connectedPool != null) {
            mEnteteTextView.setText(getString(R.string.yourXTreatment, connectedPool.getWaterTreatmentType().toString()));
        }
        titleTextView.setText(getString(R.string.doYouWantToDoYourRegularTreatmentToday));
        recyclerViewAdapter.update();
    }

    /**
     * Answer 0 sends "yes" and 1 sends "no". These codes are the list positions from
     * AnswersSection, so the two switches must stay in the same order. Any other value sends the
     * pool without an answer, and nothing is sent when connectedPool is null.
     */
    public void handleAnwerClick(int answer) {
        if (connectedPool == null) {
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("pool", connectedPool.getRemoteIdentifier());
            switch (answer) {
                case 0:
                    postData.put("answer", "yes");
                    break;
                case 1:
                    postData.put("answer", "no");
                    break;
            }
        } catch (JSONException e) {}

        // The success path does not clear the busy state; it finishes the activity from the
        // popup's callback instead.
        showBusy(true);
        NetworkingPool.INSTANCE.reinitChlorineRegularTreatment(postData, new Runnable() {
            @Override
            public void run() {
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Holds a single section, keyed "1", for the two answers; update only redraws it, since the
     * items are fixed.
     */
    private class ChlorineTreatmentRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        ChlorineTreatmentActivity activity;
        public ChlorineTreatmentRecyclerViewAdapter(ChlorineTreatmentActivity activity) {
            this.activity= activity;
            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    static class AnswersSection extends Section {
        ChlorineTreatmentActivity activity;
        int index;

        public AnswersSection(ChlorineTreatmentActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity= activity;
            this.index= index;
        }

        /**
         * Fixed at two items: position 0 is Yes and position 1 is No.
         */
        @Override
        public int getContentItemsTotal() {
            return 2;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersSection.AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            AnswersViewHolder vh = (AnswersViewHolder) holder;

            switch (position) {
                case 0:
                    vh.tvTitle.setText(R.string.yes);
                    break;
                case 1:
                    vh.tvTitle.setText(R.string.no);
                    break;
            }

            // The bound position is passed straight through as the answer code.
            vh.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        /**
         * Single view type; every item uses step_by_step_button_listitem.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            /**
             * The clickable view is the view with id button inside the item layout.
             */
            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }
}
