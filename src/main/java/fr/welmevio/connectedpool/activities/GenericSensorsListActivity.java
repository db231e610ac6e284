/*
 * Lists the configuration presets that match a chosen sensor type, and once one is picked, checks
 * whether the device still has a free input before opening SensorSetUpActivity with the preset as
 * JSON text. onCreate reads the type from the intent extra. Each updateUI widens the type to its
 * paired variant where one exists and asks DataManager for the matching presets; onResume also
 * starts a network refresh whose callbacks run updateUI again. For flowmeters an extra Other row
 * opens a dialog that builds a custom preset from a litres-per-pulse factor. A list tap and the
 * dialog both store the choice in selectedSensorPreset, then call checkPreset.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericSensorsListActivity extends WFBLActivity
{
    public static final int GENERIC_SENSORS_LIST_ACTIVITY = 4331;


    private RecyclerView recyclerView;
    private GenericSensorsListRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Null until onCreate reads the extra; updateUI switches on it, so it has to be set before the
     * first updateUI.
     */
    private Input.SensorType sensorType;
    /**
     * Replaced as a whole on every updateUI. CustomSection reads it for the row count, labels and
     * click targets, so a click resolves against the list as it is at tap time.
     */
    private ArrayList<JSONObject> filteredSensorsConfigurationPresets;

    /**
     * Set by onClickType or by the Other dialog just before checkPreset, which reads it and may
     * write a forced interval into it.
     */
    private JSONObject selectedSensorPreset;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensors_input_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.sensor));



        // With no extras the activity finishes, but the setup below still runs, so the views are
        // still created.
        Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;
        if (bundle == null)
        {
            finish();
        }
        else
        {
            // The key matches the one the sensor type list sends; a missing int falls back to 0
            // before fromIntValue maps it.
            sensorType = Input.SensorType.fromIntValue(getIntent().getIntExtra("fr.welmevio.connectedpool.type", 0));
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });



        // Starts empty so the section can count rows before the first updateUI fills it.
        filteredSensorsConfigurationPresets = new ArrayList<>();


        recyclerView = findViewById(R.id.recyclerView);

        // The adapter's constructor adds the single section straight away.
        recyclerViewAdapter = new GenericSensorsListRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);


        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }


    @Override
    protected void onResume()
    {
        super.onResume();


        // Starts a preset refresh in which both callbacks redraw. The updateUI call below runs at
        // once, so presets DataManager already holds appear without waiting for the refresh.
        NetworkingModule.INSTANCE.updateSensorsConfigurationPresets(new Runnable()
        {
            @Override
            public void run()
            {
                updateUI();
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                updateUI();
            }
        });

        updateUI();
    }


    @Override
    protected void updateUI()
    {
        super.updateUI();


        // Sensor kinds that come in two variants are widened to both, so picking either moisture
        // sensor shows active and passive presets alike. For example, thermometer_PT100 gives
        // [thermometer_analog, thermometer_PT100]. Any other type, flowmeter included, filters on
        // itself only.
        ArrayList<Input.SensorType> types = new ArrayList<>();
        switch (sensorType)
        {
            case moistureSensor_active:
            case moistureSensor_passive:
                types.add(Input.SensorType.moistureSensor_passive);
                types.add(Input.SensorType.moistureSensor_active);
                break;


            case thermometer_PT100:
            case thermometer_analog:
                types.add(Input.SensorType.thermometer_analog);
                types.add(Input.SensorType.thermometer_PT100);
                break;


            case anemometer_pulse:
            case anemometer_threshold:
                types.add(Input.SensorType.anemometer_pulse);
                types.add(Input.SensorType.anemometer_threshold);
                break;


            case pressureSwitchNC:
            case pressureSwitchNO:
                types.add(Input.SensorType.pressureSwitchNO);
                types.add(Input.SensorType.pressureSwitchNC);
                break;


            default:
            types.add(sensorType);
            break;

        }
        // Recomputed on every updateUI, so presets that arrive through the refresh callbacks show
        // up on the next redraw.
        filteredSensorsConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByTypes(types);



        recyclerViewAdapter.update();
    }



    private void onClickOther()
    {
        // Builds a one-field dialog for a custom flowmeter. The throwaway Input exists only to
        // supply the litre unit's label for the hint, which reads as that unit over the pulse
        // string.
        final View mViewDialog = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText = mViewDialog.findViewById(R.id.editText);
        final Input localInput = new Input();
        localInput.setUnitType(Input.SensorUnit.liter);
        valueEditText.setHint(localInput.getUnitType().toString() + "/" + getString(R.string.pulse));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(getString(R.string.other));
        alertDialog.setMessage(R.string.pleaseEnterTheSensorsFactor);
        valueEditText.setFocusable(true);
        // Decimal number input without the signed flag, so the keyboard offers no minus sign.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alertDialog.setView(mViewDialog);


        valueEditText.setSelection(valueEditText.length());


        alertDialog.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });


        alertDialog.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                // The keyboard is hidden and the dialog closed before parsing, so an invalid entry
                // just closes the dialog.
                dialog.dismiss();

                try
                {
                    // The entry is a litres-per-pulse factor; its reciprocal, pulses per litre,
                    // goes through the unit conversion helper. If that helper leaves the number
                    // unchanged, 0.5 gives 2.0, the expression x/2.0 and the inverse x*2.0. Empty
                    // or non-numeric text throws from parseDouble and lands in the catch below.
                    double value = Double.parseDouble(valueEditText.getText().toString());
                    value = localInput.getUnitType().revertUnitSystemConversionIfNeeded(1/value);


                    // The list rows show name and brandName, and checkPreset reads type; type and
                    // unit are stored as enum integer values.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", getString(R.string.customFlowmeter));
                    jsonObject.put("brandName", JSONObject.NULL);
                    jsonObject.put("type", Input.SensorType.flowmeter.getIntValue());
                    jsonObject.put("unit", Input.SensorUnit.liter.getIntValue());
                    jsonObject.put("interval", 1);
                    // An entry of 0 makes 1/value infinite, dividing by 0 has no meaning, and
                    // dividing by 1 changes nothing, so all three cases fall back to the identity
                    // expression x.
                    if (value == 0 || value == 1 || Double.isInfinite(value))
                    {
                        jsonObject.put("expression", "x");
                        jsonObject.put("expressionInverse", "x");
                    }
                    else
                    {
                        jsonObject.put("expression", "x/" + String.valueOf(value));
                        jsonObject.put("expressionInverse", "x*" + String.valueOf(value));
                    }
                    selectedSensorPreset = jsonObject;

                    checkPreset();
                }
                catch (Exception ignored)
                {
                    // invalid input: the preset is left unchanged
                }
            }
        });


        AlertDialog alertDialog2 = alertDialog.show();
        if (alertDialog2.getWindow() != null)
        {
            // Keeps the soft keyboard open when the dialog appears, so the factor can be typed at
            // once.
            alertDialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // The buttons exist only after show(), so their colours are set here.
        alertDialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    private void onClickType(int position)
    {
        // Position indexes the filtered list directly; the Other row's position equals the list
        // size and is routed to onClickOther instead.
        selectedSensorPreset = filteredSensorsConfigurationPresets.get(position);


        checkPreset();
    }


    private void checkPreset()
    {
        // A preset with no type reads as -1 before fromIntValue maps it.
        Input.SensorType type = Input.SensorType.fromIntValue(selectedSensorPreset.optInt("type", -1));

        // When the device forces a measurement interval for this type, that interval replaces the
        // preset's own, written into the selected JSON object before it is serialized.
        if (device.getForcedInputMeasureInterval(type) != null)
        {
            try
            {
                selectedSensorPreset.put("interval", device.getForcedInputMeasureInterval(type));
            }
            catch (JSONException e)
            {
                // this shouldn't happen...
                e.printStackTrace();
            }
        }


        Intent intent;
        // Only the three LRMS manufacturer types get input-capacity checks; other devices open the
        // set-up screen directly. Take 4 inputs with first unused index 3: a flowmeter preset hits
        // the second branch and shows the no-inputs popup. A PT100 preset whose last input is not
        // PT100 skips both first branches, fails 3 >= 4 and goes on to set-up.
        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_WAN)
        {
           // On 4-input devices the last input, index 3, is checked for an existing PT100, and a
           // second PT100 is refused with its own popup.
           if ((device.manufacturerData.getNbIn() == 4) && (type == Input.SensorType.thermometer_PT100) && (device.inputsData.mInputs[device.manufacturerData.getNbIn() - 1].getType() == Input.SensorType.thermometer_PT100))
           {
               showThermometerAlreadySetUpPopup();
           }
            else if ((device.manufacturerData.getNbIn() == 4) && (type != Input.SensorType.thermometer_PT100) && (device.inputsData.getFirstUnusedSensor() >= 3))
           {
               // On 4-input devices a non-PT100 sensor is refused once the first unused index
               // reaches 3, so such sensors can only use indices 0 to 2.
               showMaximalSensorNumberSetUpPopup();
           }
           else if (device.inputsData.getFirstUnusedSensor() >= device.manufacturerData.getNbIn())
           {
               // General capacity check: a first unused index at or past the input count means
               // every input is taken.
               showMaximalSensorNumberSetUpPopup();
           }
        else
            {
                intent = new Intent(mThisActivity, SensorSetUpActivity.class);
                // The preset travels as its JSON text, including any forced interval written
                // above.
                intent.putExtra("selectedSensorPreset", selectedSensorPreset.toString());
                startActivity(intent);
            }
        }
        else
        {
            intent = new Intent(mThisActivity, SensorSetUpActivity.class);
            intent.putExtra("selectedSensorPreset", selectedSensorPreset.toString());
            startActivity(intent);
        }
    }


    private void showThermometerAlreadySetUpPopup()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(getString(R.string.thermometerInputAlreadyInUseTitle));
        alertDialog.setMessage(getString(R.string.thermometerInputAlreadyInUseDescription));
        // The OK handler is empty; pressing the button still closes the dialog.
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog alertDialog2 = alertDialog.show();
        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void showMaximalSensorNumberSetUpPopup()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(getString(R.string.noInputsAvailableTitle));
        alertDialog.setMessage(getString(R.string.noInputsAvailableDescription));
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog alertDialog2 = alertDialog.show();
        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }


    private class GenericSensorsListRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public  GenericSensorsListRecyclerViewAdapter(Product product)
        {
            // A single section keyed "0" with index 0, the only index the section's switch
            // statements handle.
            addSection(String.valueOf(0), new CustomSection((GenericSensorsListActivity) mThisActivity, getString(R.string.pleaseSelectASensor), 0));
        }


        public void update()
        {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Static, with an explicit activity reference used to reach the private preset list,
     * sensorType, onClickType and onClickOther.
     */
    static class CustomSection extends Section
    {
        GenericSensorsListActivity activity;
        String title;
        int index;


        public CustomSection(GenericSensorsListActivity activity, String title, int index)
        {
            //call constructor with layout resources for this Section header, footer and items
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.name_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }



        @Override
        public int getContentItemsTotal() {

            int nb = 0;

            switch (index)
            {
                case 0:
                // For example, three flowmeter presets give four rows: positions 0 to 2 for the
                // presets and 3 for Other. For any other type the count is just the preset count.
                nb = activity.filteredSensorsConfigurationPresets.size();

                // extra "other" row for a custom flowmeter factor
                if (activity.sensorType == Input.SensorType.flowmeter)
                {
                    nb ++;
                }
                break;
            }

            return nb;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            //return the class witch holds references to your item view components

            return new CenteredViewHolder(view);
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            //bind your view here

            CenteredViewHolder centeredViewHolder = (CenteredViewHolder) viewHolder;

            switch (index)
            {
                case 0:
                    // Positions past the preset list can only be the flowmeter Other row.
                    if (position < activity.filteredSensorsConfigurationPresets.size())
                    {
                        centeredViewHolder.tvTitle.setText(activity.filteredSensorsConfigurationPresets.get(position).optString("name", ""));
                        String brand = activity.filteredSensorsConfigurationPresets.get(position).optString("brandName", "");
                        // optString returns a JSON null brand as the text null, so that is treated
                        // like a missing brand and the info line is hidden.
                        if (brand.isEmpty() || brand.equals(JSONObject.NULL.toString()))
                        {
                            centeredViewHolder.tvInfo.setVisibility(View.GONE);
                        }
                        else
                        {
                            centeredViewHolder.tvInfo.setText(brand);
                            // Visibility is set in both branches because a recycled holder may
                            // still carry the previous row's state.
                            centeredViewHolder.tvInfo.setVisibility(View.VISIBLE);
                        }

                        centeredViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickType(position);
                            }
                        });
                    }
                    else
                    {
                        centeredViewHolder.tvTitle.setText(activity.getString(R.string.other));
                        // Hidden explicitly for the same reason, since this holder may last have
                        // shown a brand.
                        centeredViewHolder.tvInfo.setVisibility(View.GONE);

                        centeredViewHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onClickOther();
                            }
                        });
                    }
                    break;
            }
        }


        @Override
        public int getItemViewTypeForPosition(int sectionPositionIndex) {
            // One view type only, matching the single item layout given to the Section
            // constructor.
            int type = 0;

            switch (index)
            {
                case 0:
                type = 0;
                break;
            }

            return type;
        }



        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            //return the class witch holds references to your header view components
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            //bind your header view here
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }


        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            //return the class witch holds references to your footer view components

            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
            //bind your footer view here
            FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;

        }


        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }


        class CenteredViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CenteredViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                container = itemView.findViewById(R.id.container);


                // Unlike in the type list, the info line is not hidden here, because it shows the
                // preset's brand.
                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
