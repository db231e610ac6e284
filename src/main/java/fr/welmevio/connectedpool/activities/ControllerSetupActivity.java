/*
 * Shows the setup list for one device, found by serial number, with its configured outputs and
 * inputs and "add" rows for free slots. Tapping a row either opens a detail activity or starts a
 * chain of dialogs that picks a program, auxiliary, sensor or equipment type. Each chain edits the
 * product returned by clone() on the cached device and sends it through the networking singletons.
 * On success it copies the changed fields into the DataManager cache and calls setupWrite. Success
 * callbacks leave the busy indicator on, and onProductEvent clears it when DEVICE_WRITTEN or
 * ERROR_COM arrives for this device, saving and reporting the product after a write.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per device screen. The nested sections keep a reference to it and read its device
 * field on every count and bind, so device must be set before the adapter is built.
 */
public class ControllerSetupActivity extends WFBLActivity {

    /**
     * Resolved from DataManager in onCreate. It is public because the static nested sections read
     * it through their activity reference, and they pass it to getDeviceCache to get current
     * values.
     */
    public Product device;
    /**
     * Key used for the DataManager lookup and passed to the child activities. It is stored in the
     * saved state so a recreated screen finds the same device again.
     */
    private String deviceSerialNumber;

    private CurvesView curvesView;

    /**
     * Stays null when onCreate returns early because no device was found; updateUI checks for
     * that.
     */
    private ControllerSetupRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.controller_setup_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // A fresh launch reads the serial from the intent. A recreated activity reads the value
        // written by onSaveInstanceState under the same key.
        if (null == savedInstanceState) {
            //Get from intent
            if (getIntent()!=null) {
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            }
        } else {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        }

        // An absent or empty serial skips the lookup and leaves device as it is, which for a new
        // instance is null, so the check below closes the screen.
        if (deviceSerialNumber!=null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        } else {
            device = device;
        }

