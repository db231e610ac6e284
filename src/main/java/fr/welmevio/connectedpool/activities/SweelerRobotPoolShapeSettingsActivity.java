/*
 * Shows the robot's pool shape, floor shape and dimensions as a card-style list and edits them
 * through dialogs, keeping the working values in one local SweelerRobotData that onResume refills
 * from the device cache. A row tap goes to onClickRow, which opens a single-choice or number
 * dialog. Its callback writes straight into the local pool characteristics, then calls
 * updateRemote, which re-encodes the whole object into the cache, sends it and refreshes the list.
 * Which rows exist depends on the shape through rowsForShape, which both the row count and the row
 * binding call, so the two always agree.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;

/**
 * Shape of the pool the robot cleans: shape, floor shape and dimensions (length and width, or
 * diameter for a circular pool). The settings are kept with the robot's other settings in the
 * first output of the cached device and sent to the server. In installation the set-up then goes
 * on to StartSetupActivity.
 */
public class SweelerRobotPoolShapeSettingsActivity extends WFBLActivity {

    /**
     * Row identifiers, not list positions: rowsForShape returns an array of them, and a list
     * position is used as an index into that array. With a circular pool the array is {0, 1, 4},
     * so position 2 is DIAMETER.
     */
    private static final int SHAPE = 0;
    private static final int FLOOR_SHAPE = 1;
    private static final int LENGTH = 2;
    private static final int WIDTH = 3;
    private static final int DIAMETER = 4;

    private RecyclerView recyclerView;
    private PoolShapeRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Read in onCreate before the adapter is built, because the adapter checks it only once, in
     * its constructor, to decide whether a Next section exists.
     */
    private boolean fromInstallation = false;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private String deviceSerialNumber;

