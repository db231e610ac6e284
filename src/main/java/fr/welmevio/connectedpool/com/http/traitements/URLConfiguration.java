/*
 * Builds JSON bodies for the configuration endpoint and copies the device's configuration reply
 * back onto mProduct. post turns a Product passed in into one large body: name, irrigation
 * stations, monthly budgets, log levels, input thresholds and manual actions, agricultural
 * stations and indicator intervals. postInternetParams, postName and resetSensorData each build a
 * small body and call demandeDemarrage only when that body was built. Every builder writes
 * mPostRequest only once its whole body is built. GET and POST replies both go through litReponse,
 * which returns 200 on success, the reply's "error" value when that key is present, or 19 when
 * parsing fails.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Indicator;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.InputOutputsAction;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLConfiguration extends BaseGestionURL  {

    /**
     * Always passes true as the second base-class argument; the three post helpers below then
     * overwrite mbUseServeur from their own argument.
     */
    public URLConfiguration(Product product) {
        super(product,true);
        mTAG = "URLConfiguration";
        mCodeURL = 41;
        endpoint = "configuration";
    }

    @Override
    protected boolean get() {
        return true;
    }

    @Override
    protected boolean post(Object object) {
        // Stays false when any step throws, for example a ClassCastException when object is not a
        // Product, or an out-of-range outputs.get, and mPostRequest then keeps whatever it held
        // before.
        boolean bRet = false;
        try {
            Product prod = (Product) object;
            JSONObject param_POST;
            JSONArray TbParam_POST = new JSONArray();
            param_POST= new JSONObject();
            JSONArray monthWBTab = new JSONArray();

            // The name is sent only when it differs from the one already held in mProduct: "Pool
            // A" held and "Pool B" given puts "name":"Pool B", equal names omit the key.
            // mProduct.generalData must be non-null here, or the call throws and post returns
            // false.
            if(prod.generalData != null && !mProduct.generalData.getName().equals(prod.generalData.getName())  ) {
                param_POST.put("name", prod.generalData.getName());
            }

            if(prod.irrigationData != null) {
                param_POST.put("programmingType", prod.irrigationData.mProgrammationType);
                // One station object per output counted by prod's manufacturer data, so
                // prod.outputs must hold at least getNbOut() entries or the whole body is
                // abandoned.
                for (int i = 0; i < prod.manufacturerData.getNbOut(); i++) {
                    JSONObject stationParam_POST = new JSONObject();
                    stationParam_POST.put("index", i);
                    stationParam_POST.put("usesSensor", prod.outputs.get(i).getUseSensor());
                    stationParam_POST.put("usesMasterValve", prod.outputs.get(i).getUseMasterValve());
                    stationParam_POST.put("name", prod.outputs.get(i).getName());
                    TbParam_POST.put(stationParam_POST);
                }
                param_POST.put("stations", TbParam_POST);
                // Copies every monthly budget value in order, so the JSON array has exactly as
                // many entries as mMonthWB.
                int[] temp = prod.irrigationData.mMonthWB;
                for (int tempValue : temp) {
                    monthWBTab.put(tempValue);
                }
                param_POST.put("monthlyWaterBudget", monthWBTab);

                // The log block is only written inside the irrigation branch, so a product without
                // irrigationData never sends "cmn".
                if( prod.generalData != null && prod.generalData.getLogLevel() !=null){
                    JSONArray lvlTab = new JSONArray();
                    JSONObject cmnParam_POST = new JSONObject();
                    JSONObject logParam_POST = new JSONObject();
                    // The same level is repeated 16 times; a level whose intValue is 3 gives
                    // "lvl":[3,3,...] with sixteen entries.
                    for(int i = 0; i < 16 ; i++){
                        lvlTab.put(prod.generalData.getLogLevel().intValue);
                    }
                    logParam_POST.put("lvl",lvlTab);
                    cmnParam_POST.put("log", logParam_POST);
                    param_POST.put("cmn",cmnParam_POST);
                }

                // Day 5 and month 3 give "05-03"; when either part is -1 the fixed "00-00" is
                // sent, which litReponse reads back as -1/-1.
                if( prod.irrigationData.mCalendarDayOffDay != -1 && prod.irrigationData.mCalendarDayOffMonth != -1)       {
                    param_POST.put("calendarDayOff", String.format(Locale.FRANCE, "%02d-%02d", prod.irrigationData.mCalendarDayOffDay, prod.irrigationData.mCalendarDayOffMonth));
                }
                else {
                    param_POST.put("calendarDayOff", "00-00");
                }
                // Sends a fixed delay of 2 whatever value irrigationData.mTempoMasterValve holds.
                param_POST.put("masterValveDelay", 2);
            }

            if(prod.inputsData != null) {
                JSONObject objectPostRequest = new JSONObject();
                // Stops at the smaller of the mInputs length and prod's input count, so an array
                // longer than getNbIn() is cut to that count.
                for( int numInput = 0; numInput < prod.inputsData.mInputs.length && numInput < prod.manufacturerData.getNbIn(); numInput++ )
                {
                    Input currentInput = prod.inputsData.mInputs[numInput];
                    // Full thOn/thOff pairs are only sent for defined sensor types when prod has
                    // outputs and the type uses classic thresholds; otherwise only thOff is built.
                    boolean display_thon_thoff    = (prod.manufacturerData.getNbOut() > 0) && currentInput.getType().usesClassicThresholds();
                    // Taken from mProduct, not prod, with a fallback of 4 when mProduct reports no
                    // outputs; with 8 settings and no outputs only indices 0 to 3 are sent.
                    int numDisplayedOutputs      = ((mProduct.manufacturerData.getNbOut() > 0) ? mProduct.manufacturerData.getNbOut() : 4);
                    JSONObject inputDataRequest = new JSONObject();
                    JSONArray  thOnTab ;
                    JSONObject thOnObj;
                    JSONArray  thOffTab;
                    JSONObject thOffObj;
                    JSONArray  manualTab;
                    JSONObject manualObj;

                    inputDataRequest.put("name", currentInput.getName());
                    inputDataRequest.put("type", currentInput.getType().getIntValue());
                    inputDataRequest.put("unit", Input.SensorUnit.undefined.getIntValue());
                    inputDataRequest.put("function",  "x");
                    inputDataRequest.put("interval",  currentInput.getInterval() );
                    // An undefined sensor type always gets both arrays, each with set, min, mid,
                    // max, amin, amax and ale, whatever display_thon_thoff says.
                    if(currentInput.getType() == Input.SensorType.undefined) {
                        thOnTab = new JSONArray();
                        thOffTab = new JSONArray();
                        for( int numOutputSettings = 0; numOutputSettings < currentInput.getInputsOutputsSettings().length && numOutputSettings < numDisplayedOutputs ; numOutputSettings ++ ){
                            thOnObj = new JSONObject();
                            thOffObj = new JSONObject();
                            InputOutputSettings settingsOutput = currentInput.getInputOutputsSettings(numOutputSettings);
                            thOnObj.put("index", numOutputSettings );
                            thOnObj.put("set", settingsOutput.getOutputSettlingTimeOn());
                            thOnObj.put("min", settingsOutput.getOutputLowRawValue());
                            thOnObj.put("mid", settingsOutput.getOutputNominalRawValue());
                            thOnObj.put("max", settingsOutput.getOutputHighRawValue());
                            thOnObj.put( "amin", settingsOutput.getOutputLowRawValueAction().getIntValue());
                            thOnObj.put("amax", settingsOutput.getOutputHighRawValueAction().getIntValue());
                            thOnObj.put("ale", settingsOutput.alert);
                            thOnTab.put(thOnObj);

                            thOffObj.put("index",numOutputSettings);
                            thOffObj.put("set", settingsOutput.getOutputSettlingTimeOff());
                            thOffObj.put("min", settingsOutput.getOutputLowRawValue());
                            thOffObj.put("mid", settingsOutput.getOutputNominalRawValue());
                            thOffObj.put("max", settingsOutput.getOutputHighRawValue());
                            thOffObj.put("amin", settingsOutput.getOutputLowRawValueAction().getIntValue());
                            thOffObj.put("amax", settingsOutput.getOutputHighRawValueAction().getIntValue());
                            thOffObj.put( "ale", settingsOutput.alert);
                            thOffTab.put(thOffObj);
                        }
                        inputDataRequest.put("thOn", thOnTab);
                        inputDataRequest.put("thOff", thOffTab);
                    }
                    else {
                        // Only thOff is sent here, and its entries leave out "mid".
                        if (!display_thon_thoff) {
                            thOffTab = new JSONArray();
                            for (int numOutputSettings = 0; numOutputSettings < currentInput.getInputsOutputsSettings().length && numOutputSettings < numDisplayedOutputs; numOutputSettings++) {
                                thOffObj = new JSONObject();
                                InputOutputSettings settingsOutput = currentInput.getInputOutputsSettings(numOutputSettings);
                                thOffObj.put("index", numOutputSettings);
                                thOffObj.put("set", settingsOutput.getOutputSettlingTimeOff());
                                thOffObj.put("min", settingsOutput.getOutputLowRawValue());
                                thOffObj.put("max", settingsOutput.getOutputHighRawValue());
                                thOffObj.put("amin", settingsOutput.getOutputLowRawValueAction().getIntValue());
                                thOffObj.put("amax", settingsOutput.getOutputHighRawValueAction().getIntValue());
                                thOffObj.put("ale", settingsOutput.alert);
                                thOffTab.put(thOffObj);
                            }
                            inputDataRequest.put("thOff", thOffTab);
                        } else {
                            // Both arrays are sent, but thOff carries only set, ale and a "max"
                            // taken from the leak alert volume rather than the high raw value.
                            thOnTab = new JSONArray();
                            thOffTab = new JSONArray();
                            for (int numOutputSettings = 0; numOutputSettings < currentInput.getInputsOutputsSettings().length && numOutputSettings < numDisplayedOutputs; numOutputSettings++) {
                                thOnObj = new JSONObject();
                                thOffObj = new JSONObject();
                                InputOutputSettings settingsOutput = currentInput.getInputOutputsSettings(numOutputSettings);
                                thOnObj.put("index", numOutputSettings);
                                thOnObj.put("set", settingsOutput.getOutputSettlingTimeOn());
                                thOnObj.put("min", settingsOutput.getOutputLowRawValue());
                                thOnObj.put("mid", settingsOutput.getOutputNominalRawValue());
                                thOnObj.put("max", settingsOutput.getOutputHighRawValue());
                                thOnObj.put("amin", settingsOutput.getOutputLowRawValueAction().getIntValue());
                                thOnObj.put("amax", settingsOutput.getOutputHighRawValueAction().getIntValue());
                                thOnObj.put("ale", settingsOutput.alert);
                                thOnTab.put(thOnObj);

                                thOffObj.put("index", numOutputSettings);
                                thOffObj.put("set", settingsOutput.getOutputSettlingTimeOff());
                                thOffObj.put("max", settingsOutput.getOutputLeakAlertVolumeRawValue());
                                thOffObj.put("ale", settingsOutput.alert);
                                thOffTab.put(thOffObj);
                            }
                            inputDataRequest.put("thOn", thOnTab);
                            inputDataRequest.put("thOff", thOffTab);
                        }
                    }
                    // One manual entry per configured action, indexed by its position in
                    // inputOutputsActions; unlike the thresholds this loop is not capped by the
                    // output count.
                    manualTab = new JSONArray();
                    for( int numManual = 0; numManual < currentInput.inputOutputsActions.length ; numManual ++ ){
                        manualObj = new JSONObject();
                        InputOutputsAction action = currentInput.inputOutputsActions[numManual];
                        manualObj.put("index", numManual );
                        manualObj.put("type", action.type.getIntValue() );
                        manualObj.put("out", action.outputs );
                        manualObj.put("sched", action.schedule );
                        manualObj.put("on", action.on );
                        manualObj.put("off", action.off );
                        manualObj.put("dur", action.duration);
                        manualTab.put(manualObj);
                    }
                    inputDataRequest.put("manual", manualTab);
                    // Inputs are keyed by their index as a string, so two inputs give
                    // {"0":{...},"1":{...}} rather than an array.
                    objectPostRequest.put( String.valueOf(numInput) , inputDataRequest);
                }
                param_POST.put("inputs",objectPostRequest);
            }
            if(prod.agriculturalData != null) {
                // Agricultural stations carry only index and the two flags, without the station
                // name sent for irrigation.
                for (int i = 0; i < prod.manufacturerData.getNbOut(); i++) {
                    JSONObject stationParamOutputs_POST = new JSONObject();
                    stationParamOutputs_POST.put("index", i);
                    stationParamOutputs_POST.put("usesSensor", prod.outputs.get(i).getUseSensor());
                    stationParamOutputs_POST.put("usesMasterValve", prod.outputs.get(i).getUseMasterValve());
                    TbParam_POST.put(stationParamOutputs_POST);
                }
                param_POST.put("stations", TbParam_POST);
            }
            // If indicators data are not null
            if(mProduct.indicatorsData != null) {
                JSONArray poolTab;
                JSONObject  poolObj;
                poolTab = new JSONArray();
                // Indicators are read from mProduct, not from the prod argument, so their
                // intervals come from the stored product.
                for( int numIndicator = 0; numIndicator < mProduct.indicatorsData.mIndicators.length; numIndicator++ )
                {
                    Indicator CurrentIndicator = mProduct.indicatorsData.mIndicators[numIndicator];
                    poolObj = new JSONObject();

                    poolObj.put("index",numIndicator);
                    poolObj.put("type", CurrentIndicator.getType().getIntValue());
                    // Integer division by 60: an interval of 300 sends 5, and 90 sends 1 because
                    // the remainder is dropped.
                    poolObj.put("interval", CurrentIndicator.getInterval()/60);
                    poolTab.put(poolObj);
                }
                param_POST.put("pool",poolTab);
            }

            // Assigned only after every section succeeded, so a partial body is never stored.
            this.mPostRequest = param_POST.toString();

            bRet = true;
        }
        catch (Exception ignored) {
        }

        return( bRet );
    }

    /**
     * Sends the web server switch and its URL; paramInternet must be a GeneralData, otherwise the
     * cast fails, nothing is started and false is returned.
     */
    public boolean postInternetParams(Boolean bIsServeur , Object paramInternet) {
        // detection de l'addresse du serveur en fonction de la version de build
        this.mURLServeurStr = WebConstants.getDomain(App.getInstance());
        this.mbUseServeur = bIsServeur;
        mbIsGET = false;
        boolean bRet = false;
        try {
            JSONObject paramPost_temp = new JSONObject();
            GeneralData data = (GeneralData) paramInternet;
            // True only when getWebSrv() is exactly 1; 0 or any other value sends false.
            paramPost_temp.put("web", (data.getWebSrv() == 1));
            paramPost_temp.put("url", data.getWebURL());

            mPostRequest = paramPost_temp.toString();
            bRet = true;
        }
        catch (Exception ignored) {}
        // demandeDemarrage runs only when mPostRequest was just rebuilt, so a failed build never
        // sends an old body.
        if(bRet) {
            demandeDemarrage();
        }

        return(bRet);
    }

    /**
     * Sends only the name, e.g. {"name":"Pool B"}; with org.json a null newName removes the key
     * and the body becomes {}.
     */
    public boolean postName(Boolean bIsServeur, String newName) {
        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        this.mbUseServeur = bIsServeur;
        mbIsGET = false;

        boolean bRet = false;
        try
        {
            // body json de requête POST
            JSONObject paramPost_temp = new JSONObject();
            paramPost_temp.put("name", newName);

            mPostRequest = paramPost_temp.toString();
            bRet = true;
        }
        catch (Exception ignored)
        {

        }

        // demarrage synchronisation
        if(bRet)
        {
            demandeDemarrage();
        }
        return(bRet);
    }

    /**
     * Asks the device to reset one input's data; mNumInput 2 gives
     * {"inputs":{"2":{"reset":true}}}.
     */
    public boolean resetSensorData(Boolean bIsServer , int mNumInput) {
        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        this.mbUseServeur = bIsServer;
        mbIsGET = false;

        boolean bRet = false;
        try
        {
            // body json de requête POST
            JSONObject paramPost_temp = new JSONObject();
            JSONObject inputsObjectRequest = new JSONObject();
            JSONObject inputObjectRequest = new JSONObject();

            inputObjectRequest.put("reset",true);
            inputsObjectRequest.put(String.valueOf(mNumInput),inputObjectRequest);
            paramPost_temp.put("inputs",inputsObjectRequest);

            mPostRequest = paramPost_temp.toString();
            bRet = true;
        }
        catch (Exception ignored)
        {

        }

        // demarrage synchronisation
        if(bRet)
        {
            demandeDemarrage();
        }
        return(bRet);
    }

    /**
     * Shared reply reader: updates each product section that is non-null, then returns 200, the
     * error value, or 19.
     */
    private int litReponse(String mReponse)
    {
        String[] vars = new String[1];
        // 19 is what callers get whenever the reply is not valid JSON or any later read throws.
        int errCode = 19;
        try
        {
            JSONObject jsonRootObject = new JSONObject(mReponse);
            // As used here, Utils.getJSONValue reports whether the key exists and leaves its text
            // in vars[0]; a present "error" key makes the reply a failure.
            boolean bOK = (!Utils.getJSONValue(jsonRootObject , "error", vars));
            if(bOK) {
                if (mProduct.generalData != null) { // issu de maitre
                    if (Utils.getJSONValue(jsonRootObject, "name", vars)) {
                        mProduct.generalData.setName(vars[0]);
                    }
                    if (Utils.getJSONValue(jsonRootObject, "web", vars)) {
                        // A "true" string stores 1, anything else stores 0, mirroring how
                        // postInternetParams encodes the flag.
                        boolean web_server = Boolean.parseBoolean(vars[0]);
                        mProduct.generalData.setWebSrv(web_server ? 1 : 0);
                    }
                    if (Utils.getJSONValue(jsonRootObject, "url", vars)) {
                        mProduct.generalData.setWebURL(vars[0]);
                    }
                }
                if (mProduct.irrigationData != null) { // issu de maitre
                    if (Utils.getJSONValue(jsonRootObject, "programmingType", vars)) {
                        if (mProduct.irrigationData != null) {
                            mProduct.irrigationData.mProgrammationType = Integer.parseInt(vars[0]);
                        }
                    }
                    // org.json's getJSONArray throws when the key is missing, so a reply without
                    // "stations" ends with 19 after the name and web fields were already applied.
                    JSONArray jsonArr = jsonRootObject.getJSONArray("stations");
                    if (jsonArr != null) {
                        for (int numStation = 0; numStation < jsonArr.length(); numStation++) {
                            int numTemp = ((JSONObject) jsonArr.get(numStation)).getInt("index");
                            // Indices at or beyond the outputs list size are skipped rather than
                            // growing the list.
                            if (numTemp < mProduct.outputs.size()) {
                                if (Utils.getJSONValue((JSONObject) jsonArr.get(numStation), "name", vars)) {
                                    mProduct.outputs.get(numTemp).setName(vars[0]);
                                }
                                if (Utils.getJSONValue((JSONObject) jsonArr.get(numStation), "usesSensor", vars)) {
                                    mProduct.outputs.get(numTemp).setUseSensor(Boolean.parseBoolean(vars[0]));
                                }
                                if (Utils.getJSONValue((JSONObject) jsonArr.get(numStation), "usesMasterValve", vars)) {
                                    mProduct.outputs.get(numTemp).setUseMasterValve(Boolean.parseBoolean(vars[0]));
                                }
                            }
                        }
                    }
                    jsonArr = jsonRootObject.getJSONArray("monthlyWaterBudget"); // cas etat des lieux
                    // Budgets are only taken from a reply with exactly 12 entries, and a month
                    // outside 0 to 300 keeps its old value; 350 for March leaves March unchanged.
                    if (jsonArr != null && jsonArr.length() == 12) {
                        for (int numMonthTemp = 0; numMonthTemp < jsonArr.length(); numMonthTemp++) {
                            int monthWBTemp = (int) jsonArr.get(numMonthTemp);
                            if (monthWBTemp >= 0 && monthWBTemp <= 300) { // verification des valeurs mensuelles
                                mProduct.irrigationData.mMonthWB[numMonthTemp] = monthWBTemp;
                            }
                        }
                    }
                    // "12-07" splits into day 12 and month 7; a string without exactly one dash
                    // leaves both fields untouched.
                    String[] calendarDayOff_values = jsonRootObject.getString("calendarDayOff").split("-");
                    if (calendarDayOff_values.length == 2) {
                        int mCalendarDayOffDatTemp = Integer.parseInt(calendarDayOff_values[0]);
                        int mCalendarDayOffMonthTemp = Integer.parseInt(calendarDayOff_values[1]);
                        // Any zero part, as in "00-00", stores -1 for both day and month, the same
                        // marker post turns back into "00-00".
                        if (mCalendarDayOffDatTemp > 0 && mCalendarDayOffMonthTemp > 0) {
                            mProduct.irrigationData.mCalendarDayOffDay = mCalendarDayOffDatTemp;
                            mProduct.irrigationData.mCalendarDayOffMonth = mCalendarDayOffMonthTemp;
                        } else {
                            mProduct.irrigationData.mCalendarDayOffDay = -1;
                            mProduct.irrigationData.mCalendarDayOffMonth = -1;
                        }
                    }
                    // A missing masterValveDelay throws here, so the reply returns 19 even though
                    // the earlier fields were already applied.
                    mProduct.irrigationData.mTempoMasterValve = jsonRootObject.getInt("masterValveDelay");
                }
                if (mProduct.agriculturalData != null) { // issu d'applicateur
                    // Agricultural replies update only the sensor and master valve flags, not
                    // station names.
                    JSONArray jsonArr = jsonRootObject.getJSONArray("stations"); // cas etat des lieux
                    if (jsonArr != null) {
                        for (int numStation = 0; numStation < jsonArr.length(); numStation++) {
                            int numTemp = ((JSONObject) jsonArr.get(numStation)).getInt("index");
                            if (numTemp < mProduct.outputs.size()) {
                                if (Utils.getJSONValue((JSONObject) jsonArr.get(numStation), "usesSensor", vars)) {
                                    mProduct.outputs.get(numTemp).setUseSensor(Boolean.parseBoolean(vars[0]));
                                }
                                if (Utils.getJSONValue((JSONObject) jsonArr.get(numStation), "usesMasterValve", vars)) {
                                    mProduct.outputs.get(numTemp).setUseMasterValve(Boolean.parseBoolean(vars[0]));
                                }
                            }
                        }
                    }
                }
                // Reached only when every read above succeeded.
                errCode = 200;
            }
            else
            {
                // The error value must be numeric; a non-numeric one throws and leaves 19.
                errCode = Integer.parseInt(vars[0]);
            }
        }
        catch (Exception ignored)
        {
        }
        return errCode;
    }

    @Override
    public int litReponseGET( String mReponse )
    {
        return litReponse(mReponse);
    }

    @Override
    public int litReponsePOST(String responseStr)
    {
        return litReponse(responseStr);
    }

}
