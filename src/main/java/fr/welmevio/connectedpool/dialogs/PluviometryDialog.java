/*
 * Shows an alert dialog that edits one numeric setting of a BLAGMistingProgram. The key passed to
 * the constructor picks the setting: plot surface (the default), plant spacing (EcartPlante), row
 * spacing (EcartRangs) or flow (Debit). onCreate builds the view, prefills the field from the
 * program in a readable unit and wires the buttons. The OK listener parses the text, converts it
 * back to the stored unit and writes it into the shared program object. It then sends an empty
 * message so the handler's owner can re-read the program. Cancel changes nothing and sends
 * nothing.
 */
package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;

import java.util.Locale;

public class PluviometryDialog extends AlertDialog {
    private Context mContext;
    private Handler mHandler;
    /**
     * The OK listener changes this object in place, so the caller's own reference already holds
     * the edit when the handler message arrives.
     */
    private BLAGMistingProgram programToUse;
    private EditText editText;
    /**
     * Index 0 is the stored unit (m² or cm) and index 1 the larger one (ha or m); the OK listener
     * reads the index to decide whether to scale the typed value.
     */
    private CustomNumberPicker units;
    /**
     * Three switches compare against these labels, two in onCreate's button listener and one here
     * in onCreate, so a new setting needs a case in all of them.
     */
    private String key;
    
