/*
 * Shows one switch for the smart energy flag of the pool's two-wire power monitoring controller
 * and sends each user change to the server. onCreate binds the controller to the inherited device
 * field, and the adapter's single section reads the flag through usesSmartEnergy on each bind. A
 * toggle calls setUsesSmartEnergy, which writes the flag into the cached output JSON at once and
 * then asks the networking module to update the module. On failure the previous value is put back,
 * the cache is saved and an error popup shows. Both outcomes call updateUI, which rebinds the
 * switch from the cache.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

/**
 * Smart energy of the pool's two-wire power monitoring controller: on or off. The setting is the
 * "usesSmartEnergy" flag of the controller's first output, sent to the server when changed.
 */
public class SmartEnergyActivity extends WFBLActivity {

    /**
     * Created in onCreate, and still null if the activity finished early for lack of a controller,
     * which is why updateUI checks it before rebinding.
     */
    private SmartEnergyRecyclerViewAdapter recyclerViewAdapter;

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

        // The pool comes from the "connectedPool" extra, read by BaseActivity.
        if (connectedPool == null || connectedPool.getTwoWirePowerMonitoringController() == null) {
            finish();
            return;
        }
        // usesSmartEnergy and setUsesSmartEnergy look this device up in the DataManager cache, so
        // it must be set before the adapter first binds.
        device = connectedPool.getTwoWirePowerMonitoringController();

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.smartEnergy));

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new SmartEnergyRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on resume refreshes the switch from the cached flag.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * A missing output JSON or flag reads as off.
     */
    boolean usesSmartEnergy() {
        // Only the first output of the cached device is consulted.
        JSONObject ipxDataJSON = DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON();
        return ipxDataJSON != null && ipxDataJSON.optBoolean("usesSmartEnergy", false);
    }

    /**
     * The other keys of the output JSON are kept.
     */
    private void setUsesSmartEnergy(boolean usesSmartEnergy) {
        // The old value is captured before the write so the failure callback can restore it; read
        // after the put, it would already be the new value.
        final boolean previousUsesSmartEnergy = usesSmartEnergy();
        JSONObject ipxDataJSON = DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON();
        // With no JSON yet, a new object holding only the flag is built and set on the output
        // below.
        if (ipxDataJSON == null) ipxDataJSON = new JSONObject();
        try {
            ipxDataJSON.put("usesSmartEnergy", usesSmartEnergy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Setting it back makes a freshly built object replace the null one; the cache now holds
        // the new value before the server has answered.
        DataManager.getInstance().getDeviceCache(device).outputs.get(0).setIpxDataJSON(ipxDataJSON);

        showBusy(true);
        // Sends the whole device cache; the first callback runs on success, the second on failure.
        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), () -> {
            showBusy(false);
            updateUI();
        }, () -> {
            try {
                // Restores the previous flag in the cached output JSON, which the earlier step
                // ensured exists.
                DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON().put("usesSmartEnergy", previousUsesSmartEnergy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Persists the rolled-back cache; the success path does no save of its own here.
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            // The user's tap already flipped the switch, so rebinding moves it back to the
            // restored value.
            updateUI();
        });
    }

    private class SmartEnergyRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        SmartEnergyRecyclerViewAdapter(SmartEnergyActivity activity) {
            addSection("SmartEnergy", new SmartEnergySection(activity));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    static class SmartEnergySection extends Section {
        final SmartEnergyActivity activity;

        SmartEnergySection(SmartEnergyActivity activity) {
            super(R.layout.switch_listitem);
            this.activity = activity;
        }

        @Override
        public int getContentItemsTotal() {
            // A single row: the smart energy switch.
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new SwitchViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;
            switchViewHolder.tvTitle.setText(R.string.smartEnergy);
            // The listener is cleared before the state is set, so binding sends nothing.
            switchViewHolder.infoSwitch.setOnCheckedChangeListener(null);
            switchViewHolder.infoSwitch.setChecked(activity.usesSmartEnergy());
            // Reattached after setChecked, so only user toggles reach setUsesSmartEnergy, and the
            // rebind after the network answer cannot send again.
            switchViewHolder.infoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> activity.setUsesSmartEnergy(isChecked));
        }

        static class SwitchViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final Switch infoSwitch;

            SwitchViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                infoSwitch = itemView.findViewById(R.id.infoSwitch);
                ImageView ivProduct = itemView.findViewById(R.id.productImageView);
                ImageView ivAlert = itemView.findViewById(R.id.alertImageView);
                // The shared switch row layout also holds product and alert images, which this
                // screen hides.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
