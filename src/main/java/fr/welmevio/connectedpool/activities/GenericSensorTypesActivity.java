/*
 * Shows the sensor types the connected device supports as one card-style list, and opens the
 * preset list for the type the user taps. onCreate reads the types from device once into
 * availableTypes, then builds the toolbar and a sectioned adapter holding one CenteredSection.
 * That section reads availableTypes through its activity reference each time the RecyclerView asks
 * for a count or a row. onResume runs updateUI, which only tells the adapter to redraw. A tap
 * calls onClickType, which passes the type's integer value to GenericSensorsListActivity under an
 * extra key that activity reads back.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.models.Input;

import java.util.ArrayList;

public class GenericSensorTypesActivity extends WFBLActivity
{
    public static final int GENERIC_SENSOR_TYPES_ACTIVITY = 4330;


    private RecyclerView recyclerView;
    private GenericSensorTypesRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Filled once in onCreate and read by CenteredSection for the row count, each row's label and
     * its click target, so the list order is the order the rows appear in.
     */
    private ArrayList<Input.SensorType> availableTypes;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_sensor_types_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }



        // Must run before the adapter is attached, because the section's row count reads this
        // list; it is not reloaded later, so updateUI only redraws the same types.
        availableTypes = device.getSupportedSensorTypes();

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.sensorType));

        // The toolbar arrow and the system back key both end in onBackPressed, so navigating up
        // behaves like going back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });





        recyclerView = findViewById(R.id.recyclerView);



        // The adapter's constructor adds its section at once, so the list can render as soon as it
        // is attached.
        recyclerViewAdapter = new GenericSensorTypesRecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);


        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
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


        // Only a redraw: the row count and labels are read again from availableTypes, which still
        // holds what onCreate loaded.
        recyclerViewAdapter.update();
    }



    /**
     * Sends the chosen type to the preset list screen as its integer value. The key string must
     * match the one GenericSensorsListActivity reads with getIntExtra, which falls back to 0 when
     * the key is absent. The slide animation is applied right after startActivity.
     */
    private void onClickType(Input.SensorType type)
    {
        Intent intent = new Intent(mThisActivity, GenericSensorsListActivity.class);
        intent.putExtra("fr.welmevio.connectedpool.type", type.getIntValue());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    private class GenericSensorTypesRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public  GenericSensorTypesRecyclerViewAdapter()
        {
            // One section under the key "0" with index 0; the section's switch statements only
            // handle index 0.
            addSection(String.valueOf(0), new CenteredSection((GenericSensorTypesActivity) mThisActivity, getString(R.string.pleaseSelectASensorType), 0));
        }


        public void update()
        {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Static, so it reaches the activity's private list and click handler through the stored
     * activity reference rather than through an outer instance.
     */
    static class CenteredSection extends Section
    {
        GenericSensorTypesActivity activity;
        String title;
        int index;


        public CenteredSection(GenericSensorTypesActivity activity, String title, int index)
        {
            //call constructor with layout resources for this Section header, footer and items
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }



        /**
         * For index 0 the count equals the number of supported types, so three types give three
         * rows and an empty list gives a section with no items.
         */
        @Override
        public int getContentItemsTotal() {

            int nb = 0;

            switch (index)
            {
                case 0:
                nb = activity.availableTypes.size();
                break;
            }

            return nb;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            //return the class witch holds references to your item view components


            return new CenteredViewHolder(view);
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            //bind your view here



            CenteredViewHolder centeredViewHolder = (CenteredViewHolder) viewHolder;

            switch (index)
            {
                case 0:
                // The row label comes from the type's toString, and position maps one-to-one onto
                // availableTypes.
                centeredViewHolder.tvTitle.setText(activity.availableTypes.get(position).toString());
                centeredViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is read again at click time with the bound position, so the
                        // type passed on is whatever sits at that index when the row is tapped.
                        activity.onClickType(activity.availableTypes.get(position));
                    }
                });
                break;
            }

        }


        @Override
        public int getItemViewTypeForPosition(int sectionPositionIndex) {
            int type = 0;

            switch (index)
            {
                case 0:
                type = 0;
                break;
            }

            return type;
        }



        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            //return the class witch holds references to your header view components
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            //bind your header view here
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }


        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            //return the class witch holds references to your footer view components

            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            //bind your footer view here
            FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;

        }


        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                // The footer text is set to black here; onBindFooterViewHolder sets no text.
                tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

            }
        }


        class CenteredViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CenteredViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);


                // The shared item layout has an icon, an alert icon and an info line; this screen
                // shows only the title, so the other three are hidden once when the holder is
                // created.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }
}
