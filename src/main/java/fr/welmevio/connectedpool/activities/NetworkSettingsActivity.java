/*
 * Lets the user view and edit a device's network settings: IP mode, address, subnet mask, router
 * and two DNS servers. onCreate finds the device by the serial number from the saved state or
 * intent, and takes a separate cache object for it from DataManager. onResume asks the device to
 * read its configuration until a DEVICE_UPDATED event copies that configuration into the cache.
 * Each row of the two-section list reads the cache, and each edit dialog or automatic switch
 * writes to the cache and calls updateUI to redraw. Done sends the cache with
 * writeNetworkConfiguration. DEVICE_WRITTEN then shows a confirmation and, a second later, either
 * restarts the setup flow or closes the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Product events reach onProductEvent, which this class overrides from WFBLActivity with a
 * main-thread subscription; the dialogs and switches only change deviceCache until Done is
 * pressed.
 */
public class NetworkSettingsActivity extends WFBLActivity {

    /**
     * device is the product held by DataManager and receives the read and write requests.
     * deviceCache holds the values shown and edited here: it is filled from device on
     * DEVICE_UPDATED and passed to writeNetworkConfiguration on Done.
     */
    private Product device, deviceCache;
    private CurvesView curvesView;

    private RecyclerView recyclerView;
    private NetWorkSettingsRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Key used to look the device up in DataManager; it is kept in the instance state so a
     * recreated activity finds the same device.
     */
    private String deviceSerialNumber;

