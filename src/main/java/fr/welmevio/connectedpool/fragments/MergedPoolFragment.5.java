package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.LightActivity;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

/**
 * Shows commands, indicator and sensor sections and a single OPilot row in one sectioned list.
 * Each section is found again by a string key, so the constructor and update() must build the same
 * keys.
 */
public class MergedPoolFragment extends WFBLFragment {

    public RelativeLayout holder;
    private SectionedRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Always holds exactly one row. Tapping it opens LightActivity for a lighting product of the
     * pool, and only when the pool has at least one.
     */
    static class OPilotSection extends Section {

        MergedPoolFragment fragment;
        String title;
        int index;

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
                // The footer text is fixed here, so binding the footer has nothing left to do.
                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);

            }
        }

        class OPiloteViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public OPiloteViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                container = (LinearLayout) view.findViewById(R.id.container);

                Drawable action = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                // mutate() keeps the grey filter on this row's copy of the arrow instead of
                // tinting every drawable loaded from the same resource.
                action.mutate();
                action.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(action);

                // The OPilot row shows only its title and arrow, with no product image or status
                // line.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);


            }
        }

        public OPilotSection(MergedPoolFragment fragment, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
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
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewTypeId) {
            OPiloteViewHolder oPiloteViewHolder = new OPiloteViewHolder(view);
            // The title is set once here because every OPilot row reads the same.
            oPiloteViewHolder.tvTitle.setText(R.string.oPilot);
            return oPiloteViewHolder;
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            OPiloteViewHolder viewHolder = (OPiloteViewHolder) holder;

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-empty lighting list makes the get(0) calls below safe.
                    if (fragment.connectedPool.getLightingProducts().size() > 0) {

                        Intent intent = new Intent(fragment.getContext(), LightActivity.class);

                        Product deviceToCommunicate = null;
                        if (fragment.device != null) {
                            // An LR pool extender device routes the light screen through the
                            // pool's extender rather than the first lighting product.
                            if (fragment.device.isLRPoolExtender()) {
                                deviceToCommunicate = fragment.connectedPool.getPoolExtender();
                            } else {
                                deviceToCommunicate = fragment.connectedPool.getLightingProducts().get(0);
                            }
                        } else {
                            deviceToCommunicate = fragment.connectedPool.getLightingProducts().get(0);
                        }
                        // A LoRa child under a gateway borrows the gateway's serial as its parent
                        // and copies the gateway's net and web-server flags. It is marked online
                        // only when the gateway is.
                        if (fragment.connectedPool.getGateway() != null && deviceToCommunicate.isLoRaChild()) {
                            deviceToCommunicate.generalData.setParentSN(fragment.connectedPool.getGateway().manufacturerData.getSN());
                            deviceToCommunicate.communicationData.setByNet(fragment.connectedPool.getGateway().communicationData.isByNet());
                            deviceToCommunicate.communicationData.setByWebSrv(fragment.connectedPool.getGateway().communicationData.isByWebSrv());

                            deviceToCommunicate.communicationData.setByParent(true);

                            if(fragment.connectedPool.getGateway().communicationData.isOnline()) {
                                deviceToCommunicate.communicationData.setOnline();
                            }
                        } else {
                            deviceToCommunicate.communicationData.setByParent(false);
                        }

                        // A known Bluetooth device overrides the gateway route: direct link, not
                        // through the parent.
                        if (deviceToCommunicate.communicationData.isByBluetooth()) {
                            if (deviceToCommunicate.communicationData.getBluetoothDevice() != null) {
                                deviceToCommunicate.communicationData.setOnline();
                                deviceToCommunicate.communicationData.setByParent(false);
                            }
                        }
                        // This runs last, so isAccessible() sees the flags set above, and its
                        // result replaces any earlier setOnline().
                        if (deviceToCommunicate.communicationData.isAccessible()) {
                            deviceToCommunicate.communicationData.setOnline();
                        } else {
                            deviceToCommunicate.communicationData.setOffLine();
                        }
                        intent.putExtra("deviceSerialNumber", deviceToCommunicate.manufacturerData.getSN());
                        fragment.startActivity(intent);

                        // The transition must follow startActivity() to apply to this launch.
                        fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
            });
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }


    }

    static class PoolProgrammingSection extends Section {

        MergedPoolFragment fragment;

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

                tvTitle.setText(fragment.getString(R.string.waitingForSynchronization));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class PoolProgrammingViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolProgrammingViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                container = (LinearLayout) view.findViewById(R.id.container);

                // mutate() keeps the tint local to this drawable instance.
                Drawable action = ContextCompat.getDrawable(fragment.mActivity, R.drawable.action_arrow);
                action.mutate();
                action.setColorFilter(ContextCompat.getColor(fragment.mActivity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(action);

            }
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }
    }

    public enum PoolProgrammingItemType {
        POOLCOMMAND, POOLTECH, WATERLEVELREGULATOR, SWEELERROBOT, POOLEXTENDER, LOWI, A2EVOLTAGEREGULTOR, STERILORXP, AEROXP, POLYTROPICHEATPUMP, STERILOR_EVO, OPILOT
    }

    static class PoolProgrammingItem {
        PoolProgrammingItemType type;

        Product device;
        int index;

        public PoolProgrammingItem(PoolProgrammingItemType type, Product device, int index) {
            this.type = type;
            this.device = device;
            this.index = index;
        }
    }

    private ArrayList<PoolProgrammingItem> poolProgrammingItems = new ArrayList<>();

    private class MergedRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        MergedPoolFragment fragment;

        public MergedRecyclerViewAdapter(MergedPoolFragment fragment) {
            super();
            this.fragment = fragment;

            // Key "0" is the commands section, which update() looks up by that key.
            addSection(String.valueOf(0), new PoolProgrammingSection(fragment, getString(R.string.commands), 0));

            // Sensor section keys follow the input index; sectionIndex is the key after the last one added
            int sectionIndex = 2;

            // Add indicators
            if (connectedPool != null) {
                if (connectedPool.getPoolSensor() != null) {
                    String sectionTitle;
                    sectionTitle = getResources().getString(R.string.indicators);
                    // Key "1" is the placeholder shown when no indicator has a value.
                    addSection(String.valueOf(1), new IndicatorsPlaceHolderSection(fragment, sectionTitle, 0));



                    // Assumes mInputs holds at least getNbIn() entries. Undefined inputs get no
                    // section, so keys can have gaps. For example, if only inputs 0 and 2 are
                    // defined, the keys are "2" and "4", and sectionIndex ends at 5.
                    for (int i = 0; i < connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        if (connectedPool.getPoolSensor().inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                            addSection(String.valueOf(i + 2), new IndicatorsSection(fragment, "", i));
                            sectionIndex = i + 3;
                        }
                    }
                } else if (connectedPool.getPoolController() != null) {
                    String sectionTitle;
                    sectionTitle = getResources().getString(R.string.indicators);
                    // A pool controller gets one IndicatorsSection at key "2", and only when it
                    // has inputs.
                    if (connectedPool.getPoolController().manufacturerData.getNbIn() > 0) {
                        addSection(String.valueOf(1), new IndicatorsPlaceHolderSection(fragment, sectionTitle, 0));


                        addSection(String.valueOf(2), new IndicatorsSection(fragment, "", 0));
                    }

                    // Set to 3 even with no IPX module, so later sensor sections start after key
                    // "2".
                    sectionIndex = 3;
                    if (connectedPool.getPoolController() != null && fragment.connectedPool.getPoolController().ipxData.getIpxModules().size() > 0) {
                        // Only the first IPX module is read. Its input i is keyed i + 3 and passed
                        // as index i + 1, following the controller's own section at index 0.
                        Product ipx = DataManager.getInstance().getDevice(fragment.connectedPool.getPoolController().ipxData.getIpxModules().get(0));
                        for (int i = 0; i < ipx.manufacturerData.getNbIn(); i++) {
                            if (ipx.inputsData.mInputs[i].getType() != Input.SensorType.undefined) {
                                addSection(String.valueOf(i + 3), new IndicatorsSection(fragment, "", i + 1));
                                sectionIndex = i + 4;
                            }
                        }
                    }
                }

                if (connectedPool.getPressureAnalyzer() != null) {
                    // The pressure section takes the next free key, and the increment moves the
                    // water level section past it.
                    addSection(String.valueOf(sectionIndex++), new PressureSensorSection(fragment, "", 0));
                }
                if (connectedPool.getWaterLevelRegulator() != null) {
                    addSection(String.valueOf(sectionIndex), new WaterLevelSensorSection(fragment, "", 0));
                }
            }

            // "first" marks the first sensor-type section met while iterating the map. That
            // section gets the "sensors" title and a header.
            boolean first = true;
            for (Section section : getSectionsMap().values()) {
                if (section instanceof IndicatorsSection) {
                    if (first == true) {
                        ((IndicatorsSection)section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                    } else {
                        section.setHasHeader(false);
                    }
                    section.setHasFooter(false);
                    first = false;
                } else if (section instanceof PressureSensorSection) {
                    if (first == true) {
                        ((PressureSensorSection)section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                    } else {
                        section.setHasHeader(false);
                    }
                    section.setHasFooter(false);
                    first = false;
                } else if (section instanceof WaterLevelSensorSection){
                    if (first == true) {
                        ((WaterLevelSensorSection)section).title = getString(R.string.sensors);
                        section.setHasHeader(true);
                    } else {
                        section.setHasHeader(false);
                    }
                    section.setHasFooter(false);
                    first = false;
                }
            }

            // This pass clears every header and footer, including those set just above. Only
            // update() turns the commands footer back on.
            for (Section section : getSectionsMap().values()) {
                section.setHasHeader(false);
                section.setHasFooter(false);
            }

            // The OPilot key is 3 plus the pool sensor's input count, or 6 without a pool sensor.
            // For example, 4 inputs give key "7". update() must compute the same expression, or
            // getSection() looks up a different key.
            addSection(String.valueOf(connectedPool != null && connectedPool.getPoolSensor() != null ? (3+connectedPool.getPoolSensor().manufacturerData.getNbIn()) : 6), new OPilotSection(fragment,"",0));
        }

        public void update() {
            // Reapplies visibility and footers from the current pool state.
            MergedPoolFragment.this.recyclerViewAdapter.notifyDataSetChanged();
            // Without ui_v3, indicator, pressure and placeholder sections are always hidden. Water
            // level sections are left as they are.
            if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3) == false)
            {
                for (Section section : getSectionsMap().values()) {
                    if ((section instanceof IndicatorsSection) ||
                            (section instanceof PressureSensorSection) ||
                            (section instanceof IndicatorsPlaceHolderSection)) {
                        section.setVisible(false);
                    }
                }
            }
            else if ((this.fragment.connectedPool == null) || (this.fragment.connectedPool.getGateway() == null && !(this.fragment.connectedPool.getPoolSensor() != null && this.fragment.connectedPool.getPoolSensor().isLoRaWANProduct()))) {

                for (Section section : getSectionsMap().values()) {
                    section.setVisible(false);
                }
            } else {
                boolean haveIndicator = false;

                if (this.fragment.connectedPool.getPoolSensor() != null) {
                    for (int i = 0; i < this.fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                        Input input = this.fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];
                        // An input counts only when its calculated value is not Integer.MAX_VALUE
                        // and its type is defined.
                        if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                            haveIndicator = true;
                            break;
                        }
                    }
                } else if (this.fragment.connectedPool.getPoolController() != null) {
                    // A pool controller counts as an indicator without checking its inputs.
                    haveIndicator = true;
                }

                if (this.fragment.connectedPool.getPressureAnalyzer() != null)
                {
                    for (int i = 0; i < this.fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                        Input input = this.fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];

                        if(input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                            haveIndicator = true;
                            break;
                        }
                    }
                }

                if (this.fragment.connectedPool.getWaterLevelRegulator() != null)
                {
                    for (int i = 0; i < this.fragment.connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++) {
                        Input input = this.fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];

                        if(input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                            haveIndicator = true;
                            break;
                        }
                    }
                }

                // A Sweeler robot or a heat pump controller counts as an indicator with no input
                // check.
                if (this.fragment.connectedPool.getSweelerRobotController() != null)
                {
                    haveIndicator  = true;

                }

                if (this.fragment.connectedPool.getPolytropicHeatPumpController() != null)
                {
                    haveIndicator  = true;
                }

                // Indicator and pressure sections and the placeholder are shown in opposite
                // states, so exactly one of the two groups is visible.
                for (Section section : getSectionsMap().values()) {
                    if (section instanceof IndicatorsSection || section instanceof PressureSensorSection) {
                        section.setVisible(haveIndicator);
                    }
                    else if (section instanceof IndicatorsPlaceHolderSection) {
                        section.setVisible(!haveIndicator);

                    }
                }
            }
            if (this.fragment.connectedPool != null) {
                // Commands are visible only while there are programming items. This runs after the
                // hide-all branch, so it can show key "0" again.
                getSection(String.valueOf(0)).setVisible(!MergedPoolFragment.this.poolProgrammingItems.isEmpty());

                if (this.fragment.connectedPool.getPoolController() != null) {
                    // The "waiting for synchronization" footer appears only while the pool
                    // controller is communicating.
                    if(CommunicationData.isCommunicating(this.fragment.connectedPool.getPoolController()) )
                        getSection(String.valueOf(0)).setHasFooter(true);
                    else {
                        getSection(String.valueOf(0)).setHasFooter(false);
                    }
                } else {
                    getSection(String.valueOf(0)).setHasFooter(false);
                }

                if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3) == false) {
                    if (connectedPool.getLightingProducts().size() > 0) {
                        // The key here must match the OPilot key built in the constructor. The
                        // footer stays off in both cases.
                        getSection(String.valueOf(connectedPool.getPoolSensor() != null ? (3 + connectedPool.getPoolSensor().manufacturerData.getNbIn()) : 6)).setVisible(true);
                        getSection(String.valueOf(connectedPool.getPoolSensor() != null ? (3 + connectedPool.getPoolSensor().manufacturerData.getNbIn()) : 6)).setHasFooter(false);
                    } else {
                        getSection(String.valueOf(connectedPool.getPoolSensor() != null ? (3 + connectedPool.getPoolSensor().manufacturerData.getNbIn()) : 6)).setVisible(false);
                        getSection(String.valueOf(connectedPool.getPoolSensor() != null ? (3 + connectedPool.getPoolSensor().manufacturerData.getNbIn()) : 6)).setHasFooter(false);
                    }
                }
            } else {
                // Without a pool, the commands section is always hidden.
                getSection(String.valueOf(0)).setVisible(false);
                if(App.getInstance().isFeatureAvailable(App.Feature.ui_v3) == false) {
                    getSection(String.valueOf(connectedPool != null && connectedPool.getPoolSensor() != null ? (3 + connectedPool.getPoolSensor().manufacturerData.getNbIn()) : 6)).setVisible(false);
                }
            }
        }

    }

}
