/*
 * Shows the pool's low and high chlorine-rate thresholds as two rows of a sectioned list and lets
 * the user edit either one in a numeric dialog. The rows and the dialog both read the values
 * through lowThreshold and highThreshold, which fall back to the preference defaults, so an unset
 * value is shown and edited as its default. A confirmed entry is paired with the other current
 * threshold and checked by areValidThresholds. A valid pair is written into the pool's preferences
 * and sent with the whole pool to the server, and a failed send puts the previous values back.
 * Every redraw goes through updateUI, which rebinds both rows.
 */
package fr.welmevio.connectedpool.activities;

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

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/**
 * Low and high thresholds of the pool's chlorine rate, in ppm. They are kept in the pool's
 * preferences, shown with their defaults until set, and sent to the server when changed. The low
 * threshold must stay below the high one.
 */
public class ChlorineRateThresholdsActivity extends WFBLActivity {

    /**
     * LOW and HIGH are both the row positions in ThresholdsSection and the selector passed to
     * onClickThreshold, so row 0 is always the low threshold and row 1 the high one.
     */
    private static final int LOW = 0;
    private static final int HIGH = 1;

    private ThresholdsRecyclerViewAdapter recyclerViewAdapter;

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

        // This check runs before any view wiring, so with no pool the adapter is never created,
        // and updateUI's null check then skips the list.
        if (connectedPool == null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.thresholds));

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ThresholdsRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rows are rebound on each resume, so they show the pool's current preferences every
        // time the screen comes back.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * A stored value takes priority. With no preferences object, or no stored low value, the
     * default constant is returned, so a null low threshold is shown and edited as
     * CHLORINERATE_LOW_THRESHOLD_PREFERENCE_DEFAULT.
     */
    double lowThreshold() {
        ConnectedPool.Preferences preferences = connectedPool.getPreferences();
        return preferences != null && preferences.getChlorineRateLowThreshold() != null
                ? preferences.getChlorineRateLowThreshold()
                : ConnectedPool.Preferences.CHLORINERATE_LOW_THRESHOLD_PREFERENCE_DEFAULT;
    }

    /**
     * Same fallback as lowThreshold, applied to the high threshold.
     */
    double highThreshold() {
        ConnectedPool.Preferences preferences = connectedPool.getPreferences();
        return preferences != null && preferences.getChlorineRateHighThreshold() != null
                ? preferences.getChlorineRateHighThreshold()
                : ConnectedPool.Preferences.CHLORINERATE_HIGH_THRESHOLD_PREFERENCE_DEFAULT;
    }

    /**
     * A pair of thresholds is valid when both are positive and the low one is below the high one.
     */
    static boolean areValidThresholds(double low, double high) {
        // The low threshold may be exactly zero, while the high one must be strictly above zero.
        // For example, (0, 2) passes, (2, 2) fails on low < high, and (1, 0) fails on high > 0.
        return low >= 0 && high > 0 && low < high;
    }

    /**
     * Opens a dialog for the threshold chosen by which, either LOW or HIGH, prefilled with its
     * stored or default value.
     */
    private void onClickThreshold(final int which) {
        View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = view.findViewById(R.id.editText);
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueEditText.setText(String.valueOf(which == LOW ? lowThreshold() : highThreshold()));
        // Puts the cursor after the prefilled number, so typing appends to it.
        valueEditText.setSelection(valueEditText.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(which == LOW ? R.string.lowThreshold : R.string.highThreshold);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            String value = valueEditText.getText().toString();
            // An empty field, or text that is not a number, closes the dialog with no change and
            // no message.
            if (value.isEmpty()) return;
            double newValue;
            try {
                newValue = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return;
            }
            // The edited value is paired with the other threshold as it currently stands. With low
            // 1.0 and high 3.0, entering 0.5 as the high gives (1.0, 0.5), which fails validation,
            // shows the error popup and saves nothing.
            double low = which == LOW ? newValue : lowThreshold();
            double high = which == HIGH ? newValue : highThreshold();
            if (!areValidThresholds(low, high)) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.invalidChlorineRateThresholds));
                return;
            }
            saveThresholds(low, high);
        });
        builder.setNegativeButton(R.string.annuler, null);
        // The buttons are recolored after show, because AlertDialog only hands out its buttons
        // once the dialog has been shown.
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Applies the pair to the pool before the request, so the request carries the new values. The
     * previous values, which may be null, are kept for the rollback.
     */
    private void saveThresholds(double low, double high) {
        // A pool without preferences gets an empty Preferences object, so both setters below have
        // a target.
        if (connectedPool.getPreferences() == null) {
            connectedPool.setPreferences(new ConnectedPool.Preferences());
        }
        final Double previousLow = connectedPool.getPreferences().getChlorineRateLowThreshold();
        final Double previousHigh = connectedPool.getPreferences().getChlorineRateHighThreshold();
        connectedPool.getPreferences().setChlorineRateLowThreshold(low);
        connectedPool.getPreferences().setChlorineRateHighThreshold(high);

        showBusy(true);
        // Sends the whole pool. On success the rows rebind with the new values. On failure both
        // thresholds go back to the saved previous values, where null brings back the default
        // display, and a connection-error popup appears.
        NetworkingPool.INSTANCE.updateConnectedPool(connectedPool, () -> {
            showBusy(false);
            updateUI();
        }, () -> {
            showBusy(false);
            connectedPool.getPreferences().setChlorineRateLowThreshold(previousLow);
            connectedPool.getPreferences().setChlorineRateHighThreshold(previousHigh);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            updateUI();
        });
    }

    private class ThresholdsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        ThresholdsRecyclerViewAdapter(ChlorineRateThresholdsActivity activity) {
            // A single card section holds both threshold rows.
            addSection("Thresholds", new ThresholdsSection(activity));
        }

        public void update() {
            // Rebinds every row, which rereads both thresholds from the pool.
            notifyDataSetChanged();
        }
    }

    static class ThresholdsSection extends Section {
        final ChlorineRateThresholdsActivity activity;

        ThresholdsSection(ChlorineRateThresholdsActivity activity) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
        }

        @Override
        public int getContentItemsTotal() {
            // Two rows, at positions LOW and HIGH.
            return 2;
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
            headerViewHolder.tvTitle.setText(activity.getString(R.string.chlorine));
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ThresholdViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ThresholdViewHolder itemHolder = (ThresholdViewHolder) holder;
            // The position doubles as the threshold selector. The double is joined to the ppm
            // string with a space, so 1.5 is shown as "1.5 " followed by that string.
            double value = position == LOW ? activity.lowThreshold() : activity.highThreshold();
            itemHolder.tvTitle.setText(position == LOW ? R.string.lowThreshold : R.string.highThreshold);
            itemHolder.tvInfo.setText(value + " " + activity.getString(R.string.ppm));
            // The listener captures the row position, which onClickThreshold reads as LOW or HIGH.
            itemHolder.itemView.setOnClickListener(v -> activity.onClickThreshold(position));
        }

        static class HeaderViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;

            HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        static class ThresholdViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final TextView tvInfo;

            ThresholdViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                ImageView ivProduct = view.findViewById(R.id.productImageView);
                ImageView ivAlert = view.findViewById(R.id.alertImageView);
                // The product and alert icons of the shared list-item layout are not used here, so
                // both are hidden.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
