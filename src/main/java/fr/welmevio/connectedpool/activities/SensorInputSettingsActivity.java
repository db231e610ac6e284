/*
 * Edits the settings of one sensor input of the current device and sends them back. onCreate picks
 * currentInputCopy from the device cache using the input and sensor index extras. A sectioned
 * RecyclerView, built per product type, renders that object, and the dialog, menu and switch
 * handlers edit it and then call updateUI, which re-evaluates section visibility and the send
 * button. Integer.MAX_VALUE marks an unset value throughout. Device replies arrive as
 * ProductEvents on the main thread: DEVICE_UPDATED computes the immediate value, DEVICE_WRITTEN
 * leads non-lighting products into a sensor data reset, and DEVICE_RESET reports that reset to the
 * server.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WFBLActivity, which supplies the members this class uses or overrides: device,
 * mThisActivity, mEnteteTextView, isResumed, showBusy, enableView, the name input filter fields,
 * and the base updateUI, handleDeviceUpdate and onProductEvent.
 */
public class SensorInputSettingsActivity extends WFBLActivity {

    public final static int SENSOR_INPUT_SETTINGS_ACTIVITY = 4324;
    /**
     * Index of the edited input in inputsData.mInputs, read from the intent in onCreate. It is
     * used for every cache lookup, device read, reset and upload. Being static, the value belongs
     * to the class, so the last onCreate to run sets it for every instance.
     */
    protected static int currentInput;
    /**
     * Position of the edited sensor in getSensors() of that input. It is consulted only when
     * device.usesBusConnectedSensor() is true.
     */
    protected static int sensorIndex;
    /**
     * Send button whose visibility and enabled state are decided only in updateSendButton.
     */
    protected FloatingActionButton mSendButton;

    /**
     * Value shown in the immediate-value footer of CenteredSection. Integer.MAX_VALUE means there
     * is nothing to show. DEVICE_UPDATED replaces it with the server's computedValue or with
     * getCalculatedCurrentValue().
     */
    protected double currentValue;

    /**
     * Built once in onCreate. Its update() also recomputes which sections are visible before
     * notifying the RecyclerView.
     */
    private InputRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    /**
     * Working Input that every dialog, menu and switch edits and that sendData uploads. For LRFL
     * types it is a detached copy filled by copyFieldsTo. For other types it is the Input, or the
     * bus sensor, reached through the device cache, so edits land on that object at once.
     */
    private Input currentInputCopy;