    /**
     * The single working copy of the robot settings. onResume decodes into it, each dialog
     * callback changes its poolCharacteristics, and updateRemote encodes all of it back. If the
     * cache holds no data, it keeps the values it already has.
     */
    private final SweelerRobotData localSweelerRobotData = new SweelerRobotData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.controller_setup_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        CurvesView curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Saved state wins over the intent, so a recreated screen keeps the device, the
        // installation flag and the feature steps it was opened with.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }
        // Without a serial number, the robot of the calling screen.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }
        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.robotPoolShape));

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.recyclerView);
        // Built only after fromInstallation is known, since the adapter's constructor reads that
        // flag.
        recyclerViewAdapter = new PoolShapeRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The serial number is taken from the resolved device, not from the field, so a screen
        // opened without one still reopens on the same device.
        outState.putString("deviceSerialNumber", device.manufacturerData.getSN());
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings are read from the first output of the cached device.
        JSONObject ipxDataJSON = DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON();
        // Absent data is skipped rather than decoded, and the list is refreshed either way.
        if (ipxDataJSON != null) {
            localSweelerRobotData.jsonDecode(ipxDataJSON);
        }
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // The adapter is created in onCreate, so this guard keeps a call made before then from
        // failing.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * The rows shown for the current shape: dimensions by length and width, by diameter for a
     * circular pool, none for another shape.
     */
    static int[] rowsForShape(SweelerRobotData.PoolCharacteristics.Shape shape) {
        // An unset shape is treated like other, giving two rows. Circular gives three rows, and
        // any other value gives four, for example getContentItemsTotal returns 4 for a
        // non-circular, non-other shape.
        if (shape == null || shape == SweelerRobotData.PoolCharacteristics.Shape.other) {
            return new int[]{SHAPE, FLOOR_SHAPE};
        } else if (shape == SweelerRobotData.PoolCharacteristics.Shape.circular) {
            return new int[]{SHAPE, FLOOR_SHAPE, DIAMETER};
        } else {
            return new int[]{SHAPE, FLOOR_SHAPE, LENGTH, WIDTH};
        }
    }

    /**
     * Settings are stored in the cached first output, then sent to the server.
     */
    private void updateRemote() {
        // A new object is built from the whole local state and replaces the cached output's data
        // before the request. So the cache holds the edit even if the server call then fails.
        JSONObject ipxDataJSON = new JSONObject();
        localSweelerRobotData.jsonEncode(ipxDataJSON);
        DataManager.getInstance().getDeviceCache(device).outputs.get(0).setIpxDataJSON(ipxDataJSON);

        // Success sets RESULT_OK for the caller and refreshes the list. Failure only clears the
        // busy state and refreshes, and the cached value is not rolled back.
        showBusy(true);
        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), () -> {
            showBusy(false);
            setResult(Activity.RESULT_OK);
            updateUI();
        }, () -> {
            showBusy(false);
            updateUI();
        });
    }

    private void onClickRow(int row) {
        // The dialog callbacks below write through this reference, so they change the same object
        // that updateRemote encodes.
        final SweelerRobotData.PoolCharacteristics poolCharacteristics = localSweelerRobotData.poolCharacteristics;
        switch (row) {
            case SHAPE: {
                final SweelerRobotData.PoolCharacteristics.Shape[] shapes = SweelerRobotData.PoolCharacteristics.Shape.values();
                String[] labels = new String[shapes.length];
                for (int i = 0; i < shapes.length; i++) labels[i] = shapes[i].toString();
                // Labels are the enum's toString values in values() order, so an ordinal is also a
                // list index. -1 checks no item when the shape is unset.
                showChoice(R.string.robotPoolShape, labels, poolCharacteristics.shape == null ? -1 : poolCharacteristics.shape.ordinal(), which -> {
                    // After a shape change, updateRemote refreshes the list and the row set
                    // follows the new shape. Going from circular to other drops the diameter row,
                    // but the stored diameter stays in the data.
                    poolCharacteristics.shape = shapes[which];
                    updateRemote();
                });
                break;
            }
            case FLOOR_SHAPE: {
                final SweelerRobotData.PoolCharacteristics.FloorShape[] floorShapes = SweelerRobotData.PoolCharacteristics.FloorShape.values();
                String[] labels = new String[floorShapes.length];
                for (int i = 0; i < floorShapes.length; i++) labels[i] = floorShapes[i].toString();
                showChoice(R.string.robotFloorShape, labels, poolCharacteristics.floorShape == null ? -1 : poolCharacteristics.floorShape.ordinal(), which -> {
                    poolCharacteristics.floorShape = floorShapes[which];
                    updateRemote();
                });
                break;
            }
            case LENGTH:
                // The setter runs only after the typed text parses. A failed parse neither stores
                // nor sends anything.
                showDimension(R.string.poolLength, poolCharacteristics.length, value -> poolCharacteristics.length = value);
                break;
            case WIDTH:
                showDimension(R.string.poolWidth, poolCharacteristics.width, value -> poolCharacteristics.width = value);
                break;
            case DIAMETER:
                showDimension(R.string.poolDiameter, poolCharacteristics.diameter, value -> poolCharacteristics.diameter = value);
                break;
        }
    }

    private interface IndexListener {
        void onIndex(int which);
    }

    private interface DimensionListener {
        void onDimension(double value);
    }

    /**
     * There is no OK button: tapping an item dismisses the dialog and applies the choice at once.
     */
    private void showChoice(int title, String[] labels, int checked, IndexListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(title);
        builder.setSingleChoiceItems(labels, checked, (dialog, which) -> {
            dialog.dismiss();
            listener.onIndex(which);
        });
        builder.show();
    }

    private void showDimension(int title, double currentValue, DimensionListener listener) {
        View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = view.findViewById(R.id.editText);
        // Decimal digits without the signed flag, so the keyboard does not normally offer a minus
        // sign.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // -1 is an unset dimension.
        if (currentValue >= 0) {
            valueEditText.setText(String.valueOf(currentValue));
            valueEditText.setSelection(valueEditText.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Commas become points, so "2,5" parses as 2.5. Empty text sends nothing. Text such as
            // "1.2.3" throws before the setter runs, so nothing is stored or sent.
            String value = valueEditText.getText().toString().replace(',', '.');
            if (!value.isEmpty()) {
                try {
                    listener.onDimension(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    return;
                }
                updateRemote();
            }
        });
        builder.setNegativeButton(R.string.annuler, null);
        // The buttons can only be fetched once show has created them, so they are coloured after
        // it.
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void endSetup() {
        // Only reached from the Next row, which exists only in installation, so fromInstallation
        // is always passed as true. finish removes this screen from the back stack.
        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
        intent.putExtra("fromInstallation", true);
        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
        intent.putExtra("featureSteps", featureSteps);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * A negative value counts as unset and shows the undefined label. 8.0 becomes "8.0" followed
     * by a space and the compact meter string.
     */
    private String dimensionText(double value) {
        return value >= 0 ? value + " " + getString(R.string.compactMeter) : getString(R.string.undefined);
    }

    private class PoolShapeRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        PoolShapeRecyclerViewAdapter(SweelerRobotPoolShapeSettingsActivity activity) {
            // Sections are shown in the order they are added: the settings first, then Next in
            // installation.
            addSection("PoolShape", new PoolShapeSection(activity));
            // In installation a Next row ends the step.
            if (activity.fromInstallation) {
                addSection("Next", new NextSection(activity));
            }
        }

        public void update() {
            // A full refresh is needed because a shape change can change the number of rows, not
            // only their text.
            notifyDataSetChanged();
        }
    }

    static class PoolShapeSection extends Section {
        final SweelerRobotPoolShapeSettingsActivity activity;

        PoolShapeSection(SweelerRobotPoolShapeSettingsActivity activity) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
        }

        @Override
        public int getContentItemsTotal() {
            // The same function as in onBindItemViewHolder, so positions and the row count match.
            return rowsForShape(activity.localSweelerRobotData.poolCharacteristics.shape).length;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(activity.getString(R.string.robotPoolShape));
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new RowViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            RowViewHolder itemHolder = (RowViewHolder) holder;
            SweelerRobotData.PoolCharacteristics poolCharacteristics = activity.localSweelerRobotData.poolCharacteristics;
            // Maps the position to a row identifier. For a rectangular-type shape, position 3 is
            // WIDTH.
            final int row = rowsForShape(poolCharacteristics.shape)[position];
            switch (row) {
                case SHAPE:
                    itemHolder.tvTitle.setText(R.string.robotPoolShape);
                    itemHolder.tvInfo.setText(poolCharacteristics.shape == null ? activity.getString(R.string.undefined) : poolCharacteristics.shape.toString());
                    break;
                case FLOOR_SHAPE:
                    itemHolder.tvTitle.setText(R.string.robotFloorShape);
                    itemHolder.tvInfo.setText(poolCharacteristics.floorShape == null ? activity.getString(R.string.undefined) : poolCharacteristics.floorShape.toString());
                    break;
                case LENGTH:
                    itemHolder.tvTitle.setText(R.string.poolLength);
                    itemHolder.tvInfo.setText(activity.dimensionText(poolCharacteristics.length));
                    break;
                case WIDTH:
                    itemHolder.tvTitle.setText(R.string.poolWidth);
                    itemHolder.tvInfo.setText(activity.dimensionText(poolCharacteristics.width));
                    break;
                case DIAMETER:
                    itemHolder.tvTitle.setText(R.string.poolDiameter);
                    itemHolder.tvInfo.setText(activity.dimensionText(poolCharacteristics.diameter));
                    break;
            }
            // Set again on every bind because holders are reused. The lambda captures the row for
            // this position.
            itemHolder.itemView.setOnClickListener(v -> activity.onClickRow(row));
        }

        static class HeaderViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;

            HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        static class RowViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final TextView tvInfo;

            RowViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                // The shared list-item layout also has product and alert images, which these rows
                // hide.
                ImageView ivProduct = view.findViewById(R.id.productImageView);
                ImageView ivAlert = view.findViewById(R.id.alertImageView);
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    static class NextSection extends Section {
        final SweelerRobotPoolShapeSettingsActivity activity;

        NextSection(SweelerRobotPoolShapeSettingsActivity activity) {
            // Built with an item layout only, so this section has no header.
            super(R.layout.home_listitem);
            this.activity = activity;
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
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new NextViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            NextViewHolder itemHolder = (NextViewHolder) holder;
            itemHolder.tvTitle.setText(R.string.next);
            // Leads to StartSetupActivity and closes this screen.
            itemHolder.itemView.setOnClickListener(v -> activity.endSetup());
        }

        static class NextViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;

            NextViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.titleTextView);
            }
        }
    }
}
