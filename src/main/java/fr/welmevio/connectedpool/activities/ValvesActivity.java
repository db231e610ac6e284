/*
 * Android screen for editing the irrigation settings of each station of the device cached in
 * DataManager: the user picks a station, assigns it to program A, B or C, sets its watering
 * duration through an hour/minute picker dialog, and renames it. mSelectedStation is the shared
 * state that every handler reads; each edit writes straight into the device cache's irrigationData
 * or outputs, then refreshes the duration row and the radio checks. onCreate and updateUI both
 * fill in blank program names and rebuild the station and program labels, and updateUI also resets
 * the selection to station 0.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.custom_views.NonScrollableListView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Station editor screen; the station, program and name handlers take a View and act on its id or
 * tag.
 */
public class ValvesActivity extends WFBLActivity {

    private ScrollView mStationView;
    private HorizontalScrollView mStationNamesScrollView;
    private RadioGroup mPgmGroup;
    private RadioGroup mRadioGroup;

    /**
     * Index of the station being edited, starting at 0. It is used both as an index into outputs
     * and as the station index for every irrigationData getter and setter. Its values come from
     * the integer tags of the station radio buttons.
     */
    private int mSelectedStation;
    private Section1Adapter mSection1Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valves_activity);

        Toolbar toolbar           = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The keyboard stays hidden when the screen opens; only the rename dialog asks for it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_HIDDEN);

        mSelectedStation = 0;

        mStationView = findViewById(R.id.stationView);
        mStationNamesScrollView = findViewById(R.id.stationNamesScrollView);

        // Programs below getMinimumProgramsToInit() with a null or empty name get a default name
        // built from the program string and a letter, 'A' + i. For example, i = 1 gives the letter
        // B. updateUI repeats the same loop.
        for (int i = 0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            if (i < IrrigationData.getMinimumProgramsToInit()) {
                if ((DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName() == null)
                        || (DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName().equals(""))) {
                    DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].setName(String.format("%s %s", App.getInstance().getString(R.string.programme), (char)('A' + i)));
                }
            }
        }

        TextView tv = findViewById(R.id.enteteTextView);
        tv.setText(R.string.stations);
        mPgmGroup = findViewById(R.id.pgmRadioGroup);
        mRadioGroup = findViewById(R.id.radioGroup);

        // Must run after mPgmGroup is assigned on the line above, since setPgmCheck checks one of
        // its buttons.
        setPgmCheck();

        NonScrollableListView section1List = findViewById(R.id.section1);
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
        section1List.setAdapter(mSection1Adapter);
        section1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDureeDialog();
            }
        });

        // Both calls need the radio groups found above. updateProgramNames also reads mPrograms[0]
        // to [2], so at least three programs must exist.
        updateStationNames();
        updateProgramNames();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A push that arrives while the screen was away is applied on return through
        // handleDeviceUpdate.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate(device);
        }
    }

    /**
     * Single-row list adapter showing the selected station's watering duration. getCount is fixed
     * at 1, so the backing string list is never read, and every refresh goes through
     * notifyDataSetChanged.
     */
    private class Section1Adapter extends ArrayAdapter<String> {

        private Context mContext;
        private int mColor;

        private Section1Adapter(Context context, int resourceId) {
            super(context, resourceId);
            mContext = context;
            // The title color is resolved once here and applied on both the inflate path and the
            // recycle path.
            mColor = ContextCompat.getColor(mThisActivity, R.color.blackcolor);
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                Holder holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = row.findViewById(R.id.productImageView);
                holder.ivAlert = row.findViewById(R.id.alertImageView);
                holder.tvTitle = row.findViewById(R.id.titleTextView);
                holder.tvInfo = row.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle.setTextColor(mColor);

                holder.ivProduct.setImageResource(R.drawable.clock);

                // mutate gives this ImageView its own drawable state, so the primary-color tint
                // does not spread to other users of the clock drawable.
                holder.ivProduct.getDrawable().mutate();

                holder.ivProduct.getDrawable().
                        setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                holder.tvTitle.setText(R.string.duree);
                // The stored duration is in seconds. For example, 5400 gives hour 1 and mins 30,
                // shown as 01 and 30 with the compact hour and minute suffixes. Leftover seconds
                // are dropped, so 5430 shows the same.
                int value = DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation);
                int hour = value / 3600;
                int mins = (value % 3600) / 60;
                holder.tvInfo.setText(String.format(Locale.FRANCE, "%02d%s %02d%s", hour, getString(R.string.compactHour), mins, getString(R.string.compactMinute)));

                row.setTag(holder);
            }
            else {
                // A recycled row already has its icon and title, so only the color and the
                // duration text are refreshed.
                row = convertView;
                Holder holder = (Holder) row.getTag();
                holder.tvTitle.setTextColor(mColor);
                int value = DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation);
                int hour = value / 3600;
                int mins = (value % 3600) / 60;
                holder.tvInfo.setText(String.format(Locale.FRANCE, "%02d%s %02d%s", hour, getString(R.string.compactHour), mins, getString(R.string.compactMinute)));
            }
            return (row);
        }
    }

    /**
     * Shows a dialog with hour and minute pickers, starting from the selected station's stored
     * duration. On Valider it writes the new duration back, keeping the station's current program.
     */
    private void showDureeDialog() {
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        View v = inflater.inflate(R.layout.station_dialog, new LinearLayout(mThisActivity),false);
		final CustomNumberPicker hourPicker = v.findViewById(R.id.hourPicker);
		final CustomNumberPicker minutePicker = v.findViewById(R.id.minutePicker);

		hourPicker.setMaxValue(IrrigationData.getMaximumDurationInHours());
		hourPicker.setMinValue(0);

        hourPicker.setLongClickable(false);
        hourPicker.setClickable(false);

		// The array holds max + 1 entries because the hour range 0..max is inclusive, and
		// setDisplayedValues needs one label per value.
		String[] hourValues = new String[IrrigationData.getMaximumDurationInHours() + 1];
		for (int i = 0; i < hourValues.length; i++) {
			hourValues[i] = String.format(Locale.FRANCE, "%02d", i);
		}
		hourPicker.setDisplayedValues(hourValues);

		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);

        minutePicker.setLongClickable(false);
        minutePicker.setClickable(false);

		String[] minuteValues = new String[60];
		for (int i = 0; i < minuteValues.length; i++) {
			minuteValues[i] = String.format(Locale.FRANCE, "%02d", i);
		}
		minutePicker.setDisplayedValues(minuteValues);
		// No-op listener, given to the minute picker below.
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
		    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) { }
		};
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // At the maximum hour the minutes are forced to 0 and their range shrinks to 0, so
                // the total can never go past the hour cap. Any lower hour restores 0..59.
                if (newVal == IrrigationData.getMaximumDurationInHours()) {
                    minutePicker.setValue(0);
                    minutePicker.setMaxValue(0);
                }
                else {
                    minutePicker.setMaxValue(59);
                }
            }
        });
		minutePicker.setOnValueChangedListener(listener);
		// The starting hour is the stored seconds divided by 3600. The minute range is then set
		// for that hour before the minute value on the line after, which mirrors the hour listener
		// because setting values in code does not call it.
		hourPicker.setValue(DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation) / 3600);
		if (hourPicker.getValue() == IrrigationData.getMaximumDurationInHours()) {
		    minutePicker.setMaxValue(0);
        }
        else {
            minutePicker.setMaxValue(59);
        }
		// Minutes come from the seconds left over after whole hours, divided by 60. At the maximum
		// hour the range is 0..0, so this shows 0.
		minutePicker.setValue((DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation) % 3600) / 60);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.duree);
		builder.setView(v);
		builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
		builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves hours * 3600 + minutes * 60 seconds, passing back the station's existing
                // program index. For example, 2 h 15 min saves 8100.
                DataManager.getInstance().getDeviceCache(device).irrigationData.setEUProgramForStationAtIndex(mSelectedStation, (hourPicker.getValue()) * 3600 + (minutePicker.getValue()) * 60, DataManager.getInstance().getDeviceCache(device).irrigationData.getEUProgramIndexForStationAtIndex(mSelectedStation));
                mSection1Adapter.notifyDataSetChanged();
                setPgmCheck();
            }
        });
	
		// getButton returns the buttons only once the dialog is shown, so the coloring has to
		// follow show().
		AlertDialog alertDialog = builder.show();
        Button nbut = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbut.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button pbut = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbut.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

	/**
	 * Checks the program radio for the selected station. Index 0 checks A and 1 checks B; any
	 * other value checks C.
	 */
	private void setPgmCheck() {
		if (DataManager.getInstance().getDeviceCache(device).irrigationData.getEUProgramIndexForStationAtIndex(mSelectedStation) == 0) {
			mPgmGroup.check(R.id.aRadioButton);
        }
		else if (DataManager.getInstance().getDeviceCache(device).irrigationData.getEUProgramIndexForStationAtIndex(mSelectedStation) == 1) {
			mPgmGroup.check(R.id.bRadioButton);
        }
		else {
			mPgmGroup.check(R.id.cRadioButton);
        }
	}
	
	/**
	 * The program index is taken from the clicked view's id, and any id other than the A and B
	 * buttons maps to 2. A station with a duration of 0 is saved with 60 seconds, shown as 00h
	 * 01m, when a program is chosen.
	 */
	public void onClickPgm(View v) {
		int index;
		switch (v.getId()) {
			case R.id.aRadioButton: { index = 0; } break;
			case R.id.bRadioButton: { index = 1; } break;
			default: { index = 2; } break;
		}
		int wt = DataManager.getInstance().getDeviceCache(device).irrigationData.getEUWateringDurationForStationAtIndex(mSelectedStation);
		if (wt == 0) { wt = 60; }
        DataManager.getInstance().getDeviceCache(device).irrigationData.setEUProgramForStationAtIndex(mSelectedStation, wt, index);
        mSection1Adapter.notifyDataSetChanged();
		setPgmCheck();
	}

	/**
	 * Opens a rename dialog for the selected station, pre-filled with its current name and with
	 * the keyboard forced visible. Valider stores the typed name in outputs and relabels the
	 * station buttons.
	 */
	public void onClickName(View v) {
		View vV;
        LayoutInflater factory = getLayoutInflater();
        vV = factory.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity),false);

		final EditText nomEditText = vV.findViewById(R.id.editText);
        // disable keyboard suggestions
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // visible password variation keeps the keyboard from auto completing
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // to set focus and show keyboard
        nomEditText.setFocusable(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.ChangerNom);
		builder.setMessage(R.string.changerlenommessage);
		nomEditText.setText(DataManager.getInstance().getDeviceCache(device).outputs.get(mSelectedStation).getName());
		// Puts the cursor after the pre-filled name.
		nomEditText.setSelection(nomEditText.length());
		builder.setView(vV);

        // Sets the name length limit: 31 for Bluetooth V5 devices and 12 otherwise. It is set
        // before the input filter is attached on the next statement.
        if (DataManager.getInstance().getDeviceCache(device).isBluetoothAndV5()) {
            mMaxLenghtInputFilter = 31;
        }
        else if (DataManager.getInstance().getDeviceCache(device).isBluetooth()) {
            mMaxLenghtInputFilter = 12;
        }
        else {
            mMaxLenghtInputFilter = 12;
        }
		nomEditText.setFilters( new InputFilter[] {mNameInputFilter} );

		builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
			}
		});

		builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nom = nomEditText.getText().toString();
                DataManager.getInstance().getDeviceCache(device).outputs.get(mSelectedStation).setName(nom);
                updateStationNames();

                trtApresEcritureNomStation();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }

        });

		// The dialog window asks for the keyboard to be always visible, which overrides the hidden
		// state set in onCreate for the activity window.
		final AlertDialog aDlg = builder.show();
		Window w = aDlg.getWindow();
		if (w != null) {
			w.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
		}
		Button b = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
		// Valider starts disabled. The pre-filled text is set before the watcher is added, so it
		// stays disabled until the user edits the text.
		b.setEnabled(false);
		nomEditText.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		    public void afterTextChanged(Editable s) {
				Button b = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
		    	// Only an empty field disables Valider. A name made only of spaces still enables
		    	// it and is saved as typed.
		    	if (nomEditText.getText().toString().length() == 0) {
					b.setEnabled(false);
				}
				else {
					b.setEnabled(true);
				}
		    }
		});

        Button nbut = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbut.setTextColor(ContextCompat.getColor(this, R.color.primary));
        Button pbut = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbut.setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

    private void trtApresEcritureNomStation() {
    }
	
	/**
	 * Builds one name for each of the getNbOut() outputs. A null or empty name becomes the station
	 * string plus a 1-based number, for example output 0 gives number 1, and that default is
	 * written back into the cache. It then relabels the station radio buttons and checks the
	 * selected one.
	 */
	private void updateStationNames() {
	    ArrayList<String> stationNames = new ArrayList<>();
		for (int i=0; i < DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbOut(); i++) {
			String name = DataManager.getInstance().getDeviceCache(device).outputs.get(i).getName();
			if ((name == null) || (name.equals(""))) {
				name = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i+1);
				DataManager.getInstance().getDeviceCache(device).outputs.get(i).setName(name);
			}
			stationNames.add(name);
		}

		// Clearing first means only the button whose tag matches mSelectedStation ends up checked.
		mRadioGroup.clearCheck();
		for (int i=0; i<mRadioGroup.getChildCount(); i++) {
			// Each station radio button's tag must parse as an int station index, or parseInt
			// throws. Buttons whose index is at or above the output count are hidden.
			int index = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());

			if (index < stationNames.size()) {
				mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
				((RadioButton)mRadioGroup.getChildAt(i)).setText(stationNames.get(i));
				if (mSelectedStation == index) {
					((RadioButton)mRadioGroup.getChildAt(i)).setChecked(true);
				}
			}
			else {
				mRadioGroup.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Labels the three program radios from mPrograms[0] to [2], which onCreate and updateUI have
	 * already filled with defaults where blank.
	 */
	private void updateProgramNames() {

		((RadioButton)findViewById(R.id.aRadioButton)).setText(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[0].getName());
		((RadioButton)findViewById(R.id.bRadioButton)).setText(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[1].getName());
		((RadioButton)findViewById(R.id.cRadioButton)).setText(DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[2].getName());

    }
	
	/**
	 * Scrolls the names strip to the tapped button. When the station changes, it refreshes the
	 * program check and the duration row and makes the station panel visible. Station names are
	 * rebuilt in every case, which also re-applies the check.
	 */
	public void onClickStation(View v) {
		mStationNamesScrollView.smoothScrollTo(v.getLeft(), v.getTop());
		int index = Integer.parseInt(v.getTag().toString());
		if (mSelectedStation != index) {
			mSelectedStation = index;
			setPgmCheck();
            mSection1Adapter.notifyDataSetChanged();
			mStationView.setVisibility(View.VISIBLE);
		}
		updateStationNames();
	}

    /**
     * Runs the same default-name fill as onCreate. It then resets the selection to station 0 and
     * rebuilds all labels, checks and the duration row from the cache.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        for (int i = 0; i < DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms.length; i++) {
            if (i < IrrigationData.getMinimumProgramsToInit()) {
                if ((DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName() == null)
                        || (DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].getName().equals(""))) {
                    DataManager.getInstance().getDeviceCache(device).irrigationData.mPrograms[i].setName(String.format("%s %s", App.getInstance().getString(R.string.programme), (char)('A' + i)));
                }
            }
        }

        mSelectedStation = 0;
        setPgmCheck();

        updateStationNames();
        updateProgramNames();

        mSection1Adapter.notifyDataSetChanged();
    }
}
