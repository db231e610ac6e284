/*
 * Sends one request to a connected module, either through the cloud server over HTTPS or straight
 * to the module's local IP over HTTP, then parses the JSON reply into the shared Product model and
 * reports the outcome to the product's HttpRequester. A subclass supplies the get or post hook to
 * prepare the request (endpoint, mPostRequest) and overrides litReponseGET or litReponsePOST to
 * parse the answer; lecture or ecriture then starts this thread, whose run builds the URL, headers
 * and retry policy and queues a Volley request. The parsers handleState,
 * litReponsePOSTGETIrriState and litReponsePOSTGETRelayState write directly into the product's
 * status objects and return 200 on success, 19 on malformed data, or the module's own error code;
 * the last two also return 10 when the product lacks the matching status object. Outcomes reach
 * the requester through notifieFinTraitementURL as status 1 for success or 13 for failure.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.LightingStatusData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Thread so the request setup in gereTransmission runs off the caller's thread; since a
 * Thread can be started only once, each instance serves a single lecture or ecriture call, and a
 * second start throws IllegalThreadStateException.
 */
public class BaseGestionURL extends Thread
{
    public String   mTAG = "BaseGestionURL";
    protected Product   mProduct;
    public String       mGetRequest;
    /**
     * JSON text sent as the POST body; an empty value makes gereTransmission report success with
     * code 200 without sending anything.
     */
    public String       mPostRequest;
    /**
     * Server host name, refreshed from WebConstants.getDomain by both lecture and ecriture and
     * read by donneURL only when mbUseServeur is true.
     */
    protected String    mURLServeurStr;
    /**
     * True routes through the cloud API over HTTPS with the user token; false talks to the
     * module's local IP over HTTP.
     */
    public boolean      mbUseServeur;
    /**
     * Chooses GET or POST in gereTransmission and which parser the response listener calls;
     * lecture sets it to true and ecriture to false.
     */
    boolean             mbIsGET;
    /**
     * Request code put in each completion bundle; 2 unless a subclass changes it.
     */
    protected int       mCodeURL;
    /**
     * Selects the v2 API: serial-number path, /v2/ local prefix, Accept version header and a date
     * with zone offset, instead of the v1 IDWeb path and msn header.
     */
    public boolean      isHTTPV2;
    /**
     * Path segment appended after the module identifier in donneURL; empty by default.
     */
    protected String endpoint;

    /**
     * Leaves the instance idle with empty request strings, GET mode and local transport; nothing
     * is sent until lecture or ecriture.
     */
    public BaseGestionURL( Product iProduct, boolean isHTTPV2 )
    {
        mProduct = iProduct;
        mGetRequest = "";
        mPostRequest = "";
        mURLServeurStr = "";
        mbIsGET = true;
        mbUseServeur = false;
        mCodeURL = 2;
        this.isHTTPV2 = isHTTPV2;
        endpoint = "";
    }

    /**
     * Prepares and starts a read: the subclass's get hook must return true for the thread to
     * start, so the base class alone returns false and sends nothing. A true result only means the
     * thread was started; the real outcome arrives later through notifieFinTraitementURL.
     */
    public boolean lecture( boolean abUseServeur)
    {
        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        mbUseServeur = abUseServeur;
        boolean lRet = true;
        mbIsGET = true;
        if (get()==true)
            demandeDemarrage();
        else
            lRet = false;
        return lRet;
    }

    /**
     * Same flow as lecture for a write: post receives aoParam and, when it returns true, the
     * thread starts and true is returned; when the hook returns false nothing is sent and no
     * notification follows.
     */
    public boolean ecriture(boolean abUseServeur, Object aoParam )
    {
        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        mbUseServeur = abUseServeur;
        boolean lRet = false;
        mbIsGET = false;
        if (post(aoParam)==true)
        {
            demandeDemarrage();
            lRet = true;
        }
        return lRet;
    }