    /**
     * Order matters here. The extras must be read and currentInputCopy chosen before the adapter
     * is built, because the adapter constructor already calls currentInputCopy.getType() for
     * section titles and every section reads it when binding.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensors_input_settings_activity);

        Toolbar myToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mSendButton = findViewById(R.id.sendButton);

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.reglages));

        // Both extras fall back to 0 when their key is absent, which selects the first input and
        // the first bus sensor.
        if (getIntent() != null && getIntent().getExtras() != null) {
            currentInput = getIntent().getIntExtra("fr.welmevio.connectedpool.input", 0);
            sensorIndex = getIntent().getIntExtra("fr.welmevio.connectedpool.sensorIndex", 0);

        } else {
            finish();
        }

        // Starts at the unset marker so the immediate-value footer stays hidden until a
        // DEVICE_UPDATED event produces a value.
        currentValue = Integer.MAX_VALUE;

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // LRFL_EU and LRFL_US get a detached copy. This lets updateSendButton spot edits by
        // comparing the copy's factor and thresholds with device.inputsData, and lets
        // handleDeviceUpdate discard those edits by copying again.
        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US) {
            currentInputCopy = new Input();
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInput].copyFieldsTo(currentInputCopy);
        } else {
            // Without a detached copy, a bus-connected device edits the sensor at sensorIndex
            // inside the cached input, and any other device edits the cached input itself.
            if (device.usesBusConnectedSensor())
                currentInputCopy = DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInput].getSensors().get(sensorIndex);
            else
                currentInputCopy = DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInput];
        }

        // Clears any earlier reading so that DEVICE_UPDATED does not compute a value from it. When
        // currentInputCopy came from the cache, this write also lands on the cached object.
        currentInputCopy.setCurrentRawValue(Integer.MAX_VALUE);

        // Create the RecyclerView
        recyclerView = findViewById(R.id.recyclerView);

        // Create an adapter and supply the data to be displayed
        recyclerViewAdapter = new InputRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));

        // Connect the adapter with the RecyclerView
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    /**
     * Asks the device for a fresh reading of the edited input, and does nothing while the device
     * is offline. The reading is not returned here; currentValue is computed when a later
     * DEVICE_UPDATED event arrives, and the ERROR_COM and DEVICE_UPDATED branches of
     * onProductEvent call showBusy(false).
     */
    protected void getImmediateValue() {
        if (device.communicationData.isOnline()) {
            showBusy(true);
            if (device.usesBusConnectedSensor()) {
                // readSensorValue takes an index into mInputs. A bus sensor is therefore first
                // mapped to the input that carries it, and that input's index is found by
                // comparing ids with Objects.equals, which also treats two null ids as equal. When
                // no id matches, no read is issued and the busy indicator stays on.
                Input inputFromSensor = device.getInputFromSensor(currentInputCopy);

                for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                    if (Objects.equals(device.inputsData.mInputs[i].getId(), inputFromSensor.getId())) {
                        device.readSensorValue(i);
                        break;
                    }
                }
            } else {
                device.readSensorValue(currentInput);
            }
        }
    }

    /**
     * Rebinding on every resume keeps the list in step with the model after returning from another
     * screen, such as InputOutputsActionActivity opened from the lighting alert rows.
     */
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Runs the base refresh first. The adapter then recomputes section visibility and notifies the
     * RecyclerView, and last the send button is re-evaluated from the current state of
     * currentInputCopy.
     */
    protected void updateUI() {
        super.updateUI();
        recyclerViewAdapter.update();

        updateSendButton();
    }

    /**
     * Decides whether the send button is shown. Product types not matched by either test below
     * keep it hidden.
     */
    protected void updateSendButton() {
        boolean activated = false;

        // Uses exact comparisons against device.inputsData. Example: the device holds a low
        // threshold of 0.0, and the user switches the copy's low threshold off. That stores
        // MAX_VALUE, the third test differs and the button appears. Switching it back on restores
        // 0.0, and if nothing else differs, the button hides again.
        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US) {
            if (currentInputCopy.parseFactorFromFunction() != device.inputsData.mInputs[currentInput].parseFactorFromFunction() ||
                    currentInputCopy.getHighThreshold() != device.inputsData.mInputs[currentInput].getHighThreshold() ||
                    currentInputCopy.getLowThreshold() != device.inputsData.mInputs[currentInput].getLowThreshold()) {
                activated = true;
            }
        } else if (device.isLightingProduct() &&
                device != null && DataManager.getInstance().getLastDevice(device) != null &&
                device.communicationData.isOnline()) {
            // Lighting products show the button whenever the device is online and DataManager
            // holds a last device for it, whether or not anything was edited.
            activated = true;
        }

        // GONE also removes the button from layout, so no empty space remains where it was.
        mSendButton.setVisibility(activated ? View.VISIBLE : View.GONE);

        if (activated) {
            // Enabled state is set only for a visible button. On a demo device the button is shown
            // but disabled.
            enableView(mSendButton, !device.isDemo());
        }
    }

    /**
     * For LRFL types, every pushed update re-copies the cached input into a new detached copy
     * before the base handling runs, so edits not yet sent are dropped. Other types keep the
     * object chosen in onCreate.
     */
    protected void handleDeviceUpdate(Product product) {
        if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US) {
            currentInputCopy = new Input();
            DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[currentInput].copyFieldsTo(currentInputCopy);
        }

        super.handleDeviceUpdate(product);
    }

    /**
     * Lighting products write the whole cached product configuration to the device. The button is
     * disabled first so it cannot be pressed again while the write runs; the DEVICE_WRITTEN branch
     * later calls updateUI, which re-evaluates it. Every other type uploads currentInputCopy
     * through sendData.
     */
    public void onClickTransmit(final View v) {
        if (device.isLightingProduct()) {
            enableView(mSendButton, false);
            showBusy(true);

            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        } else {
            sendData(false);
        }
    }

    /**
     * Asks for confirmation before erasing the sensor data on the device. Confirming shows the
     * busy indicator and sends resetSensorData for currentInput. Cancelling only closes the
     * dialog.
     */
    private void showEraseSensorDataPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.resetSensorDataTitle));
        alertDialogBuilder.setMessage(getString(R.string.resetSensorDataDescription));

        // set positive button: Yes message
        alertDialogBuilder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showBusy(true);

                device.resetSensorData(currentInput);
            }
        });

        // set negative button: No message
        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.show();

        // getButton only returns the buttons once the dialog has been shown, so the colors are set
        // after show(). The destructive reset is tinted red and cancel uses the primary color.
        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Asks for confirmation before deleting the sensor definition. The cleared input is uploaded
     * first, and the device is written only from the upload's success callback, so a failed upload
     * never reaches the device.
     */
    private void showDeleteSensorPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.deleteTheSensorTitle));
        alertDialogBuilder.setMessage(getString(R.string.deleteTheSensorDescription));

        // set positive button: Yes message
        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showBusy(true);

                final Product localCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

                // resetAll clears every setting of the edited input on the clone, and the whole
                // clone is then uploaded as the module.
                localCacheCopy.inputsData.mInputs[currentInput].resetAll();

                NetworkingModule.INSTANCE.updateIJCModule(localCacheCopy, new Runnable() {
                    @Override
                    public void run() {

                        // On success, the clone's updatedAt is carried over to the cached product.
                        DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localCacheCopy.generalData.getUpdatedAt());
                        // The cleared fields reach the model through copyFieldsTo into
                        // currentInputCopy. For non-LRFL types, that is the cached object itself.
                        localCacheCopy.inputsData.mInputs[currentInput].copyFieldsTo(currentInputCopy);

                        // Persists the cache before any device write starts.
                        DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));

                        // Exactly one device write starts here: the name when the live device's
                        // name differs from the cached one, otherwise the configuration. Both are
                        // skipped while the device is accessed asynchronously.
                        if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName()))
                            nameRequest();
                        else
                            configRequest();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // On the failure path an error sound plays and a network popup appears;
                        // neither the cache save nor a device write happens.
                        SoundPlayer.getInstance().playSound(false);

                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));

                        updateUI();
                    }
                });
            }
        });

        // set negative button: No message
        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.show();

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Writes the full cached configuration to the device. While the device is already being
     * accessed asynchronously, nothing is sent and no busy indicator appears.
     */
    protected void configRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);

            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        }
    }

    /**
     * Uses the same guard as configRequest but writes only the cached product name.
     */
    protected void nameRequest() {
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);

            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    /**
     * Only the false branch is reached from this class, through onClickTransmit. That branch
     * uploads currentInputCopy as input number currentInput. Success shows a check popup with an
     * empty message and failure shows a network error popup; both then refresh the UI.
     */
    private void sendData(boolean reset) {
        showBusy(true);

        if (reset)
            device.resetSensorData(currentInput);
        else
            NetworkingModule.INSTANCE.updateIJCInput(device, currentInputCopy, currentInput, new Runnable() {
                @Override
                public void run() {
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));

                    updateUI();
                }
            });
    }

    /**
     * EventBus delivers this on the main thread, so the handler can change views directly. The
     * base handler runs first for every event.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        super.onProductEvent(event);

        // Only events for this same device are handled, and only while the activity is resumed, so
        // a paused screen ignores them.
        if (isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type) {
                case ProductEvent.ERROR_COM: {
                    // On a communication error the reading is cleared so no value is computed from
                    // it, an error sound plays, and the busy indicator is removed.
                    currentInputCopy.setCurrentRawValue(Integer.MAX_VALUE);

                    SoundPlayer.getInstance().playSound(false);

                    showBusy(false);

                    // When a push has been received, the device is reloaded through
                    // handleDeviceUpdate, which for LRFL types also discards unsent edits.
                    if (App.getInstance().pushHasBeenReceived)
                        handleDeviceUpdate(device);

                    updateUI();
                    break;
                }
                // A configuration write to the device has finished.
                case ProductEvent.DEVICE_WRITTEN: {
                    if (device.isLightingProduct()) {
                        // Lighting products store the written product locally, report both module
                        // and program data as sent, refresh the UI and end the busy state.
                        DataManager.getInstance().saveProduct(device);
                        NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                        NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);

                        updateUI();

                        showBusy(false);
                    } else {
                        // Other products report the module and then erase the sensor data on the
                        // device. Their write is therefore always followed by a reset, whose
                        // completion is handled in the DEVICE_RESET branch.
                        NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);

                        device.resetSensorData(currentInput);
                    }
                    break;
                }
                case ProductEvent.DEVICE_UPDATED: {
                    if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US) {
                        // The detached LRFL copy does not receive new readings, so the raw value
                        // is pulled from the cache. Other types already read it through the cached
                        // object.
                        int newRawValue = DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInput].getCurrentRawValue();

                        currentInputCopy.setCurrentRawValue(newRawValue);
                    }

                    final int rawValue = currentInputCopy.getCurrentRawValue();

                    // A raw value of MAX_VALUE means there is no reading. In that case only the UI
                    // is refreshed and busy removed, and currentValue keeps its previous value.
                    if (rawValue != Integer.MAX_VALUE) {
                        final int productType = device.manufacturerData.getType();

                        // these products compute the value on the server side
                        if (productType == CtesWFBL.MTYPE_LRMS_EU || productType == CtesWFBL.MTYPE_LRMS_US || productType == CtesWFBL.MTYPE_LRIP_FL_EU || productType == CtesWFBL.MTYPE_LRIP_FL_US ||
                                productType == CtesWFBL.MTYPE_LRIS_EU || productType == CtesWFBL.MTYPE_LRIS_US || productType == CtesWFBL.MTYPE_LRIP_WAN || productType == CtesWFBL.MTYPE_LRMS_RS485_EU || productType == CtesWFBL.MTYPE_LRMS_RS485_US) {

                            // Builds a Volley request of type typeGetInputComputedValue, with
                            // inputId and rawValue as params and the user token as the
                            // Authorization header, and adds it to the app's queue. Every outcome,
                            // including a network error, refreshes the UI and clears busy.
                            WebRequest request = WebConstants.createWebRequest(WebConstants.typeGetInputComputedValue, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    // Any "err" key in the reply, whatever its value, leaves
                                    // currentValue untouched.
                                    if (jsonObject.opt("err") != null) {
                                        updateUI();

                                        showBusy(false);
                                    } else {
                                        // A JSON null or a missing computedValue maps to the unset
                                        // marker, and so does a non-numeric value through
                                        // optDouble's fallback. A number passes through float
                                        // before being stored; for example, 21.5 stays 21.5.
                                        currentValue = jsonObject.isNull("computedValue") ? (double) Integer.MAX_VALUE : (float) jsonObject.optDouble("computedValue", Integer.MAX_VALUE);

                                        updateUI();

                                        showBusy(false);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    updateUI();

                                    showBusy(false);
                                }
                            });

                            // add params and headers
                            JSONObject jsonParams = new JSONObject();
                            try {
                                // The id comes from device.inputsData, not from currentInputCopy.
                                // For a bus-connected sensor, this sends the carrying input's id
                                // along with the sensor's raw value.
                                jsonParams.put("inputId", device.inputsData.mInputs[currentInput].getId());
                                jsonParams.put("rawValue", currentInputCopy.getCurrentRawValue());
                            } catch (JSONException exc) {
                            }

                            request.addParams(jsonParams);

                            HashMap<String, String> headers = new HashMap<>();
                            // The token is sent unchanged as the Authorization header value.
                            headers.put("Authorization", App.getInstance().getUserToken());
                            request.addHeaders(headers);

                            // add the request object to the queue to be executed
                            App.getInstance().addToRequestQueue(request);
                        } else {
                            // Other product types get their value locally from
                            // getCalculatedCurrentValue() on the copy.
                            currentValue = currentInputCopy.getCalculatedCurrentValue();

                            updateUI();

                            showBusy(false);
                        }
                    } else {
                        updateUI();

                        showBusy(false);
                    }
                    break;
                }
                case ProductEvent.DEVICE_RESET: {
                    // Reports the reset to the server for the input held in device.inputsData, not
                    // for the copy.
                    NetworkingModule.INSTANCE.resetSensorData(device.inputsData.mInputs[currentInput], new Runnable() {
                        @Override
                        public void run() {
                            // When isReset() holds for the copy, as can follow the delete popup's
                            // resetAll and copyFieldsTo, the app returns to the controller view.
                            // Otherwise a check popup confirms the data reset and the list
                            // refreshes.
                            if (currentInputCopy.isReset()) {
                                Intent controllerViewIntent = App.getControllerViewIntent(mThisActivity, device);
                                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                                // controller view instance in the task, including this one.
                                controllerViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(controllerViewIntent);
                            } else {
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");

                                updateUI();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));

                            updateUI();
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Popup for choosing the sensor type, reachable only from the type row on MTYPE_SMART_IS
     * devices. Item ids are SensorType int values, turned back into a type with fromIntValue.
     */
    private void onClickSensorType(View view) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 2, 0, getString(R.string.rainSensor));
        menu.add(0, 1, 0, getString(R.string.flowMeter));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Input.SensorType newType = Input.SensorType.fromIntValue(item.getItemId());

                // Picking the current type again changes nothing. A new type first wipes every
                // setting with resetAll, and only then are type, interval and unit set, so earlier
                // thresholds and flows are lost.
                if (currentInputCopy.getType() != newType) {
                    currentInputCopy.resetAll();
                    currentInputCopy.setType(newType);

                    // Example: switching an MTYPE_SMART_IS input to the flow meter gives type
                    // flowmeter, interval 1 and unit liter. A device type other than
                    // MTYPE_SMART_IS or MTYPE_JORO would get interval 15.
                    if (device.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS || device.manufacturerData.getType() == CtesWFBL.MTYPE_JORO)
                        currentInputCopy.setInterval(1);
                    else
                        currentInputCopy.setInterval(15);

                    if (newType == Input.SensorType.flowmeter)
                        currentInputCopy.setUnitType(Input.SensorUnit.liter);
                    else
                        currentInputCopy.setUnitType(Input.SensorUnit.undefined);

                    // The refresh lets update() show the flow sections for a flow meter or hide
                    // everything but the type row otherwise.
                    updateUI();
                }
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Name editing is offered only for the listed product types. For any other type, tapping the
     * name row does nothing.
     */
    private void onClickSensorName(View view) {
        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US
                || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN) {
            // Inflated against a throwaway LinearLayout with attachToRoot false, so layout params
            // are resolved without attaching the view anywhere.
            View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
            final EditText nameEditText = (EditText) dialogView.findViewById(R.id.editText);
            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nameEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            nameEditText.setFocusable(true);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.ChangerNom);
            alertDialogBuilder.setMessage(R.string.changerlenommessage);

            // Prefilled with the current name, with the cursor placed at its end.
            nameEditText.setText(currentInputCopy.getName());
            nameEditText.setSelection(nameEditText.length());

            alertDialogBuilder.setView(dialogView);

            // Set to 32 immediately before mNameInputFilter, also from the base class, is attached
            // to the field.
            mMaxLenghtInputFilter = 32;
            nameEditText.setFilters(new InputFilter[]{mNameInputFilter});

            alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                }
            });

            alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The text is stored as typed. An empty name makes the name row fall back to
                    // the type label.
                    currentInputCopy.setName(nameEditText.getText().toString());

                    updateUI();

                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.show();

            // Opens the soft keyboard together with the dialog. Both buttons hide it again.
            if (alertDialog.getWindow() != null)
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Buttons exist only after show(); both get the primary color.
            Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
            nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

    /**
     * Edits the pulses-per-unit factor, which is stored as a function string rather than a number.
     * The value is shown in display units through applyUnitSystemConversionIfNeeded and converted
     * back on entry.
     */
    private void onClickFactor(View view) {
        View dialogView = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);

        // Kept so that the ratio between the old and new factor can rescale the raw values already
        // stored.
        final double oldFactor = currentInputCopy.parseFactorFromFunction();

        valueEditText.setText(String.valueOf(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(oldFactor)));
        // The hint gives the factor's unit as the pulses string, a slash, and the sensor unit.
        valueEditText.setHint(getString(R.string.pulses) + "/" + currentInputCopy.getUnitType().toString());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.factor));

        valueEditText.setFocusable(true);
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        alertDialogBuilder.setView(dialogView);
        valueEditText.setSelection(valueEditText.length());

        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();

                // Empty or unparseable text leaves newFactor at 0.0, which the next test treats
                // like 1.0.
                double newFactor = 0.0;

                try {
                    newFactor = currentInputCopy.getUnitType().revertUnitSystemConversionIfNeeded(Double.parseDouble(valueEditText.getText().toString()));
                } catch (Exception e) {
                }

                // Uses exact double comparison, so re-entering the same factor leaves everything
                // untouched.
                if (newFactor != oldFactor) {
                    // Both 0 and 1 mean no scaling and store the identity function x. Example: an
                    // old factor of 1.0 and a cleared field give newFactor 0.0. That differs from
                    // 1.0, is set to 1.0, and the resulting ratio of 1.0 leaves every raw value as
                    // it was.
                    if (newFactor == 0.0 || newFactor == 1.0) {
                        newFactor = 1.0;
                        currentInputCopy.setFunction("x");
                        currentInputCopy.setReverseFunction("x");
                    } else {
                        // Any other factor f becomes function x/f with reverse x*f. For example,
                        // 20 gives x/20.0 and x*20.0, since String.valueOf of a double always
                        // includes a decimal part.
                        currentInputCopy.setFunction("x/" + String.valueOf(newFactor));
                        currentInputCopy.setReverseFunction("x*" + String.valueOf(newFactor));
                    }

                    // rescale the raw values that were stored with the previous factor
                    double ratio = newFactor / oldFactor;

                    // With function x/f turning raw values into calculated ones, multiplying each
                    // raw by new/old keeps the calculated value the same. Example: changing the
                    // factor from 10 to 20 gives ratio 2.0. A nominal raw of 300, which is 30
                    // under x/10, becomes 600, which is still 30 under x/20.
                    for (int i = 0; i < currentInputCopy.getInputsOutputsSettings().length; i++) {
                        // The test reads the calculated value. Outputs whose nominal flow is unset
                        // have their raw forced to the unset marker instead of being scaled, so
                        // MAX_VALUE is never multiplied.
                        if (currentInputCopy.getNominalCalculatedValueForOutput(i) != Integer.MAX_VALUE)
                            currentInputCopy.setNominalRawValueForOutput(i, (int) Math.round(currentInputCopy.getNominalRawValueForOutput(i) * ratio));
                        else
                            currentInputCopy.setNominalRawValueForOutput(i, Integer.MAX_VALUE);
                    }

                    // The leak alert volume is rescaled the same way, and only when it is set.
                    if (currentInputCopy.getLeakAlertVolumeRawValue() != Integer.MAX_VALUE)
                        currentInputCopy.setLeakAlertVolumeRawValue((int) Math.round(currentInputCopy.getLeakAlertVolumeRawValue() * ratio));

                    updateUI();
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Edits the leak alert volume in sensor units. Unlike the factor and thresholds, no unit
     * system conversion is applied.
     */
    private void onClickLeakAlertVolume(View view) {
        View dialogView = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);

        // An unset volume leaves the field empty, so only the unit hint shows.
        if (currentInputCopy.getLeakAlertVolumeCalculatedValue() != Integer.MAX_VALUE)
            valueEditText.setText(String.valueOf(currentInputCopy.getLeakAlertVolumeCalculatedValue()));

        valueEditText.setHint(currentInputCopy.getUnitType().toString());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.leakAlertVolume));

        valueEditText.setFocusable(true);
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        alertDialogBuilder.setView(dialogView);
        valueEditText.setSelection(valueEditText.length());

        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();

                String text = valueEditText.getText().toString();

                // Clearing the field switches the alert off by storing the unset marker as the raw
                // value; the row then reads unused.
                if (text.isEmpty()) {
                    currentInputCopy.setLeakAlertVolumeRawValue(Integer.MAX_VALUE);
                } else {
                    try {
                        // Text that is not a number throws, the exception is caught, and the
                        // volume stays unchanged.
                        float value = Float.parseFloat(text);
                        currentInputCopy.setLeakAlertVolumeCalculatedValue(value);
                    } catch (Exception e) {
                    }
                }

                updateUI();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Edits the high threshold for position 0 or the low threshold for position 1, in display
     * units. Any other position opens an untitled empty dialog whose confirm only refreshes the
     * UI.
     */
    private void onClickThreshold(View view, final int position) {
        View dialogView = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);

        String value;
        String title;

        if (position == 0) {
            value = String.valueOf(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(currentInputCopy.getHighThreshold()));
            title = getString(R.string.highThreshold);
        } else if (position == 1) {
            value = String.valueOf(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(currentInputCopy.getLowThreshold()));
            title = getString(R.string.lowThreshold);
        } else {
            value = "";
            title = "";
        }

        valueEditText.setText(value);
        // Cumulative sensor types show a per-day unit: the unit, a slash, then the day string.
        valueEditText.setHint(currentInputCopy.getUnitType().toString() + (Input.isCumulative(currentInputCopy.getType()) ? "/" + getString(R.string.jour) : ""));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(title);

        valueEditText.setFocusable(true);

        // Negative entry is allowed only for line-chart types.
        if (currentInputCopy.getType().getChartType() == Input.ChartType.lineChart)
            valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        else
            valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        alertDialogBuilder.setView(dialogView);
        valueEditText.setSelection(valueEditText.length());

        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();

                // Empty or unparseable input stores the unset marker, which turns the threshold
                // off; its switch then shows unchecked after the refresh.
                double threshold = Integer.MAX_VALUE;

                try {
                    threshold = currentInputCopy.getUnitType().revertUnitSystemConversionIfNeeded(Double.parseDouble(valueEditText.getText().toString()));
                } catch (Exception e) {
                }

                if (position == 0)
                    currentInputCopy.setHighThreshold(threshold);
                else if (position == 1)
                    currentInputCopy.setLowThreshold(threshold);

                updateUI();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Edits this input's nominal flow for output position, in sensor units per minute. The dialog
     * title is that output's name from the cached product.
     */
    private void onClickDebit(final int position) {
        View dialogView = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = (EditText) dialogView.findViewById(R.id.editText);

        // The field is prefilled only when a nominal flow is set.
        if (currentInputCopy.getNominalCalculatedValueForOutput(position) != Integer.MAX_VALUE)
            valueEditText.setText(String.valueOf(currentInputCopy.getNominalCalculatedValueForOutput(position)));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(DataManager.getInstance().getDeviceCache(device).outputs.get(position).getName());
        alertDialogBuilder.setMessage(R.string.nominalFlowPopupMessage);

        valueEditText.setFocusable(true);
        valueEditText.setHint(currentInputCopy.getUnitType().toString() + "/" + getString(R.string.compactMinute));
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        alertDialogBuilder.setView(dialogView);
        valueEditText.setSelection(valueEditText.length());

        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();

                String text = valueEditText.getText().toString();

                try {
                    // Empty text or zero stores the unset marker. Example: "12.5" stores 12.5, and
                    // "0" or "" clears the value. "abc" throws inside the test itself; the
                    // exception is caught and nothing changes.
                    if (!text.isEmpty() && Float.parseFloat(text) != 0.0F) {
                        float value = Float.parseFloat(text);
                        currentInputCopy.setNominalCalculatedValueForOutput(position, value);
                    } else {
                        currentInputCopy.setNominalCalculatedValueForOutput(position, Integer.MAX_VALUE);
                    }
                } catch (Exception e) {
                }

                // The refresh lets update() reveal or hide the flow alerts section, depending on
                // whether any output now has a nominal flow.
                updateUI();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Low flow alert percentage chosen from 21 steps. The picker works on indexes 0 to 20, and
     * displayedValues supplies the labels.
     */
    private void onClickLowDebitPercentage() {
        View dialogView = LayoutInflater.from(mThisActivity).inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);
        final CustomNumberPicker numberPicker = (CustomNumberPicker) dialogView.findViewById(R.id.wbPicker);

        numberPicker.setMaxValue(20);
        numberPicker.setMinValue(0);
        numberPicker.setLongClickable(false);
        numberPicker.setClickable(false);

        // values from 0 to 100 % by steps of 5
        String[] displayedValues = new String[21];
        for (int i = 0; i < 21; i++) {
            // Labels run 0, 5 and so on up to 100. With %d and no grouping flag, Locale.FRANCE
            // prints plain digits.
            displayedValues[i] = String.format(Locale.FRANCE, "%d", i * 5);
        }
        numberPicker.setDisplayedValues(displayedValues);
        // Converts percentage to index by integer division: 35 gives 7, and a value that is not a
        // multiple of 5, such as 37, also lands on 7 and shows as 35.
        numberPicker.setValue(currentInputCopy.calculateLowDebitPercentage() / 5);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.lowFlow);
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Converts the index back to a percentage: index 7 stores 35.
                currentInputCopy.setLowDebitPercentage(numberPicker.getValue() * 5);

                updateUI();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Same picker for the high flow alert, offset by 100 so that it covers 100 to 200 %.
     */
    private void onClickHighDebitPercentage() {
        View dialogView = LayoutInflater.from(mThisActivity).inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);
        final CustomNumberPicker numberPicker = (CustomNumberPicker) dialogView.findViewById(R.id.wbPicker);

        numberPicker.setMaxValue(20);
        numberPicker.setMinValue(0);
        numberPicker.setLongClickable(false);
        numberPicker.setClickable(false);

        // values from 100 to 200 % by steps of 5
        String[] displayedValues = new String[21];
        for (int i = 0; i < 21; i++) {
            displayedValues[i] = String.format(Locale.FRANCE, "%d", i * 5 + 100);
        }
        numberPicker.setDisplayedValues(displayedValues);
        // Example: 150 % gives index (150 - 100) / 5 = 10, and confirming index 10 stores 10 * 5 +
        // 100 = 150.
        numberPicker.setValue((currentInputCopy.calculateHighDebitPercentage() - 100) / 5);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.highFlow);
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                currentInputCopy.setHighDebitPercentage(numberPicker.getValue() * 5 + 100);

                updateUI();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Menu offering three AlertActionType choices for the low flow alert. Each item id is the
     * type's int value and is turned back into the type with fromIntValue.
     */
    private void onClickLowDebitAction(View view) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        menu.add(0, InputOutputSettings.AlertActionType.none.getIntValue(), 0, InputOutputSettings.AlertActionType.none.toString());
        menu.add(0, InputOutputSettings.AlertActionType.permanentOff.getIntValue(), 0, InputOutputSettings.AlertActionType.permanentOff.toString());
        menu.add(0, InputOutputSettings.AlertActionType.inhibitTheOutput.getIntValue(), 0, InputOutputSettings.AlertActionType.inhibitTheOutput.toString());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                currentInputCopy.setLowDebitAction(InputOutputSettings.AlertActionType.fromIntValue(item.getItemId()));

                updateUI();
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Same three choices, here for the high flow alert action.
     */
    private void onClickHighDebitAction(View view) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        menu.add(0, InputOutputSettings.AlertActionType.none.getIntValue(), 0, InputOutputSettings.AlertActionType.none.toString());
        menu.add(0, InputOutputSettings.AlertActionType.permanentOff.getIntValue(), 0, InputOutputSettings.AlertActionType.permanentOff.toString());
        menu.add(0, InputOutputSettings.AlertActionType.inhibitTheOutput.getIntValue(), 0, InputOutputSettings.AlertActionType.inhibitTheOutput.toString());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                currentInputCopy.setHighDebitAction(InputOutputSettings.AlertActionType.fromIntValue(item.getItemId()));

                updateUI();
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Opens InputOutputsActionActivity for the edited input with action index 0, the high
     * threshold; the low threshold variant below passes 1. The slide animations replace the
     * default transition.
     */
    private void onClickHighThresholdAction(View view) {
        Intent intent = new Intent(mThisActivity, InputOutputsActionActivity.class);
        intent.putExtra("inputIndex", currentInput);
        intent.putExtra("actionIndex", 0);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickLowThresholdAction(View view) {
        Intent intent = new Intent(mThisActivity, InputOutputsActionActivity.class);
        intent.putExtra("inputIndex", currentInput);
        intent.putExtra("actionIndex", 1);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Settling time picker from 0 to 10. Only position 0 is wired up: it shows the on time and
     * stores the picked value as both the on and the off time. For other positions the dialog has
     * no title and confirm only refreshes.
     */
    private void onClickSettlingTime(final int position) {
        View dialogView = LayoutInflater.from(mThisActivity).inflate(R.layout.waterbudget_dialog, new LinearLayout(mThisActivity), false);
        final CustomNumberPicker numberPicker = (CustomNumberPicker) dialogView.findViewById(R.id.wbPicker);

        numberPicker.setMaxValue(10);
        numberPicker.setMinValue(0);
        numberPicker.setLongClickable(false);
        numberPicker.setClickable(false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        if (position == 0) {
            numberPicker.setValue(currentInputCopy.getSettlingTimeOn());
            alertDialogBuilder.setTitle(R.string.settlingTime);
        }

        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (position == 0) {
                    currentInputCopy.setSettlingTimeOn(numberPicker.getValue());
                    currentInputCopy.setSettlingTimeOff(numberPicker.getValue());
                }

                updateUI();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
        nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Lists the sections for the product type of the cached product. Each section is keyed by its
     * position as a string ("0", "1" and so on), and update() toggles visibility through those
     * keys, so renumbering a section here also means changing update().
     */
    private class InputRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private Product product;

        /**
         * Reads currentInputCopy for some titles, so the activity must set it first. A product
         * type matching none of the branches gets no sections at all.
         */
        public InputRecyclerViewAdapter(Product product) {
            this.product = product;

            // LRFL: "0" type, "1" factor, "2" daily thresholds, "3" immediate value, "4" reset.
            if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US) {
                addSection(String.valueOf(0), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 0));
                addSection(String.valueOf(1), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.factor), 0));
                addSection(String.valueOf(2), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.dailyThresholds), 1));
                addSection(String.valueOf(3), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(4), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 3));
            } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS) {
                // MTYPE_SMART_IS: "0" type, "1" factor, "2" daily thresholds, "3" leak alert
                // volume, "4" nominal flows, "5" flow alerts, "6" settling time, "7" immediate
                // value, "8" reset.
                addSection(String.valueOf(0), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 0));
                addSection(String.valueOf(1), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.factor), 0));
                addSection(String.valueOf(2), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.dailyThresholds), 1));
                addSection(String.valueOf(3), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.leakAlertVolume), 2));
                addSection(String.valueOf(4), new CustomSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.stationsFlow), 1));
                addSection(String.valueOf(5), new InputAlertsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.stationsFlowAlerts), 0));
                addSection(String.valueOf(6), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(7), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(8), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 3));
            } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU
                    || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US || product.isNXProduct()) {
                // LRMS, RS485 and NX products: "0" type rows, "1" thresholds (titled daily for
                // cumulative types), "2" immediate value, "3" reset, "4" delete.
                addSection(String.valueOf(0), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 0));
                addSection(String.valueOf(1), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, Input.isCumulative(currentInputCopy.getType()) ? getString(R.string.dailyThresholds) : getString(R.string.thresholds), 1));
                addSection(String.valueOf(2), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(3), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 3));
                addSection(String.valueOf(4), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 4));
            } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US
                    || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US
                    || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN) {
                // LRIP, LRIS and LRIP_WAN: "0" type and name, "1" thresholds, "2" leak alert
                // volume, "3" nominal flows, "4" flow alerts, "5" settling time, "6" immediate
                // value, "7" reset, "8" delete.
                addSection(String.valueOf(0), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 0));
                addSection(String.valueOf(1), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, Input.isCumulative(currentInputCopy.getType()) ? getString(R.string.dailyThresholds) : getString(R.string.thresholds), 1));
                addSection(String.valueOf(2), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.leakAlertVolume), 2));
                addSection(String.valueOf(3), new CustomSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.stationsFlow), 1));
                addSection(String.valueOf(4), new InputAlertsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.stationsFlowAlerts), 0));
                addSection(String.valueOf(5), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(6), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(7), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 3));
                addSection(String.valueOf(8), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 4));
            } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_JORO) {
                // MTYPE_JORO has no factor or threshold sections: "1" leak alert volume, "2"
                // nominal flows, "3" flow alerts, "4" settling time, "5" immediate value, "6"
                // reset, "7" delete.
                addSection(String.valueOf(0), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 0));
                addSection(String.valueOf(1), new InputSettingsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.leakAlertVolume), 2));
                addSection(String.valueOf(2), new CustomSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.stationsFlow), 1));
                addSection(String.valueOf(3), new InputAlertsSection((SensorInputSettingsActivity) mThisActivity, getString(R.string.stationsFlowAlerts), 0));
                addSection(String.valueOf(4), new CustomSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(5), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 2));
                addSection(String.valueOf(6), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 3));
                addSection(String.valueOf(7), new CenteredSection((SensorInputSettingsActivity) mThisActivity, null, 4));
            }
            else if (product.isLightingProduct()) {
                // Lighting products get a single section holding the active and inactive rows.
                addSection(String.valueOf(0), new InputAlertsSection((SensorInputSettingsActivity) mThisActivity, null, 1));
            }
        }

        /**
         * Recomputes section visibility from the current sensor type and the nominal flows, then
         * notifies the RecyclerView. LRFL sections are never toggled, and types not handled below
         * keep their current visibility.
         */
        public void update() {
            if (product.manufacturerData.getType() != CtesWFBL.MTYPE_LRFL_EU && product.manufacturerData.getType() != CtesWFBL.MTYPE_LRFL_US) {
                if (product.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS) {
                    // A flow meter shows every section. The flow alerts section "5" is then kept
                    // only if at least one of the getNbOut() outputs has a nominal raw value.
                    // Example: with four outputs and only output 2 set, the loop stops at i = 2
                    // and "5" becomes visible.
                    if (currentInputCopy.getType() == Input.SensorType.flowmeter) {
                        for (Section section : getSectionsMap().values()) {
                            section.setVisible(true);
                        }

                        boolean hasDebitsSet = false;

                        for (int i = 0; i < device.manufacturerData.getNbOut(); i++) {
                            if (currentInputCopy.getInputOutputsSettings(i).getOutputNominalRawValue() != Integer.MAX_VALUE) {
                                hasDebitsSet = true;
                                break;
                            }
                        }

                        if (hasDebitsSet) {
                            getSection(String.valueOf(5)).setVisible(true);

                            // The early return skips the notify at the end of the method, so the
                            // notify has to happen here.
                            recyclerViewAdapter.notifyDataSetChanged();

                            return;
                        }

                        getSection(String.valueOf(5)).setVisible(false);
                    } else {
                        // Any other sensor type hides everything except the type row.
                        for (Section section : getSectionsMap().values()) {
                            section.setVisible(false);
                        }

                        getSection(String.valueOf(0)).setVisible(true);
                    }
                } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_JORO) {
                    if (currentInputCopy.getType() == Input.SensorType.flowmeter) {
                        for (Section section : getSectionsMap().values()) {
                            section.setVisible(true);
                        }

                        boolean hasDebitsSet = false;

                        for (int i = 0; i < device.manufacturerData.getNbOut(); i++) {
                            if (currentInputCopy.getInputOutputsSettings(i).getOutputNominalRawValue() != Integer.MAX_VALUE) {
                                hasDebitsSet = true;
                                break;
                            }
                        }

                        // For JORO the flow alerts key is "3".
                        if (hasDebitsSet)
                            getSection(String.valueOf(3)).setVisible(true);
                        else
                            getSection(String.valueOf(3)).setVisible(false);
                    } else {
                        // Other sensor types keep only the type and name, immediate value, reset
                        // and delete sections.
                        for (Section section : getSectionsMap().values()) {
                            section.setVisible(false);
                        }

                        getSection(String.valueOf(0)).setVisible(true);
                        getSection(String.valueOf(5)).setVisible(true);
                        getSection(String.valueOf(6)).setVisible(true);
                        getSection(String.valueOf(7)).setVisible(true);
                    }

                    // When isConnectedGardenBased() is true, the delete section is hidden. This
                    // runs after the type branch, so it overrides the all-visible case.
                    if (App.getInstance().isConnectedGardenBased()) {
                        getSection(String.valueOf(7)).setVisible(false);
                    }
                } else if (product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US
                        || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US
                        || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN) {
                    if (currentInputCopy.getType() == Input.SensorType.flowmeter) {
                        for (Section section : getSectionsMap().values()) {
                            section.setVisible(true);
                        }

                        boolean hasDebitsSet = false;

                        for (int i = 0; i < device.manufacturerData.getNbOut(); i++) {
                            if (currentInputCopy.getInputOutputsSettings(i).getOutputNominalRawValue() != Integer.MAX_VALUE) {
                                hasDebitsSet = true;
                                break;
                            }
                        }

                        // Here the flow alerts key is "4".
                        if (hasDebitsSet)
                            getSection(String.valueOf(4)).setVisible(true);
                        else
                            getSection(String.valueOf(4)).setVisible(false);
                    } else {
                        for (Section section : getSectionsMap().values()) {
                            section.setVisible(false);
                        }

                        // Keeps the type and name, immediate value, reset and delete sections.
                        getSection(String.valueOf(0)).setVisible(true);
                        getSection(String.valueOf(6)).setVisible(true);
                        getSection(String.valueOf(7)).setVisible(true);
                        getSection(String.valueOf(8)).setVisible(true);
                    }

                    // Same isConnectedGardenBased() rule, hiding delete at key "8".
                    if (App.getInstance().isConnectedGardenBased()) {
                        getSection(String.valueOf(8)).setVisible(false);
                    }
                } else if ((product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US) && App.getInstance().isConnectedGardenBased()) {
                    // Plain LRMS_EU and LRMS_US lose only the delete section, and only under
                    // isConnectedGardenBased(); their other sections stay as they were.
                    getSection(String.valueOf(4)).setVisible(false);
                }
            }

            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Value rows with an optional switch, for the factor (index 0), the threshold pair (index 1)
     * and the leak alert volume (index 2). As a static class, it reaches the activity only through
     * its activity field.
     */
    static class InputSettingsSection extends Section {

        String title;
        SensorInputSettingsActivity activity;
        int index;

        public InputSettingsSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.sensor_input_setting_item);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Row counts per index: one factor row, two threshold rows, one leak row. Any other
            // index gives an empty section.
            int result = 0;

            switch (index) {
                case 0:
                    result = 1;
                    break;
                case 1:
                    result = 2;
                    break;
                case 2:
                    result = 1;
                    break;
                default:
                    break;
            }

            return result;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new InputSettingViewHolder(view);
        }

        /**
         * Switch and value click events go through the holder's single itemListener, which each
         * bind replaces, so a recycled holder never runs a handler from its previous row.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputSettingViewHolder itemHolder = (InputSettingViewHolder) holder;

            switch (index) {
                case 0: // Facteur
                    // The factor row has no title or switch; tapping the value opens the factor
                    // dialog.
                    if (position == 0) {
                        itemHolder.itemTitleView.setVisibility(View.GONE);
                        itemHolder.itemSwitch.setVisibility(View.GONE);

                        // Shown in display units with at most three decimals: 2.5 shows 2.5, 10.0
                        // shows 10, and 1/3 shows 0.333.
                        itemHolder.itemValuetextView.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.parseFactorFromFunction())));
                        itemHolder.itemValueLabel.setText(activity.getString(R.string.pulses) + "/" + activity.currentInputCopy.getUnitType().toString());

                        itemHolder.itemListener = new ItemViewHolderListener() {

                            @Override
                            public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            }

                            @Override
                            public void onItemValueViewClick(View view) {
                                activity.onClickFactor(view);
                            }
                        };
                    }
                    break;
                case 1: // Seuils
                    switch (position) {
                        case 0:
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.highThreshold));
                            itemHolder.itemValueLabel.setText(activity.currentInputCopy.getUnitType().toString() + (Input.isCumulative(activity.currentInputCopy.getType()) ? "/" + activity.getString(R.string.jour) : ""));

                            // Cleared before setChecked, so changing the switch from code cannot
                            // fire the previous listener and rewrite a threshold.
                            itemHolder.itemListener = null;

                            if (activity.currentInputCopy.getHighThreshold() != Integer.MAX_VALUE) {
                                itemHolder.itemSwitch.setChecked(true);

                                // On/off chart types use a fixed high threshold. An enabled one is
                                // forced to 1.0 during binding, and its value row is hidden so it
                                // cannot be edited.
                                if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                    activity.currentInputCopy.setHighThreshold(1.0);
                                    itemHolder.itemValueView.setVisibility(View.GONE);
                                } else {
                                    itemHolder.itemValuetextView.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getHighThreshold())));
                                    itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                itemHolder.itemValuetextView.setText("");
                                itemHolder.itemSwitch.setChecked(false);
                                itemHolder.itemValueView.setVisibility(View.GONE);
                            }

                            itemHolder.itemTitleView.setClickable(false);

                            itemHolder.itemListener = new ItemViewHolderListener() {
                                @Override
                                public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Turning the switch on gives a starting value: 1.0 for on/off
                                    // types, 0.0 otherwise. Turning it off stores the unset
                                    // marker. Each change re-checks the send button.
                                    if (isChecked) {
                                        if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                            activity.currentInputCopy.setHighThreshold(1.0);
                                            itemHolder.itemValueView.setVisibility(View.GONE);
                                        } else {
                                            activity.currentInputCopy.setHighThreshold(0.0);
                                            itemHolder.itemValuetextView.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getHighThreshold())));
                                            itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                        }

                                        activity.updateSendButton();
                                    } else {
                                        activity.currentInputCopy.setHighThreshold(Integer.MAX_VALUE);
                                        itemHolder.itemValuetextView.setText("");
                                        itemHolder.itemValueView.setVisibility(View.GONE);

                                        activity.updateSendButton();
                                    }

                                    // The separator shows only between a visible title and a
                                    // visible value.
                                    if (itemHolder.itemTitleView.getVisibility() == View.GONE || itemHolder.itemValueView.getVisibility() == View.GONE)
                                        itemHolder.itemSeparatorView.setVisibility(View.GONE);
                                    else
                                        itemHolder.itemSeparatorView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onItemValueViewClick(View view) {
                                    activity.onClickThreshold(view, position);
                                }
                            };
                            break;
                        case 1:
                            itemHolder.itemTitleView.setClickable(false);

                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.lowThreshold));
                            itemHolder.itemValueLabel.setText(activity.currentInputCopy.getUnitType().toString() + (Input.isCumulative(activity.currentInputCopy.getType()) ? "/" + activity.getString(R.string.jour) : ""));

                            itemHolder.itemListener = null;

                            if (activity.currentInputCopy.getLowThreshold() != Integer.MAX_VALUE) {
                                itemHolder.itemSwitch.setChecked(true);

                                // An enabled low threshold on an on/off type is forced to 0.0, and
                                // its value row is hidden.
                                if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                    activity.currentInputCopy.setLowThreshold(0.0);
                                    itemHolder.itemValueView.setVisibility(View.GONE);
                                } else {
                                    itemHolder.itemValuetextView.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getLowThreshold())));
                                    itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                itemHolder.itemValuetextView.setText("");
                                itemHolder.itemSwitch.setChecked(false);
                                itemHolder.itemValueView.setVisibility(View.GONE);
                            }

                            itemHolder.itemListener = new ItemViewHolderListener() {
                                @Override
                                public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // Unlike the high threshold, the low threshold starts at
                                        // 0.0 for every chart type.
                                        activity.currentInputCopy.setLowThreshold(0.0);

                                        if (activity.currentInputCopy.getType().getChartType() == Input.ChartType.torChart) {
                                            itemHolder.itemValueView.setVisibility(View.GONE);
                                        } else {
                                            itemHolder.itemValuetextView.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(activity.currentInputCopy.getLowThreshold())));
                                            itemHolder.itemValueView.setVisibility(View.VISIBLE);
                                        }

                                        activity.updateSendButton();
                                    } else {
                                        activity.currentInputCopy.setLowThreshold(Integer.MAX_VALUE);
                                        itemHolder.itemValuetextView.setText("");
                                        itemHolder.itemValueView.setVisibility(View.GONE);

                                        activity.updateSendButton();
                                    }

                                    if (itemHolder.itemTitleView.getVisibility() == View.GONE || itemHolder.itemValueView.getVisibility() == View.GONE)
                                        itemHolder.itemSeparatorView.setVisibility(View.GONE);
                                    else
                                        itemHolder.itemSeparatorView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onItemValueViewClick(View view) {
                                    activity.onClickThreshold(view, position);
                                }
                            };
                            break;
                        default:
                            break;
                    }
                    break;
                case 2: // Volume d'alerte fuite
                    if (position == 0) {
                        itemHolder.itemTitleView.setVisibility(View.GONE);
                        itemHolder.itemSwitch.setVisibility(View.GONE);

                        // Shadows the activity field of the same name; here it holds the leak
                        // alert volume.
                        double currentValue = activity.currentInputCopy.getLeakAlertVolumeCalculatedValue();

                        // An unset volume reads unused, with no unit label.
                        if (currentValue == Integer.MAX_VALUE) {
                            itemHolder.itemValuetextView.setText(activity.getString(R.string.unused));
                            itemHolder.itemValueLabel.setText("");
                        } else {
                            itemHolder.itemValuetextView.setText((new DecimalFormat("#.###")).format(currentValue));
                            itemHolder.itemValueLabel.setText(activity.currentInputCopy.getUnitType().toString());
                        }

                        itemHolder.itemListener = new ItemViewHolderListener() {

                            @Override
                            public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            }

                            @Override
                            public void onItemValueViewClick(View view) {
                                activity.onClickLeakAlertVolume(view);
                            }
                        };
                    }
                    break;
            }

            // Applied after every case. The factor and leak rows hide their title, so they never
            // show a separator.
            if (itemHolder.itemTitleView.getVisibility() == View.GONE || itemHolder.itemValueView.getVisibility() == View.GONE)
                itemHolder.itemSeparatorView.setVisibility(View.GONE);
            else
                itemHolder.itemSeparatorView.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Sections created with a null title bind an empty header text.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public int getItemViewTypeForPosition(int itemPosition) {
            return 0;
        }

        /**
         * Listeners are attached once in the constructor and forward to itemListener, which the
         * section swaps on each bind. A null itemListener turns both events into no-ops.
         */
        class InputSettingViewHolder extends RecyclerView.ViewHolder {

            private final View itemRootView;
            private final View itemTitleView;
            private final TextView itemTitleTextView;
            private final Switch itemSwitch;
            private final View itemValueView;
            private final TextView itemValuetextView;
            private final TextView itemValueLabel;
            private final View itemSeparatorView;

            private ItemViewHolderListener itemListener;

            public InputSettingViewHolder(View itemView) {
                super(itemView);

                itemRootView = itemView.findViewById(R.id.itemContainer);
                itemTitleView = itemView.findViewById(R.id.itemTitleView);
                itemTitleTextView = (TextView) itemView.findViewById(R.id.itemTitle);
                itemSwitch = (Switch) itemView.findViewById(R.id.itemSwitch);
                itemValueView = itemView.findViewById(R.id.itemValueView);
                itemValuetextView = (TextView) itemView.findViewById(R.id.itemValueTextView);
                itemValueLabel = (TextView) itemView.findViewById(R.id.itemValueLabel);
                itemSeparatorView = itemView.findViewById(R.id.separator);

                itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (itemListener != null)
                            itemListener.onItemSwitchCheckedChanged(buttonView, isChecked);
                    }
                });

                itemValueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemListener != null)
                            itemListener.onItemValueViewClick(view);
                    }
                });
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Callbacks that a row installs for its switch and its value area.
         */
        public interface ItemViewHolderListener {
            void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked);

            void onItemValueViewClick(View view);
        }
    }

    /**
     * Alert rows with a switch and up to two value lines. Index 0 is the high and low flow pair
     * for flow meter products; index 1 is the lighting input's active and inactive rows.
     */
    static class InputAlertsSection extends Section {

        String title;
        SensorInputSettingsActivity activity;
        int index;

        public InputAlertsSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.sensor_input_threshold_item);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int result = 0;

            switch (index) {
                case 0:
                    result = 2;
                    break;
                case 1:
                    // Pulse equipment gets only the first row, titled high threshold. Other
                    // equipment gets both the active and the inactive row.
                    result = activity.currentInputCopy.metadata.equipmentType.isPulse() ? 1 : 2;
                    break;
                default:
                    break;
            }

            return result;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new InputAlertViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final InputAlertViewHolder itemHolder = (InputAlertViewHolder) holder;

            switch (index) {
                case 0:
                    switch (position) {
                        case 0:
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.highFlow));
                            // The old listener is removed before setChecked so that binding does
                            // not trigger it; a new listener is set right after.
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.calculateHighDebitPercentage() == Integer.MAX_VALUE ? false : true);
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // Enabling the high flow alert starts at 200 %, the top of
                                        // the picker range, and the action label reads no action.
                                        activity.currentInputCopy.setHighDebitPercentage(200);
                                        itemHolder.itemValue1Label.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.calculateHighDebitPercentage()) + " %");
                                        itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));

                                        itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemValue2View.setVisibility(View.VISIBLE);

                                        itemHolder.itemSeparator1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);
                                    } else {
                                        // Disabling stores the unset marker and hides both value
                                        // lines and both separators.
                                        activity.currentInputCopy.setHighDebitPercentage(Integer.MAX_VALUE);

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.GONE);

                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                                    }

                                    activity.updateSendButton();
                                }
                            });

                            itemHolder.itemValue1TextView.setText(activity.getString(R.string.highFlowDescription));

                            // Percentages print with up to three decimals followed by a percent
                            // sign, for example 150 %. An unset percentage reads unused.
                            if (activity.currentInputCopy.calculateHighDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1Label.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.calculateHighDebitPercentage()) + " %");
                            } else {
                                itemHolder.itemValue1Label.setText(activity.getString(R.string.unused));
                            }

                            itemHolder.itemValue2TextView.setText(activity.getString(R.string.action));
                            // The label comes from parseHighDebitAction(), so a choice made in the
                            // action menu appears after the refresh that follows it.
                            itemHolder.itemValue2Label.setText(activity.currentInputCopy.parseHighDebitAction().toString());

                            itemHolder.itemValue1View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickHighDebitPercentage();
                                }
                            });

                            itemHolder.itemValue2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickHighDebitAction(itemHolder.itemValue2Label);
                                }
                            });

                            if (activity.currentInputCopy.calculateHighDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                itemHolder.itemValue2View.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.lowFlow));
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.calculateLowDebitPercentage() == Integer.MAX_VALUE ? false : true);
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // The low flow alert starts at 0 %, the bottom of its
                                        // range.
                                        activity.currentInputCopy.setLowDebitPercentage(0);
                                        itemHolder.itemValue1Label.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.calculateLowDebitPercentage()) + " %");
                                        itemHolder.itemValue2Label.setText(activity.getString(R.string.noAction));

                                        itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemValue2View.setVisibility(View.VISIBLE);

                                        itemHolder.itemSeparator1View.setVisibility(View.VISIBLE);
                                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);
                                    } else {
                                        activity.currentInputCopy.setLowDebitPercentage(Integer.MAX_VALUE);

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.GONE);

                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                                    }

                                    activity.updateSendButton();
                                }
                            });
                            itemHolder.itemValue1TextView.setText(activity.getString(R.string.lowFlowDescription));

                            if (activity.currentInputCopy.calculateLowDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1Label.setText((new DecimalFormat("#.###")).format(activity.currentInputCopy.calculateLowDebitPercentage()) + " %");
                            } else {
                                itemHolder.itemValue1Label.setText(activity.getString(R.string.unused));
                            }

                            itemHolder.itemValue2TextView.setText(activity.getString(R.string.action));
                            itemHolder.itemValue2Label.setText(activity.currentInputCopy.parseLowDebitAction().toString());

                            itemHolder.itemValue1View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickLowDebitPercentage();
                                }
                            });

                            itemHolder.itemValue2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickLowDebitAction(itemHolder.itemValue2Label);
                                }
                            });

                            if (activity.currentInputCopy.calculateLowDebitPercentage() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1View.setVisibility(View.VISIBLE);
                                itemHolder.itemValue2View.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.GONE);
                            }
                            break;
                    }

                    // Separators follow the first value line: they are hidden when that line or
                    // the title is gone.
                    if (itemHolder.itemTitleView.getVisibility() == View.GONE || itemHolder.itemValue1View.getVisibility() == View.GONE) {
                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                    } else {
                        itemHolder.itemSeparator1View.setVisibility(View.VISIBLE);
                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    // Lighting rows use only the second value line, restyled as centered 16sp
                    // primary-colored text, with its description hidden.
                    itemHolder.itemValue2TextView.setVisibility(View.GONE);
                    itemHolder.itemValue2Label.setGravity(Gravity.CENTER);
                    itemHolder.itemValue2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    itemHolder.itemValue2Label.setText(activity.getString(R.string.Automatisme));
                    itemHolder.itemValue2Label.setTextColor(ContextCompat.getColor(activity, R.color.primary));

                    switch (position) {
                        case 0:
                            // Pulse equipment labels this row high threshold; other equipment
                            // labels it active.
                            itemHolder.itemTitleTextView.setText(activity.currentInputCopy.metadata.equipmentType.isPulse() ? activity.getString(R.string.highThreshold) : activity.getString(R.string.active));
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.getHighThreshold() == Integer.MAX_VALUE ? false : true);
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // Switching on sets the high threshold to 1.0 and gives
                                        // the first output setting raw value 1 with action
                                        // manualCommand0. Switching off sets the threshold and raw
                                        // value back to the unset marker and the action to none.
                                        // Only ios[0] is changed.
                                        activity.currentInputCopy.setHighThreshold(1.0);

                                        InputOutputSettings[] ios = activity.currentInputCopy.getInputsOutputsSettings();

                                        ios[0].outputHighRawValue = 1;
                                        ios[0].outputHighRawValueAction = InputOutputSettings.AlertActionType.manualCommand0;

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.VISIBLE);

                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);
                                    } else {
                                        activity.currentInputCopy.setHighThreshold(Integer.MAX_VALUE);

                                        InputOutputSettings[] ios = activity.currentInputCopy.getInputsOutputsSettings();

                                        ios[0].outputHighRawValue = Integer.MAX_VALUE;
                                        ios[0].outputHighRawValueAction = InputOutputSettings.AlertActionType.none;

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.GONE);

                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                                    }

                                    // Each toggle uploads the whole cached module at once with
                                    // null callbacks, so nothing reports the outcome. For lighting
                                    // products, currentInputCopy was taken from the cache in
                                    // onCreate, so the upload carries this change.
                                    NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(activity.device), (Runnable) null, null);

                                    activity.updateSendButton();
                                }
                            });

                            // Tapping the second line opens the action screen for the high
                            // threshold.
                            itemHolder.itemValue2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickHighThresholdAction(itemHolder.itemValue2View);
                                }
                            });

                            // The second line shows only while the threshold is set; the first
                            // value line is always hidden in this mode.
                            if (activity.currentInputCopy.getHighThreshold() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            itemHolder.itemTitleTextView.setText(activity.getString(R.string.inactive));
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.getLowThreshold() == Integer.MAX_VALUE ? false : true);
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // Mirror of the row above: low threshold 0.0, with the
                                        // first output's low raw value 0 and action
                                        // manualCommand0, or the unset marker and none when
                                        // switched off.
                                        activity.currentInputCopy.setLowThreshold(0.0);

                                        InputOutputSettings[] ios = activity.currentInputCopy.getInputsOutputsSettings();
                                        ios[0].outputLowRawValue = 0;
                                        ios[0].outputLowRawValueAction = InputOutputSettings.AlertActionType.manualCommand0;

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.VISIBLE);

                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);
                                    } else {
                                        activity.currentInputCopy.setLowThreshold(Integer.MAX_VALUE);

                                        InputOutputSettings[] ios = activity.currentInputCopy.getInputsOutputsSettings();
                                        ios[0].outputLowRawValue = Integer.MAX_VALUE;
                                        ios[0].outputLowRawValueAction = InputOutputSettings.AlertActionType.none;

                                        itemHolder.itemValue1View.setVisibility(View.GONE);
                                        itemHolder.itemValue2View.setVisibility(View.GONE);

                                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                                    }

                                    NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(activity.device), (Runnable) null, null);

                                    activity.updateSendButton();
                                }
                            });

                            itemHolder.itemValue2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickLowThresholdAction(itemHolder.itemValue2View);
                                }
                            });

                            if (activity.currentInputCopy.getLowThreshold() != Integer.MAX_VALUE) {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.itemValue1View.setVisibility(View.GONE);
                                itemHolder.itemValue2View.setVisibility(View.GONE);
                            }
                            break;
                    }

                    // In this mode the first separator is always hidden, and the second shows only
                    // when both the title and the second line are visible.
                    if (itemHolder.itemTitleView.getVisibility() == View.GONE || itemHolder.itemValue2View.getVisibility() == View.GONE) {
                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                        itemHolder.itemSeparator2View.setVisibility(View.GONE);
                    } else {
                        itemHolder.itemSeparator1View.setVisibility(View.GONE);
                        itemHolder.itemSeparator2View.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public int getItemViewTypeForPosition(int itemPosition) {
            return 0;
        }

        class InputAlertViewHolder extends RecyclerView.ViewHolder {

            private final View itemRootView;
            private final View itemTitleView;
            private final TextView itemTitleTextView;
            private final Switch itemSwitch;
            private final View itemValue1View;
            private final TextView itemValue1TextView;
            private final TextView itemValue1Label;
            private final View itemSeparator1View;
            private final View itemValue2View;
            private final TextView itemValue2TextView;

            private final TextView itemValue2Label;

            private final View itemSeparator2View;

            public InputAlertViewHolder(View itemView) {
                super(itemView);

                itemRootView = itemView.findViewById(R.id.itemContainer);

                itemTitleView = itemView.findViewById(R.id.itemTitleView);
                itemTitleTextView = (TextView) itemView.findViewById(R.id.itemTitle);
                itemSwitch = (Switch) itemView.findViewById(R.id.itemSwitch);

                itemValue1View = itemView.findViewById(R.id.itemValue1View);
                itemValue1TextView = (TextView) itemView.findViewById(R.id.itemValue1TextView);
                itemValue1Label = (TextView) itemView.findViewById(R.id.itemValue1Label);
                itemSeparator1View = itemView.findViewById(R.id.separator1);

                itemValue2View = itemView.findViewById(R.id.itemValue2View);
                itemValue2TextView = (TextView) itemView.findViewById(R.id.itemValue2TextView);
                itemValue2Label = (TextView) itemView.findViewById(R.id.itemValue2Label);

                itemSeparator2View = itemView.findViewById(R.id.separator2);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Action rows: immediate value (index 2), reset sensor data (index 3) and delete sensor (index
     * 4); other indexes have no rows. As an inner class it also reads device, currentInput and
     * currentInputCopy of the enclosing activity directly.
     */
    class CenteredSection extends Section {

        String title;
        SensorInputSettingsActivity activity;
        int index;

        public CenteredSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_centered_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int result = 0;

            switch (index) {
                case 2:
                case 3:
                case 4:
                    result = 1;
                    break;
                default:
                    break;
            }

            return result;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CenteredViewHolder itemHolder = (CenteredViewHolder) holder;

            // actions are only available when directly connected through Bluetooth
            boolean btOffline = (device.communicationData.isByBluetooth() && device.communicationData.getParentBluetoothDevice() == null);

            switch (index) {
                case 2:
                    // immediate value
                    itemHolder.tvTitle.setText(activity.getString(R.string.immediateValue));

                    // When btOffline is false, the row is grayed and its click listener removed,
                    // so a recycled row loses its previous action.
                    if (btOffline) {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.getImmediateValue();
                            }
                        });
                    } else {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        itemHolder.container.setOnClickListener(null);
                    }
                    break;
                case 3:
                    // reset sensor
                    itemHolder.tvTitle.setText(activity.getString(R.string.resetSensorDataTitle));

                    if (btOffline) {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.showEraseSensorDataPopup();
                            }
                        });
                    } else {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        itemHolder.container.setOnClickListener(null);
                    }
                    break;
                case 4:
                    // delete sensor
                    itemHolder.tvTitle.setText(activity.getString(R.string.deleteTheSensorTitle));

                    if (btOffline) {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Deleting requires a non-empty user token. Without one, the
                                // account-required popup from the base activity is shown instead.
                                if (!App.getInstance().getUserToken().isEmpty())
                                    activity.showDeleteSensorPopup();
                                else
                                    activity.showAccountConnexionRequiredPopup();
                            }
                        });
                    } else {
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                        itemHolder.container.setOnClickListener(null);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * Only the immediate-value footer has content; the reset and delete footers are hidden.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            switch (index) {
                case 2:
                    // The footer is shown once a value has been computed.
                    if (activity.currentValue != Integer.MAX_VALUE) {
                        CharSequence outputMessage;

                        // Bus-connected soil sensors show a text interpretation from
                        // getValueInterpretation() instead of a number.
                        if (!device.usesBusConnectedSensor() || currentInputCopy.getType() != Input.SensorType.soilSensor) {
                            // The number of decimals comes from the unit type of the input in
                            // device.inputsData. String.format uses the default locale, which may
                            // print a comma as the decimal separator.
                            String value = String.format("%." + device.inputsData.mInputs[currentInput].getUnitType().getNumberOfDecimals() + "f", activity.currentValue);

                            // Drops a single trailing zero decimal. With one decimal, 12.0 prints
                            // as 12; with two decimals, 12.00 keeps both zeros because it does not
                            // end in ".0".
                            if (value.endsWith(".0") || value.endsWith(",0"))
                                value = value.substring(0, value.length() - 2);

                            // Value and unit are wrapped in bold tags and inserted into the result
                            // string, which Html.fromHtml then parses.
                            outputMessage = Html.fromHtml(activity.getString(R.string.immediateValueResult, "<b>" + value + " " + activity.currentInputCopy.getUnitType().toString() + "</b>"));
                        } else
                            outputMessage = activity.getString(currentInputCopy.getValueInterpretation());

                        footerHolder.tvTitle.setText(outputMessage);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    } else {
                        footerHolder.tvTitle.setText("");
                        footerHolder.tvTitle.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    footerHolder.tvTitle.setVisibility(View.GONE);
                    break;
                case 4:
                    footerHolder.tvTitle.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int itemPosition) {
            return 0;
        }

        /**
         * Image and info views are hidden once here, and this section never shows them again.
         */
        class CenteredViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;

            private final TextView tvTitle;
            private final TextView tvInfo; // more info
            private final View container;

            public CenteredViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                // Footer text is forced to black.
                tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
            }
        }
    }

    /**
     * Plain title-and-info rows: index 0 shows the sensor type and optionally its name, index 1
     * one nominal flow row per output, and index 2 the settling time.
     */
    class CustomSection extends Section {

        String title;
        SensorInputSettingsActivity activity;
        int index;

        public CustomSection(SensorInputSettingsActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int result = 0;

            switch (index) {
                case 0:
                    // The listed types get a second row for the name; the others show only the
                    // type.
                    if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU
                            || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIS_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_JORO || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485_US)
                        result = 2;
                    else
                        result = 1;
                    break;
                case 1:
                    // One row per output, counted from manufacturerData. Binding reads
                    // device.outputs at the same position, so that list must hold at least
                    // getNbOut() entries.
                    result = device.manufacturerData.getNbOut();
                    break;
                default:
                    // Every other index, including the settling time section, has a single row.
                    result = 1;
                    break;
            }

            return result;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CustomViewHolder itemHolder = (CustomViewHolder) holder;

            switch (index) {
                case 0:
                    switch (position) {
                        case 0:
                            itemHolder.tvTitle.setText(activity.getString(R.string.sensorType));
                            itemHolder.tvInfo.setText(activity.currentInputCopy.getType().toString());
                            itemHolder.tvInfo.setVisibility(View.VISIBLE);

                            // The sensor type is editable only on type 162. Other types clear any
                            // listener on this row.
                            if (device.manufacturerData.getType() == CtesWFBL.MTYPE_SMART_IS) {
                                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        activity.onClickSensorType(itemHolder.tvInfo);
                                    }
                                });
                            } else {
                                itemHolder.container.setOnClickListener(null);
                            }
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(activity.getString(R.string.nom));
                            // An empty name displays the type label instead.
                            String name = activity.currentInputCopy.getName();
                            itemHolder.tvInfo.setText(name.isEmpty() ? activity.currentInputCopy.getType().toString() : name);
                            itemHolder.tvInfo.setVisibility(View.VISIBLE);

                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickSensorName(itemHolder.tvInfo);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Rows are titled with output names from device, while onClickDebit titles its
                    // dialog from the cached product.
                    itemHolder.tvTitle.setText(device.outputs.get(position).getName());

                    double currentDebitValue = activity.currentInputCopy.getNominalCalculatedValueForOutput(position);

                    // Example: 12.5 shows as 12.5 followed by the unit, a slash and the compact
                    // minute string. An unset flow shows undefined.
                    if (currentDebitValue == Integer.MAX_VALUE)
                        itemHolder.tvInfo.setText(activity.getString(R.string.undefined));
                    else
                        itemHolder.tvInfo.setText((new DecimalFormat("#.###")).format(currentDebitValue) + " " + activity.currentInputCopy.getUnitType().toString() + "/" + activity.getString(R.string.compactMinute));

                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onClickDebit(position);
                        }
                    });
                    break;
                case 2:
                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    if (position == 0) {
                        itemHolder.tvTitle.setText(activity.getString(R.string.settlingTime));

                        int setValue = activity.currentInputCopy.getSettlingTimeOn();

                        // Uses the singular for 0 and 1 and the plural from 2 up.
                        itemHolder.tvInfo.setText((new DecimalFormat("#.###")).format((double) setValue) + " " + (setValue > 1 ? activity.getString(R.string.minutes) : activity.getString(R.string.minute)));
                    }

                    // The listener is set for every row, but onClickSettlingTime acts only on
                    // position 0.
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onClickSettlingTime(position);
                        }
                    });

                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // Only the nominal flow section shows footer text; other footers keep whatever the
            // layout holds.
            switch (index) {
                case 1:
                    footerHolder.tvTitle.setText(activity.getString(R.string.nominalFlowsInfo));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int itemPosition) {
            return 0;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;

            private final TextView tvTitle;
            private final TextView tvInfo; // more info
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                // The click target is the root of itemView's hierarchy rather than a view found by
                // id.
                container = itemView.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }
}
