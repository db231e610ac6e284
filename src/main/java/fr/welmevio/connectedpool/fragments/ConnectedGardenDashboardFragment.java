/*
 * Builds the garden dashboard: a grid of cards for watering, pool and lighting, drawn from the
 * connectedGarden and connectedPool models held by the WFBLFragment base class. A refresh runs
 * updateData, which fetches the garden status and then the pool status. It then calls
 * requestStatus, which sends one batch status request for the garden's LoRa children. Event-bus
 * callbacks react to model and product updates by calling updateUI. updateUI rebuilds the filtered
 * lightingProducts list and the notification icon, then asks the adapter to redraw. The section
 * classes read the fragment's fields each time they bind, so the fragment state must be current
 * before the adapter is notified.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.NotificationsActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single dashboard fragment reached through getInstance. Its nested Section subclasses keep a
 * reference back to it and read its models and lists directly while binding.
 */
public class ConnectedGardenDashboardFragment extends WFBLFragment {
    /**
     * Found in onCreateView and hidden in onActivityCreated, so this dashboard never shows the app
     * bar background view.
     */
    private View appBarBackground;

    /**
     * Created in onActivityCreated. updateUI calls update() on it without a null check, so
     * updateUI must not run before the adapter exists.
     */
    private ConnectedGardenDashboardRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeLayout;

    /**
     * Lighting products of the garden that report at least one output, rebuilt from scratch on
     * every updateUI. It sets the automation section's item count, its span size and the target of
     * onClickLighting.
     */
    private ArrayList<Product> lightingProducts;
    /**
     * Opacity applied to the MainActivity header text in updateUI. It survives recreation through
     * the "titleAlpha" key in the saved state.
     */
    private float titleAlpha;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateUI checks it before setting
     * the icon or visibility.
     */
    public MenuItem notificationsButton;

    /**
     * Process-wide shared instance. It outlives any one view of the fragment until clearInstance
     * drops it.
     */
    private static ConnectedGardenDashboardFragment instance;

    /**
     * Creates the fragment lazily on the first call and returns that same object on every later
     * call, until clearInstance resets the field.
     */
    public static ConnectedGardenDashboardFragment getInstance() {
        if (instance == null) {
            instance = new ConnectedGardenDashboardFragment();
        }
        return instance;
    }