    /**
     * Builds and queues the Volley request on this thread; the result is delivered later through
     * the listeners below, or at once through notifieFinTraitementURL on the early-exit paths
     * (missing token, empty POST body).
     */
    private void gereTransmission()
    {
        // Détermination de l'URL d'interrogation / modification du module
        String lURLContent;

        lURLContent = donneURL();

        // The listener reads mbIsGET when the response arrives, so the field must not change
        // between start and completion; the subclass parser's return decides the outcome: 200
        // gives status 1, any other value status 13 with that value as the code.
        WebRequest lRequest = WebConstants.createModuleWebRequest(mbIsGET ? Request.Method.GET : Request.Method.POST, lURLContent, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mbIsGET==true) {
                    int iRetour = litReponseGET( response.toString() );
                    if (iRetour==200)
                        notifieFinTraitementURL(mbIsGET,1, iRetour );
                    else
                        notifieFinTraitementURL(mbIsGET,13, iRetour);
                }
                else {
                    int iRetour = litReponsePOST( response.toString() );
                    if (iRetour==200)
                        notifieFinTraitementURL(mbIsGET,1,iRetour);
                    else
                        notifieFinTraitementURL(mbIsGET,13,iRetour);
                }
            }
        },
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures and timeouts are reported with code 0, which sets them apart
                // from an error code returned by a parser.
                notifieFinTraitementURL(mbIsGET,13, 0);
            }
        });

        // DefaultRetryPolicy takes timeout in ms, maximum retries and backoff multiplier: the
        // cloud gets a single 40 s attempt, the local module 20 s with up to two retries and no
        // backoff, so a local call can take about 60 s before failing.
        if (mbUseServeur)
            lRequest.setRetryPolicy(new DefaultRetryPolicy(40000,0,0));
        else
            lRequest.setRetryPolicy(new DefaultRetryPolicy(20000,2,0));


        HashMap<String, String> headers = new HashMap<>();


        // Cloud calls need authentication headers; local calls only ask the module to close the
        // connection after replying.
        if (mbUseServeur)
        {
            String token = App.getInstance().getUserToken();

            // Without a user token the cloud call cannot be authorised, so failure (status 13,
            // code 0) is reported before anything is queued.
            if (token.equals(""))
            {
                notifieFinTraitementURL(mbIsGET,13,0);
                return;
            }
            else
            {
                headers.put("Authorization", token);
                String s = "";
                // v1 cloud calls name the target in the msn header: WFIP-type modules use their
                // parent's serial, others their own; when no serial is found (no manufacturer
                // data, or no general data for a WFIP module) the header is left out.
                if(!this.isHTTPV2) {
                    if (mProduct.manufacturerData != null) {
                        if (mProduct.manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_EU || mProduct.manufacturerData.getType() == CtesWFBL.MTYPE_WFIP_US) {
                            if (mProduct.generalData != null) {
                                s = mProduct.generalData.getParentSN();
                            }
                        } else {
                            s = mProduct.manufacturerData.getSN();
                        }
                    }
                    if (!s.isEmpty()) headers.put("msn", s);
                } else {
                    // v2 cloud calls declare the API version instead of sending msn.
                    headers.put("Accept", "version=2.6");
                }
            }
        }
        else
            headers.put("Connection","close");
        // Every request, cloud or local, carries the device's current time in the format chosen by
        // donneDateHeure.
        headers.put("Date", donneDateHeure(this.mbUseServeur, this.isHTTPV2));
        lRequest.addHeaders(headers);
        if (!mbIsGET )
        {
            // An empty POST body means there is nothing to write, so success (status 1, code 200)
            // is reported without queueing, and the response listener never runs.
            if(mPostRequest.isEmpty()) {
                notifieFinTraitementURL(mbIsGET, 1, 200);
                return;
            }
            // A body that is not valid JSON is only logged; the request is still queued, without
            // the params.
            try {
                lRequest.addParams(new JSONObject(mPostRequest));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Hands the request to the app's Volley queue; run then returns and the response is
        // handled by the listeners above.
        App.getInstance().addToRequestQueue(lRequest);
        Log.e("HTTP request",lRequest.getUrl());
        Log.e("body", mPostRequest);
    }

    /**
     * Entry point of the new thread started by demandeDemarrage; it only builds and queues the
     * request.
     */
    @Override
    public void run()
    {
        gereTransmission();
    }

    void demandeDemarrage()
    {
        start();
    }

    /**
     * Assembles base, module identifier, endpoint and, for child devices, a serial suffix; it
     * dereferences generalData and manufacturerData without checks, so both must be set. Example:
     * cloud v1 with IDWeb X and endpoint state gives the https scheme, the server domain, then
     * /api/module/X/state; local v2 without parent gives the http scheme, the module IP, then
     * /v2/module/, its serial, a slash and the endpoint.
     */
    public String donneURL()
    {
        String lURLContent;
        if (mbUseServeur)
        {
            lURLContent = "https://";
            lURLContent += mURLServeurStr;
            lURLContent += "/api/module/";
        }
        else {
            lURLContent = "http://" + mProduct.communicationData.getIPAddress();
            if(this.isHTTPV2) lURLContent += "/v2/module/";
            else lURLContent += "/v1/module/";
        }
        // v2 addresses a child device through its parent's serial, falling back to its own serial;
        // v1 uses the IDWeb identifier.
        if(this.isHTTPV2){
            if(!mProduct.generalData.getParentSN().isEmpty()) lURLContent += mProduct.generalData.getParentSN();
            else lURLContent += mProduct.manufacturerData.getSN();
        } else {
            lURLContent += mProduct.manufacturerData.getIDWeb();
        }
        lURLContent += "/";
        lURLContent += this.endpoint;

        // A non-empty parent serial marks a child device, addressed by six characters of its own
        // serial: those from length-10 up to length-4. For a 16-character serial these are
        // characters 6 to 11; a serial shorter than 10 characters throws
        // StringIndexOutOfBoundsException out of run, before any request or notification.
        if (!mProduct.generalData.getParentSN().isEmpty())
        {
            String lSNDevice = mProduct.manufacturerData.getSN();
            lSNDevice = lSNDevice.substring(lSNDevice.length() - 10, lSNDevice.length() - 4);
            lURLContent += "/" + lSNDevice;
        }

        return lURLContent;
    }

    /**
     * Packs request code, direction, status (1 success, 13 failure) and HTTP code with the device
     * serial into a bundle, wraps it in an HTTPEvent of type 12 and hands it to the product's
     * requester. Any exception, including a requester that is not an HttpRequester, is swallowed,
     * and then no notification reaches the caller.
     */
    private void notifieFinTraitementURL( boolean bIsGET, int Status, int HttpCode )
    {
        try {
            Bundle param;

            if (mProduct.manufacturerData!=null)
                param = WFBLUtils.BundleNotification(mCodeURL, bIsGET, Status, HttpCode, mProduct.manufacturerData.getSN());
            else
                param = WFBLUtils.BundleNotification(mCodeURL, bIsGET, Status, HttpCode, "");

            HTTPEvent evt = new HTTPEvent(mProduct, 12, param);

            HttpRequester h = (HttpRequester) mProduct.getRequester();

            h.onHTTPEvent(evt);
        }
        catch (Exception ignored)
        {
        }

    }

    /**
     * Formats the current device time in the default time zone with Locale.FRANCE; v2 appends the
     * zone offset (pattern ZZZZZ) while v1 sends the local time with no zone.
     */
    public String donneDateHeure( boolean useserveur, boolean httpv2){
        SimpleDateFormat sdf = null;
        if(httpv2) {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.FRANCE);
        }
        else {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
        }
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Parses a full state reply into the product: common fields first (battery, secondary power
     * source, hour alarm, rssi, pending radio actions, last radio timestamp), then the status
     * block of the first status object the product has in the order irrigation, agricultural,
     * lighting, pool, and finally input alerts and sensor values. Returns 200, 19 on missing or
     * malformed data (any exception), or the numeric value of an error key.
     */
    public int handleState( String aReponse)
    {
        int iRetour;
        try
        {
            JSONObject lJsonObj = new JSONObject(aReponse);
            // Single-slot out parameter filled by Utils.getJSONValue with the value it finds;
            // reused for every key, so it is read right after each lookup.
            String[] ValeurStr = new String[1];

            // A reply with an error key skips all parsing and returns that error's number; a
            // non-numeric error value lands in the catch and returns 19.
            if (!Utils.getJSONValue(lJsonObj, "error", ValeurStr)) {
                if (Utils.getJSONValue(lJsonObj, "battery", ValeurStr)) { // bat:3200
                    mProduct.generalData.setBatteryVoltage(Integer.parseInt(ValeurStr[0]));
                }
                if(Utils.getJSONValue(lJsonObj, "sps", ValeurStr)) {
                    JSONObject sps = new JSONObject(ValeurStr[0]);
                    int tmpVal;
                    // Each secondary-power field is parsed in its own try so a missing or invalid
                    // battery mode does not block the status update; optInt gives 0 when status is
                    // absent.
                    try{
                        tmpVal = sps.getInt("battery");
                        mProduct.generalData.setSecondaryPowerSourceMode(GeneralData.PowerMode.fromIntValue(tmpVal));
                    } catch (Exception ignored) {}
                    try {
                        tmpVal= sps.optInt("status");
                        mProduct.generalData.setSecondaryPowerState(GeneralData.PowerState.fromIntValue(tmpVal));
                    } catch (Exception ignored) {}
                }
                // Cleared first so the flag reflects only this reply: an absent hourAlarm key
                // means no alarm.
                mProduct.generalData.setAlarmeHeure(false);
                if (Utils.getJSONValue(lJsonObj, "hourAlarm", ValeurStr)) {
                    mProduct.generalData.setAlarmeHeure(true);
                }
                if (Utils.getJSONValue(lJsonObj, "rssi", ValeurStr)) // "rssi":-38
                    mProduct.generalData.setRssi(Integer.parseInt(ValeurStr[0]));
                // Pending radio actions are replaced on each reply: an absent or empty radio array
                // leaves an empty list, not the previous one.
                if (!Utils.getJSONValue(lJsonObj, "radio", ValeurStr))
                    mProduct.communicationData.setRadioActions(new ArrayList<String>());
                else {
                    JSONArray liste = lJsonObj.getJSONArray("radio");
                    if(liste.length() > 0) {
                        ArrayList<String> list = new ArrayList<>();
                        for(int i = 0; i < liste.length(); i++) {
                            list.add(liste.getString(i));
                        }
                        mProduct.communicationData.setRadioActions(list);
                    } else {
                        mProduct.communicationData.setRadioActions(new ArrayList<String>());
                    }
                }
                if (Utils.getJSONValue(lJsonObj, "dialogTimeStamp", ValeurStr))
                    mProduct.communicationData.setLastRadioCommunication(ValeurStr[0]);
                else
                    mProduct.communicationData.setLastRadioCommunication("");

                // While a stat or sstat radio action is pending, the product-specific status is
                // left as it was and the result is 200; the input alerts below are still
                // processed.
                if(!mProduct.communicationData.getRadioActions().contains("stat") && !mProduct.communicationData.getRadioActions().contains("sstat")) {
                    JSONObject watering = null;
                    if (mProduct.irrigationStatusData != null) {
                        try {
                            // getJSONObject throws when watering is absent; the exception is only
                            // logged, so the station alerts below still run but the result becomes
                            // 19.
                            watering = lJsonObj.getJSONObject("watering");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (watering != null) {
                            if (Utils.getJSONValue(watering, "state", ValeurStr)) {
                                int lEtat;

                                mProduct.irrigationStatusData.resetEnCours();

                                lEtat = Integer.parseInt(ValeurStr[0]);
                                // offState encodes the watering state: 0 when on, the rain delay
                                // when off with a non-zero delay, and 255 when off with no delay
                                // key or a delay of 0. Example: state 0 with rainDelay 3 gives 3;
                                // state 0 with rainDelay 0 gives 255.
                                if (lEtat == 1)
                                    mProduct.irrigationStatusData.setOffState(0);
                                else if (Utils.getJSONValue(watering, "rainDelay", ValeurStr)) {
                                    int raindelay = Integer.parseInt(ValeurStr[0]);
                                    if (raindelay == 0)
                                        raindelay = 255;
                                    mProduct.irrigationStatusData.setOffState(raindelay);
                                } else
                                    mProduct.irrigationStatusData.setOffState(255);

                                // origin 0 clears the manual flag; any other value sets it.
                                if (Utils.getJSONValue(watering, "origin", ValeurStr)) {
                                    if (Integer.parseInt(ValeurStr[0]) == 0)
                                        mProduct.irrigationStatusData.setOrgManuel(false);
                                    else
                                        mProduct.irrigationStatusData.setOrgManuel(true);
                                }

                                if (Utils.getJSONValue(watering, "runningProgram", ValeurStr)) {
                                    mProduct.irrigationStatusData.setEncoursPgm(Integer.parseInt(ValeurStr[0]));
                                }

                                if (Utils.getJSONValue(watering, "runningStation", ValeurStr)) {
                                    mProduct.irrigationStatusData.setEncoursStation(Integer.parseInt(ValeurStr[0]));
                                }

                                // Remaining time arrives as HH:MM and is stored in minutes: 01:34
                                // gives 60*1+34 = 94. A value without a colon throws and the whole
                                // reply returns 19.
                                if (Utils.getJSONValue(watering, "time", ValeurStr)) { //"time": "01:34"
                                    String duree = ValeurStr[0];
                                    int heures = Integer.parseInt(duree.substring(0, duree.indexOf(":")));
                                    int minutes = Integer.parseInt(duree.substring(duree.indexOf(":") + 1));
                                    mProduct.irrigationStatusData.setDureeRestante((60 * heures) + minutes); // Duree restante
                                }

                                // This method only sets the sensor alert; it does not clear it
                                // when the key is absent.
                                if (Utils.getJSONValue(watering, "sensor", ValeurStr)) {
                                    if (mProduct.irrigationStatusData != null)
                                        mProduct.irrigationStatusData.setSensorAlert(true);
                                }
                            }
                            // 200 as soon as watering exists, even without a state key; a missing
                            // watering object gives 19.
                            iRetour = 200;
                        } else iRetour = 19;

                        // Station anomalies are rebuilt: all cleared, then each index listed in
                        // outputsAlerts is flagged as sent, with no shift.
                        mProduct.irrigationStatusData.ResetStationAnomaly();
                        if (Utils.getJSONValue(lJsonObj, "outputsAlerts", ValeurStr)) {
                            JSONArray outputs = lJsonObj.getJSONArray("outputsAlerts");
                            if (outputs != null) {
                                for (int i = 0; i < outputs.length(); i++) {
                                    int index = outputs.getInt(i);
                                    if (mProduct.irrigationStatusData != null)
                                        mProduct.irrigationStatusData.setStationAnomaly(index, true);
                                }
                            }
                        }
                    } else if(mProduct.agriculturalStatusData != null) {
                        JSONObject ag = null;
                        try {
                            // As with watering, a missing ag object is only logged; this branch
                            // still returns 200.
                            ag = lJsonObj.getJSONObject("ag");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(ag != null) {
                            // Unlike irrigation, the agricultural sensor alert is cleared when the
                            // key is absent.
                            if(Utils.getJSONValue(ag, "sensor", ValeurStr)) {
                                mProduct.agriculturalStatusData.setSensorAlert(true);
                            } else {
                                mProduct.agriculturalStatusData.setSensorAlert(false);
                            }

                            // getJSONArray throws when outputs is missing, which sends the whole
                            // reply to the catch and returns 19.
                            JSONArray outputs = ag.getJSONArray("outputs");
                            if(outputs != null) {
                                for(int i = 0; i < outputs.length(); i++) {
                                    JSONObject output = (JSONObject) outputs.get(i);
                                    int index = output.getInt("index");
                                    // Per-output rain delays above 15 are stored as 255, like a
                                    // missing key; values up to 15 are stored as sent.
                                    if(Utils.getJSONValue(output, "rainDelay", ValeurStr)) {
                                        int raindelay = Integer.parseInt(ValeurStr[0]);
                                        if(raindelay > 15) {
                                            mProduct.agriculturalStatusData.setOffState(index, 255);
                                        } else {
                                            mProduct.agriculturalStatusData.setOffState(index, raindelay);
                                        }
                                    } else {
                                        mProduct.agriculturalStatusData.setOffState(index, 255);
                                    }
                                    // Agricultural remaining time is stored in seconds, unlike the
                                    // minutes used elsewhere: 01:34 gives 3600*1+60*34 = 5640.
                                    if (Utils.getJSONValue(output, "time", ValeurStr)) { //"time": "01:34"
                                        String duree = ValeurStr[0];
                                        int heures = Integer.parseInt(duree.substring(0, duree.indexOf(":")));
                                        int minutes = Integer.parseInt(duree.substring(duree.indexOf(":") + 1));
                                        mProduct.agriculturalStatusData.setDureeRestante(index,(3600 * heures) + (60 * minutes));
                                    }
                                    // The output's state is stored through setOrigin; a missing
                                    // state key throws and the reply returns 19.
                                    mProduct.agriculturalStatusData.setOrigin(index,output.getInt("state"));
                                }
                            }
                        }
                        iRetour = 200;
                    }
                    // traitement d'un produit d'éclairage ou assimilé
                    else if (mProduct.lightingStatusData != null)
                    {
                        JSONArray lines = null;

                        try {
                            // A missing relay array is only logged and leaves the result at 200.
                            lines = lJsonObj.getJSONArray("relay");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean lbSucces = true;

                        // Positionnement des états des 4 relais
                        if (lines != null) {
                            // Stops at the first entry readLightingWireState rejects; entries
                            // before it are already applied, those after are not.
                            for (int i = 0; i < lines.length() && lbSucces; i++) {
                                lbSucces = readLightingWireState((JSONObject) lines.get(i), mProduct.lightingStatusData);
                            }
                        }

                        if (!lbSucces)
                            iRetour = 19;
                        else
                            iRetour = 200;

                    } else if (mProduct.poolProgramming != null) {
                        JSONArray pools = null;

                        try {
                            pools = lJsonObj.getJSONArray("pool");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Unlike the other branches, a missing pool array gives 19 and leaves the
                        // programs untouched, because resetStatus runs only after the array is
                        // confirmed.
                        if(pools == null) iRetour = 19;
                        else {
                            mProduct.poolProgramming.resetStatus();
                            for(int i = 0; i < pools.length(); i++) {
                                JSONObject pool = pools.optJSONObject(i);

                                if(pool != null) {
                                    int index = pool.optInt("index", -1);

                                    // Entries with no index, or an index outside the module's
                                    // output count, are skipped rather than failing the reply.
                                    if(index < 0 || index >= mProduct.manufacturerData.getNbOut()) continue;
                                    PoolProgramming.PoolProgram program = mProduct.poolProgramming.mPrograms[index];

                                    // Only pump programs take the temperature reference, converted
                                    // from a threshold index by the product's pool programming.
                                    if(program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                                        if(Utils.getJSONValue(pool, "tempRef", ValeurStr)){
                                            int tRef = Integer.parseInt(ValeurStr[0]);
                                            mProduct.poolProgramming.maxDailyTemperature = mProduct.poolProgramming.getTemperatureThresholdFromIndex(tRef);
                                        }
                                    }

                                    if (Utils.getJSONValue(pool, "time", ValeurStr)) {
                                        String duree = ValeurStr[0];
                                        int heures = Integer.parseInt(duree.substring(0, duree.indexOf(":")));
                                        int minutes = Integer.parseInt(duree.substring(duree.indexOf(":") + 1));
                                        program.remainingDuration = (60 * heures) + minutes;
                                    }

                                    // The program state is built in steps where later keys
                                    // override earlier ones: value gives active or inactive,
                                    // origin 2 or 3 turns it into manual or boost, a frostfree
                                    // info entry turns it into frostFree, and a non-zero pause
                                    // makes it inactive last. Example: value 1, origin 3, pause 2
                                    // ends as inactive with pauseDays 2.
                                    if (Utils.getJSONValue(pool, "value", ValeurStr)) { //"value"
                                        if (Integer.valueOf(ValeurStr[0]) != 0) {
                                            program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                        } else {
                                            program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                        }
                                    }

                                    if (Utils.getJSONValue(pool, "origin", ValeurStr)) { //"origin"
                                        int origin = Integer.valueOf(ValeurStr[0]);
                                        // Any other origin keeps the state set from value.
                                        switch (origin) {
                                            case 2: // manual
                                                program.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
                                                break;
                                            case 3: // boost
                                                program.state = PoolProgramming.PoolProgram.PoolProgramState.boost;
                                                break;
                                        }
                                    }

                                    JSONArray poolInfos = pool.optJSONArray("info");
                                    if(poolInfos != null && poolInfos.length() > 0) {
                                        for(int ind = 0; ind < poolInfos.length(); ind++) {
                                            if(poolInfos.optString(ind).equals("frostfree")) {
                                                program.state = PoolProgramming.PoolProgram.PoolProgramState.frostFree;
                                                break;
                                            }
                                        }
                                    }

                                    // A missing pause key resets pauseDays to 0 instead of keeping
                                    // the old count.
                                    if (Utils.getJSONValue(pool, "pause", ValeurStr)) {
                                        program.pauseDays = Integer.valueOf(ValeurStr[0]);
                                        if (program.pauseDays != 0) {
                                            program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                        }
                                    } else {
                                        program.pauseDays = 0;
                                    }
                                }
                            }
                            iRetour = 200;
                        }
                    } else
                        iRetour = 200;
                }
                else iRetour = 200;

                // All inputs' alerts are acknowledged before this reply's alerts are applied.
                if(mProduct.inputsData != null) {
                    for(Input input : mProduct.inputsData.mInputs) {
                        input.ackAlerts();
                    }

                    JSONArray inputsAlerts = lJsonObj.optJSONArray("inputsAlerts");
                    if(inputsAlerts != null) {
                        for(int i = 0; i < inputsAlerts.length(); i++) {
                            JSONObject alert;
                            if(inputsAlerts.optJSONObject(i) != null) {
                                alert = inputsAlerts.optJSONObject(i);
                            } else {
                                alert = new JSONObject();
                            }

                            // Each alert has a type from 0 to 5 (anything else, including a
                            // missing type, is skipped) and an inputs object mapping an input
                            // index, as a string key, to the output indexes it affects. Example:
                            // type for the high raw-value alert with inputs {"1":[0,2]} flags
                            // outputs 0 and 2 of input 1; only the three raw-value alert types set
                            // a flag.
                            int type = alert.optInt("type", -1);
                            if(type < 0 || type > 5) continue;
                            JSONObject inputs;

                            if(alert.optJSONObject("inputs") != null) {
                                inputs = alert.optJSONObject("inputs");
                            } else {
                                inputs = new JSONObject();
                            }
                            // Keys are looked up by input number from 0 to the input count minus
                            // one, so other keys are ignored; output indexes outside that input's
                            // settings array are skipped.
                            for(int inputIndex = 0; inputIndex < mProduct.inputsData.mInputs.length; inputIndex++) {
                                JSONArray outputsIndexes = inputs.optJSONArray(String.valueOf(inputIndex));
                                if(outputsIndexes != null) {
                                    for(int k = 0; k < outputsIndexes.length(); k++) {
                                        int outputIndex = outputsIndexes.getInt(k);
                                        if(outputIndex < 0 || outputIndex >= mProduct.inputsData.mInputs[inputIndex].getInputsOutputsSettings().length) continue;
                                        switch(InputOutputSettings.AlertType.fromIntValue(type)) {
                                            case outputLowRawValueAlert:
                                                mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex).outputLowRawValueAlert = true;
                                                break;
                                            case outputHighRawValueAlert:
                                                mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex).outputHighRawValueAlert = true;
                                                break;
                                            case outputLeakAlertVolumeRawValueAlert:
                                                mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex).outputLeakAlertVolumeRawValueAlert = true;
                                                break;
                                            default: break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // sensorState entries set the raw value of the indexed input; entries with a
                    // missing or negative value or an out-of-range index are skipped.
                    JSONArray sensorsArray = lJsonObj.optJSONArray("sensorState");
                    if(sensorsArray != null) {
                        for(int i = 0; i < sensorsArray.length(); i++) {
                            JSONObject sensorObject = sensorsArray.optJSONObject(i);
                            if(sensorObject == null) continue;
                            int input = sensorObject.optInt("index", -1);
                            int value = sensorObject.optInt("value", -1);
                            if(value < 0 || input < 0 || input >= mProduct.inputsData.mInputs.length) continue;
                            mProduct.inputsData.mInputs[input].setCurrentRawValue(value);
                        }
                    }
                }
            }
            else
                iRetour = Integer.parseInt(ValeurStr[0]);
        }
        catch (Exception e)
        {
            // Any parse or type error, including a missing mandatory key, maps to 19.
            iRetour = 19;
        }
        return iRetour;
    }

    /**
     * Parses the flat irrigation-state reply, with its keys at top level and lower-case names such
     * as raindelay and houralarm. Returns 200 when state is present, 19 when it is missing or
     * anything fails to parse, 10 when the product has no irrigation status, or the error key's
     * numeric value.
     */
    int litReponsePOSTGETIrriState( String aReponse )
    {
        int iRetour;
        try
        {
            JSONObject lJsonObj = new JSONObject(aReponse );
            String[] ValeurStr = new String[1];

            if (!Utils.getJSONValue(lJsonObj, "error",ValeurStr))
            {
                if (mProduct.irrigationStatusData != null) {
                    if (Utils.getJSONValue(lJsonObj, "state",ValeurStr)) { // "state":1
                        boolean lbStateOn;
                        mProduct.irrigationStatusData.resetEnCours();

                        // The hour alarm is cleared only when a state is present, then set again
                        // below if houralarm is in the reply.
                        mProduct.generalData.setAlarmeHeure(false);

                        // state 1 means on with offState 0; otherwise off, with offState taken
                        // from raindelay when present, else 255. The raw raindelay is stored as
                        // sent, including 0, whereas handleState turns 0 into 255.
                        if ( Integer.parseInt(ValeurStr[0])==1 ) {
                            mProduct.irrigationStatusData.setOffState(0);
                            lbStateOn = true;
                        } else {
                            mProduct.irrigationStatusData.setOffState(255);
                            lbStateOn = false;
                        }

                        // Here origin 1 clears the manual flag and any other value sets it.
                        if (Utils.getJSONValue(lJsonObj, "origin",ValeurStr)) {
                            if ( Integer.parseInt(ValeurStr[0])==1 ) {
                                mProduct.irrigationStatusData.setOrgManuel(false);
                            }
                            else
                                mProduct.irrigationStatusData.setOrgManuel(true);
                        }


                        if ( Utils.getJSONValue(lJsonObj, "raindelay",ValeurStr) && (!lbStateOn)) {
                            mProduct.irrigationStatusData.setOffState( Integer.parseInt(ValeurStr[0]) );
                        }
                        else {
                            if ( !lbStateOn )
                                mProduct.irrigationStatusData.setOffState( 255 );
                        }

                        if (Utils.getJSONValue(lJsonObj, "program",ValeurStr)) {
                            mProduct.irrigationStatusData.setEncoursPgm(Integer.parseInt(ValeurStr[0]));
                        }

                        if (Utils.getJSONValue(lJsonObj, "station",ValeurStr)) {
                            mProduct.irrigationStatusData.setEncoursStation(Integer.parseInt(ValeurStr[0]));
                        }

                        if (Utils.getJSONValue(lJsonObj, "time",ValeurStr)) { //"time": "01:34"
                            String duree = ValeurStr[0];
                            int heures = Integer.parseInt(duree.substring(0, duree.indexOf(":")));
                            int minutes = Integer.parseInt(duree.substring(duree.indexOf(":") + 1));
                            mProduct.irrigationStatusData.setDureeRestante((60 * heures) + minutes); // Duree restante
                        }

                        // Battery arrives as a level that the product converts into a voltage,
                        // taking batteryalarm into account; optBoolean gives false when that key
                        // is absent.
                        if (Utils.getJSONValue(lJsonObj, "battery",ValeurStr)) { // bat:3200
                            boolean battAlarm = lJsonObj.optBoolean("batteryalarm");
                            mProduct.generalData.setBatteryVoltage(mProduct.batteryLevelToBatteryVoltage(Integer.parseInt(ValeurStr[0]), battAlarm));
                        }
                        if (Utils.getJSONValue(lJsonObj, "rssi",ValeurStr)) // "rssi":-38
                            mProduct.generalData.setRssi( Integer.parseInt(ValeurStr[0]) );

                        if (Utils.getJSONValue(lJsonObj, "sensor",ValeurStr)) {
                            if (mProduct.irrigationStatusData != null)
                                mProduct.irrigationStatusData.setSensorAlert(true);
                        }
                        // default lists 1-based station numbers: anomalies are cleared, then each
                        // number minus one is flagged, so 3 flags index 2; when the key is absent,
                        // anomalies keep their previous values.
                        if (Utils.getJSONValue(lJsonObj, "default", ValeurStr)) {
                            JSONArray outputs = lJsonObj.getJSONArray("default");
                            if (outputs != null) {
                                if (mProduct.irrigationStatusData != null)
                                    mProduct.irrigationStatusData.ResetStationAnomaly();
                                for ( int i=0;i<outputs.length();i++ )
                                {
                                    int index = outputs.getInt(i)-1;
                                    if (mProduct.irrigationStatusData != null)
                                        mProduct.irrigationStatusData.setStationAnomaly( index, true);
                                }
                            }
                        }
                        if (Utils.getJSONValue(lJsonObj, "houralarm",ValeurStr)) {
                            mProduct.generalData.setAlarmeHeure(true);
                        }
                        iRetour = 200;
                    } else iRetour = 19;
                }
                else iRetour = 10;
            }
            else
                iRetour = Integer.parseInt( ValeurStr[0] );
        }
        catch ( Exception e )
        {
            iRetour = 19;
        }
        return iRetour;
    }

    /**
     * Applies one entry of a lines array: n is a relay number from 1 to 4, stored as 0 to 3; a
     * state outside 0, 1, 2 or an origin outside 0, 1 falls back to 0, and time is read as a plain
     * integer. Returns false when n is missing, out of range or anything fails to parse, which
     * stops the caller's loop.
     */
    private boolean litReponsePOSTGETRelayStateUneLigne( JSONObject aLine, LightingStatusData aoLightingStatusData)
    {
        boolean bReussi = false;

        try {
            String[] ValeurStr = new String[1];

            bReussi = true;
            if (Utils.getJSONValue(aLine, "n",ValeurStr)) {
                int iIndiceRelai = Integer.parseInt(ValeurStr[0]);

                if ((iIndiceRelai >= 1) && (iIndiceRelai <= 4)) {
                    iIndiceRelai = iIndiceRelai - 1;
                    int lEtatRelai;
                    int lOrigine;
                    int lTempsRestant;

                    if (Utils.getJSONValue(aLine, "state",ValeurStr)) {
                        lEtatRelai = Integer.parseInt(ValeurStr[0]);
                        if ((lEtatRelai != 0) && (lEtatRelai != 1) && (lEtatRelai != 2))
                            lEtatRelai = 0;
                    } else
                        lEtatRelai = 0;

                    if (Utils.getJSONValue(aLine, "origin",ValeurStr)) {
                        lOrigine = Integer.parseInt(ValeurStr[0]);
                        if ((lOrigine != 0) && (lOrigine != 1))
                            lOrigine = 0;
                    } else
                        lOrigine = 0;

                    if (Utils.getJSONValue(aLine, "time",ValeurStr))
                        lTempsRestant = Integer.parseInt(ValeurStr[0]);
                    else
                        lTempsRestant = 0;

                    aoLightingStatusData.setState(iIndiceRelai, lEtatRelai, lOrigine, lTempsRestant);

                } else {
                    bReussi = false;
                }
            } else {
                bReussi = false;
            }
        } catch ( Exception e)
        {
            bReussi = false;
        }

        return bReussi;
    }


    /**
     * Applies one relay entry of a state reply, where index is already 0-based (0 to 3). A
     * non-zero state maps to 2 and zero to 0; origin 3 keeps origin 0, any other origin sets
     * origin 1; time is HH:MM converted to minutes. Example: state 1, origin 3, time 00:45 gives
     * setState(i, 1, 0, 45). Returns false on a missing or out-of-range index or a parse error.
     */
    private boolean readLightingWireState(JSONObject aLine, LightingStatusData aoLightingStatusData)
    {
        boolean bReussi = false;

        try {
            String[] ValeurStr = new String[1];

            bReussi = true;
            if (Utils.getJSONValue(aLine, "index",ValeurStr)) {
                int iIndiceFil = Integer.parseInt(ValeurStr[0]);

                if ((iIndiceFil >= 0) && (iIndiceFil < 4)) {
                    int lEtatRelai;
                    int lOrigine = 0;
                    int lTempsRestant;

                    if (Utils.getJSONValue(aLine, "state", ValeurStr)) {
                        if (Integer.parseInt(ValeurStr[0]) != 0)
                           lEtatRelai = 2;
                        else
                            lEtatRelai = 0;
                    } else {
                        lEtatRelai = 0;
                    }

                    if (Utils.getJSONValue(aLine, "origin",ValeurStr)) {
                        if ( Integer.parseInt(ValeurStr[0]) == 3 ) {
                            // origin 3 forces the relay state to 1
                            lEtatRelai = 1;
                        } else {
                            lOrigine = 1;
                        }
                    }

                    if (Utils.getJSONValue(aLine, "time",ValeurStr)) {
                        //"time": "01:34"
                        String duree = ValeurStr[0];
                        int heures = Integer.parseInt(duree.substring(0, duree.indexOf(":")));
                        int minutes = Integer.parseInt(duree.substring(duree.indexOf(":") + 1));
                        lTempsRestant = (60 * heures) + minutes;
                    } else
                        lTempsRestant = 0;

                    aoLightingStatusData.setState(iIndiceFil, lEtatRelai, lOrigine, lTempsRestant);

                } else {
                    bReussi = false;
                }
            } else {
                bReussi = false;
            }
        } catch ( Exception e)
        {
            bReussi = false;
        }

        return bReussi;
    }

    /**
     * Parses a lines reply for lighting products by applying each entry through
     * litReponsePOSTGETRelayStateUneLigne until one is rejected; returns 200 when all succeed, 19
     * on a rejected entry, missing lines array or parse error, 10 when the product has no lighting
     * status, or the error key's value.
     */
    int litReponsePOSTGETRelayState( String aReponse )
    {
        int iRetour;
        try {
            JSONObject lJsonObj = new JSONObject(aReponse );
            String[] ValeurStr = new String[1];

            if (!Utils.getJSONValue(lJsonObj, "error", ValeurStr))
            {
                // traitement d'un produit d'éclairage ou assimilé
                if (mProduct.lightingStatusData != null)
                {
                    JSONArray lines = lJsonObj.getJSONArray("lines");

                    boolean lbSucces = true;

                    // Positionnement des états des 4 relais
                    if (lines != null) {
                        for (int i = 0; i < lines.length() && lbSucces; i++) {
                            lbSucces = litReponsePOSTGETRelayStateUneLigne((JSONObject) lines.get(i), mProduct.lightingStatusData);
                        }

                        // The hour alarm is refreshed even when an entry was rejected.
                        mProduct.generalData.setAlarmeHeure(false);

                        if (Utils.getJSONValue(lJsonObj, "houralarm", ValeurStr))
                            mProduct.generalData.setAlarmeHeure(true);
                    }

                    if (!lbSucces)
                        iRetour = 19;
                    else
                        iRetour = 200;
                }
                else iRetour = 10;
            }
            else
                iRetour = Integer.parseInt( ValeurStr[0] );
        } catch ( Exception e)
        {
            iRetour = 19;
        }
        return iRetour;
    }

    private void logi( String aMessage)
    {
        Log.i( mTAG, aMessage );
    }

    /**
     * Default read hook returns false, so lecture sends nothing unless a subclass overrides it to
     * prepare the request and return true.
     */
    protected boolean get() {
        return false;
    }

    /**
     * Default parser returns 0, which the response listener reports as failure: status 13 with
     * code 0.
     */
    public int litReponseGET(String aReponse) {
        return 0;
    };

    /**
     * Default POST parser also returns 0, so a write succeeds only when a subclass parser returns
     * 200.
     */
    public int litReponsePOST( String aReponse )
    {
        return 0;
    };

    /**
     * Default write hook receives the ecriture parameter and returns false, so nothing is sent
     * unless a subclass overrides it.
     */
    protected boolean post(Object o ) {
        return false;
    }

}
