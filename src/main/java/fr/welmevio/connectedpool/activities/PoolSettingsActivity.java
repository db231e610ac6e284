/*
 * Edits a pool's volume, installation type and electrolyser model in a sectioned list. Each
 * setting opens a dialog that writes into connectedPool and then calls onPoolChanged. When opened
 * with "fromInstallation", onCreate replaces connectedPool with a fresh pool and edits stay local.
 * A Create row, enabled once the volume is above zero, then sends the pool to the server, adds it
 * to the local list and hands over to goToNextFeatureStep with the remaining onboarding steps.
 * Otherwise each change sends the whole pool to the server straight away. In client-pool mode,
 * restorePreviousSelection puts the previous user and pool back, both after creation and when
 * leaving with back.
 */
package fr.welmevio.connectedpool.activities;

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
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/**
 * Characteristics of a pool: volume, installation type and electrolyser model.
 * With "fromInstallation", a new pool is filled in and created on the server, then the onboarding
 * goes on with the remaining feature steps. Otherwise the current pool is edited and each change
 * is sent at once.
 */
public class PoolSettingsActivity extends WFBLActivity {

    private RecyclerView recyclerView;
    private PoolSettingsRecyclerViewAdapter recyclerViewAdapter;

    // Installation mode: the pool is created, not edited
    boolean fromInstallation = false;
    /**
     * Remaining onboarding steps from the intent. This is null when the extra is absent, and
     * goToNextFeatureStep treats null like an empty list.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    // A pool created for a client: the previous user and pool come back once done
    private boolean configuringClientPool = false;
    /**
     * Key of the pool made current again when the client set-up ends. When it is null, the current
     * pool is left as it is.
     */
    private String previouslySelectedPool;
    /**
     * User id set back as the current user when the client set-up ends. It is restored even when
     * null.
     */
    private String previousCurrentUserId;

    // Customer data of the pool owner, as the server sent it
    private JSONObject waterairCustomerData;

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