    /**
     * After this, the next getInstance call builds a fresh fragment with empty state.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    // Lifecycle events

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View  v = inflater.inflate(R.layout.connected_garden_dashboard_fragment, container, false);

        // These view lookups rely on the ids in connected_garden_dashboard_fragment; a missing id
        // leaves the field null and fails later in onActivityCreated.
        swipeLayout = v.findViewById(R.id.swipe_container);
        recyclerView = v.findViewById(R.id.recyclerView);
        appBarBackground = v.findViewById(R.id.appBarBackground);

        // A new list is made for each view creation, so products from an earlier view never carry
        // over.
        lightingProducts = new ArrayList<>();

        // Restores the header opacity saved by onSaveInstanceState. Without saved state the field
        // keeps its current value.
        if (savedInstanceState != null) {
            titleAlpha = savedInstanceState.getFloat("titleAlpha", 0.0f);
        }

        // Without this call the fragment would never get onCreateOptionsMenu, and the
        // notifications button would never appear.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter goes into both a local and the field. The span lookup below reads the field,
        // and the constructor registers the three dashboard sections.
        final ConnectedGardenDashboardRecyclerViewAdapter adapter = recyclerViewAdapter = new ConnectedGardenDashboardRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);

        // The column count comes from Utilitaires for the current screen. Horizontal scrolling is
        // switched off so the grid only scrolls vertically.
        final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity)) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        // Decides how many columns each row item spans. Example with 3 columns: headers, the
        // watering card and the pool card take all 3. When lighting products exist, each lighting
        // card takes 1, so three products fill one row. Under GardenMainActivity every item takes
        // the full width, giving a single-column look.
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = recyclerViewAdapter.getSectionItemViewType(position);
                // 0 : header, 1 : footer
                if (viewType == 0 || viewType == 1 || mActivity instanceof GardenMainActivity) {
                    return layoutManager.getSpanCount();
                }

                // Only reached for content items outside GardenMainActivity. Each section type is
                // then checked in turn.
                Section section = recyclerViewAdapter.getSectionForPosition(position);
                if (section instanceof ConnectedGardenDashboardWateringSection) {
                    return layoutManager.getSpanCount();
                } else if (section instanceof ConnectedGardenDashboardAutomationSection && !lightingProducts.isEmpty()) {
                    return 1;
                } else {
                    return layoutManager.getSpanCount();
                }
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);

        // A swipe goes through the same path as a refresh button click. The null view argument is
        // never read by onClickRefresh.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });

        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        appBarBackground.setVisibility(View.GONE);
    }

    /**
     * Inflates the notifications menu, then runs updateUI at once so the button gets its icon and
     * visibility without waiting for the next event.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Uses the host activity's menu inflater rather than the inflater passed in; both inflate
        // the same resource into this menu.
        getActivity().getMenuInflater().inflate(R.menu.menu_notifications, menu);
        // Keeps the item so updateUI can later swap its icon and show or hide it.
        notificationsButton = menu.findItem(R.id.notifications);
        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the notifications item is handled here; any other id falls through to the default
        // handling.
        switch (item.getItemId()){
            case R.id.notifications:
                onClickNotifications();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onClickNotifications() {
        startActivity(new Intent(mActivity, NotificationsActivity.class));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreateView, or the saved opacity would be lost
        // on recreation.
        outState.putFloat("titleAlpha", titleAlpha);
    }

    @Override
    public void onResume() {
        // Redraws from the models already in memory; no network request is started here.
        super.onResume();
        updateUI();
    }

    // Data and UI handling

    private void updateData() {
        // With a garden, the chain is: garden status, then pool status if a pool exists, then
        // updateUI and requestStatus. The busy indicator is not cleared in this branch because
        // requestStatus or the batch events that follow end it.
        if (connectedGarden != null) {
            showBusy(true);
            // The Runnable passed as the last argument carries the next step of the chain.
            NetworkingGarden.INSTANCE.getConnectedGardenStatus(connectedGarden, null, new Runnable() {
                @Override
                public void run() {
                    if (connectedPool != null) {
                        showBusy(true);
                        NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                                requestStatus();
                            }
                        });
                    } else {
                        updateUI();
                        requestStatus();
                    }
                }
            });
        } else if (connectedPool != null) {
            // Pool only: there is no batch request to follow, so this callback clears the busy
            // indicator itself.
            showBusy(true);
            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    updateUI();
                }
            });
        } else {
            // With neither model, only a redraw is needed, and the spinner a swipe may have
            // started is stopped.
            showBusy(false);
            updateUI();
        }
    }

    public void onClickRefresh(View v) {
        // Refreshes that arrive while the fragment is not resumed are dropped, so no network chain
        // starts for a hidden dashboard.
        if (!isResumed()) {
            return;
        }
        updateData();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Any host that is not a GardenMainActivity is cast to MainActivity. Hosting the fragment
        // in another activity type would throw a ClassCastException here.
        if (!(mActivity instanceof GardenMainActivity)) {
            ((MainActivity) mActivity).mEnteteTextView.setAlpha(titleAlpha);
        }

        // The list is cleared before refilling, so products removed from the garden or now
        // reporting no outputs drop out.
        lightingProducts.clear();

        if (connectedGarden != null) {
            for (Product product : connectedGarden.getLightingProducts()) {
                // Only products whose manufacturer data reports more than zero outputs count. For
                // example, a lighting product with 0 outputs gets no card and does not enable the
                // lighting screen.
                if (product.manufacturerData.getNbOut() > 0) {
                    lightingProducts.add(product);
                }
            }

            // Builds the notification icon. When the garden has notification cards, a red badge
            // layer is used at alpha 205 of 255, about 80% opacity. Without cards, a plain white
            // "none" icon is used.
            Drawable alertDrawable = null;
            Drawable baseIconDrawable;
            if (connectedGarden.getNotificationCards().size() > 0) {
                alertDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_2);
                // mutate gives this drawable its own state, so the color filter and alpha do not
                // tint other users of the same resource.
                alertDrawable.mutate();
                alertDrawable.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.redcolor), PorterDuff.Mode.SRC_ATOP);
                alertDrawable.setAlpha(205);
            }
            if (alertDrawable != null) {
                baseIconDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_1);
            } else {
                baseIconDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_none);
            }
            // The base icon is always tinted white, whichever of the two resources was chosen.
            baseIconDrawable.mutate();
            baseIconDrawable.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

            LayerDrawable finalIcon;

            if (alertDrawable != null) {
                // LayerDrawable draws layers in array order, so the red badge sits underneath the
                // white base icon drawn on top.
                finalIcon = new LayerDrawable(new Drawable[]{alertDrawable, baseIconDrawable});
                // Tags the base icon layer (index 1 here, index 0 below) with the
                // notifications_none resource id, so that layer carries the same id in both
                // layouts.
                finalIcon.setId(1, R.drawable.notifications_none);
            } else {
                finalIcon = new LayerDrawable(new Drawable[]{baseIconDrawable});
                finalIcon.setId(0, R.drawable.notifications_none);
            }

            if (notificationsButton != null) {
                notificationsButton.setIcon(finalIcon);
                notificationsButton.setVisible(true);
            }
        } else {
            // Without a garden there are no notification cards to show, so the button is hidden
            // instead of left with a stale icon.
            if (notificationsButton != null) {
                notificationsButton.setVisible(false);
            }
        }

        // Runs last, after lightingProducts is rebuilt, because the sections read that list when
        // they bind.
        recyclerViewAdapter.update();
    }

    // Notification events

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // The base class handling runs first, even while paused; only this fragment's redraw is
        // skipped when not resumed.
        super.onConnectedPoolEvent(event);
        if (!isResumed) {
            return;
        }

        switch (event.type) {
            case ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE:
                // For an app not based on a garden, a pool update ends the refresh. When
                // garden-based, the spinner is left to the garden and batch-status steps.
                if (!App.getInstance().isConnectedGardenBased()) {
                    showBusy(false);
                }

                updateUI();
                break;
            default:
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent connectedGardenEvent) {
        super.onConnectedGardenEvent(connectedGardenEvent);

        if (!isResumed) {
            return;
        }

        switch (connectedGardenEvent.type) {
            // A garden update continues with the batch device request. Without a garden there is
            // nothing more to wait for, so busy ends here.
            case ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE:
                if (connectedGarden != null) {
                    requestStatus();
                } else {
                    showBusy(false);
                }

                // Marks the data as read so adapter.update makes the sections visible. Before the
                // first garden update the dashboard shows no sections.
                hasBeenRead = true;
                updateUI();
                break;
            default:
                break;
        }
    }

    /**
     * Single-device events only redraw. The batch events end the spinner started by requestStatus,
     * on both success and communication error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        if (!isResumed) {
            return;
        }

        switch (productEvent.type) {
            case ProductEvent.ERROR_COM:
            case ProductEvent.DEVICE_UPDATED:
                updateUI();
                break;
            case ProductEvent.BATCH_DEVICES_ERROR_COM:
            case ProductEvent.BATCH_DEVICES_UPDATED:
                showBusy(false);
                updateUI();
                break;
            default:
                break;
        }
    }

    @Override
    protected void fonctionRunnableStatusDetect() {
        updateData();
    }

    /**
     * Asks for the status of all LoRa children of the garden's relay in one request. Example: a
     * relay plus children with serial numbers A and B gives the body {"serialNumbers":["A","B"]}.
     * The busy indicator then stays on until a BATCH_DEVICES_UPDATED or BATCH_DEVICES_ERROR_COM
     * event arrives.
     */
    protected void requestStatus() {
        if (connectedGarden != null) {
            // Stops the pending status-detect runnable so it cannot fire another updateData while
            // this request is in flight.
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            // Closes any open Bluetooth link and cancels queued requests tagged "devicesRequests"
            // before the batch, so older device replies do not overlap with the new one.
            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");
            if (connectedGarden.getRelayProduct() != null) {
                showBusy(true);

                JSONObject jsonBody = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (Product product : connectedGarden.getProducts()) {
                        // The relay itself is skipped. Each child is marked as reached through the
                        // web service, online, and parented by the relay's serial number before
                        // its serial is added.
                        if ((!product.isRelayProduct()) && product.isLoRaChild()) {
                            product.generalData.setParentSN(connectedGarden.getRelayProduct().manufacturerData.getSN());
                            product.communicationData.setByWebSrv(true);
                            product.communicationData.setOnline();
                            jsonArray.put(product.manufacturerData.getSN());
                        }
                    }
                    jsonBody.put("serialNumbers", jsonArray);
                } catch (JSONException e) {
                }
                // The model sends the request; the result comes back as a ProductEvent handled in
                // onProductEvent.
                connectedGarden.batchDevicesStatus(jsonBody);
            } else {
                // Without a relay there is no batch path, so the refresh ends here with a redraw.
                showBusy(false);
                updateUI();
            }
        } else {
            showBusy(false);
            updateUI();
        }
    }

    /**
     * Turning busy on only sets refreshing when it is not already spinning. Turning it off also
     * hides the app's info manager.
     */
    @Override
    protected void showBusy(boolean busy) {
        if (busy) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
        } else {
            swipeLayout.setRefreshing(false);

            App.getInstance().getInfoManager().hide();
        }
    }

    @Override
    public String getTitle() {
        // Read from the App context rather than the fragment, so it works even when the fragment
        // is not attached.
        return App.getInstance().getString(R.string.myGarden);
    }

    @Override
    public Integer getBackground() {
        // Drawable resource used by the host as this screen's background.
        return R.drawable.rectangle_home_background;
    }

    /**
     * With watering products installed, opens the watering screen and syncs the bottom navigation.
     * Otherwise it selects the settings tab and opens the equipment screen. It then starts
     * HelpBlActivity on top of it, for a result, with the watering product types.
     */
    private void onClickWatering() {
        if (connectedGarden != null) {
            if (!connectedGarden.getWateringProducts().isEmpty()) {
                App.getMainActivityInstance().setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
                App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_watering);
            } else {
                // Demande d'installation d'arrosage
                App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_settings);
                startActivity(new Intent(mActivity, ConnectedGardenEquipmentActivity.class));
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                Intent intent = new Intent(mActivity, HelpBlActivity.class);
                ArrayList<Integer> array = new ArrayList<>();
                array.addAll(Product.getWateringTypes());
                // The product types go as an Integer list under this extra key, so the help screen
                // can work with those types only.
                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", array);

                mActivity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    /**
     * With a pool, switches to MergedPoolFragment and selects the pool tab. Without one, opens
     * pool settings in installation mode with a single pool feature step.
     */
    private void onClickPool() {
        if (connectedPool != null) {
            App.getMainActivityInstance().setFragment(MergedPoolFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_pool);
        } else {
            Intent settingsIntent = new Intent(mActivity, PoolSettingsActivity.class);
            settingsIntent.putExtra("fromInstallation", true);
            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
            featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
            // An ArrayList of enum constants is Serializable, so the whole step list travels as
            // one extra.
            settingsIntent.putExtra("featureSteps", featureSteps);
            mActivity.startActivity(settingsIntent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Tests the filtered list, not all lighting products. A garden whose lighting products all
     * report zero outputs is therefore sent to installation help.
     */
    private void onClickLighting() {
        if (!lightingProducts.isEmpty()) {
            App.getMainActivityInstance().setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_lighting);
        } else {
            // Demande d'installation d'appareil lumière
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_settings);
            startActivity(new Intent(mActivity, ConnectedGardenEquipmentActivity.class));
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            Intent intent = new Intent(mActivity, HelpBlActivity.class);
            ArrayList<Integer> array = new ArrayList<>();
            array.addAll(Product.getLightingTypes());
            intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", array);

            mActivity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
        super.onBluetoothEvent(bluetoothEvent);
        if (!isResumed) {
            return;
        }

        // A scan result only triggers a redraw when the scanned product belongs to the connected
        // pool. Other scans are ignored.
        switch (bluetoothEvent.type) {
            case BluetoothEvent.BLUETOOTH_SCAN:
                if ((connectedPool != null) && (connectedPool.getProducts().contains(bluetoothEvent.product))) {
                    updateUI();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getPositionInActivity() {
        // Fixed slot 0 reported to the host activity for this screen.
        return 0;
    }

    /**
     * Inner, non-static adapter, so update can read the fragment's hasBeenRead. Sections are keyed
     * "0", "1" and "2", and the order they are added sets the display order: watering, pool,
     * lighting.
     */
    private class ConnectedGardenDashboardRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public ConnectedGardenDashboardRecyclerViewAdapter(ConnectedGardenDashboardFragment fragment) {
            super();

            // Every section gets index 0, which is the only index their bind methods draw for.
            addSection(String.valueOf(0), new ConnectedGardenDashboardWateringSection(fragment, getString(R.string.watering), 0));
            addSection(String.valueOf(1), new ConnectedGardenDashboardPoolSection(fragment, getString(R.string.pool), 0));
            addSection(String.valueOf(2), new ConnectedGardenDashboardAutomationSection(fragment, getString(R.string.lighting), 0));
        }

        /**
         * Visibility is all-or-nothing on hasBeenRead. A full data-set change is sent because
         * visibility and the lighting item count can both change between calls.
         */
        public void update() {
            if (hasBeenRead) {
                getSection(String.valueOf(0)).setVisible(true);
                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(true);
            } else {
                getSection(String.valueOf(0)).setVisible(false);
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
            }

            // recyclerViewAdapter is this same adapter, as assigned in onActivityCreated.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One-item section that shows the given title in an auto-fitting text view, with no header
     * layout.
     */
    static class ConnectedGardenDashboardTitleSection extends Section {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardTitleSection(ConnectedGardenDashboardFragment fragment, String title, int index) {
            super(R.layout.connected_garden_dashboard_title_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Always exactly one item: the title row.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new TitleViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.titleTextView.setText(title);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // A single view type for every position.
            return 0;
        }

        class TitleViewHolder extends RecyclerView.ViewHolder {
            private final AutofitTextView titleTextView;

            public TitleViewHolder(View view) {
                super(view);

                titleTextView = view.findViewById(R.id.titleTextView);
            }
        }
    }

    /**
     * One-item section that shows the app logo tinted white.
     */
    static class ConnectedGardenDashboardLogoSection extends Section {
        ConnectedGardenDashboardFragment fragment;
        int index;

        public ConnectedGardenDashboardLogoSection(ConnectedGardenDashboardFragment fragment, int index) {
            super(R.layout.connected_garden_dashboard_logo_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new LogoViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            LogoViewHolder logoViewHolder = (LogoViewHolder) holder;
            // Fetched and mutated on each bind, so the white tint never changes the shared logo
            // resource.
            Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_app);
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
            logoViewHolder.logoImageView.setImageDrawable(drawable);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class LogoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView logoImageView;

            public LogoViewHolder(View view) {
                super(view);

                logoImageView = view.findViewById(R.id.appLogo);
            }
        }
    }

    /**
     * One-card section with a header showing today's water use and the daily watering duration for
     * the garden.
     */
    static class ConnectedGardenDashboardWateringSection extends Section {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardWateringSection(ConnectedGardenDashboardFragment fragment, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_dashboard_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }
        @Override
        public int getContentItemsTotal() {
            // Always one card, whether or not watering products are installed; the click handler
            // decides where it leads.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new WateringViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Draws only for index 0 and the first position. Any other combination leaves the
            // holder as it was.
            WateringViewHolder wateringHolder = (WateringViewHolder) holder;
            if (index == 0) {
                if (position == 0) {
                    // The placeholder is always hidden here, so the content area shows even
                    // without a garden; it is then simply left empty.
                    wateringHolder.placeHolderLayout.setVisibility(View.GONE);
                    wateringHolder.contentLayout.setVisibility(View.VISIBLE);
                    // Recycled holders keep the value views from earlier binds. Without this
                    // clear, each rebind would add two more tiles.
                    wateringHolder.valuesLayout.removeAllViews();

                    // Weight 1 with full width makes the tiles share the row equally; the two
                    // tiles here take half each.
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                    LayoutInflater inflater;
                    View container;
                    TextView textView;
                    ImageView imageView;

                    if (fragment.connectedGarden != null) {
                        inflater = LayoutInflater.from(fragment.mActivity);
                        container = inflater.inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                        textView = container.findViewById(R.id.textView);
                        imageView = container.findViewById(R.id.imageView);

                        // Shows the consumption only when it is present and greater than zero.
                        // Null, 0 or negative values show "-- " and the liter unit. The value is
                        // converted to the active unit system and printed with %.0f, so no
                        // decimals appear.
                        if ((fragment.connectedGarden.getCurrentDailyWaterConsumption() != null) && (!(fragment.connectedGarden.getCurrentDailyWaterConsumption() <= 0))) {
                            Double waterConsumption = fragment.connectedGarden.getCurrentDailyWaterConsumption();
                            waterConsumption = Input.SensorUnit.liter.applyUnitSystemConversionIfNeeded(waterConsumption);
                            textView.setText(String.format("%.0f", Utilitaires.roundToDecimal(waterConsumption, 0)) + Input.SensorUnit.liter.toString());
                        } else {
                            textView.setText("-- " + Input.SensorUnit.liter.toString());
                        }

                        Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.tap_3);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                        imageView.setImageDrawable(drawable);

                        container.setLayoutParams(containerParams);
                        wateringHolder.valuesLayout.addView(container);

                        inflater = LayoutInflater.from(fragment.mActivity);
                        container = inflater.inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                        textView = container.findViewById(R.id.textView);
                        imageView = container.findViewById(R.id.imageView);
                        // The duration is treated as minutes. Example: 135 shows as "02" and the
                        // hour unit, then "15" and the minute unit. For 120 the minute part is
                        // left out because 120 % 60 is 0, leaving only "02" and the hour unit.
                        if (fragment.connectedGarden.getDailyWateringTime() == null) {
                            textView.setText("-- " + fragment.mActivity.getString(R.string.compactHour));
                        } else {
                            String timeString;
                            timeString = String.format("%02d%s", (fragment.connectedGarden.getDailyWateringTime() / 60), fragment.mActivity.getString(R.string.compactHour));
                            if (((fragment.connectedGarden.getDailyWateringTime() % 60) != 0)) {
                                timeString += String.format("%02d%s", (fragment.connectedGarden.getDailyWateringTime() % 60), fragment.mActivity.getString(R.string.compactMinute));
                            }
                            textView.setText(timeString);
                        }

                        drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.clock);
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                        imageView.setImageDrawable(drawable);

                        container.setLayoutParams(containerParams);
                        wateringHolder.valuesLayout.addView(container);
                    }

                    // The listener is set again on every bind, replacing the previous one on the
                    // recycled card.
                    wateringHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fragment.onClickWatering();
                        }
                    });
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Holds the card, its content and value rows, and a placeholder whose text is set once
         * when the holder is built.
         */
        class WateringViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardView;

            private final ConstraintLayout contentLayout;
            private final LinearLayout valuesLayout;

            private final ConstraintLayout placeHolderLayout;
            private final TextView placeHolderTextView;

            public WateringViewHolder(View view) {
                super(view);

                cardView = view.findViewById(R.id.cardView);
                contentLayout = view.findViewById(R.id.contentLayout);
                valuesLayout = view.findViewById(R.id.valuesLayout);
                placeHolderLayout = view.findViewById(R.id.placeHolderLayout);
                placeHolderTextView = view.findViewById(R.id.placeHolderTextView);
                placeHolderTextView.setText(App.getInstance().getString(R.string.addAController));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * One-card section with a header showing the pool's water temperature followed by one tile per
     * other configured sensor input, or a placeholder when no pool is connected.
     */
    static class ConnectedGardenDashboardPoolSection extends Section {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardPoolSection(ConnectedGardenDashboardFragment fragment, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_dashboard_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PoolViewHolder poolHolder = (PoolViewHolder) holder;
            if (index == 0) {
                if (position == 0) {
                    // Clears the tiles left by the previous bind of this recycled holder before
                    // adding new ones.
                    poolHolder.valuesLayout.removeAllViews();

                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                    LayoutInflater inflater;
                    View container;
                    TextView textView;
                    ImageView imageView;

                    if (fragment.connectedPool != null) {
                        // Prefers the pool sensor and falls back to the EMEC board, so either
                        // device can supply the inputs.
                        Product poolSensor = null;
                        if (fragment.connectedPool.getPoolSensor() != null) {
                            poolSensor = fragment.connectedPool.getPoolSensor();
                        } else {
                            poolSensor = fragment.connectedPool.getEmecBoard();
                        }
                        fragment.connectedPool.getPoolController();
                        ArrayList<Input> sensorInputs = null;
                        if (poolSensor != null) {
                            // Bus-connected sensors only list the configured bus inputs; otherwise
                            // every entry of the mInputs array is copied into a list.
                            if (poolSensor.usesBusConnectedSensor()) {
                                sensorInputs = poolSensor.inputsData.getSettedBusConnectedSensors();
                            } else {
                                sensorInputs = new ArrayList<>(Arrays.asList(poolSensor.inputsData.mInputs));
                            }
                        }

                        // Integer.MAX_VALUE serves as the "no reading" marker. When several
                        // thermometer inputs exist, the last one in the list wins. Without a
                        // sensor device, the pool's own current water temperature is used.
                        double waterTemperatureValue = Integer.MAX_VALUE;
                        if (poolSensor != null) {
                            for (int i = 0; i < sensorInputs.size(); i++) {
                                Input input = sensorInputs.get(i);
                                if ((input.getType() == Input.SensorType.thermometer_analog) || (input.getType() == Input.SensorType.thermometer_PT100) || (input.getType() == Input.SensorType.thermometer_PT100_external)) {
                                    waterTemperatureValue = input.getCalculatedCurrentValue();
                                }
                            }
                        } else {
                            waterTemperatureValue = fragment.connectedPool.getCurrentWaterTemperature();
                        }

                        inflater = LayoutInflater.from(fragment.mActivity);
                        container = inflater.inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                        textView = container.findViewById(R.id.textView);
                        imageView = container.findViewById(R.id.imageView);

                        // Casting a double to int in Java clamps at Integer.MAX_VALUE, so the
                        // marker compares equal here. Example: 26.84 shows as "26.8°" with %.1f.
                        if ((int) waterTemperatureValue == Integer.MAX_VALUE) {
                            textView.setText("--" + Input.SensorUnit.degreeCelsius.toString());
                        } else {
                            textView.setText(String.format("%.1f", Utilitaires.roundToDecimal(waterTemperatureValue, 1)) + "\u00B0");
                        }

                        // The temperature tile always uses the PT100 dashboard pictogram, whatever
                        // thermometer type supplied the value.
                        Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, Input.SensorType.thermometer_PT100.getTypeDashboardPicto());
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                        imageView.setImageDrawable(drawable);

                        container.setLayoutParams(containerParams);
                        poolHolder.valuesLayout.addView(container);

                        if (sensorInputs != null) {
                            if (!sensorInputs.isEmpty()) {
                                // Non-bus devices scan the first 3 inputs; bus devices scan as
                                // many as are configured. Undefined inputs and thermometers are
                                // skipped, since temperature already has its tile. Example: pH,
                                // thermometer, redox gives two more tiles, so three tiles share
                                // the row in thirds.
                                int sensorsNumber = 3;
                                if (poolSensor.usesBusConnectedSensor()) {
                                    sensorsNumber = poolSensor.inputsData.numberOfConfiguredSensors();
                                }

                                for (int i = 0; i < sensorsNumber; i++) {
                                    Input input = sensorInputs.get(i);
                                    if ((input.getType() == Input.SensorType.undefined) || (input.getType() == Input.SensorType.thermometer_analog) || (input.getType() == Input.SensorType.thermometer_PT100) || (input.getType() == Input.SensorType.thermometer_PT100_external)) {
                                        continue;
                                    }

                                    double inputValue = input.getCalculatedCurrentValue();
                                    inflater = LayoutInflater.from(fragment.mActivity);
                                    container = inflater.inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                                    textView = container.findViewById(R.id.textView);
                                    imageView = container.findViewById(R.id.imageView);

                                    // The same MAX_VALUE marker means this input has no reading,
                                    // shown as "--".
                                    if ((int) inputValue == Integer.MAX_VALUE) {
                                        textView.setText("--");
                                    } else {
                                        // Decimal places come from the input's unit type, and the
                                        // value is converted to the unit system first. Example:
                                        // with 2 decimals, 7.256 prints as 7.26 under the default
                                        // locale's separator.
                                        DecimalFormat format = new DecimalFormat();
                                        format.setMaximumFractionDigits(input.getUnitType().getNumberOfDecimals());
                                        textView.setText(format.format(input.getUnitType().applyUnitSystemConversionIfNeeded(inputValue)));
                                    }

                                    drawable = ContextCompat.getDrawable(fragment.mActivity, input.getType().getTypeDashboardPicto());
                                    drawable.mutate();
                                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                                    imageView.setImageDrawable(drawable);

                                    container.setLayoutParams(containerParams);
                                    poolHolder.valuesLayout.addView(container);
                                }
                            }
                        } else {
                            // No sensor device was found, so two "--" tiles with the pH and redox
                            // pictograms keep the layout filled.
                            inflater = LayoutInflater.from(fragment.mActivity);
                            container = inflater.inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                            textView = container.findViewById(R.id.textView);
                            imageView = container.findViewById(R.id.imageView);

                            textView.setText("--");

                            drawable = ContextCompat.getDrawable(fragment.mActivity, Input.SensorType.pHSensor.getTypeDashboardPicto());
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            imageView.setImageDrawable(drawable);

                            container.setLayoutParams(containerParams);
                            poolHolder.valuesLayout.addView(container);

                            inflater = LayoutInflater.from(fragment.mActivity);
                            container = inflater.inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                            textView = container.findViewById(R.id.textView);
                            imageView = container.findViewById(R.id.imageView);

                            textView.setText("--");

                            drawable = ContextCompat.getDrawable(fragment.mActivity, Input.SensorType.redoxSensor.getTypeDashboardPicto());
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            imageView.setImageDrawable(drawable);

                            container.setLayoutParams(containerParams);
                            poolHolder.valuesLayout.addView(container);
                        }

                        // The content area shows only when a pool exists; otherwise the
                        // placeholder takes its place.
                        poolHolder.contentLayout.setVisibility(View.VISIBLE);
                        poolHolder.placeHolderLayout.setVisibility(View.GONE);
                    } else {
                        poolHolder.contentLayout.setVisibility(View.GONE);
                        poolHolder.placeHolderLayout.setVisibility(View.VISIBLE);
                    }

                    // The card always leads to onClickPool, which opens the pool screen or pool
                    // setup depending on whether a pool exists.
                    poolHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fragment.onClickPool();
                        }
                    });
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Same card layout as watering, but the placeholder text is left as the layout defines it.
         */
        class PoolViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardView;

            private final ConstraintLayout contentLayout;
            private final LinearLayout valuesLayout;

            private final ConstraintLayout placeHolderLayout;

            public PoolViewHolder(View view) {
                super(view);

                cardView = view.findViewById(R.id.cardView);
                contentLayout = view.findViewById(R.id.contentLayout);
                valuesLayout = view.findViewById(R.id.valuesLayout);
                placeHolderLayout = view.findViewById(R.id.placeHolderLayout);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Lighting section with one card per lighting product that has outputs. Each card shows a tile
     * for every line with a defined auxiliary type, colored by whether that line is on.
     */
    static class ConnectedGardenDashboardAutomationSection extends Section {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardAutomationSection(ConnectedGardenDashboardFragment fragment, String title, int index) {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_dashboard_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }
        @Override
        public int getContentItemsTotal() {
            // Keeps one item when there is no garden or no lighting product, so the placeholder
            // card still appears. Example: 3 products give 3 items.
            if (fragment.connectedGarden == null || fragment.lightingProducts.isEmpty()) {
                return 1;
            }

            return fragment.lightingProducts.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AutomationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            AutomationViewHolder automationHolder = (AutomationViewHolder) holder;
            if (index == 0) {
                // With no garden, the content area is shown but stays empty, because the fill
                // below also needs the garden. A garden without lighting products shows the
                // placeholder instead.
                if ((fragment.connectedGarden == null) || (!fragment.lightingProducts.isEmpty())) {
                    automationHolder.placeHolderLayout.setVisibility(View.GONE);
                    automationHolder.contentLayout.setVisibility(View.VISIBLE);
                    automationHolder.valuesLayout.removeAllViews();

                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                    LayoutInflater inflater;
                    View container;
                    TextView textView;
                    ImageView imageView;

                    if (fragment.connectedGarden != null) {
                        // The position indexes lightingProducts directly; this matches
                        // getContentItemsTotal, which returns that list's size when it is not
                        // empty.
                        Product product = fragment.lightingProducts.get(position);
                        ArrayList<Integer> lightingLines = new ArrayList<>();

                        if (product.lightingData != null) {
                            // On garde les lignes dont le type auxiliaire est défini
                            for (int i = 0; i < product.lightingData.mLines.length; i++) {
                                if (product.lightingData.mLines[i].poolAuxiliaryType != PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                                    lightingLines.add(i);
                                }
                            }

                            for (int line : lightingLines) {
                                inflater = LayoutInflater.from(fragment.mActivity);
                                container = inflater.inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                                textView = container.findViewById(R.id.textView);
                                imageView = container.findViewById(R.id.imageView);

                                // Starts from 16sp, then lets uniform auto-sizing shrink long line
                                // names to fit the tile.
                                textView.setTextSize(16.0f);
                                textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                textView.setText(product.lightingData.mLines[line].getName());

                                // A line counts as on when its state is 1 or it has time left. On
                                // lines get a yellow bulb, all others a grey one.
                                if (!((product.lightingStatusData.getState(line) == 1) || (product.lightingStatusData.getTimeLeft(line) > 0))) {
                                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.lighting_icon);
                                    drawable.mutate();
                                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                                    imageView.setImageDrawable(drawable);
                                } else {
                                    Drawable drawable = ContextCompat.getDrawable(fragment.mActivity, R.drawable.lighting_icon);
                                    drawable.mutate();
                                    drawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                                    imageView.setImageDrawable(drawable);
                                }
                                container.setLayoutParams(containerParams);
                                automationHolder.valuesLayout.addView(container);
                            }
                        }
                    }
                } else {
                    automationHolder.placeHolderLayout.setVisibility(View.VISIBLE);
                    automationHolder.contentLayout.setVisibility(View.GONE);
                }
            }

            // Set outside the index check, so every card of this section opens onClickLighting.
            automationHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.onClickLighting();
                }
            });
        }

        /**
         * Card holder for a lighting product; the placeholder text is set once on creation.
         */
        class AutomationViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardView;

            private final ConstraintLayout contentLayout;
            private final LinearLayout valuesLayout;

            private final ConstraintLayout placeHolderLayout;
            private final TextView placeHolderTextView;

            public AutomationViewHolder(View view) {
                super(view);

                cardView = view.findViewById(R.id.cardView);
                contentLayout = view.findViewById(R.id.contentLayout);
                valuesLayout = view.findViewById(R.id.valuesLayout);
                placeHolderLayout = view.findViewById(R.id.placeHolderLayout);
                placeHolderTextView = view.findViewById(R.id.placeHolderTextView);
                placeHolderTextView.setText(App.getInstance().getString(R.string.addAController));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * A single view type for every position.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * Weather section that shows today's and tomorrow's conditions, temperature and UV index from
     * the garden's hourly and weekly weather JSON.
     */
    static class ConnectedGardenDashboardWeatherSection extends Section {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardWeatherSection(ConnectedGardenDashboardFragment fragment, String title, int index) {
            super(R.layout.connected_garden_dashboard_section_header, R.layout.connected_garden_dashboard_weather_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }
        @Override
        public int getContentItemsTotal() {
            // Always one weather card.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new WeatherViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            WeatherViewHolder weatherViewHolder = (WeatherViewHolder) holder;
            if (index == 0) {
                if (position == 0) {
                    // Resets every field to dashes first, so a recycled holder never shows old
                    // weather when data is missing.
                    weatherViewHolder.todayWeatherTextView.setText("-");
                    weatherViewHolder.todayTemperatureTextView.setText("--°");
                    weatherViewHolder.todayUVTextView.setText("UV -");
                    weatherViewHolder.tomorrowWeatherTextView.setText("-");
                    weatherViewHolder.tomorrowTemperatureTextView.setText("--°");
                    weatherViewHolder.tomorrowUVTextView.setText("UV -");

                    // Today comes from the hourly object. A missing or invalid UVIndex keeps "UV
                    // -", and a missing Temperature.Value keeps "--°". The icon text comes from
                    // WeatherIcon, with 0 used when it is absent.
                    if ((fragment.connectedGarden != null) && (fragment.connectedGarden.getHourlyWeather() != null)) {
                        JSONObject jsonObject = fragment.connectedGarden.getHourlyWeather();
                        try {
                            weatherViewHolder.todayUVTextView.setText("UV " + String.valueOf(jsonObject.getInt("UVIndex")));
                        } catch (JSONException exception) {
                        }
                        JSONObject objTtemperature = jsonObject.optJSONObject("Temperature");
                        if (objTtemperature != null) {
                            try {
                                // %.0f prints the temperature without decimals before the degree
                                // sign.
                                weatherViewHolder.todayTemperatureTextView.setText(String.format("%.0f", objTtemperature.getDouble("Value")) + "°");
                            } catch (JSONException exception) {
                            }
                        }
                        weatherViewHolder.todayWeatherTextView.setText(DeviceGroup.Companion.getWeatherIconString(jsonObject.optInt("WeatherIcon", 0)));
                    }

                    if ((fragment.connectedGarden != null) && (fragment.connectedGarden.getWeeklyWeather() != null)) {
                        JSONArray jsonArray = fragment.connectedGarden.getWeeklyWeather().optJSONArray("DailyForecasts");
                        // Tomorrow is the entry at index 1 of DailyForecasts, so at least two
                        // entries are needed; with fewer, tomorrow keeps its dashes.
                        if ((jsonArray != null) && (jsonArray.length() >= 2)) {
                            JSONObject dailyObject = jsonArray.optJSONObject(1);
                            if (dailyObject != null) {
                                JSONArray airAndPollenArray = dailyObject.optJSONArray("AirAndPollen");
                                if ((airAndPollenArray != null) && (airAndPollenArray.length() > 0)) {
                                    for (int i = 0; i < airAndPollenArray.length(); i++) {
                                        JSONObject airAndPollenObject = airAndPollenArray.optJSONObject(i);
                                        if (airAndPollenObject != null) {
                                            // Only the AirAndPollen entry named "UVIndex" is used.
                                            // Example: {"Name":"UVIndex","Value":5} shows "UV 5".
                                            // If several entries match, the last one wins.
                                            if (airAndPollenObject.optString("Name").equals("UVIndex")) {
                                                weatherViewHolder.tomorrowUVTextView.setText("UV " + String.valueOf(airAndPollenObject.optInt("Value")));
                                            }
                                        }
                                    }
                                }

                                JSONObject objTtemperature = dailyObject.optJSONObject("Temperature");
                                if (objTtemperature != null) {
                                    // Tomorrow's temperature shows the daily maximum, rounded to
                                    // no decimals.
                                    JSONObject maxtComponent = objTtemperature.optJSONObject("Maximum");
                                    if (maxtComponent != null) {
                                        try {
                                            weatherViewHolder.tomorrowTemperatureTextView.setText(String.format("%.0f", maxtComponent.getDouble("Value")) + "°");
                                        } catch (JSONException exception) {
                                        }
                                    }
                                }

                                JSONObject daytComponent = dailyObject.optJSONObject("Day");
                                if (daytComponent != null) {
                                    // Tomorrow's icon text comes from the daytime Icon code, with
                                    // 0 used when it is absent.
                                    weatherViewHolder.tomorrowWeatherTextView.setText(DeviceGroup.Companion.getWeatherIconString(daytComponent.optInt("Icon", 0)));
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // A single view type for every position.
            return 0;
        }

        /**
         * Holds the six today/tomorrow text fields and the card view, found once when the holder
         * is built.
         */
        class WeatherViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardView;

            private final TextView todayWeatherTextView;
            private final TextView todayTemperatureTextView;
            private final TextView todayUVTextView;
            private final TextView tomorrowWeatherTextView;
            private final TextView tomorrowTemperatureTextView;
            private final TextView tomorrowUVTextView;

            public WeatherViewHolder(View view) {
                super(view);

                todayWeatherTextView = view.findViewById(R.id.todayWeatherTextView);
                todayTemperatureTextView = view.findViewById(R.id.todayTemperatureTextView);
                todayUVTextView = view.findViewById(R.id.todayUVTextView);
                tomorrowWeatherTextView = view.findViewById(R.id.tomorrowWeatherTextView);
                tomorrowTemperatureTextView = view.findViewById(R.id.tomorrowTemperatureTextView);
                tomorrowUVTextView = view.findViewById(R.id.tomorrowUVTextView);

                cardView = view.findViewById(R.id.cardView);
            }
        }

        /**
         * Header holder whose title is set from the section title on each header bind.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }
    }

}
