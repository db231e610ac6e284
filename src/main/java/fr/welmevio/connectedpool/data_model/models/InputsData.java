/*
 * Holds a fixed array of Input slots and runs bulk operations over them: reset, copy,
 * configuration comparison, JSON encoding and two decoding formats, and lookups of inputs or of
 * sensors chained under them. The array is built once in the constructor with an Input in every
 * slot, so later methods index it without null checks. Copy and compare methods walk the slots
 * alongside another InputsData, descending into each input's output settings and actions. Lookups
 * that find nothing return null or Integer.MAX_VALUE.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputsData {

	public final static String JSON_CTES_INPUTS 	   = "inputs";

    public static final String JSON_CTES_WEB_INPUTS = "inputs";
    public static final String JSON_CTES_WEB_INDEX = "index";

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	public int maxSensors = 5;
	/**
	 * Sized from maxSensors once, in the constructor; changing maxSensors later does not resize
	 * it.
	 */
	public Input[] mInputs;
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	public InputsData(){        
		mInputs = new Input[maxSensors];
		for(int i =0;i<maxSensors;i++)
			mInputs[i] = new Input();
		
		// Runs after every slot is filled, so a fresh object starts fully reset.
		this.resetAll();
	}

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	public void resetAll() {
		for(int i=0;i<mInputs.length;i++)
			mInputs[i].resetAll();
	}
	public boolean isReset() {
		for(Input anInput : mInputs)
			if(!anInput.isReset())
				return false;
		return true;
	}
	/**
	 * Indexes dest by this object's length, so dest must hold at least as many inputs.
	 */
	public void copyFieldsTo(InputsData dest){
		for(int i=0;i<mInputs.length;i++)
			mInputs[i].copyFieldsTo(dest.mInputs[i]);
	}
	/**
	 * Unlike copyFieldsTo, every index is checked against dest's arrays, so extra slots, settings
	 * or actions are skipped instead of failing.
	 */
	public void copyConfigurationTo(InputsData dest){
		for(int i=0;i<mInputs.length;i++){
			if(i<dest.mInputs.length){
				mInputs[i].copyConfigurationTo(dest.mInputs[i]);
				for(int j=0;j<mInputs[i].getInputsOutputsSettings().length;j++){
					if(j<dest.mInputs[i].getInputsOutputsSettings().length){
						mInputs[i].getInputsOutputsSettings()[j].copyFieldsTo(dest.mInputs[i].getInputsOutputsSettings()[j]);
					}
				}
				for(int j=0;j<mInputs[i].inputOutputsActions.length;j++){
					if(j<dest.mInputs[i].inputOutputsActions.length){
						mInputs[i].inputOutputsActions[j].copyFieldsTo(dest.mInputs[i].inputOutputsActions[j]);
					}
				}
			}
		}
	}
    /**
     * Stops at the first difference. Only inputs below the product's input count are checked, and
     * settings are also capped by its output count; actions are not. Example: with 2 inputs and 1
     * output, inputs 0 and 1 and their first setting are compared.
     */
    public boolean isConfigurationDifferent(InputsData origin, Product aProduct){
        for(int i=0;i<mInputs.length;i++){
        	if(i<aProduct.manufacturerData.getNbIn()){
				if(origin.mInputs[i].isConfigurationDifferent(mInputs[i]))
					return true;
				for(int j=0;j<mInputs[i].getInputsOutputsSettings().length;j++){
					if(j<origin.mInputs[i].getInputsOutputsSettings().length && j<aProduct.manufacturerData.getNbOut()){
						if(origin.mInputs[i].getInputsOutputsSettings()[j].isDifferent(mInputs[i].getInputsOutputsSettings()[j]))
							return true;
					}
				}
				for(int j=0;j<mInputs[i].inputOutputsActions.length;j++){
					if(j<origin.mInputs[i].inputOutputsActions.length){
						if(origin.mInputs[i].inputOutputsActions[j].isDifferent(mInputs[i].inputOutputsActions[j]))
							return true;
					}
				}
			}
		}
        return false;
    }
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	public int firstAvailableCanLevelInputIndex(){
		int inputToBeSettedIndex = 0;
		if((mInputs[0].getType() == Input.SensorType.genericTor_NC && mInputs[0].getType() == Input.SensorType.genericTor_NO) || !mInputs[0].isReset()){
			if((mInputs[1].getType() == Input.SensorType.genericTor_NC && mInputs[1].getType() == Input.SensorType.genericTor_NO) || !mInputs[1].isReset())
				inputToBeSettedIndex = 0;
			else
				inputToBeSettedIndex = 1;
		}
		return inputToBeSettedIndex;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	public boolean isDifferent(InputsData secondInput, int minMaxInputsCountConf, int maxOutputsCountConf){ 
		if(mInputs.length != secondInput.mInputs.length)
			return true;
		if(mInputs.length > 0 && minMaxInputsCountConf > 0){
			// only the first input is compared
			Input secondFirstInput = secondInput.mInputs[0];
			Input currentFirstInput = mInputs[0];
			if(secondFirstInput.getType() != currentFirstInput.getType() || secondFirstInput.getUnitType() != currentFirstInput.getUnitType() || secondFirstInput.getInterval() != currentFirstInput.getInterval()){
				return true;		
			}
			if(!secondFirstInput.getFunction().equals(currentFirstInput.getFunction())){
				return true;		
			}
				
			for(int j=0;j<currentFirstInput.getInputsOutputsSettings().length;j++){
				if(j<secondFirstInput.getInputsOutputsSettings().length && j<maxOutputsCountConf){
					if(secondFirstInput.getInputOutputsSettings(j).isDifferent(currentFirstInput.getInputOutputsSettings(j)))
						return true;
				}
			}
			return false;
		}
		return false;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////
	////////////////////////////// JSON
	/////////////////////////////////////////////////////////////////////////////////

	public void jsonEncode(JSONObject json) {
		try {
			JSONArray jsonInputs = new JSONArray();
			for(int i=0;i<mInputs.length;i++) {
				jsonInputs.put(mInputs[i].jsonEncode());
			}
			json.put(JSON_CTES_INPUTS,jsonInputs);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes by position up to the shorter array; a missing key or bad entry stops quietly,
	 * leaving earlier slots updated and later ones unchanged.
	 */
	public void jsonDecode(JSONObject json) {
		try {
			JSONArray jsonInputs = json.getJSONArray(JSON_CTES_INPUTS);
			for(int i=0;i<jsonInputs.length() && i<mInputs.length;i++) {
				JSONObject jsonInput = jsonInputs.getJSONObject(i);
				mInputs[i].jsonDecode(jsonInput);
			}
		} catch (JSONException e) {
		}
	}

    public void jsonIJCDecode(JSONObject json) {
        try {
            JSONArray jsonInputs = json.getJSONArray(JSON_CTES_WEB_INPUTS);
            for(int i=0;i<jsonInputs.length() && i<mInputs.length;i++) {
                JSONObject jsonInput = jsonInputs.getJSONObject(i);

				// Web entries are placed by their 1-based index field, with a missing index
				// treated as 1. Example: index 3 goes to slot 2; index 0 or 6 is skipped. A
				// repeated index decodes into the same slot twice.
				int indexUsedInWeb = jsonInput.optInt(JSON_CTES_WEB_INDEX, 1) - 1;
				if(indexUsedInWeb >= 0 && indexUsedInWeb < 5){
					mInputs[indexUsedInWeb].jsonIJCDecode(jsonInput);

				}
            }
        } catch (JSONException e) {
        }
    }

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	public boolean hasAlerts(){
		boolean hasAlerts=false;
		for(int i=0;i<mInputs.length;i++){
			hasAlerts = mInputs[i].hasAlerts();
			if(hasAlerts)
				return hasAlerts;
		}
		return hasAlerts;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	public int getSettedSensorsCount(){
		return getSetSensors().size();
	}

	public ArrayList<Input> getSetSensors() {
		ArrayList<Input> settedSensors = new ArrayList<Input>();
		for(Input anInput : mInputs)
			if(!anInput.isReset())
				settedSensors.add(anInput);
		return settedSensors;
	}


	/**
	 * Tests type rather than isReset, unlike getSetSensors.
	 */
	public ArrayList<Input> getSettedSensors() {
		ArrayList<Input> settedSensors = new ArrayList<Input>();
		for(Input anInput : mInputs)
			if(anInput.getType() != Input.SensorType.undefined)
				settedSensors.add(anInput);
		return settedSensors;
	}
	
	/**
	 * Flattens the sensors chained under each input, in input then chain order, keeping those with
	 * a defined type; top-level inputs are not added.
	 */
	public ArrayList<Input> getSettedBusConnectedSensors() {
		ArrayList<Input> settedSensors = new ArrayList<Input>();
		for(Input chain : mInputs)
            for(Input anInput : chain.getSensors())
                if(anInput.getType() != Input.SensorType.undefined)
                    settedSensors.add(anInput);
		return settedSensors;
	}

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

    public int numberOfConfiguredSensors(){
        // Counts chained sensors, not top-level inputs.
        return getSettedBusConnectedSensors().size();
    }

    /**
     * Counts leading set inputs up to the first reset one. Example: set, set, reset, set gives 2;
     * all set gives the slot count.
     */
    public int getFirstUnusedSensor(){
        int index=0;
        for(int i=0;i<mInputs.length;i++)
            if(!mInputs[i].isReset())
                index++;
            else
                break;
        return index;
    }

    /**
     * The break leaves only the inner loop, so the first match under one input wins but a match
     * under a later input replaces it; null when none.
     */
    public Input getSensorOfType(int sensorTypeConf, int subSensorTypeConf) {
		Input desiredSensor = null;
		for(Input anInput : mInputs)
			if(anInput.getType().getIntValue()==sensorTypeConf)
				for(Input subAnInput : anInput.getSensors())
					if(subAnInput.getType().getIntValue()==subSensorTypeConf){
						desiredSensor = subAnInput;
						break;
					}

		return desiredSensor;
	}

	/**
	 * Returns the first matching input's index, or Integer.MAX_VALUE.
	 */
	public int getInputIndexFromType(int sensorType, int subSensorType){
		for(int inputIt=0;inputIt<mInputs.length;inputIt++)
			if(mInputs[inputIt].getType().getIntValue()==sensorType)
				for(Input anInput : mInputs[inputIt].getSensors())
					if(anInput.getType().getIntValue()==subSensorType){
						return inputIt;
					}

		return Integer.MAX_VALUE;
	}

	public Input getInputFromType(int sensorType) {
		for(int inputIt=0;inputIt<mInputs.length;inputIt++)
			if(mInputs[inputIt].getType().getIntValue()==sensorType){
				return mInputs[inputIt];
			}

		return null;
	}

	/**
	 * Numbers all chained sensors from 0 across inputs. Example: with 2 sensors under input 0 and
	 * 3 under input 1, position 3 gives 1; position 5 or more gives Integer.MAX_VALUE.
	 */
	public int getInputIndexFromPosition(int intValue) {
		int currentPosition = 0;
		for(int inputIt=0;inputIt<mInputs.length;inputIt++)
			for(Input anInput : mInputs[inputIt].getSensors()){
				if(currentPosition == intValue)
					return inputIt;

				currentPosition++;
			}
		return Integer.MAX_VALUE;
	}
}