        // The adapter constructor calls device methods, so returning here keeps it from running.
        // It also leaves recyclerViewAdapter null, which updateUI guards against.
        if (device==null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));

        // The toolbar's up arrow behaves exactly like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // Built after the device check because its constructor chooses its sections from the
        // device kind and its input count.
        recyclerViewAdapter = new ControllerSetupRecyclerViewAdapter((ControllerSetupActivity)mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the serial is saved; the device itself is looked up again from DataManager when
        // onCreate runs after recreation.
        savedInstanceState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made in the detail activities this list
        // opens.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Covers the case where onCreate finished before creating the adapter.
        if (recyclerViewAdapter!=null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * index is a program slot for pool-programming products and a relay line position for LR pool
     * extenders; any other product kind does nothing here.
     */
    private void handleOutputsListClick(int index) {

        if (device.isPoolProgrammingProduct()) {
            Intent intent = new Intent(mThisActivity, OutputSetupActivity.class);
            intent.putExtra("deviceSerialNumber", deviceSerialNumber);
            intent.putExtra("programIndex", index);
            startActivity(intent);
            // Called right after startActivity so that the slide animation applies to this
            // transition.
            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        } else if (device.isLRPoolExtender()) {
            // A line whose auxiliary type is already defined opens its detail screen. An undefined
            // line first asks which equipment it drives.
            if (device.lightingData.mLines[index].poolAuxiliaryType!= PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                Intent intent = new Intent(mThisActivity, OutputSetupActivity.class);
                intent.putExtra("deviceSerialNumber", deviceSerialNumber);
                intent.putExtra("programIndex", index);
                startActivity(intent);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            } else {
                proposeAvailablePoolAuxiliaryTypes(index);
            }
        }
    }

    /**
     * inputIndex is the real slot in mInputs, not the row position; InputsSetupSection maps the
     * row to the slot before calling this.
     */
    private void handleInputsListClick(int index) {
        Intent intent = new Intent(mThisActivity, InputSetupActivity.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);
        intent.putExtra("inputIndex", index);
        startActivity(intent);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * index is the position among the "add" rows, so it is mapped back to the index-th reset
     * program slot. Example: slots 0 and 2 set, 1 and 3 reset, index 1: slot 1 is skipped with
     * resetIndex becoming 1, and slot 3 is picked. If no slot matches, nothing happens.
     */
    private void onAddAnEquipmentClick(View view, int index) {

        int resetIndex = 0;
        // The walk stops at both getNbOut() and the array length, the same range CenteredSection
        // uses to count its rows, so row positions and slots line up.
        for (int programIndex = 0; programIndex < DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbOut() && programIndex < DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms.length; programIndex++) {
            if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].isReset()) {
                if (index == resetIndex) {
                    proposeAvailableProgramTypes(programIndex);
                    return;
                }
                resetIndex++;
            }
        }

    }

    /**
     * Chooses the sensor-adding flow by device kind. The branches are tried in order, so a
     * watering type wins over the later checks.
     */
    private void onAddASensorClick(View view) {

        if (Product.getWateringTypes().contains(device.manufacturerData.getType())) {
            Intent intent = new Intent(mThisActivity, GenericSensorTypesActivity.class);
            // The extra carries the number of sensors already configured, read from the device
            // cache.
            intent.putExtra("fr.welmevio.connectedpool.input", DataManager.getInstance().getDeviceCache(device).inputsData.getSettedSensorsCount());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        } else if (device.isLRPoolExtender()) {
            proposeAvailableEquipementTypes();

        } else if (device.isCanLevelIndicator()) {

            // The step-by-step screen gets the first free can-level input and is told that this is
            // a new configuration rather than an edit.
            int cananaleIndex = device.inputsData.firstAvailableCanLevelInputIndex();
            Intent intent = new Intent(mThisActivity, StepByStepCanLevelIndicatorControllerSetupActivity.class);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("currentInputIndex", cananaleIndex);
            intent.putExtra("isNewConfiguration", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        } else {
            proposeAvailableInputTypes();
        }

    }

    /**
     * Offers five fixed auxiliary types for one relay line of an LR pool extender. The generic
     * auxiliary needs a name first, so it goes through askNameForOutput; the other types are
     * written at once by setPoolAuxiliaryType.
     */
    private void proposeAvailablePoolAuxiliaryTypes(int programIndex) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(getString(R.string.selectAnEquipment));

        final List<PoolProgramming.PoolProgram.PoolProgramType> availableTypes = new ArrayList<PoolProgramming.PoolProgram.PoolProgramType>();
        availableTypes.addAll(Arrays.asList(PoolProgramming.PoolProgram.PoolProgramType.lighting, PoolProgramming.PoolProgram.PoolProgramType.poolTreatment,
                PoolProgramming.PoolProgram.PoolProgramType.heatPump, PoolProgramming.PoolProgram.PoolProgramType.poolRobot,
                PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary));

        String[] choices = new String[availableTypes.size()];
        // choices and availableTypes share indexes, so the clicked position i selects the type
        // that was shown with that label.
        for (int i = 0; i < availableTypes.size() && i < choices.length; i++) {
            choices[i] = availableTypes.get(i).getDefaultName();
        }

        dialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                if (availableTypes.get(i) == PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) {
                    askNameForOutput(programIndex);

                } else {
                    setPoolAuxiliaryType(availableTypes.get(i), programIndex);
                }

            }
        });

        // The empty listener only lets Cancel close the dialog; nothing is written.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = dialogBuilder.show();
        // Applied to the dialog after show; back press and outside touches no longer dismiss it,
        // so only a choice or Cancel closes it.
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

    }

    /**
     * Asks for a free-text name, then writes the line as a generic auxiliary with that name. The
     * keyboard is forced visible when the dialog opens and is hidden again by both buttons.
     */
    private void askNameForOutput(final int programIndex) {
        View view = this.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = view.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        final AlertDialog.Builder nomBuilder = new AlertDialog.Builder(this);
        nomBuilder.setTitle(R.string.name);
        nomBuilder.setMessage(R.string.enterThisAuxiliaryName);
        nomEditText.setText("");
        nomEditText.setSelection(nomEditText.length());
        nomBuilder.setView(view);
        // The 31 limit is stored in mMaxLenghtInputFilter just before mNameInputFilter is attached
        // to the field.
        mMaxLenghtInputFilter = 31;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        nomBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        nomBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is passed as typed. An empty entry is still a non-null string, so
                // setPoolAuxiliaryType stores it as the name.
                final String outputName = nomEditText.getText().toString();
                setPoolAuxiliaryType(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary, programIndex, outputName);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        AlertDialog dialogNom = nomBuilder.show();
        // getWindow may return null, hence the check before the keyboard is forced open with the
        // dialog.
        if (dialogNom.getWindow()!=null) {
            dialogNom.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialogNom.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialogNom.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Offers program types for a free program slot. MTYPE_BLPC devices get only lighting and the
     * generic auxiliary, and other devices get six types. Lighting, and pool treatment in slot 3
     * on MTYPE_LRPH, go through extra steps before setProgramType is reached.
     */
    private void proposeAvailableProgramTypes(int programIndex) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(getString(R.string.selectAnEquipment));

        final List<PoolProgramming.PoolProgram.PoolProgramType> availableTypes = new ArrayList<PoolProgramming.PoolProgram.PoolProgramType>();
        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_BLPC) {
            availableTypes.addAll(Arrays.asList(PoolProgramming.PoolProgram.PoolProgramType.lighting, PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary));
        } else {
            availableTypes.addAll(Arrays.asList(PoolProgramming.PoolProgram.PoolProgramType.lighting, PoolProgramming.PoolProgram.PoolProgramType.poolTreatment, PoolProgramming.PoolProgram.PoolProgramType.poolRobot, PoolProgramming.PoolProgram.PoolProgramType.heatPump, PoolProgramming.PoolProgram.PoolProgramType.backwash, PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary));
        }

        String[] choices = new String[availableTypes.size()];
        for (int i = 0; i < availableTypes.size() && i < choices.length; i++) {
            // On an MTYPE_LRPH device, pool treatment offered for slot 3 is labelled as pH
            // regulation; in any other slot it keeps its default name.
            if (availableTypes.get(i) == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment && device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH) {
                if (programIndex==3) {
                    choices[i] = getString(R.string.phRegulation);
                } else {
                    choices[i] = availableTypes.get(i).getDefaultName();
                }

            } else if (availableTypes.get(i) == PoolProgramming.PoolProgram.PoolProgramType.undefined) {
                choices[i] = getString(R.string.none);

            } else {
                choices[i] = availableTypes.get(i).getDefaultName();
            }
        }

        dialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                // Uses the same three conditions as the label: slot 3 pool treatment on MTYPE_LRPH
                // starts a QR scan for an lrpc product, and the flow goes on in onActivityResult.
                if (availableTypes.get(i) == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment && device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPH && programIndex==3) {
                    Intent intent = new Intent(mThisActivity, BarcodeCaptureActivity.class);
                    intent.putExtra("productCategory", Product.ProductCategory.lrpc);
                    startActivityForResult(intent, BarcodeCaptureActivity.QRCODE_SCANNED);

                } else if (availableTypes.get(i) == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
                    // Lighting asks for the spotlight type first; that dialog calls setProgramType
                    // itself.
                    selectSpotlightTypeDialog(programIndex);

                } else {
                    setProgramType(availableTypes.get(i), programIndex);
                }

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = dialogBuilder.show();
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Stores the chosen spotlight type in the metadata of the program reached through
     * BaseActivity's device, then sets the slot to lighting. setProgramType copies that metadata
     * into the clone it sends, because doReset clears the clone's.
     */
    private void selectSpotlightTypeDialog(int programIndex) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(getString(R.string.selectYourSpotlightType));

        final List<PoolProgramming.PoolProgram.SpotlightType> availableTypes = new ArrayList<>(Collections.<PoolProgramming.PoolProgram.SpotlightType>emptyList());
        availableTypes.addAll(Arrays.asList(PoolProgramming.PoolProgram.SpotlightType.Seamaid, PoolProgramming.PoolProgram.SpotlightType.other));
        // Two arrays with matching indexes: one holds the labels shown, the other the values
        // stored in metadata, so the clicked position picks both.
        String[] availableTypesRepresentation = new String[availableTypes.size()];
        String[] availableTypesStringMetadataRepresentation = new String[availableTypes.size()];
        for (int i = 0; i < availableTypes.size(); i++) {
            availableTypesRepresentation[i] = availableTypes.get(i).toString();
            availableTypesStringMetadataRepresentation[i] = availableTypes.get(i).getStringValue();
        }
        dialogBuilder.setItems(availableTypesRepresentation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    JSONObject jsonObject = ((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[programIndex].getMetadata();
                    // A program without metadata gets a new object so the key can still be added;
                    // keys already present are kept.
                    if (jsonObject==null) {
                        jsonObject = new JSONObject();
                    }
                    jsonObject.put("spotlightType", availableTypesStringMetadataRepresentation[which]);
                    ((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[programIndex].setMetadata(jsonObject);

                } catch (JSONException e) {
                    // A JSON failure is rethrown unchecked and leaves the click handler, so
                    // setProgramType is not reached.
                    throw new RuntimeException(e);
                }

                setProgramType(PoolProgramming.PoolProgram.PoolProgramType.lighting, programIndex);

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = dialogBuilder.show();
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Called from onActivityResult after a successful scan. Picking pH minus or pH plus does four
     * things: it marks the program's metadata as pH treatment, switches the pool to automatic pH
     * regulation of that type, saves the pool on the server, and once that succeeds sets slot 3 to
     * pool treatment.
     */
    private void showDialogPHTreatmentTypePopup(final View view, final int programIndex) {

        final ConnectedPool.PhRegulationType availablePhRegulationTypes[] = {ConnectedPool.PhRegulationType.phMinus, ConnectedPool.PhRegulationType.phPlus};

        PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();

        //Insert dynamic menu items
        for (int i = 0; i < 2; i++) {
            // Each item uses its array index as group, id and order, so getItemId below maps back
            // into availablePhRegulationTypes: 0 is phMinus, 1 is phPlus.
            menu.add(i, i, i, availablePhRegulationTypes[i].toString());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                JSONObject jsonObject = ((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[programIndex].getMetadata();
                if (jsonObject==null) {
                    jsonObject = new JSONObject();
                }

                try {
                    // The metadata always records the pH treatment type; the minus or plus choice
                    // goes only to the pool settings below.
                    jsonObject.put("treatmentType", PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue());
                    ((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[programIndex].setMetadata(jsonObject);

                } catch (JSONException e) {
                    // A JSON failure is only logged, and the flow goes on with the pool update.
                    e.printStackTrace();
                }

                ((BaseActivity)mThisActivity).connectedPool.setPHRegulationMode(ConnectedPool.PHRegulationMode.Automatic);
                ((ControllerSetupActivity) mThisActivity).connectedPool.setPHRegulationType(availablePhRegulationTypes[item.getItemId()]);

                // The program is written only after the pool update succeeds. The index there is
                // fixed at 3, the same slot onActivityResult passes in.
                NetworkingPool.INSTANCE.updateConnectedPool(((BaseActivity) mThisActivity).connectedPool, new Runnable() {
                    //Success
                    @Override
                    public void run() {
                        setProgramType(PoolProgramming.PoolProgram.PoolProgramType.poolTreatment, 3);
                    }

                }, new Runnable() {
                    //Error
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });

                return false;
            }
        });

        popupMenu.show();

    }

    /**
     * The offered sensors depend on the first unused input. Slot 0 offers the two PT100
     * thermometers, and any later slot offers the normally open or normally closed shutter
     * contacts. setInputType then writes the first unused slot it finds in the device cache.
     */
    private void proposeAvailableInputTypes() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(getString(R.string.selectASensor));

        final Input.SensorType[] availableTypes;
        if (device.inputsData.getFirstUnusedSensor()==0) {
            availableTypes = new Input.SensorType[]{Input.SensorType.thermometer_PT100, Input.SensorType.thermometer_PT100_external};
        } else {
            availableTypes = new Input.SensorType[]{Input.SensorType.shutter_NO, Input.SensorType.shutter_NC};
        }

        String[] choices = new String[availableTypes.length];
        for (int i = 0; i < availableTypes.length && i < choices.length; i++) {
            choices[i] = availableTypes[i].toString();
        }

        dialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                setInputType(availableTypes[i]);

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = dialogBuilder.show();
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * An LR pool extender is offered only the electrical switch, and a can level indicator the pH
     * and chlorine cans; any other device gets an empty list. Labels are string resources from
     * getLabel.
     */
    private void proposeAvailableEquipementTypes() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mThisActivity);
        dialogBuilder.setTitle(getString(R.string.selectASensor));

        final List<InputMetaData.EquipmentType> availableTypes = new ArrayList<InputMetaData.EquipmentType>();
        if (device.isLRPoolExtender()) {
            availableTypes.add(InputMetaData.EquipmentType.electricalSwitch);

        } else if (device.isCanLevelIndicator()) {
            availableTypes.addAll(Arrays.asList(InputMetaData.EquipmentType.pHCan, InputMetaData.EquipmentType.chlorineCan));
        }

        String[] choices = new String[availableTypes.size()];
        for (int i = 0; i < availableTypes.size() && i < choices.length; i++) {
            // getLabel returns a string resource id, resolved here into the shown text.
            choices[i] = getString(availableTypes.get(i).getLabel());
        }

        dialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                setEquipementType(availableTypes.get(i));

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = dialogBuilder.show();
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Overload without a name; the null makes the other overload skip setName.
     */
    private void setPoolAuxiliaryType(final PoolProgramming.PoolProgram.PoolProgramType type, int programIndex) {
        setPoolAuxiliaryType(type, programIndex, null);
    }

    /**
     * Edits relay line outputIndex on the clone and sends it in two steps: module settings first,
     * then programs, the second only after the first succeeds. Only when both succeed is the clone
     * copied into the cache and setupWrite called. Either failure clears busy and shows the
     * no-internet popup.
     */
    private void setPoolAuxiliaryType(final PoolProgramming.PoolProgram.PoolProgramType type, final int outputIndex, final String outputName) {

        // Raised before the requests; the success path leaves it on for onProductEvent to clear.
        showBusy(true);

        final Product product = DataManager.getInstance().getDeviceCache(device).clone();
        // The line is reset first, so the new type and the optional name are applied on top of the
        // reset state.
        product.lightingData.mLines[outputIndex].doReset();
        product.lightingData.mLines[outputIndex].poolAuxiliaryType = type;
        if (outputName!=null) {
            product.lightingData.mLines[outputIndex].setName(outputName);
        }

        // Filtering-dependent equipment is tied to input 1 for this output. A low raw value of 0
        // inhibits the output and a high raw value of 1 releases it, both without alert, so the
        // output follows that input's two states.
        if (type.isFilteringDependant()) {
            product.inputsData.mInputs[1].getInputOutputsSettings(outputIndex).outputLowRawValueAction = InputOutputSettings.AlertActionType.inhibitTheOutputWithoutAlert;
            product.inputsData.mInputs[1].getInputOutputsSettings(outputIndex).outputHighRawValueAction = InputOutputSettings.AlertActionType.desinhibitTheOutputWithoutAlert;
            product.inputsData.mInputs[1].getInputOutputsSettings(outputIndex).outputLowRawValue = 0;
            product.inputsData.mInputs[1].getInputOutputsSettings(outputIndex).outputHighRawValue = 1;
            product.inputsData.mInputs[1].getInputOutputsSettings(outputIndex).alert = false;
        }

        //Update equipment type then program parameters and update local datas in case of success
        NetworkingModule.INSTANCE.updateIJCModule(product, new Runnable() {
                //Success
                @Override
                public void run() {

                    NetworkingProgram.INSTANCE.updateIJCPrograms(product, new Runnable() {
                        //Success
                        @Override
                        public void run() {
                            // Copies every field of the clone rather than the one line, since both
                            // module and program settings were sent; busy stays on until
                            // onProductEvent sees the write result.
                            product.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            //Update local settings
                            device.setupWrite();

                        }
                    }, new Runnable() {
                        //Error
                        @Override
                        public void run() {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });

                }

            }, new Runnable() {
                //Error
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
    }

    /**
     * Rewrites program slot programIndex on the clone with type-specific defaults and sends the
     * programs. On success it copies only that slot and the programming timestamp into the cache
     * before setupWrite. programIndex is an Integer unboxed at each array access, so a null would
     * throw.
     */
    void setProgramType(PoolProgramming.PoolProgram.PoolProgramType type, final Integer programIndex) {

        showBusy(true);

        // Edits go to the object returned by clone(); the cache is written only in the success
        // callback below.
        Product product = DataManager.getInstance().getDeviceCache(device).clone();
        product.poolProgramming.mPrograms[programIndex].doReset();
        product.poolProgramming.mPrograms[programIndex].programType = type;

        // Types that force filtering set auxiliary speed 1 when the device uses a variable-speed
        // pump; other pumps keep the value doReset left.
        if (type.forcesFiltering() && device.usesVariableSpeedPump()) {
            product.poolProgramming.mPrograms[programIndex].auxiliarySpeed = 1;
        }
        // Pool treatment gets an auxiliary cyclic duration of 60 and lighting 5 * 60 = 300 in the
        // same unit, and backwash is switched to auto mode.
        if (type == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
            product.poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 60;
            // doReset cleared the clone's metadata. The treatment type chosen in
            // showDialogPHTreatmentTypePopup lives on the program held by device, so it is copied
            // across here.
            product.poolProgramming.mPrograms[programIndex].setMetadata(((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[programIndex].getMetadata());

        } else if (type == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
            product.poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 5 * 60;
            // As for treatment, the metadata is copied back after doReset, here so that the
            // spotlight type chosen in selectSpotlightTypeDialog is sent with the program.
            product.poolProgramming.mPrograms[programIndex].setMetadata(((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[programIndex].getMetadata());

        } else if (type == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
            product.poolProgramming.mPrograms[programIndex].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
        }

        // Runs after the slot has its new type and before the send, so it sees the edited
        // programming and its result goes out with it.
        product.poolProgramming.setupMicroFilteringValues();

        NetworkingProgram.INSTANCE.updateIJCPrograms(product, new Runnable() {
                //Success
                @Override
                public void run() {

                    //Update local settings
                    DataManager.getInstance().getDeviceCache(device).generalData.setProgrammingUpdatedAt(product.generalData.getProgrammingUpdatedAt());
                    // Only the edited slot is copied into the cache, together with the programming
                    // timestamp held by the clone.
                    product.poolProgramming.mPrograms[programIndex].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex]);
                    device.setupWrite();

                }

            }, new Runnable() {
                //Error
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            });
    }

    /**
     * Configures the first unused input slot with the chosen sensor type and sends the module
     * settings. On success it copies only that input and the update timestamp into the cache, then
     * calls setupWrite.
     */
    private void setInputType(final Input.SensorType type) {

        showBusy(true);

        final Product product = DataManager.getInstance().getDeviceCache(device).clone();
        // The slot is read from the cache and held in a final local, so the success callback
        // copies back the same slot that was edited.
        final int unusedSensor = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
        product.inputsData.mInputs[unusedSensor].setType(type);
        // Interval 1 is the default for any sensor type; thermometers override it with 15 below.
        product.inputsData.mInputs[unusedSensor].setInterval(1);

        if (type==Input.SensorType.thermometer_PT100 || type==Input.SensorType.thermometer_PT100_external) {
            // The forward and reverse expressions undo each other: a raw 2150 becomes 21.5 °C, and
            // 21.5 goes back to 2150.
            product.inputsData.mInputs[unusedSensor].setFunction("x/100.0");
            product.inputsData.mInputs[unusedSensor].setReverseFunction("x*100.0");
            product.inputsData.mInputs[unusedSensor].setUnitType(Input.SensorUnit.degreeCelsius);
            product.inputsData.mInputs[unusedSensor].setInterval(15);
        }

        //Update input settings and update local datas in case of success
        NetworkingModule.INSTANCE.updateIJCModule(product, new Runnable() {
                //Success
                @Override
                public void run() {

                    //Update local settings
                    DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(product.generalData.getUpdatedAt());
                    product.inputsData.mInputs[unusedSensor].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[unusedSensor]);
                    device.setupWrite();

                }

            }, new Runnable() {
                //Error
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            });
    }

    /**
     * Same flow as setInputType, for inputs that describe equipment. Both device kinds use the
     * normally open generic on/off type and record the equipment type in the input metadata; any
     * other device kind sends the clone without input changes.
     */
    private void setEquipementType(final InputMetaData.EquipmentType equipmentType) {

        showBusy(true);

        final Product product = DataManager.getInstance().getDeviceCache(device).clone();
        final int unusedInput = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();

        // LR extender inputs get interval 0. Can level inputs get interval 60, no unit, identity
        // conversion both ways and a high threshold of 1.0.
        if (device.isLRPoolExtender()) {
            product.inputsData.mInputs[unusedInput].setType(Input.SensorType.genericTor_NO);
            product.inputsData.mInputs[unusedInput].setInterval(0);
            product.inputsData.mInputs[unusedInput].metadata.equipmentType = equipmentType;

        } else if (device.isCanLevelIndicator()) {
            product.inputsData.mInputs[unusedInput].setType(Input.SensorType.genericTor_NO);
            product.inputsData.mInputs[unusedInput].setUnitType(Input.SensorUnit.undefined);
            product.inputsData.mInputs[unusedInput].setInterval(60);
            product.inputsData.mInputs[unusedInput].setHighThreshold(1.0);
            product.inputsData.mInputs[unusedInput].setFunction("x");
            product.inputsData.mInputs[unusedInput].setReverseFunction("x");
            product.inputsData.mInputs[unusedInput].metadata.equipmentType = equipmentType;
        }

        //Update input settings and update local datas in case of success
        NetworkingModule.INSTANCE.updateIJCModule(product, new Runnable() {
                //Success
                @Override
                public void run() {

                    //Update local settings
                    DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(product.generalData.getUpdatedAt());
                    // Only the edited input and the update timestamp are copied into the cache.
                    product.inputsData.mInputs[unusedInput].copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[unusedInput]);
                    device.setupWrite();

                }

            }, new Runnable() {
                //Error
                @Override
                public void run() {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            });
    }

    /**
     * Any non-OK result, such as a cancelled scan, ends the flow without changes. A successful QR
     * scan goes on to the pH regulation choice for slot 3, with the popup anchored to the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == BarcodeCaptureActivity.QRCODE_SCANNED) {
            showDialogPHTreatmentTypePopup(recyclerView, 3);
        }

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Events arriving while the screen is not resumed, or for another product as decided by
        // equals, are ignored.
        if (isResumed && (productEvent.product != null)) {
            if (productEvent.product.equals(device)) {
                switch (productEvent.type) {
                    // A communication error plays the failure sound and ends the busy state that
                    // the setters' success callbacks left on.
                    case ProductEvent.ERROR_COM: {
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        updateUI();
                        break;
                    }
                    // This branch finishes the setters' flow. The product is saved locally and its
                    // module data reported; program-capable devices also report their programs.
                    // Then the success sound plays, busy ends and the list refreshes.
                    case ProductEvent.DEVICE_WRITTEN: {

                        //Save Product
                        DataManager.getInstance().saveProduct(device);

                        //Report module data to server
                        NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);

                        //Report programs data to server
                        if (device.isPoolProgrammingProduct() || device.isLRPoolExtender()) {
                            NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
                        }

                        if (device.isPoolProgrammingProduct()) {

                            if (device != null) {
                                for (PoolProgramming.PoolProgram program : device.poolProgramming.mPrograms) {
                                    if (program.programType== PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                                        break;
                                    }
                                }
                            }
                        }

                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                        updateUI();
                        break;
                    }
                }
            }

        }
    }

    /**
     * Sections are keyed by the strings 0 to 3. Key 0 lists outputs, 1 holds the add-equipment
     * rows, 2 lists inputs and 3 holds the add-sensor row. Keys 1 and 3 start hidden and are
     * toggled by update.
     */
    private class ControllerSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private ControllerSetupActivity activity;

        public ControllerSetupRecyclerViewAdapter(ControllerSetupActivity viewActivity) {
            super();

            activity = viewActivity;

            // Pool-programming products get the outputs list plus the add-equipment section; LR
            // pool extenders get only the outputs list.
            if (device.isPoolProgrammingProduct()) {
                addSection(String.valueOf(0), new OutputsSetupSection(viewActivity, getString(R.string.plural_equipment), 0));
                addSection(String.valueOf(1), new CenteredSection(viewActivity, "", 0));
                getSection(String.valueOf(1)).setVisible(false);

            } else if (device.isLRPoolExtender()) {
                addSection(String.valueOf(0), new OutputsSetupSection(viewActivity, getString(R.string.plural_equipment), 0));
            }

            // Input sections exist only for devices that declare at least one input; update checks
            // the same count before it looks up section 3.
            if (device.manufacturerData.getNbIn() > 0) {
                addSection(String.valueOf(2), new InputsSetupSection(viewActivity, getString(R.string.sensorsSetup), 0));
                addSection(String.valueOf(3), new CenteredSection(viewActivity, "", 1));
                getSection(String.valueOf(3)).setVisible(false);
            }


        }

        /**
         * Shows add-equipment only while fewer programs are set than the device has outputs.
         * Add-sensor is shown only while fewer sensors are set than it has inputs; for example, 4
         * outputs with 4 programs set hides section 1. The full refresh rebinds every row, because
         * toggling a section shifts the positions after it.
         */
        public void update() {

            // Uses the same device tests as the constructor, so sections 1 and 3 are only looked
            // up when they were added.
            if (device.isPoolProgrammingProduct()) {
                if (activity.device!=null && DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.numberOfSettedPrograms() < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut()) {
                    getSection(String.valueOf(1)).setVisible(true);
                } else {
                    getSection(String.valueOf(1)).setVisible(false);
                }
            }

            if (device.manufacturerData.getNbIn() > 0) {
                if (activity.device!=null && DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount() < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn()) {
                    getSection(String.valueOf(3)).setVisible(true);
                } else {
                    getSection(String.valueOf(3)).setVisible(false);
                }
            }

            recyclerViewAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Lists configured outputs: the set programs for pool-programming products, every relay line
     * for lighting products. Each row binds to its underlying slot and passes that slot index to
     * handleOutputsListClick.
     */
    static class OutputsSetupSection extends Section {

        ControllerSetupActivity activity;
        String title;
        int index;

        public OutputsSetupSection(ControllerSetupActivity controllerActivity, String title, int indexValue) {
            super(R.layout.custom_header,R.layout.custom_footer,R.layout.pool_programming_listitem);
            activity = controllerActivity;
            this.title = title;
            index = indexValue;
        }

        @Override
        public int getContentItemsTotal() {
            // Pool programming counts only set programs, so rows map to non-reset slots. Lighting
            // products show all their lines, set or not, and anything else shows no rows.
            if (activity.device!=null) {
                if ( activity.device.isPoolProgrammingProduct()) {
                    return DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.numberOfSettedPrograms();

                } else if ( activity.device.isLightingProduct()) {
                    return activity.device.lightingData.mLines.length;
                }
            }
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
            return new OutputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            OutputsSetupViewHolder itemViewHolder = (OutputsSetupViewHolder) holder;

            if (activity.device.isPoolProgrammingProduct()) {
                // Walks the first getNbOut() slots, skipping reset ones, until it reaches the
                // position-th set slot. Example: slot 0 reset, slots 1 and 2 set, position 1: slot
                // 0 is skipped, slot 1 counts as 0, and slot 2 is bound.
                int notResetIndex = 0;
                for (int programIndex = 0; programIndex < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut() && programIndex < DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms.length; programIndex++) {
                    final PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[programIndex];

                    if (!poolProgram.isReset()) {
                        if (position == notResetIndex) {
                            String programName = poolProgram.mName;

                            // An empty name falls back to pH regulation for a treatment in slot 3,
                            // matching the label offered when the type was picked, and otherwise
                            // to the type's default name.
                            if (programName.isEmpty()) {
                                if ( (poolProgram.programType== PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) && (programIndex==3) ) {
                                    programName = activity.getString(R.string.phRegulation);

                                } else {
                                    programName = poolProgram.programType.getDefaultName();
                                }
                            }

                            itemViewHolder.tvTitle.setText(programName);
                            itemViewHolder.ivProduct.setImageDrawable(null);

                            // programIndex changes on every pass, so the anonymous listener cannot
                            // capture it; this final copy keeps the slot of this row.
                            final int finalOutputIndex = programIndex;
                            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.handleOutputsListClick(finalOutputIndex);
                                }
                            });

                            return;
                        } else {
                            notResetIndex++;
                        }
                    }

                }


            } else {
                // Other products map position straight to a relay line. A generic auxiliary shows
                // its user name when one is set, and every other type shows the type's default
                // name.
                final RelayLine line = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[position];

                String programName = line.poolAuxiliaryType.getDefaultName();
                if ( (line.poolAuxiliaryType== PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary) && !line.getName().isEmpty()) {
                    programName = line.getName();
                }

                itemViewHolder.tvTitle.setText(programName);
                itemViewHolder.ivProduct.setImageDrawable(null);

                itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.handleOutputsListClick(position);
                    }
                });

            }

        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class OutputsSetupViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public OutputsSetupViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);

                // Rows here keep only the title and the arrow; the switch, the status text and the
                // product image are hidden.
                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                // mutate gives this view its own drawable state, so the gray tint does not affect
                // other users of the same arrow resource.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

    }

    /**
     * Lists configured inputs. Each row maps to the position-th non-reset slot among the first
     * getNbIn() inputs, and taps pass that real slot index to handleInputsListClick.
     */
    static class InputsSetupSection extends Section {

        ControllerSetupActivity activity;
        String title;
        int index;

        public InputsSetupSection(ControllerSetupActivity controllerActivity, String title, int indexValue) {
            super(R.layout.custom_header,R.layout.custom_footer,R.layout.pool_programming_listitem);
            activity = controllerActivity;
            this.title = title;
            index = indexValue;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device!=null) {
                if (activity.device.isLRPoolExtender()) {
                    // An LR pool extender shows a single row, and only once more than one sensor
                    // is set; other devices show one row per set sensor.
                    return (DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount()>1 ? 1 : 0);
                } else {
                    return DataManager.getInstance().getDeviceCache(activity.device).inputsData.getSettedSensorsCount();
                }
            }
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
            return new InputsSetupViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsSetupViewHolder itemViewHolder = (InputsSetupViewHolder) holder;

            int notResetIndex = 0;
            // Same skipping walk as for outputs: positions count only non-reset inputs, bounded by
            // getNbIn() and by the array length.
            for (int sensorIndex = 0; sensorIndex < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbIn() && sensorIndex < DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs.length; sensorIndex++) {

                final Input input = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[sensorIndex];
                if (!DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[sensorIndex].isReset()) {
                    if (position == notResetIndex) {
                        String name = input.getName();
                        // An empty name falls back to the equipment type's label when one is set,
                        // otherwise to the sensor type's text.
                        if (name.isEmpty()) {
                            if (input.metadata.equipmentType != InputMetaData.EquipmentType.undefined) {
                                name = activity.getString(input.metadata.equipmentType.getLabel());

                            } else {
                                name = input.getType().toString();
                            }
                        }

                        itemViewHolder.tvTitle.setText(name);
                        itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                        int typePicto = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[sensorIndex].getType().getTypePicto();
                        // A zero picto id means the type has no icon. The image is then cleared
                        // and hidden, so a recycled row keeps no old icon.
                        if (typePicto!=0) {
                            Drawable drawable = ContextCompat.getDrawable(activity, typePicto);
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                            itemViewHolder.ivProduct.setImageDrawable(drawable);

                        } else {
                            itemViewHolder.ivProduct.setImageDrawable(null);
                        }
                        itemViewHolder.ivProduct.setVisibility(typePicto != 0 ? View.VISIBLE : View.GONE);

                        // Copied to a final local so the listener keeps this row's slot rather
                        // than the changing loop variable.
                        final int finalInputIndex = sensorIndex;
                        itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.handleInputsListClick(finalInputIndex);
                            }
                        });

                        return;
                    } else {
                        notResetIndex++;
                    }
                }
            }


        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class InputsSetupViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public InputsSetupViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);

                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

    }

    /**
     * Shows centred action rows. Index 0 gives one "add an equipment" row per reset program slot,
     * and index 1 gives a single "add a sensor" row. The adapter's update decides whether the
     * section is visible at all.
     */
    static class CenteredSection extends Section {

        ControllerSetupActivity activity;
        String title;
        int index;

        public CenteredSection(ControllerSetupActivity controllerActivity, String title, int indexValue) {
            super(R.layout.small_section_header,R.layout.custom_footer,R.layout.home_listitem);
            activity = controllerActivity;
            this.title = title;
            index = indexValue;
        }

        @Override
        public int getContentItemsTotal() {
            if (index==0) {
                // Counts reset slots over the same range that onAddAnEquipmentClick walks, so each
                // row position has a matching slot.
                int resetIndex = 0;
                for (int programIndex = 0; programIndex < DataManager.getInstance().getDeviceCache(activity.device).manufacturerData.getNbOut() && programIndex < DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms.length; programIndex++) {
                    if (DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[programIndex].isReset()) {
                        resetIndex++;
                    }
                }
                return resetIndex;

            } else if (index==1) {
                return 1;
            }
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
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CenteredViewHolder itemViewHolder = (CenteredViewHolder) holder;

            if (index==0) {
                // Every position is bound. The position is passed on as the index among
                // free slots, which onAddAnEquipmentClick maps back to a program slot.
                if (position >= 0) {
                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                    itemViewHolder.tvTitle.setText(activity.getString(R.string.addAnEquipment));

                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onAddAnEquipmentClick(view, position);
                        }
                    });

                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                }

            } else if (index==1) {
                // Index 1 has a single row, so only position 0 is bound.
                if (position == 0) {
                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                    itemViewHolder.tvTitle.setText(activity.getString(R.string.addASensor));
                    itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onAddASensorClick(v);
                        }
                    });
                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_dark));
                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                }
            }

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class CenteredViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public CenteredViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);

                // These action rows never show the alert arrow; the product image is hidden at
                // bind time.
                ivAlert.setVisibility(View.GONE);
            }
        }

    }

}
