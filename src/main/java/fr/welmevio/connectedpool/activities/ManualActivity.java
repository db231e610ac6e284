/*
 * Runs a manual-control screen for an irrigation device. Menu 0 runs one station, or all stations,
 * for a duration set on hour and minute pickers; menu 1 starts a program picked from a list; a
 * stop button halts watering. The choice is held in three shared fields, mMenuSelected,
 * mOptionSelected and mDuration. Click and picker handlers change them, redraw the radio buttons
 * through initOptions and selectOption, then call updateSendAndStopButton. onClickTransmit and
 * onClickStop call one of four request methods, each building a JSON command in one of two formats
 * depending on whether the device is accessed asynchronously.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.adapters.ProgramNGListAdapter;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualActivity extends WFBLActivity {

    /**
     * Selected item within the current menu. In menu 0, -1 means none, 0 means all stations and 1
     * to 12 a station number. In menu 1 it is the 1-based position in the program list, leaving 0
     * unused.
     */
    protected int mOptionSelected;
    /**
     * 0 for the station test menu, 1 for the program menu; initOptions, selectButton,
     * updateSendAndStopButton and onClickTransmit all switch on it.
     */
    protected int mMenuSelected;

    private TextView mStationName;

    private LinearLayout mFragmentStation;
    private ListView mFragmentProgram;
    private LinearLayout dureeView;
    /**
     * The two pickers combine into mDuration as hours * 60 + minutes.
     */
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    public FloatingActionButton mSendButton;
    public FloatingActionButton mStopButton;

    private RadioButton mTestButton;
    private RadioButton mProgrammeButton;

    private RadioButton optionButton0;
    private RadioButton optionButton1;
    private RadioButton optionButton2;
    private RadioButton optionButton3;
    private RadioButton optionButton4;
    private RadioButton optionButton5;
    private RadioButton optionButton6;
    private RadioButton optionButton7;
    private RadioButton optionButton8;
    private RadioButton optionButton9;
    private RadioButton optionButton10;
    private RadioButton optionButton11;
    private RadioButton optionButton12;

    /**
     * Minutes; e.g. hour 1 and minute 30 give 90. The direct commands send it as a number, the
     * asynchronous ones as "HH:MM". In menu 0 the send button stays disabled while it is 0.
     */
    private int mDuration;    //Duration en minutes

    /**
     * Shows the program labels built in onCreate; its highlighted row is set on item click and
     * cleared to -1 by menuSelected.
     */
    private ProgramNGListAdapter mListAdapter;

    /**
     * Views must all be found before initOptions runs, because initOptions touches the option
     * buttons, the duration row and the station name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.manual_ng_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);           //Display back button
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar arrow behaves like the system back action.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView entete = (TextView) findViewById(R.id.enteteTextView);
        entete.setText(R.string.commandemanuelle);

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        mStopButton = (FloatingActionButton) findViewById(R.id.stopButton);
        mTestButton = (RadioButton) findViewById(R.id.testButton);
        mProgrammeButton = (RadioButton) findViewById(R.id.programmeButton);
        mFragmentStation = (LinearLayout) findViewById(R.id.fragmentTest);
        mFragmentProgram = (ListView) findViewById(R.id.fragmentProgram);
        mNumberPickerHour = (CustomNumberPicker) findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) findViewById(R.id.minutePicker);

        // Starts at one minute, matching the minute picker value set further down.
        mDuration = 1;
        mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        // One label per hour from 0 to the maximum inclusive, hence the + 1; "%02d" gives
        // two-digit labels such as "07".
        String hourValues[] = new String[IrrigationData.getMaximumDurationInHours() + 1];
        for (int i = 0; i < hourValues.length; i++) {
            hourValues[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        mNumberPickerHour.setDisplayedValues(hourValues);
        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // At the maximum hour the minute range shrinks to 0, so the total cannot pass the
                // maximum; e.g. with a maximum of 12, hour 12 yields 720 minutes and nothing more.
                if (newVal == IrrigationData.getMaximumDurationInHours()) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
                // Read back from both pickers rather than from newVal, because the minute value
                // may just have been reset to 0 above.
                mDuration = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);

        String minuteValues[] = new String[60];
        for (int i = 0; i < minuteValues.length; i++) {
            minuteValues[i] = String.format(Locale.FRANCE, "%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(minuteValues);
        mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // E.g. hour 2 and minute 5 give 125 minutes.
                mDuration = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        // Written after the 0 to 59 range is set, so the value 1 falls inside it.
        mNumberPickerMinute.setValue(1);

        ArrayList<String> programs = new ArrayList<String>();

        // A program's own name is used when set. Otherwise the first getMinimumProgramsToInit
        // slots get a letter name, where i + 65 turns index 0 into 'A' and 1 into 'B'. The loop
        // breaks at the first unnamed program at or past that minimum, so entries after it are not
        // listed.
        for (int i = 0; i < device.irrigationData.mPrograms.length; i++) {
            String name = device.irrigationData.mPrograms[i].getName();
            if (name != null && !name.equals("")) {
                programs.add(name);
            } else {
                if (i < IrrigationData.getMinimumProgramsToInit()) {
                    String nomProgramme = String.format("%s %s", App.getInstance().getString(R.string.programme), (char) (i + 65));
                    programs.add(nomProgramme);
                } else {
                    break;
                }
            }
        }

        mListAdapter = new ProgramNGListAdapter(this, R.layout.custom_listitem, programs);

        mFragmentProgram.setAdapter(mListAdapter);

        mFragmentProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Row highlight and mOptionSelected move together. Position 0 becomes option 1,
                // matching the 1 to mPrograms.length check in updateSendAndStopButton and
                // onClickTransmit.
                mListAdapter.setSelectedItem(position);
                mListAdapter.notifyDataSetChanged();
                mOptionSelected = position + 1;
                updateSendAndStopButton();
            }
        });

        optionButton0 = (RadioButton) findViewById(R.id.button0);
        optionButton1 = (RadioButton) findViewById(R.id.button1);
        optionButton2 = (RadioButton) findViewById(R.id.button2);
        optionButton3 = (RadioButton) findViewById(R.id.button3);
        optionButton4 = (RadioButton) findViewById(R.id.button4);
        optionButton5 = (RadioButton) findViewById(R.id.button5);
        optionButton6 = (RadioButton) findViewById(R.id.button6);
        optionButton7 = (RadioButton) findViewById(R.id.button7);
        optionButton8 = (RadioButton) findViewById(R.id.button8);
        optionButton9 = (RadioButton) findViewById(R.id.button9);
        optionButton10 = (RadioButton) findViewById(R.id.button10);
        optionButton11 = (RadioButton) findViewById(R.id.button11);
        optionButton12 = (RadioButton) findViewById(R.id.button12);
        dureeView = (LinearLayout) findViewById(R.id.dureeView);
        mStationName = (TextView) findViewById(R.id.stationName);

        // Unchecks every option, sets mOptionSelected to -1 and shows the panel for mMenuSelected,
        // which is still 0 at this point.
        initOptions();

        // Opens on the station test menu with no option chosen, so send stays disabled until one
        // is picked.
        mMenuSelected = 0;
        selectButton(mMenuSelected);
        updateSendAndStopButton();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // When App reports a received push, the device state is applied again on returning to this
        // screen.
        if (App.getInstance().pushHasBeenReceived) {
            handleDeviceUpdate(device);
        }
    }

    /**
     * Mirrors a menu index onto the two menu radio buttons; any value other than 0 or 1 unchecks
     * both.
     */
    public void selectButton(int selection) {

        switch (selection) {

            case 0:
                // Test station
                mTestButton.setChecked(true);    //Actif
                mProgrammeButton.setChecked(false);
                break;

            case 1:
                // Programme Automatique

                mTestButton.setChecked(false);    //Inactif
                mProgrammeButton.setChecked(true);
                break;

            default:
                mTestButton.setChecked(false);
                mProgrammeButton.setChecked(false);
                break;
        }
    }

    @Override
    public void enableView(View view, boolean enable) {

        // Only toggles the enabled flag; every change to the send and stop buttons in this class
        // goes through here.
        view.setEnabled(enable);
    }

    /**
     * initOptions runs first, clearing every check, setting mOptionSelected to -1 and hiding the
     * duration row. The switch then checks one button and shows the row again, or hides it for a
     * value outside 0 to 12, such as -1 after a deselect.
     */
    public void selectOption(int option) {

        initOptions();
        dureeView.setVisibility(View.VISIBLE);

        switch (option) {
            case 0:
                optionButton0.setChecked(true);
                break;

            case 1:
                optionButton1.setChecked(true);
                break;

            case 2:
                optionButton2.setChecked(true);
                break;

            case 3:
                optionButton3.setChecked(true);
                break;

            case 4:
                optionButton4.setChecked(true);
                break;

            case 5:
                optionButton5.setChecked(true);
                break;

            case 6:
                optionButton6.setChecked(true);
                break;

            case 7:
                optionButton7.setChecked(true);
                break;

            case 8:
                optionButton8.setChecked(true);
                break;

            case 9:
                optionButton9.setChecked(true);
                break;

            case 10:
                optionButton10.setChecked(true);
                break;

            case 11:
                optionButton11.setChecked(true);
                break;

            case 12:
                optionButton12.setChecked(true);
                break;

            default:
                dureeView.setVisibility(View.GONE);
                break;
        }

        // Restored here because initOptions has just set it to -1.
        mOptionSelected = option;

        if (mOptionSelected > 0) {
            mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
            mNumberPickerMinute.setMaxValue(59);

            // Outputs are 0-based while options are 1-based, so option 3 reads outputs.get(2), and
            // an empty name becomes the station label followed by " 3".
            String nomStation = device.outputs.get(mOptionSelected - 1).getName();

            if (nomStation == null || nomStation.equals("")) {
                nomStation = getString(R.string.station) + " " + Integer.toString(mOptionSelected);
            }
            mStationName.setText(nomStation);
            mStationName.setVisibility(View.VISIBLE);

            // The stored value divided by 60 gives minutes; e.g. 5400 gives 90, so the hour picker
            // shows 1 and the minute picker 30. A result of 0 is raised to one minute.
            mDuration = device.irrigationData.getEUWateringDurationForStationAtIndex(mOptionSelected - 1) / 60;

            if (mDuration == 0) {
                mDuration = 1;
            }

            // The hour is written before the minute range is chosen, so at the maximum hour the
            // minute picker is capped at 0 before its value is written.
            mNumberPickerHour.setValue(mDuration / 60);

            if (mNumberPickerHour.getValue() == IrrigationData.getMaximumDurationInHours()) {
                mNumberPickerMinute.setMaxValue(0);
            } else {
                mNumberPickerMinute.setMaxValue(59);
            }

            mNumberPickerMinute.setValue(mDuration % 60);

        } else if (mOptionSelected == 0) {
            // All stations always starts at one minute.
            mDuration = 1;

            // For the three listed manufacturer types the all-stations test is limited to 0 hours
            // and 0 to 10 minutes; any other type gets the full hour and minute range.
            if (device.manufacturerData.getType() != CtesWFBL.MTYPE_WFIP_EU && device.manufacturerData.getType() != CtesWFBL.MTYPE_WFIP_US && device.manufacturerData.getType() != CtesWFBL.MTYPE_WFIS) {

                mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
                mNumberPickerMinute.setMaxValue(59);
                mNumberPickerHour.setValue(mDuration / 60);

                if (mNumberPickerHour.getValue() == IrrigationData.getMaximumDurationInHours()) {
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }

                mNumberPickerMinute.setValue(mDuration % 60);

            } else {
                mNumberPickerHour.setMaxValue(0);
                mNumberPickerMinute.setMaxValue(10);
                mNumberPickerHour.setValue(mDuration / 60);
                mNumberPickerMinute.setValue(mDuration % 60);
            }

            mStationName.setText(getString(R.string.allstations));
            mStationName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline disables both buttons. Online, stop is enabled. Send needs, in menu 0, an option
     * from 0 to 12 and a non-zero duration, or, in menu 1, an option from 1 to the number of
     * programs; e.g. menu 0 with option -1 leaves send disabled.
     */
    public void updateSendAndStopButton() {

        if (device.communicationData.isOnline()) {
            if (mMenuSelected == 0 && (mOptionSelected >= 0 && mOptionSelected <= 12) && (mDuration != 0)) {
                enableView(mSendButton, true);
            } else if (mMenuSelected == 1 && (mOptionSelected > 0 && mOptionSelected <= device.irrigationData.mPrograms.length)) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
            enableView(mStopButton, true);
        } else {
            enableView(mSendButton, false);
            enableView(mStopButton, false);
        }
    }

    /**
     * Resets all 13 option buttons, sets the option to -1 and hides the station name, the duration
     * row and both panels. It then shows the panel for mMenuSelected, so callers that want a
     * selection must set it afterwards, as selectOption does.
     */
    private void initOptions() {

        optionButton0.setChecked(false);
        optionButton1.setChecked(false);
        optionButton2.setChecked(false);
        optionButton3.setChecked(false);
        optionButton4.setChecked(false);
        optionButton5.setChecked(false);
        optionButton6.setChecked(false);
        optionButton7.setChecked(false);
        optionButton8.setChecked(false);
        optionButton9.setChecked(false);
        optionButton10.setChecked(false);
        optionButton11.setChecked(false);
        optionButton12.setChecked(false);
        mOptionSelected = -1;
        mStationName.setVisibility(View.GONE);
        dureeView.setVisibility(View.GONE);
        mFragmentStation.setVisibility(View.GONE);
        mFragmentProgram.setVisibility(View.GONE);

        switch (mMenuSelected) {
            case 0: {        //Test station

                mFragmentStation.setVisibility(View.VISIBLE);
                int nbOut = device.manufacturerData.getNbOut();
                // button0 is not in this array, so the all-stations option stays visible whatever
                // the output count.
                RadioButton optionButtons[] = {optionButton1, optionButton2, optionButton3, optionButton4, optionButton5, optionButton6, optionButton7, optionButton8, optionButton9, optionButton10, optionButton11, optionButton12};

                for (int compteur = 0; compteur < 12; compteur++) {
                    RadioButton currentButton = optionButtons[compteur];


                    // Each button's tag holds its station number, and tags above the output count
                    // hide the button; e.g. getNbOut of 6 hides the buttons tagged 7 to 12. A tag
                    // that is not an integer throws NumberFormatException.
                    if (Integer.parseInt(currentButton.getTag().toString()) > nbOut) {
                        currentButton.setVisibility(View.GONE);
                    } else {
                        currentButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            break;

            case 1:            //Programme Automatique
                mFragmentProgram.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    public void optionSelected(View view) {

        {
            // Tapping the chosen option again clears it to -1, which selectOption treats as no
            // selection; e.g. tapping 3 twice gives 3, then -1.
            int option = Integer.parseInt(view.getTag().toString());           //Recuperation du tag du bouton
            if (mOptionSelected != option) {
                mOptionSelected = option;
            } else {
                mOptionSelected = -1;
            }

            selectOption(mOptionSelected);
            updateSendAndStopButton();
        }
    }

    public void menuSelected(View view) {

        int menu = Integer.parseInt(view.getTag().toString());

        // Clearing the list highlight and, through initOptions, the option keeps a program
        // position from being read as a station number, and a station number from being read as a
        // program.
        mListAdapter.setSelectedItem(-1);
        mListAdapter.notifyDataSetChanged();

        mMenuSelected = menu;

        initOptions();
        selectButton(mMenuSelected);
        updateSendAndStopButton();
    }

    @Override
    public void onClickTransmit(View v) {

        // Both buttons are disabled first, so a second tap cannot send again.
        // updateSendAndStopButton enables them again, from the async callbacks or from
        // onProductEvent.
        enableView(mSendButton, false);
        enableView(mStopButton, false);

        switch (mMenuSelected) {
            case 0: {
                //Test station
                if (mOptionSelected >= 0 && mOptionSelected <= 12) {// Arroseur selectionne
                    // Option 0 tests all valves; options 1 to 12 map to output indexes 0 to 11.
                    if (mOptionSelected == 0) {
                        manualTestValvesRequest(mDuration);
                    } else {
                        manualRunValveRequest(mOptionSelected - 1, mDuration);
                    }
                }
            }
            break;

            case 1:
                //Programme automatique
                if (mOptionSelected > 0 && mOptionSelected <= device.irrigationData.mPrograms.length) {
                    // Passes the 1-based list position; each command format converts it as it
                    // needs.
                    manualRunProgramRequest(mOptionSelected);
                }
                break;

            default:
                break;
        }
    }

    public void onClickStop(View v) {

        // Stop disables both buttons in the same way as transmit, until a reply or callback
        // refreshes them.
        showBusy(true); // Affichage etat busy

        enableView(mSendButton, false);        //desactivation du bouton de transmission
        enableView(mStopButton, false);    //Desactivation du bouton stop

        manualStopRequest();
    }

    /**
     * Takes a 0-based output index. The direct path sends "ManualValve" with outputIndex and
     * duration through device.sendManualCommand, and here only onProductEvent clears the busy
     * state. The async path wraps action 2, an "HH:MM" time and a 1-based station in a "watering"
     * object; e.g. index 0 and 75 minutes give station 1, time "01:15".
     */
    protected void manualRunValveRequest(final int index, int minutes) {

        showBusy(true);

        if (!device.isAsynchronouslyAccessed()) {

            JSONObject command = new JSONObject();

            try {
                command.put("command", "ManualValve");
                command.put("outputIndex", index);
                command.put("duration", minutes);
            } catch (Exception ignored) {
            }

            device.sendManualCommand(command);

        } else {

            JSONObject command = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 2);
                watering.put("time", String.format(Locale.FRANCE, "%02d:%02d", minutes / 60, minutes % 60));
                watering.put("station", index + 1);
                command.put("watering", watering);
            } catch (JSONException ignored) {
            }

            // The first callback plays playSound(true) and the second playSound(false). Both hide
            // the busy state and refresh the buttons, which onClickTransmit had disabled.
            NetworkingModule.INSTANCE.setManualCommandToSend(device, command, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            });
        }
    }

    /**
     * The direct path sends programIndex as the 1-based list position. The async path sends
     * program as index - 1, so list row 0, passed as index 1, becomes program 0.
     */
    protected void manualRunProgramRequest(final int index) {

        showBusy(true);

        if (!device.isAsynchronouslyAccessed()) {

            JSONObject command = new JSONObject();

            try {
                command.put("command", "ManualProgram");
                command.put("programIndex", index);
            } catch (Exception ignored) {
            }

            device.sendManualCommand(command);

        } else {

            JSONObject command = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 4);
                watering.put("program", index - 1);
                command.put("watering", watering);
            } catch (JSONException ignored) {
            }

            NetworkingModule.INSTANCE.setManualCommandToSend(device, command, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            });
        }
    }

    /**
     * Stop has no parameters: "ManualStop" on the direct path, or a watering object holding only
     * action 0 on the async path.
     */
    protected void manualStopRequest() {

        showBusy(true);

        if (!device.isAsynchronouslyAccessed()) {

            JSONObject command = new JSONObject();

            try {
                command.put("command", "ManualStop");
            } catch (Exception ignored) {
            }

            device.sendManualCommand(command);

        } else {

            JSONObject command = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 0);
                command.put("watering", watering);
            } catch (JSONException ignored) {
            }

            NetworkingModule.INSTANCE.setManualCommandToSend(device, command, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            });
        }
    }

    /**
     * Sends "TestAllValves" with the duration in minutes, or action 1 with an "HH:MM" time; e.g.
     * 10 minutes gives "00:10".
     */
    protected void manualTestValvesRequest(final int minutes) {

        showBusy(true);

        if (!device.isAsynchronouslyAccessed()) {

            JSONObject command = new JSONObject();

            try {
                command.put("command", "TestAllValves");
                command.put("duration", minutes);
            } catch (Exception ignored) {
            }

            device.sendManualCommand(command);

        } else {

            JSONObject command = new JSONObject();
            JSONObject watering = new JSONObject();

            try {
                watering.put("action", 1);
                watering.put("time", String.format(Locale.FRANCE, "%02d:%02d", minutes / 60, minutes % 60));
                command.put("watering", watering);
            } catch (JSONException ignored) {
            }

            NetworkingModule.INSTANCE.setManualCommandToSend(device, command, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            }, new Runnable() {
                @Override
                public void run() {

                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                }
            });
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // methode appelee a la reception d'un evenement de la part du produit

        super.onProductEvent(productEvent);

        // Events about another product, or arriving while the screen is not resumed, are ignored
        // after the base handling. The MAIN thread mode lets this handler touch views.
        if (isResumed && productEvent.product != null && productEvent.product.equals(device)) {
            switch (productEvent.type) {
                case ProductEvent.ERROR_COM:
                    // Connexion perdue
                    showBusy(false); // Masquage etat busy
                    // A lost connection ends any pending wait, so the busy state is hidden and
                    // playSound(false) is played.
                    SoundPlayer.getInstance().playSound(false);

                    // Once mWarningTold is set, later communication errors on this screen skip the
                    // message.
                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }

                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate(device);
                    }

                    // Re-reads online state, which disables both buttons when the device is
                    // offline.
                    updateSendAndStopButton();
                    break;

                case ProductEvent.DEVICE_UPDATED:
                    // Reponse a la commande
                    SoundPlayer.getInstance().playSound(true);
                    // Treated as the reply to a command: playSound(true) is played, the busy state
                    // is cleared and the buttons are enabled again.
                    showBusy(false); // Masquage etat busy
                    updateSendAndStopButton();
                    break;

                default:
                    break;
            }
        }
    }
}