    public PluviometryDialog(Context context, Handler handler, BLAGMistingProgram program, String type){
	super(context);
	mContext = context;
	mHandler = handler;
	programToUse = program;
	key = type;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
	// The throwaway LinearLayout parent with attachToRoot false lets the root's layout params
	// resolve without attaching the view anywhere.
	View convertView = LayoutInflater.from(mContext).inflate(R.layout.pluviometry_dialog, new LinearLayout(mContext), false);
	
	final TextView info = convertView.findViewById(R.id.info);
	editText = convertView.findViewById(R.id.editText);
	units = convertView.findViewById(R.id.unitPicker);
	final TextView unitsTextView = convertView.findViewById(R.id.unitsTextView);
	
	// Any key other than the three named ones edits the surface
	switch(key){
	    default:
		setTitle(mContext.getString(R.string.surface));
		info.setText(mContext.getString(R.string.surfaceInfo));
		editText.setHint(mContext.getString(R.string.surface));
		units.setMaxValue(1);
		units.setMinValue(0);
		units.setLongClickable(false);
		units.setClickable(false);
		String[] valueSet1 = new String[2];
		for (int i = 0; i < valueSet1.length; i++){
		    if (i == 0){
			valueSet1[i] = mContext.getString(R.string.compactMeter) + mContext.getString(R.string.squared);
		    }else{
			valueSet1[i] = mContext.getString(R.string.compactHectare);
		    }
		}
		units.setDisplayedValues(valueSet1);
		units.setVisibility(View.VISIBLE);
		unitsTextView.setVisibility(View.GONE);
		// Surface is stored in square meters, and 0 leaves the field empty so the hint shows. From
		// 10,000 m² up it is shown in hectares: 30000 gives 3 and prints "3", while 25000 gives
		// 2.5 and prints "2,5000". Below that it prints whole square meters.
		if (programToUse.getSurfaceParcelle() != 0){
		    if (programToUse.getSurfaceParcelle() * 0.0001 >= 1){
			units.setValue(1);
			if ((programToUse.getSurfaceParcelle() * 0.0001) == (long) (programToUse.getSurfaceParcelle() * 0.0001)){
			    editText.setText(String.format(Locale.FRANCE, "%.0f", programToUse.getSurfaceParcelle() * 0.0001));
			}else{
			    editText.setText(String.format(Locale.FRANCE, "%.4f", programToUse.getSurfaceParcelle() * 0.0001));
			}
		    }else{
			editText.setText(String.format(Locale.FRANCE, "%.0f", programToUse.getSurfaceParcelle()));
		    }
		}
		break;
	    case "EcartPlante":
		setTitle(mContext.getString(R.string.ecartPlante));
		info.setText(mContext.getString(R.string.ecartPlanteInfo));
		editText.setHint(mContext.getString(R.string.ecartPlante));
		units.setMaxValue(1);
		units.setMinValue(0);
		units.setLongClickable(false);
		units.setClickable(false);
		String[] valueSet3 = new String[2];
		for (int i = 0; i < valueSet3.length; i++){
		    if (i == 0){
			valueSet3[i] = mContext.getString(R.string.compactCentimeter);
		    }else{
			valueSet3[i] = mContext.getString(R.string.compactMeter);
		    }
		}
		units.setDisplayedValues(valueSet3);
		units.setVisibility(View.VISIBLE);
		unitsTextView.setVisibility(View.GONE);
		// Spacing is stored in centimeters and shown in meters from 100 cm: 150 becomes "1,50"
		// with the meter unit selected, while 80 stays "80,00" in centimeters.
		if (programToUse.getEcartPlante() != 0){
		    if (programToUse.getEcartPlante() / 100 >= 1){
			units.setValue(1);
			editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartPlante() / 100));
		    }else{
			editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartPlante()));
		    }
		}
		break;
	    case "EcartRangs":
		setTitle(mContext.getString(R.string.ecartRangs));
		info.setText(mContext.getString(R.string.ecartRangsInfo));
		editText.setHint(mContext.getString(R.string.ecartRangs));
		units.setMaxValue(1);
		units.setMinValue(0);
		units.setLongClickable(false);
		units.setClickable(false);
		String[] valueSet2 = new String[2];
		for (int i = 0; i < valueSet2.length; i++){
		    if (i == 0){
			valueSet2[i] = mContext.getString(R.string.compactCentimeter);
		    }else{
			valueSet2[i] = mContext.getString(R.string.compactMeter);
		    }
		}
		units.setDisplayedValues(valueSet2);
		units.setVisibility(View.VISIBLE);
		unitsTextView.setVisibility(View.GONE);
		// Applies the same centimeter/meter rule as plant spacing, to the row spacing.
		if (programToUse.getEcartRang() != 0){
		    if (programToUse.getEcartRang() / 100 >= 1){
			units.setValue(1);
			editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartRang() / 100));
		    }else{
			editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getEcartRang()));
		    }
		}
		break;
	    case "Debit":
		setTitle(mContext.getString(R.string.flow));
		info.setText(mContext.getString(R.string.flowInfo));
		editText.setHint(mContext.getString(R.string.flow));
		// Flow has one fixed unit, liters per hour, so the picker is hidden and the saved value is
		// not converted.
		units.setVisibility(View.GONE);
		unitsTextView.setText(String.format(Locale.FRANCE, "%s/%s", mContext.getString(R.string.compactLiter), mContext.getString(R.string.compactHour)));
		unitsTextView.setVisibility(View.VISIBLE);
		if (programToUse.getDebit() != 0){
		    editText.setText(String.format(Locale.FRANCE, "%.2f", programToUse.getDebit()));
		}
		break;
	}
	// Puts the cursor after any prefilled text, so typing appends to it.
	editText.setSelection(editText.getText().length());
	setIcon(0);
	setView(convertView);
	setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i){
		// An empty field resets the selected setting to 0, which the prefill treats as unset on
		// the next opening.
		if (editText.getText().toString().isEmpty()){
		    switch(key){
			default:
			    programToUse.setSurfaceParcelle(0);
			    break;
			case "EcartPlante":
			    programToUse.setEcartPlante(0);
			    break;
			case "EcartRangs":
			    programToUse.setEcartRang(0);
			    break;
			case "Debit":
			    programToUse.setDebit(0);
			    break;
		    }
		}else{
		    float value;
		    try{
			// Locale.FRANCE formatting writes a decimal comma, so commas become dots before
			// parsing: "2,5" parses as 2.5.
			value = Float.parseFloat(editText.getText().toString().replace(",", "."));
		    }catch (NumberFormatException e){
			// For unparseable text the button still dismisses the dialog, but the program is left
			// unchanged and no message is sent.
			return;
		    }
		    // Convert hectares to square meters, meters to centimeters
		    switch(key){
			default:
			    if (units.getValue() != 0){
				// With hectares selected, 2.5 becomes 25000 m².
				value = value * (float) 10000;
			    }
			    break;
			case "EcartPlante":
			case "EcartRangs":
			    if (units.getValue() != 0){
				// With meters selected, 1.5 becomes 150 cm.
				value = value * (float) 100;
			    }
			    break;
			case "Debit":
			    break;
		    }
		    // The cap applies after conversion, so 2000 ha (20,000,000 m²) is stored as
		    // 10,000,000.
		    if (value > 10000000){
			value = 10000000;
		    }
		    switch(key){
			default:
			    programToUse.setSurfaceParcelle(value);
			    break;
			case "EcartPlante":
			    programToUse.setEcartPlante(value);
			    break;
			case "EcartRangs":
			    programToUse.setEcartRang(value);
			    break;
			case "Debit":
			    programToUse.setDebit(value);
			    break;
		    }
		}
		// The message carries no value and is sent for both the empty and the parsed path; the
		// owner reads the updated program.
		Message.obtain(mHandler).sendToTarget();
	    }
	});
	// Cancel only dismisses; the handler gets no message.
	setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i){
	    }
	});
	// Back presses and outside touches do not dismiss, so only the two buttons close the dialog.
	setCancelable(false);
	// The buttons must be configured before this call, and getButton returns them only once
	// AlertDialog's onCreate has built the view, so the colouring comes after it.
	super.onCreate(savedInstanceState);
	getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
	getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }
}
