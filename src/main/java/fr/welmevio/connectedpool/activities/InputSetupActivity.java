/*
 * Shows and edits the setup of one input of a device, chosen by serial number and input index. All
 * edits go to a cloned copy of the device cache: the rename dialog and the remove dialog change
 * that copy. onValidate sends the copy through NetworkingModule.updateIJCModule. On success it
 * copies the edited input into the shared DataManager cache and calls device.setupWrite().
 * ProductEvent callbacks for this device then save the product, report the sent data, and reset
 * sensor data or close the screen. A sectioned RecyclerView shows the type and name rows, an
 * Actions row on some devices, and a Delete row whose visibility follows whether the input is
 * reset.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Screen state is the pair deviceSerialNumber/inputIndex. It is saved in onSaveInstanceState and
 * restored in onCreate, so the same input is reopened after recreation.
 */
public class InputSetupActivity extends WFBLActivity {

    private TextView mOptionTextView;
    private RecyclerView recyclerView;
    private InputSetupRecyclerViewAdapter recyclerViewAdapter;
    private String deviceSerialNumber;
    private int inputIndex;
    /**
     * Shared device object from DataManager. Event filtering compares against it, and validated
     * edits are written into its cache entry.
     */
    private Product device;
    /**
     * Working copy that every row reads from and every dialog writes to. The shared cache changes
     * only after the server accepts the update.
     */
    private Product localDeviceCacheCopy;
    private CurvesView curvesView;
    private ArrayList<JSONObject> filteredSensorsConfigurationPresets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_setup_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        // A saved state takes priority over the launching intent, so a recreated activity never
        // reads stale extras. A missing index falls back to input 0.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            inputIndex = savedInstanceState.getInt("inputIndex", 0);
        } else {
            if (getIntent() != null) {
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
                inputIndex = getIntent().getIntExtra("inputIndex", 0);
            }
        }
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        else
            device = device;
        // Everything below, including the adapter constructor, dereferences device. The screen
        // closes before any of it runs when the serial number is missing or unknown.
        if (device == null) {
            finish();
            return;
        }
        // Cloned so that edits in this screen do not touch the shared cache until onValidate
        // succeeds.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        // Built after device and inputIndex are set, because the adapter constructor reads both to
        // decide its sections and footer.
        recyclerViewAdapter = new InputSetupRecyclerViewAdapter((InputSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        // The "done" toolbar text sends the current working copy, the same path the remove dialog
        // uses.
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onValidate();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the savedInstanceState branch in onCreate. The keys must match exactly or the
        // screen restores input 0 with no device.
        outState.putInt("inputIndex", inputIndex);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-cloning on every resume replaces the working copy with the shared cache. Returning
        // from another screen therefore shows the latest stored state, and any unsent edits are
        // dropped.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Recomputes the presets list from the sensor types the device type supports at this input
        // index.
        filteredSensorsConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByTypes(Input.SensorType.getSupportedSensorTypes(localDeviceCacheCopy.manufacturerData.getType(), inputIndex));
        // Guards calls that come before onCreate has created the adapter.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }


    private void onActionClicked() {
        // Opens the action screen for this input, always at action 0, with the slide animation
        // pair.
        Intent intent = new Intent(mThisActivity, InputOutputsActionActivity.class);
        intent.putExtra("inputIndex", inputIndex);
        intent.putExtra("actionIndex", 0);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickName(View view) {
        // A throwaway LinearLayout parent lets the inflated layout resolve its layout params
        // without being attached to anything.
        final View dialogContentView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = dialogContentView.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.changeName);
        builder.setMessage(R.string.pleaseEnterANewName);
        // Prefills the current name from the working copy and puts the cursor at the end, so
        // typing appends.
        nomEditText.setText(localDeviceCacheCopy.inputsData.mInputs[inputIndex].getName());
        nomEditText.setSelection(nomEditText.length());
        builder.setView(dialogContentView);
        // Assigns 31 to the inherited mMaxLenghtInputFilter before installing the inherited
        // mNameInputFilter on the field.
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only hides the keyboard and leaves the working copy unchanged.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String nouveauNom = nomEditText.getText().toString();
                // An empty entry keeps the old name. A non-empty name changes only the working
                // copy until Done is pressed.
                if (nouveauNom.length() > 0) {
                    localDeviceCacheCopy.inputsData.mInputs[inputIndex].setName(nouveauNom);
                }
                updateUI();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        // The buttons exist only once the dialog is shown, so keyboard mode and button colours are
        // applied to the returned dialog afterwards.
        AlertDialog dialogue = builder.show();
        if (dialogue.getWindow() != null) {
            // Opens the soft keyboard as soon as the dialog appears.
            dialogue.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialogue.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialogue.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Removal resets the input in the working copy and sends it immediately, without waiting for
     * Done. Cancel does nothing.
     */
    public void onRemoveClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.removeThisSensor));
        builder.setMessage(getString(R.string.removeThisSensorDescription));

        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // After resetAll the input reads as reset. The DEVICE_WRITTEN handler relies on
                // that to trigger the extra sensor-data reset.
                localDeviceCacheCopy.inputsData.mInputs[inputIndex].resetAll();
                onValidate();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
    }

    /**
     * The busy indicator is cleared here only on failure. On success it stays until the event
     * handler finishes the screen or an ERROR_COM event clears it.
     */
    private void onValidate() {
        showBusy(true);
        NetworkingModule.INSTANCE.updateIJCModule(localDeviceCacheCopy, new Runnable() {
            @Override
            public void run() {
                // Only the updatedAt stamp and this one input are copied into the shared cache.
                // Other inputs and sections of the shared entry stay untouched.
                DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localDeviceCacheCopy.generalData.getUpdatedAt());
                localDeviceCacheCopy.inputsData.mInputs[inputIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex]);
                device.setupWrite();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On a network failure the working copy keeps its edits, so Done can be pressed
                // again.
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Events are ignored unless this screen is resumed and the event concerns this exact device.
     * Broadcasts for other devices never alter this screen.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {
        if (isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type) {
                case ProductEvent.DEVICE_WRITTEN:
                    // Persists the written device, then reports both module data and program data
                    // as sent.
                    DataManager.getInstance().saveProduct(device);
                    NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                    NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
                    // A removed sensor also needs its data reset on the device before leaving
                    if (device.inputsData.mInputs[inputIndex].isReset()) {
                        // The screen stays open here. The matching DEVICE_RESET event finishes it
                        // once the sensor data has been reset.
                        device.resetSensorData(inputIndex);
                    } else {
                        finish();
                    }
                    break;
                case ProductEvent.DEVICE_RESET:
                    // Reports the reset input to the server, persists the device and closes. This
                    // is the last step of the removal path.
                    NetworkingModule.INSTANCE.resetSensorData(device.inputsData.mInputs[inputIndex], null, null);
                    DataManager.getInstance().saveProduct(device);
                    finish();
                    break;
                case ProductEvent.ERROR_COM:
                    // Clears the busy state and redraws. updateUI does not re-clone, so the
                    // working copy still holds the user's edits.
                    showBusy(false);
                    updateUI();
                    break;
            }
        }
    }

    private void onClickType(View view) {
    }

    /**
     * Section with a header, a footer and item rows. The index picks what the rows show, and only
     * index 0 defines any rows.
     */
    static class InputsSetupSection extends Section {
        InputSetupActivity activity;
        String title;
        String footer;
        int index;

        public InputsSetupSection(InputSetupActivity mParentActivity, String title, String footer, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = mParentActivity;
            this.title = title;
            this.footer = footer;
            this.index = index;
        }

        @Override
        public int getItemViewTypeForPosition(int itemIndex) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // Two rows, type then name, match the itemIndex cases in onBindItemViewHolder. With no
            // device the section shows no rows.
            return activity.device == null ? 0 : 2;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new InputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int itemIndex) {
            final InputsSetupViewHolder itemHolder = (InputsSetupViewHolder) holder;
            // Reads from the working copy, so a rename shows as soon as updateUI rebinds, before
            // anything is sent.
            final Input input = activity.localDeviceCacheCopy.inputsData.mInputs[activity.inputIndex];
            switch (index) {
                case 0:
                    switch (itemIndex) {
                        case 0:
                            itemHolder.tvTitle.setText(activity.getString(R.string.type));
                            // Shows the equipment-type label when one is set. An undefined
                            // equipment type falls back to the raw sensor type's toString.
                            itemHolder.tvInfo.setText(input.metadata.equipmentType != InputMetaData.EquipmentType.undefined ? activity.getString(input.metadata.equipmentType.getLabel()) : input.getType().toString());
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    activity.onClickType(itemHolder.tvInfo);
                                }
                            });
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(activity.getString(R.string.name));
                            itemHolder.tvInfo.setText(input.getName());
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    activity.onClickName(view);
                                }
                            });
                            break;
                    }
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(final View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(final RecyclerView.ViewHolder holder) {
            final FooterViewHolder headerHolder = (FooterViewHolder) holder;
            headerHolder.tvTitle.setText(footer);
            // The footer text comes from the adapter constructor. It is empty when only one sensor
            // type is supported, and then the footer is hidden.
            if (footer.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class InputsSetupViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public InputsSetupViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvInfo = view.findViewById(R.id.infoTextView);
                container = view.getRootView();
                // Both images are hidden once per holder, since these rows are text only.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Groups the screen into named sections, Information, Actions and Delete, looked up by name
     * through getSection. The Actions section exists only on LR pool extenders.
     */
    private class InputSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private InputSetupActivity activity;

        public InputSetupRecyclerViewAdapter(InputSetupActivity mParentActivity) {
            this.activity = mParentActivity;
            // The warning footer appears only when the input supports more than one sensor type.
            // For example, a list of size 1 gives an empty footer.
            String footerInformation = Input.SensorType.getSupportedSensorTypes(device.manufacturerData.getType(), inputIndex).size() > 1 ? getString(R.string.inputTypeChangeWarning) : "";
            addSection("Information", new InputsSetupSection(mParentActivity, getString(R.string.information), footerInformation, 0));
            // getSection("Actions") is valid only when this branch ran, which is why update()
            // repeats the same check before touching it.
            if (device.isLRPoolExtender()) {
                addSection("Actions", new CenteredSection(mParentActivity, "", 1));
            }
            // Built hidden. update() makes it visible once the stored input is found not to be
            // reset.
            addSection("Delete", new CenteredSection(mParentActivity, "", 0));
            getSection("Delete").setVisible(false);
        }

        public void update() {
            // Reset state is read from the shared cache, not the working copy. A removal pending
            // in the copy does not change visibility until it has been written. A reset input
            // shows the footer and hides Actions and Delete, and a configured input does the
            // opposite.
            if (activity.device == null
                    || DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].isReset()) {
                getSection("Information").setHasFooter(true);
                if (device.isLRPoolExtender()) {
                    getSection("Actions").setVisible(false);
                }
                getSection("Delete").setVisible(false);
            } else {
                getSection("Information").setHasFooter(false);
                if (device.isLRPoolExtender()) {
                    getSection("Actions").setVisible(true);
                }
                getSection("Delete").setVisible(true);
            }
            // The outer recyclerViewAdapter field holds this same adapter, so this refreshes every
            // section after the visibility changes.
            recyclerViewAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Section with a header and a single centred row, and no footer layout. Index 0 builds the red
     * remove row, index 1 the action row.
     */
    static class CenteredSection extends Section {
        InputSetupActivity activity;
        String title;
        int index;

        public CenteredSection(InputSetupActivity mParentActivity, String title, int index) {
            super(R.layout.custom_header, R.layout.home_listitem);
            this.activity = mParentActivity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getItemViewTypeForPosition(int itemIndex) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int itemIndex) {
            final CenteredViewHolder itemHolder = (CenteredViewHolder) holder;
            switch (index) {
                case 0:
                    // Only item 0 exists, because getContentItemsTotal always returns 1.
                    if (itemIndex == 0) {
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        itemHolder.tvTitle.setText(activity.getString(R.string.removeThisSensor));
                        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                activity.onRemoveClick(view);
                            }
                        });
                        // Red text marks removal as destructive, matching the red confirm button
                        // in onRemoveClick.
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
                case 1:
                    if (itemIndex == 0) {
                        itemHolder.ivProduct.setVisibility(View.GONE);
                        itemHolder.tvTitle.setText(activity.getString(R.string.action));
                        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                activity.onActionClicked();
                            }
                        });
                        // The action row uses the primary colour and opens
                        // InputOutputsActionActivity for the current input.
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        itemHolder.tvTitle.setGravity(Gravity.CENTER);
                    }
                    break;
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class CenteredViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public CenteredViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                // The alert icon is hidden once per holder, while the product icon is hidden on
                // each bind for both row kinds.
                ivAlert.setVisibility(View.GONE);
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
}