    /**
     * When true, a completed write clears the task and opens StartSetupActivity instead of just
     * closing; featureSteps is only carried along to that activity.
     */
    private boolean fromInstallation;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private TextView mOptionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // - get controls
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.networkSettings));

        // Saved state takes precedence over the intent, so values restored after recreation are
        // used even though the launching intent is still present. With neither source,
        // fromInstallation stays false and the serial and steps stay null.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        // The toolbar navigation icon goes through onBackPressed, so it behaves exactly like the
        // system back key for this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The adapter builds its sections in its constructor, reading mThisActivity and string
        // resources, so it is created only after the content view is set.
        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new NetWorkSettingsRecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // - button
        mOptionTextView = findViewById(R.id.optionTextView);
        // The toolbar option text is reused as the Done button that triggers the write.
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);

        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone(v);
            }
        });

        // With no serial number the device stays unset, and a serial that DataManager does not
        // know also gives null. In both cases the activity finishes, because every later method
        // dereferences device or deviceCache.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        else device = device;
        if (device == null) {
            finish();
            return;
        }
        // deviceCache, not device, is what the list and dialogs read and change; the device's own
        // values reach it only when DEVICE_UPDATED arrives.
        deviceCache = DataManager.getInstance().getDeviceCache(device);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the three launch values are stored; device and deviceCache are looked up again in
        // onCreate from deviceSerialNumber.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
    }

    /**
     * If checkErrors reports a problem, every section is flagged and the list redrawn. Otherwise
     * the cache is sent to the device, and success or failure comes back as DEVICE_WRITTEN or
     * ERROR_COM in onProductEvent, which also ends the busy state on error.
     */
    private void onClickDone(View v) {
        if (checkErrors()) recyclerViewAdapter.showErrors();
        else {
            showBusy(true);
            device.writeNetworkConfiguration(deviceCache);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // updateUI runs first so the list already shows whatever the cache holds while the read is
        // pending.
        updateUI();
        // The read is requested on every resume until DEVICE_UPDATED sets hasBeenRead. A result
        // dropped because the activity was paused, or a read that failed with ERROR_COM, is
        // therefore asked for again on the next resume.
        if (!hasBeenRead) {
            showBusy(true);
            device.readNetworkConfiguration();
        }

        ensureBleIsAvailable();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The null check covers an updateUI call made before onCreate has created the adapter.
        if (recyclerViewAdapter != null) recyclerViewAdapter.update();
    }

    /**
     * Opens a text dialog prefilled with the cached IP address. Validate stores the typed text in
     * deviceCache only if it differs from the starting value, then redraws. The four dialog
     * methods below follow the same steps for the subnet mask, router and both DNS servers.
     */
    private void onClickIpAddress(View view) {
        LayoutInflater inflater = mThisActivity.getLayoutInflater();
        // A throwaway LinearLayout is passed as parent with attachToRoot false, so the layout's
        // root parameters are resolved without attaching the view; the dialog then hosts it
        // through setView.
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText = dialogLayout.findViewById(R.id.editText);

        // Captured before the dialog opens. The positive button compares against it, so validating
        // unchanged text leaves the cache untouched and skips the redraw.
        final String valeurAvant = deviceCache.communicationData.getIPAddress();

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.ipAddress));
        valueEditText.setFocusable(true);
        // The key listener limits typing to digits and dots. The dotted layout itself is not
        // checked here, so text such as 999.1 is stored exactly as typed.
        valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        builder.setView(dialogLayout);
        valueEditText.setText(valeurAvant);
        // Puts the cursor after the prefilled text so typing extends the current value.
        valueEditText.setSelection(valueEditText.length());

        // Cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden explicitly because the dialog window is set to keep it
                // always visible.
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // Ok
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
                String valeur = valueEditText.getText().toString();
                // The comparison is on the raw text, so clearing the field counts as a change and
                // stores an empty string.
                if (!valeur.equals(valeurAvant)) {
                    deviceCache.communicationData.setIPAddress(valeur);
                    updateUI();
                }
            }
        });

        // show() builds and displays the dialog. The soft-input mode and button colours are set on
        // the returned dialog because its buttons exist only once it has been shown.
        AlertDialog alertDialog = builder.show();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

    }

    /**
     * Same flow as onClickIpAddress, reading and writing the subnet mask in deviceCache.
     */
    private void onClickSubnetMask(View view) {
        LayoutInflater inflater = mThisActivity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText = dialogLayout.findViewById(R.id.editText);

        final String valeurAvant = deviceCache.communicationData.getSubnetMask();

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.subnetMask));
        valueEditText.setFocusable(true);
        valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        builder.setView(dialogLayout);
        valueEditText.setText(valeurAvant);
        valueEditText.setSelection(valueEditText.length());

        // Cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // Ok
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
                String valeur = valueEditText.getText().toString();
                if (!valeur.equals(valeurAvant)) {
                    deviceCache.communicationData.setSubnetMask(valeur);
                    updateUI();
                }
            }
        });

        AlertDialog alertDialog = builder.show();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Same flow for the router address, under the router title.
     */
    private void onClickRouter(View view) {
        LayoutInflater inflater = mThisActivity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText = dialogLayout.findViewById(R.id.editText);

        final String valeurAvant = deviceCache.communicationData.getRouterIpAddress();

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.router));
        valueEditText.setFocusable(true);
        valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        builder.setView(dialogLayout);
        valueEditText.setText(valeurAvant);
        valueEditText.setSelection(valueEditText.length());

        // Cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // Ok
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
                String valeur = valueEditText.getText().toString();
                if (!valeur.equals(valeurAvant)) {
                    deviceCache.communicationData.setRouterIpAddress(valeur);
                    updateUI();
                }
            }
        });

        AlertDialog alertDialog = builder.show();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Same flow for the first DNS server; the title appends 1 to the shared DNS label, matching
     * the row title built in CustomSection.
     */
    private void onClickDNSServer1(View view) {
        LayoutInflater inflater = mThisActivity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText = dialogLayout.findViewById(R.id.editText);

        final String valeurAvant = deviceCache.communicationData.getDnsServer1();

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.dnsServer) + " 1");
        valueEditText.setFocusable(true);
        valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        builder.setView(dialogLayout);
        valueEditText.setText(valeurAvant);
        valueEditText.setSelection(valueEditText.length());

        // Cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // Ok
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
                String valeur = valueEditText.getText().toString();
                if (!valeur.equals(valeurAvant)) {
                    deviceCache.communicationData.setDnsServer1(valeur);
                    updateUI();
                }
            }
        });

        AlertDialog alertDialog = builder.show();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Same flow for the second DNS server, titled with 2 after the shared DNS label.
     */
    private void onClickDNSServer2(View view) {
        LayoutInflater inflater = mThisActivity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText = dialogLayout.findViewById(R.id.editText);

        final String valeurAvant = deviceCache.communicationData.getDnsServer2();

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.dnsServer) + " 2");
        valueEditText.setFocusable(true);
        valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        builder.setView(dialogLayout);
        valueEditText.setText(valeurAvant);
        valueEditText.setSelection(valueEditText.length());

        // Cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // Ok
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cacher le clavier
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
                String valeur = valueEditText.getText().toString();
                if (!valeur.equals(valeurAvant)) {
                    deviceCache.communicationData.setDnsServer2(valeur);
                    updateUI();
                }
            }
        });

        AlertDialog alertDialog = builder.show();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Runs on the main thread, so it can touch views, the cache and a new Handler directly. Only
     * events for this activity's device are handled, and only while isResumed is true.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!isResumed) return;

        if (event.product != null && event.product.equals(device)) {
            switch (event.type) {
                // A communication error plays the failure sound, ends the BLE connection and
                // clears the busy state. If Bluetooth LE is not started, the user is asked to turn
                // it on. hasBeenRead is left unchanged, so a failed read is retried on the next
                // resume.
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    BleManager.getInstance().endConnection();

                    showBusy(false);

                    if (!App.getInstance().isBluetoothLEStarted()) {
                        askBTActivation();
                    }
                    break;

                case ProductEvent.DEVICE_UPDATED:
                    // The device's network configuration is copied into the cache's
                    // communicationData, which every row and dialog reads.
                    device.communicationData.copyNetworkConfigurationTo(deviceCache.communicationData);

                    // Setting hasBeenRead stops onResume from issuing another read.
                    hasBeenRead = true;
                    showBusy(false);
                    updateUI();
                    break;

                case ProductEvent.DEVICE_WRITTEN:
                    // After the confirmation popup, endSetup runs 1000 ms later on the main
                    // looper, because this Handler is created on the main thread where the event
                    // is delivered.
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.networkSetupComplete));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            endSetup();
                        }
                    }, 1000);
                    break;
            }
        }
    }

    /**
     * With fromInstallation, NEW_TASK together with CLEAR_TASK replaces the whole task with
     * StartSetupActivity, which receives the same three launch values. Otherwise the activity just
     * closes and returns to whatever started it.
     */
    private void endSetup() {
        if (fromInstallation) {
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("deviceSerialNumber", deviceSerialNumber);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        } else {
            finish();
        }
    }

    private boolean checkErrors() {
        return false;
    }

    // region ** Classes
    private class NetWorkSettingsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * Sections are keyed by their index as a string: "0" for IP and "1" for DNS. showErrors
         * rebuilds these keys from a counter, so they must run from 0 upward.
         */
        public NetWorkSettingsRecyclerViewAdapter() {

            // add the IP and DNS sections
            addSection(String.valueOf(0), new CustomSection((NetworkSettingsActivity) mThisActivity, getString(R.string.setupTheIp), 0));
            addSection(String.valueOf(1), new CustomSection((NetworkSettingsActivity) mThisActivity, getString(R.string.dns), 1));
        }

        /**
         * Each section is fetched by turning the loop counter into its key. For the two sections
         * here, that means "0" and then "1" before the redraw.
         */
        public void showErrors() {
            for(int i = 0; i < getSectionsMap().size(); i++) {
                CustomSection section = (CustomSection)getSection(String.valueOf(i));
                section.showErrors();
            }

            update();
        }

        /**
         * A full refresh is used because toggling a switch changes a section's row count. For
         * example, IP goes from 1 row to 4, so getContentItemsTotal must be asked again.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders one settings card: index 0 is the IP section and 1 the DNS section, and every count
     * and binding switches on it. Being static, it reaches the activity's cache and dialog methods
     * only through the activity field.
     */
    static class CustomSection extends Section {

        NetworkSettingsActivity activity;
        String title;
        boolean showErrors = false;
        int index;

        /**
         * Create a new section object to render views as:
         * <li>a section header</li>
         * <li>section items</li>
         * <li>a section footer</li>
         *
         * @param activity the owning activity
         * @param title    the section header title
         * @param index    0 for the IP section, 1 for the DNS section
         */
        public CustomSection(NetworkSettingsActivity activity, String title, int index) {
            // Header, footer and default item layouts go to Section; getItemResourceId then picks
            // the item layout per position.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * Row 0 is always the automatic switch, and manual mode adds the editable rows. IP has 1
         * row when automatic and 4 when manual (switch, address, mask, router). DNS has 1 or 3
         * (switch, server 1, server 2). Any other index has no rows.
         */
        @Override
        public int getContentItemsTotal() {
            switch(index) {
                case 0:
                    if (activity.deviceCache.communicationData.isIpAutomatic()) return 1;
                    else return 4;

                case 1:
                    if (activity.deviceCache.communicationData.isDNSAutomatic()) return 1;
                    else return 3;
                default:
                    return 0;
            }
        }

        public void showErrors() {
            showErrors = true;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // The view type decides which holder getItemViewHolder builds, so position 0 must stay
            // type 0 and use the switch layout chosen in getItemResourceId.
            if (position == 0) return 0;  // switch
            else return 1; // normal item
        }

        @Override
        public int getItemResourceId(int position) {
            // Kept in step with getItemViewTypeForPosition, because a type 0 holder looks up
            // infoSwitch, which this layout must contain.
            if (position == 0) return R.layout.switch_listitem;
            else return R.layout.custom_listitem;
        }

        /**
         * Create the ViewHolder for a content item.
         *
         * @param view         the item view created
         * @param itemViewType the view type
         * @return a new content item ViewHolder instance
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            // The casts in onBindItemViewHolder depend on this choice: the switch row at position
            // 0 gets a SwitchViewHolder, and every other row gets a CustomViewHolder.
            if (itemViewType == 0)
                return new CustomSection.SwitchViewHolder(view);
            else
                return new CustomSection.CustomViewHolder(view);
        }

        /**
         * Create a desired custom ViewHolder for the section footer.
         *
         * @param view the footer view
         * @return a new instance of a {@link RecyclerView.ViewHolder}.
         */
        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new CustomSection.FooterViewHolder(view);
        }

        /**
         * Bind the footer view to a {@link RecyclerView.ViewHolder}.
         *
         * @param holder the ViewHolder instance, cast this base {@link RecyclerView.ViewHolder} to access your custom views
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            CustomSection.FooterViewHolder footerViewHolder = (CustomSection.FooterViewHolder) holder;
        }

        /**
         * Bind the header view to a {@link RecyclerView.ViewHolder}.
         *
         * @param holder the ViewHolder instance, cast this base {@link RecyclerView.ViewHolder} to access your custom views
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // The header shows the title passed to the constructor, forced to capitals.
            CustomSection.HeaderViewHolder headerViewHolder = (CustomSection.HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        /**
         * Create the ViewHolder for the section header.
         *
         * @param view the header view created
         * @return a new header ViewHolder instance
         */
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new CustomSection.HeaderViewHolder(view);
        }

        /**
         * Holder for the automatic switch row. The product and alert icons from the shared row
         * layout are hidden because these rows do not use them.
         */
        class SwitchViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle;
            private final Switch infoSwitch;

            public SwitchViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                infoSwitch = itemView.findViewById(R.id.infoSwitch);
                // container is the view that receives row click listeners; for the switch row,
                // binding clears that listener.
                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        /**
         * Holder for an editable row that shows a label and the current cached value; tapping its
         * container opens the matching dialog.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle, tvInfo;
            private final View container;
            private final ImageView ivProduct, ivAlert;

            public CustomViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Footer holder. onBindFooterViewHolder sets nothing on it, so the footer shows its layout
         * as inflated.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Bind a section item's contents to its view holder.
         *
         * @param holder        the ViewHolder instance, cast this base {@link RecyclerView.ViewHolder} to access your custom views
         * @param itemRelative  the item position related to this section instance, not to the whole adapter items
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int itemRelative) {

            // itemRelative 0 is the switch row in both sections, and other values pick the field.
            // For example, in manual IP mode a value of 2 binds the subnet mask row.
            CustomViewHolder customViewHolder;
            SwitchViewHolder switchViewHolder;
            switch(index) {
                case 0:
                    if (itemRelative == 0) {
                        switchViewHolder = (SwitchViewHolder)holder;
                        switchViewHolder.tvTitle.setText(activity.getString(R.string.automatic));

                        // The old listener is removed before setChecked because a recycled holder
                        // still carries its previous listener. setChecked would fire that
                        // listener, writing a value into the cache and calling updateUI during
                        // binding.
                        switchViewHolder.infoSwitch.setOnCheckedChangeListener(null);
                        switchViewHolder.infoSwitch.setChecked(activity.deviceCache.communicationData.isIpAutomatic());
                        switchViewHolder.infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Changing the mode alters this section's row count, and updateUI
                                // calls notifyDataSetChanged so the address rows appear or
                                // disappear.
                                activity.deviceCache.communicationData.setIpAutomatic(isChecked);

                                activity.updateUI();
                            }
                        });

                        // The switch handles input itself, so tapping elsewhere on this row does
                        // nothing.
                        switchViewHolder.container.setOnClickListener(null);
                    } else {
                        customViewHolder = (CustomViewHolder) holder;
                        // Positions 1 to 3 match the four-row count that getContentItemsTotal
                        // gives in manual mode. Each row sends its tap to the activity dialog for
                        // that field.
                        switch (itemRelative) {
                            case 1:
                                customViewHolder.tvTitle.setText(activity.getString(R.string.ipAddress));
                                customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getIPAddress());
                                customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickIpAddress(v);
                                    }
                                });
                                break;
                            case 2:
                                customViewHolder.tvTitle.setText(activity.getString(R.string.subnetMask));
                                customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getSubnetMask());
                                customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickSubnetMask(v);
                                    }
                                });
                                break;
                            case 3:
                                customViewHolder.tvTitle.setText(activity.getString(R.string.router));
                                customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getRouterIpAddress());
                                customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickRouter(v);
                                    }
                                });
                                break;
                        }
                    }
                    break;

                case 1:
                    // The DNS section repeats the IP pattern, using isDNSAutomatic and two server
                    // rows.
                    if (itemRelative == 0) {
                        switchViewHolder = (SwitchViewHolder)holder;
                        switchViewHolder.tvTitle.setText(activity.getString(R.string.automatic));

                        // Same detach-then-set order as the IP switch, so rebinding cannot trigger
                        // setDNSAutomatic.
                        switchViewHolder.infoSwitch.setOnCheckedChangeListener(null);
                        switchViewHolder.infoSwitch.setChecked(activity.deviceCache.communicationData.isDNSAutomatic());
                        switchViewHolder.infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                activity.deviceCache.communicationData.setDNSAutomatic(isChecked);

                                activity.updateUI();
                            }
                        });

                        switchViewHolder.container.setOnClickListener(null);
                    } else {
                        customViewHolder = (CustomViewHolder)holder;
                        // Titles append 1 and 2 to the shared DNS label, as the matching dialog
                        // titles do; the value shown comes from deviceCache.
                        switch(itemRelative) {
                            case 1:
                                customViewHolder.tvTitle.setText(activity.getString(R.string.dnsServer) + " 1");
                                customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getDnsServer1());
                                customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickDNSServer1(v);
                                    }
                                });
                                break;
                            case 2:
                                customViewHolder.tvTitle.setText(activity.getString(R.string.dnsServer) + " 2");
                                customViewHolder.tvInfo.setText(activity.deviceCache.communicationData.getDnsServer2());
                                customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.onClickDNSServer2(v);
                                    }
                                });
                                break;
                        }
                    }
                    break;
            }
        }
    }
    // endregion
}