        // The extras must be read before the adapter is built below, because its constructor
        // checks fromInstallation to decide whether to add the Create section.
        if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            configuringClientPool = getIntent().getBooleanExtra("configuringClientPool", false);
            previouslySelectedPool = getIntent().getStringExtra("previouslySelectedPool");
            previousCurrentUserId = getIntent().getStringExtra("previousCurrentUserId");
        }

        // A new pool is filled in here and only sent when the user creates it.
        if (fromInstallation) {
            // Replaces whichever pool the screen would otherwise edit, so the null check below
            // never finishes the screen in installation mode.
            connectedPool = new ConnectedPool();
        }

        // Editing needs a pool
        if (connectedPool == null) {
            // Outside installation mode, the screen closes when no pool is available.
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.pool_bassin));

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new PoolSettingsRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // The adapter is null when onCreate returned early, and redraws then do nothing.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    @Override
    public void onBackPressed() {
        // Leaving a client's pool set-up gives the previous user and pool back.
        restorePreviousSelection();
        super.onBackPressed();
    }

    public void setWaterairCustomerData(JSONObject waterairCustomerData) {
        this.waterairCustomerData = waterairCustomerData;
    }

    /**
     * An existing pool is saved at once; a new one only when it is created.
     */
    private void onPoolChanged() {
        // In installation mode the new value is only redrawn. This also rebinds the Create row,
        // which becomes tappable once a volume above zero is set.
        if (fromInstallation) {
            updateUI();
        } else {
            showBusy(true);
            // Both callbacks redraw the screen and hide the busy indicator. The failure callback
            // shows no message.
            NetworkingPool.INSTANCE.updateConnectedPool(connectedPool, new PoolSettingsSavedRunnable(this), new PoolSettingsSaveFailedRunnable(this));
        }
    }

    private void onClickVolume() {
        View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = view.findViewById(R.id.editText);
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Zero or less means no volume yet, so the field starts empty instead of showing 0.0.
        if (connectedPool.getVolume() > 0) {
            valueEditText.setText(String.valueOf(connectedPool.getVolume()));
            valueEditText.setSelection(valueEditText.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(R.string.poolVolume);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // The text is parsed as a float, so "42.5" becomes 42.5, and the result is saved
            // through onPoolChanged.
            connectedPool.setVolume(Float.parseFloat(valueEditText.getText().toString()));
            onPoolChanged();
        });
        builder.setNegativeButton(R.string.annuler, null);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        // The volume is accepted from 1 to 150 m³ only.
        ValueTextWatcher valueTextWatcher = new ValueTextWatcher(this, dialog, valueEditText);
        valueEditText.addTextChangedListener(valueTextWatcher);
        // Run once by hand on the current text, so the watcher's check covers the prefilled value
        // and not only later edits.
        valueTextWatcher.afterTextChanged(valueEditText.getText());
    }

    private void onClickInstallationType() {
        // Only Indoor and Outdoor are offered, in that order, each labeled with its toString.
        final ConnectedPool.InstallationType[] types = {ConnectedPool.InstallationType.Indoor, ConnectedPool.InstallationType.Outdoor};
        String[] labels = new String[types.length];
        int checked = -1;
        for (int i = 0; i < types.length; i++) {
            labels[i] = types[i].toString();
            // checked stays -1 when the pool's type is neither of the two, so no item is
            // preselected.
            if (types[i] == connectedPool.getInstallationType()) checked = i;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(R.string.installation);
        builder.setSingleChoiceItems(labels, checked, (dialog, which) -> {
            // The dialog closes as soon as an item is chosen, so one tap both selects and saves.
            dialog.dismiss();
            connectedPool.setInstallationType(types[which]);
            onPoolChanged();
        });
        builder.show();
    }

    private void onClickElectrolyserModel() {
        // Every electrolyser model is listed in declaration order, and which indexes into this
        // same array.
        final ConnectedPool.ElectrolyserModel[] models = ConnectedPool.ElectrolyserModel.values();
        String[] labels = new String[models.length];
        int checked = -1;
        for (int i = 0; i < models.length; i++) {
            labels[i] = models[i].toString();
            if (models[i] == connectedPool.getElectrolyserModel()) checked = i;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(R.string.electrolyserModel);
        builder.setSingleChoiceItems(labels, checked, (dialog, which) -> {
            dialog.dismiss();
            connectedPool.setElectrolyserModel(models[which]);
            onPoolChanged();
        });
        builder.show();
    }

    /**
     * Creates the new pool on the server; once done it becomes the current pool and the
     * onboarding goes on.
     */
    private void onClickCreate() {
        showBusy(true);
        // On success the pool joins the local list. The user's own pool also becomes current,
        // while a client pool leaves the current pool alone and restorePreviousSelection switches
        // back to the saved user and pool. On failure only a connection-error popup appears, and
        // the Create row can be tapped again.
        NetworkingPool.INSTANCE.addConnectedPoolToUser(connectedPool, () -> {
            showBusy(false);
            DataManager.getInstance().addConnectedPoolToList(connectedPool);
            if (!configuringClientPool) {
                App.getInstance().setCurrentConnectedPool(connectedPool);
            }
            restorePreviousSelection();
            goToNextFeatureStep();
        }, () -> {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
        });
    }

    /**
     * Has no effect outside client-pool mode, so the calls from onBackPressed and onClickCreate
     * change nothing for an ordinary set-up.
     */
    private void restorePreviousSelection() {
        if (configuringClientPool) {
            App.getInstance().setCurrentUserId(previousCurrentUserId);
            if (previouslySelectedPool != null) {
                // Looks the saved pool up by its key in DataManager's list.
                App.getInstance().setCurrentConnectedPool(DataManager.getInstance().getConnectedPool(previouslySelectedPool));
            }
        }
    }

    /**
     * The pool step is done: the onboarding resumes with the steps after it, or the main screen
     * opens when there are none.
     */
    private void goToNextFeatureStep() {
        // Drops the pool step only when it comes first. For example, [pool, X] becomes [X], while
        // [X, pool] is left unchanged.
        if (featureSteps != null && !featureSteps.isEmpty() && featureSteps.get(0) == ConnectedGardenOnboardingActivity.FeatureStep.pool) {
            featureSteps.remove(0);
        }
        Intent intent;
        // A remaining list [X] reopens the onboarding with [X]. An empty or null list instead
        // opens the main screen with a cleared task, so back cannot return into the set-up.
        if (!configuringClientPool && featureSteps != null && !featureSteps.isEmpty()) {
            intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
            intent.putExtra("fromInstallation", true);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
        } else if (configuringClientPool) {
            finish();
            return;
        } else {
            intent = App.getMainViewIntent(mThisActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // The slide animation only runs after the onboarding or main-screen launch.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    private class PoolSettingsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        PoolSettingsRecyclerViewAdapter(PoolSettingsActivity activity) {
            // getString here is the activity's method, because this adapter is an inner class.
            addSection("Characteristics", new CharacteristicsSection(activity, getString(R.string.pool_bassin)));
            // The create button only exists for a new pool.
            if (activity.fromInstallation) {
                addSection("Create", new CreateSection(activity));
            }
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    static class CharacteristicsSection extends Section {
        /**
         * Row positions. getContentItemsTotal must stay equal to their count.
         */
        private static final int VOLUME = 0;
        private static final int INSTALLATION_TYPE = 1;
        private static final int ELECTROLYSER_MODEL = 2;

        final PoolSettingsActivity activity;
        final String title;

        CharacteristicsSection(PoolSettingsActivity activity, String title) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return 3;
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
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new SettingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingViewHolder itemHolder = (SettingViewHolder) holder;
            ConnectedPool pool = activity.connectedPool;
            switch (position) {
                case VOLUME:
                    // A volume of 12.5 is shown as "12.5 " followed by the compact cubic-metre
                    // string, formatted through %s.
                    itemHolder.tvTitle.setText(R.string.poolVolume);
                    // Zero or less is an undefined volume.
                    itemHolder.tvInfo.setText(pool.getVolume() > 0
                            ? String.format("%s %s", pool.getVolume(), activity.getString(R.string.compactCubicMeter))
                            : activity.getString(R.string.undefined));
                    itemHolder.itemView.setOnClickListener(v -> activity.onClickVolume());
                    break;
                case INSTALLATION_TYPE:
                    itemHolder.tvTitle.setText(R.string.installation);
                    // Shown with toString, as in the dialog labels, so the row and the dialog list
                    // read the same.
                    itemHolder.tvInfo.setText(pool.getInstallationType().toString());
                    itemHolder.itemView.setOnClickListener(v -> activity.onClickInstallationType());
                    break;
                case ELECTROLYSER_MODEL:
                    itemHolder.tvTitle.setText(R.string.electrolyserModel);
                    itemHolder.tvInfo.setText(pool.getElectrolyserModel().toString());
                    itemHolder.itemView.setOnClickListener(v -> activity.onClickElectrolyserModel());
                    break;
            }
        }

        static class HeaderViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;

            HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        static class SettingViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final TextView tvInfo;

            SettingViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                ImageView ivProduct = view.findViewById(R.id.productImageView);
                ImageView ivAlert = view.findViewById(R.id.alertImageView);
                // CreateSection reuses this holder with the home_listitem layout, so each icon is
                // hidden only when the layout contains it.
                if (ivProduct != null) ivProduct.setVisibility(View.GONE);
                if (ivAlert != null) ivAlert.setVisibility(View.GONE);
            }
        }
    }

    static class CreateSection extends Section {
        final PoolSettingsActivity activity;

        CreateSection(PoolSettingsActivity activity) {
            // A single-row section on the home_listitem layout, added only in installation mode.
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
            return new CharacteristicsSection.SettingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            CharacteristicsSection.SettingViewHolder itemHolder = (CharacteristicsSection.SettingViewHolder) holder;
            // Only the title is set. tvInfo is left untouched in this layout.
            itemHolder.tvTitle.setText(R.string.creer);
            // The pool is created once its volume is known.
            boolean ready = activity.connectedPool.getVolume() > 0;
            // With a volume of zero or less, the row is dimmed to half opacity and loses its
            // listener. A tap then does nothing until a volume is saved and updateUI rebinds the
            // row.
            itemHolder.itemView.setAlpha(ready ? 1f : 0.5f);
            itemHolder.itemView.setOnClickListener(ready ? v -> activity.onClickCreate() : null);
        }
    }
}
