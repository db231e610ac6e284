/*
 * Builds and configures the app's outgoing HTTP requests to its backend: integer type codes select
 * both an endpoint path (getUrl) and an HTTP verb (getMethod), and the factory methods wrap caller
 * listeners before handing them to WebRequest or MultipartRequest. Every factory routes responses
 * and errors first through the two checkErrorCode overloads, which may post a UserEvent on the
 * EventBus and withhold the callback, or clear the stored session in App. The host comes from the
 * urlProd string resource of the App singleton, so App.getInstance() must be set before any URL
 * helper runs. getDefaultHeaders and getDefaultParams supply a shared header map and an empty JSON
 * body.
 */
package fr.welmevio.connectedpool.com.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.LocaleList;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use the constants and factories directly without creating
 * an instance.
 */
public class WebConstants {

    /**
     * The URL helpers below read the host from the urlProd resource and do not consult this label.
     */
    public static final String server = "Production";
    /**
     * Socket timeout in milliseconds handed to DefaultRetryPolicy: 30000 ms, that is 30 seconds
     * per attempt.
     */
    private static final int CUSTOM_TIMEOUT = 30000;
    /**
     * With zero retries and a backoff multiplier of 1.0, Volley makes a single attempt and reports
     * a timeout after 30 seconds instead of resending the request.
     */
    private static final int CUSTOM_RETRY_NB = 0;
    /**
     * Request tags. Only moduleRequestsTag is attached in this class, in createModuleWebRequest,
     * which lets a Volley queue cancel all requests carrying that tag as a group.
     */
    public static final String moduleRequestsTag = "module";
    public static final String deviceRequestsTag = "devicesRequests";
    public static final String defaultTag = "default";

    /**
     * Request type codes used as switch keys in getUrl and getMethod. The values are not in
     * declaration order and some numbers are skipped, but each must stay distinct, since Java
     * rejects duplicate case labels. Adding a type means adding a case to both switches; otherwise
     * it falls through to the bare base URL in getUrl and to GET in getMethod.
     */
    public static final int typeGetToken = 1;
    public static final int typeCreateProfessional = 2;
    public static final int typeCreateCustomer = 3;
    public static final int typeSendAzureADToken = 4;
    public static final int typeRequestNewPassword = 23;
    public static final int typeGetUser = 6;
    public static final int typeUpdateUser = 20;
    public static final int typeUpdateModule = 22;
    public static final int typeGetUserWithHisCustomers = 7;
    public static final int typeGetUserWithHisPrograms = 8;
    public static final int typeGetUserWithHisModules = 9;
    public static final int typeAddModuleToUser = 10;
    public static final int typeRemoveModuleFromUser = 18;
    public static final int typeRemoveModulesFromUser = 32;
    public static final int typeAddModuleGroupToUser = 11;
    public static final int typeAddBackupToModule = 25;
    public static final int typeRemoveModuleBackup = 26;
    public static final int typeUpdatePrograms = 27;
    public static final int typeCreateProgram = 12;
    public static final int typeUpdateProgram = 19;
    public static final int typeGetProgram = 13;
    public static final int typeRemoveProgram = 21;
    public static final int typeGetPrograms = 14;
    public static final int typeSendRegistrationID = 15;
    public static final int typeRemoveRegistrationID = 16;
    public static final int typeResetSensorData = 34;
    public static final int typeGetModuleWithHisPrograms = 17;
    public static final int typeGetModuleWithHisUsers = 28;
    public static final int typeGetModuleBackups = 24;
    public static final int typeGetAllBanishedSerialNumbers = 29;
    public static final int typeReportModuleDatasSent = 30;
    public static final int typeReportProgramsDatasSent = 31;
    public static final int typeGetSensorsConfigurationPresets = 42;
    public static final int typeGetComputedChartData = 33;
    public static final int typeUpdateInput = 35;
    public static final int typeGetModuleInputs = 36;
    public static final int typeGetDocument = 37;
    public static final int typeSetManualCommandToSend = 38;
    public static final int typeSetStatusCommandToSend = 39;
    public static final int typeGetModuleInventory = 40;
    public static final int typeSendSMS = 41;
    public static final int typeGetInputComputedValue = 43;
    public static final int typePrivacyPolicy = 44;
    public static final int typeGetModuleLocationHistory = 45;
    public static final int typeAccessRequest = 46;
    public static final int typeGetModuleAlerts = 47;
    public static final int typeAcknowledgeAlerts = 48;
    public static final int typeGetData = 49;
    public static final int typeGetComputedInputDataBetweenDatesAsCsv = 50;
    public static final int typeGetUserWithHisPools = 51;
    public static final int typeUpdatePool = 52;
    public static final int typeAddPoolToUser = 53;
    public static final int typeGetWaterairCustomer = 54;
    public static final int typeGetPoolStatus = 55;
    public static final int typeExecuteNextWaterChemistryCorrectionProtocolStep = 56;
    public static final int typePreventWaterChemistryCorrectionProtocolTriggering = 57;
    public static final int typeResetWaterState = 58;
    public static final int typeRestartWaterChemistryCorrectionProtocolTriggering = 59;
    public static final int typeCancelCurrentWaterChemistryCorrectionProtocol = 60;
    public static final int typeAddModuleToPool = 61;
    public static final int typeReportInputCalibrationDone = 62;
    public static final int typeSetModuleWinteringState = 63;
    public static final int typeGetTemperatureSchedulesPresets = 64;
    public static final int typeRemoveModuleFromPool = 65;
    public static final int typeGetUserGardens = 66;
    public static final int typeUpdateGarden = 67;
    public static final int typeAddGardenToUser = 68;
    public static final int typeAddPoolToGarden = 69;
    public static final int typeAddModuleToGarden = 70;
    public static final int typeGetGardenStatus = 71;
    public static final int typeRemoveModuleFromGarden = 72;
    public static final int typeGetComputedOutputActivationHistory = 73;
    public static final int typeGetVariableSpeedPumpPresets = 74;
    public static final int typeGetUserPools = 75;
    public static final int typeReportManualCommandSent = 76;
    public static final int typeReportPHCanReplacement = 77;
    public static final int typeRestartAutomaticPHRegulation = 78;
    public static final int typeGetSupportUrl = 79;
    public static final int typeRemovePool = 80;

    /**
     * These two codes get no path in getUrl, so they yield the bare base URL; getMethod maps the
     * Post code to POST and the Get code to GET.
     */
    public static final int typeProductCommunicationPost = 101;
    public static final int typeProductCommunicationGet = 100;


    private static final String adresseGetToken = "/oauth2/token";
    private static final String adresseCreateProfessional = "/api/createProfessional";
    private static final String adresseCreateCustomer = "/api/createCustomer";
    private static final String adresseSendAzureADToken = "/oauth2/tokenFromAzureADB2CIdToken";
    private static final String adresseRequestNewPassword = "/api/requestNewPassword";
    private static final String adresseGetUser = "/api/getUser";
    private static final String adresseUpdateUser = "/api/updateUser";
    private static final String adresseUpdateModule = "/api/updateModule";
    private static final String adressePrivacyPolicy = "/privacy-policy";
    private static final String adresseGetUserWithHisCustomers = "/api/getUserWithHisCustomers";
    private static final String adresseGetUserWithHisPrograms = "/api/getUserWithHisPrograms";
    private static final String adresseGetUserWithHisModules = "/api/getUserWithHisModules";
    private static final String adresseAddModuleToUser = "/api/addModuleToUser";
    private static final String adresseRemoveModulesFromUser = "/api/removeModulesFromUser";
    private static final String adresseAddModuleGroupToUser = "/api/addModuleGroupToUser";
    private static final String adresseAddBackupToModule = "/api/addBackupToModule";
    private static final String adresseRemoveModuleBackup = "/api/removeModuleBackup";
    private static final String adresseUpdatePrograms = "/api/updatePrograms";
    private static final String adresseCreateProgram = "/api/createProgram";
    private static final String adresseUpdateProgram = "/api/updateProgram";
    private static final String adresseGetProgram = "/api/getProgram";
    private static final String adresseRemoveProgram = "/api/removeProgram";
    private static final String adresseGetPrograms = "/api/getPrograms";
    private static final String adresseSendRegistrationID = "/api/addGcmTokenToUser";
    private static final String adresseRemoveRegistrationID = "/api/removeGcmToken";
    private static final String adresseGetModuleWithHisPrograms = "/api/getModuleWithHisPrograms";
    private static final String adresseResetSensorData = "/api/resetSensorData";
    private static final String adresseGetComputedChartData = "/api/getComputedChartData";
    private static final String adresseGetModuleWithHisUsers = "/api/getModuleWithHisUsers";
    private static final String adresseGetModulBackups = "/api/getModuleBackups";
    private static final String adresseRemoveModuleFromUser = "/api/removeModuleFromUser";
    private static final String adresseRemoveModuleFromPool = "/api/removeModuleFromPool";
    private static final String adresseGetAllBanishedSerialNumbers = "/api/getAllBanishedSerialNumbers";
    private static final String adresseReportModuleDatasSent = "/api/reportModuleDatasSent";
    private static final String adresseReportProgramsDatasSent = "/api/reportProgramsDatasSent";
    private static final String adresseGetSensorsConfigurationPresets = "/api/getSensorsConfigurationPresets";
    private static final String adresseUpdateInput = "/api/updateInput";
    private static final String adresseGetModuleInputs = "/api/getModuleInputs";
    private static final String adresseSetManualCommandToSend = "/api/setManualCommandToSend";
    private static final String adresseReportManualCommandSent = "/api/reportManualCommandSent";
    private static final String adresseSetStatusCommandToSend = "/api/setStatusCommandToSend";
    private static final String adresseGetModuleInventory = "/api/getModuleInventory";
    private static final String adresseSendSMS = "/api/sendSMS";
    private static final String adresseAccessRequest = "/api/accessRequest";
    private static final String adresseGetDocument = "/api/getDocument";
    private static final String adresseGetInputComputedValue = "/api/getInputComputedValue";
    private static final String adresseGetModuleLocationHistory = "/api/getModuleLocationHistory";
    private static final String adresseGetData = "/api/getData";
    private static final String adresseGetModuleAlerts = "/api/getModuleAlerts";
    private static final String adresseGetUserWithHisPools = "/api/getUserWithHisPools";
    private static final String adresseUpdatePool = "/api/updatePool";
    private static final String adresseAddPoolToUser = "/api/addPoolToUser";
    private static final String adresseAcknowledgeAlerts = "/api/acknowledgeAlerts";
    private static final String adresseGetComputedInputDataBetweenDatesAsCsv = "/api/getComputedInputDataBetweenDatesAsCsv";
    private static final String adresseGetWaterairCustomer = "/api/getWaterairCustomer";
    private static final String adresseGetPoolStatus = "/api/getPoolStatus";
    private static final String adresseExecuteNextWaterChemistryCorrectionProtocolStep = "/api/executeNextWaterChemistryCorrectionProtocolStep";
    private static final String adressePreventWaterChemistryCorrectionProtocolTriggering = "/api/preventWaterChemistryCorrectionProtocolTriggering";
    private static final String adresseResetWaterState = "/api/resetWaterState";
    private static final String adresseRestartWaterChemistryCorrectionProtocolTriggering = "/api/restartWaterChemistryCorrectionProtocolTriggering";
    private static final String adresseCancelCurrentWaterChemistryCorrectionProtocol = "/api/cancelCurrentWaterChemistryCorrectionProtocol";
    private static final String adresseAddModuleToPool = "/api/addModuleToPool";
    private static final String adresseReportInputCalibrationDone = "/api/reportInputCalibrationDone";
    private static final String adresseSetModuleWinteringState = "/api/setModuleWinteringState";
    private static final String adresseGetTemperatureSchedulesPresets = "/api/getTemperatureSchedulesPresets";
    private static final String adresseGetUserGardens = "/api/getUserGardens";
    private static final String adresseGetUserPools = "/api/getUserPools";
    private static final String adresseUpdateGarden = "/api/updateGarden";
    private static final String adresseAddGardenToUser = "/api/addGardenToUser";
    private static final String adresseAddPoolToGarden = "/api/addPoolToGarden";
    private static final String adresseAddModuleToGarden = "/api/addModuleToGarden";
    private static final String adresseGetGardenStatus = "/api/getGardenStatus";
    private static final String adresseRemoveModuleFromGarden = "/api/removeModuleFromGarden";
    private static final String adresseGetComputedOutputActivationHistory = "/api/getComputedOutputActivationHistory";
    private static final String adresseGetVariableSpeedPumpPresets = "/api/getVariableSpeedPumpPresets";
    private static final String adresseReportPHCanReplacement = "/api/reportPHCanReplacement";
    private static final String adresseRestartAutomaticPHRegulation = "/api/restartAutomaticPHRegulation";
    private static final String adresseGetSupportURL = "/api/GetSupportUrl";
    private static final String addressRemovePool = "/api/removePool";

    public static String getUrl(int type) {
        // Requires App.getInstance() to return a live instance, since the resources are read from
        // it with no null check in this method.
        String url = "https://" + App.getInstance().getResources().getString(R.string.urlProd);
        switch (type) {
            case typeGetToken:
                url += adresseGetToken;
                break;
            case typeCreateProfessional:
                url += adresseCreateProfessional;
                break;
            case typeCreateCustomer:
                url += adresseCreateCustomer;
                break;
            case typeSendAzureADToken:
                url += adresseSendAzureADToken;
                break;
            case typeRequestNewPassword:
                url += adresseRequestNewPassword;
                break;
            case typeGetUser:
                url += adresseGetUser;
                break;
            case typeUpdateUser:
                url += adresseUpdateUser;
                break;
            case typeUpdateModule:
                url += adresseUpdateModule;
                break;
            case typePrivacyPolicy:
                url += adressePrivacyPolicy;
                // When the application's package name contains a fixed substring, the host from
                // resources is discarded and the policy page is taken from a fixed site under the
                // same /privacy-policy path; other builds keep the urlProd host.
                if (App.getInstance().getPackageName().contains("krain.krain")) {
                    url = "https://www.brand.example" + adressePrivacyPolicy;
                }
                break;
            case typeGetUserWithHisCustomers:
                url += adresseGetUserWithHisCustomers;
                break;
            case typeGetUserWithHisPrograms:
                url += adresseGetUserWithHisPrograms;
                break;
            case typeGetUserWithHisModules:
                url += adresseGetUserWithHisModules;
                break;
            case typeAddModuleToUser:
                url += adresseAddModuleToUser;
                break;
            case typeAddModuleGroupToUser:
                url += adresseAddModuleGroupToUser;
                break;
            case typeAddBackupToModule:
                url += adresseAddBackupToModule;
                break;
            case typeRemoveModuleBackup:
                url += adresseRemoveModuleBackup;
                break;
            case typeUpdatePrograms:
                url += adresseUpdatePrograms;
                break;
            case typeCreateProgram:
                url += adresseCreateProgram;
                break;
            case typeUpdateProgram:
                url += adresseUpdateProgram;
                break;
            case typeGetProgram:
                url += adresseGetProgram;
                break;
            case typeRemoveProgram:
                url += adresseRemoveProgram;
                break;
            case typeGetPrograms:
                url += adresseGetPrograms;
                break;
            case typeSendRegistrationID:
                url += adresseSendRegistrationID;
                break;
            case typeRemoveRegistrationID:
                url += adresseRemoveRegistrationID;
                break;
            case typeResetSensorData:
                url += adresseResetSensorData;
                break;
            case typeGetComputedChartData:
                url += adresseGetComputedChartData;
                break;
            case typeGetModuleWithHisPrograms:
                url += adresseGetModuleWithHisPrograms;
                break;
            case typeGetModuleWithHisUsers:
                url += adresseGetModuleWithHisUsers;
                break;
            case typeGetModuleBackups:
                url += adresseGetModulBackups;
                break;
            case typeRemoveModuleFromUser:
                url += adresseRemoveModuleFromUser;
                break;
            case typeRemoveModulesFromUser:
                url += adresseRemoveModulesFromUser;
                break;
            case typeRemoveModuleFromPool:
                url += adresseRemoveModuleFromPool;
                break;
            case typeGetAllBanishedSerialNumbers:
                url += adresseGetAllBanishedSerialNumbers;
                break;
            case typeReportModuleDatasSent:
                url += adresseReportModuleDatasSent;
                break;
            case typeReportProgramsDatasSent:
                url += adresseReportProgramsDatasSent;
                break;
            case typeGetSensorsConfigurationPresets:
                url += adresseGetSensorsConfigurationPresets;
                break;
            case typeUpdateInput:
                url += adresseUpdateInput;
                break;
            case typeGetModuleInputs:
                url += adresseGetModuleInputs;
                break;
            case typeSetManualCommandToSend:
                url += adresseSetManualCommandToSend;
                break;
            case typeReportManualCommandSent:
                url += adresseReportManualCommandSent;
                break;
            case typeSetStatusCommandToSend:
                url += adresseSetStatusCommandToSend;
                break;
            case typeGetModuleInventory:
                url += adresseGetModuleInventory;
                break;
            case typeSendSMS:
                url += adresseSendSMS;
                break;
            case typeAccessRequest:
                url += adresseAccessRequest;
                break;
            case typeGetDocument:
                url += adresseGetDocument;
                break;
            case typeGetInputComputedValue:
                url += adresseGetInputComputedValue;
                break;
            case typeGetModuleLocationHistory:
                url += adresseGetModuleLocationHistory;
                break;
            case typeGetData:
                url += adresseGetData;
                break;
            case typeGetModuleAlerts:
                url += adresseGetModuleAlerts;
                break;
            case typeUpdatePool:
                url += adresseUpdatePool;
                break;
            case typeAddPoolToUser:
                url += adresseAddPoolToUser;
                break;
            case typeGetUserWithHisPools:
                url += adresseGetUserWithHisPools;
                break;
            case typeAcknowledgeAlerts:
                url += adresseAcknowledgeAlerts;
                break;
            case typeGetComputedInputDataBetweenDatesAsCsv:
                url += adresseGetComputedInputDataBetweenDatesAsCsv;
                break;
            case typeGetWaterairCustomer:
                url += adresseGetWaterairCustomer;
                break;
            case typeGetPoolStatus:
                url += adresseGetPoolStatus;
                break;
            case typeExecuteNextWaterChemistryCorrectionProtocolStep:
                url += adresseExecuteNextWaterChemistryCorrectionProtocolStep;
                break;
            case typePreventWaterChemistryCorrectionProtocolTriggering:
                url += adressePreventWaterChemistryCorrectionProtocolTriggering;
                break;
            case typeResetWaterState:
                url += adresseResetWaterState;
                break;
            case typeRestartWaterChemistryCorrectionProtocolTriggering:
                url += adresseRestartWaterChemistryCorrectionProtocolTriggering;
                break;
            case typeCancelCurrentWaterChemistryCorrectionProtocol:
                url += adresseCancelCurrentWaterChemistryCorrectionProtocol;
                break;
            case typeAddModuleToPool:
                url += adresseAddModuleToPool;
                break;
            case typeReportInputCalibrationDone:
                url += adresseReportInputCalibrationDone;
                break;
            case typeSetModuleWinteringState:
                url += adresseSetModuleWinteringState;
                break;
            case typeGetTemperatureSchedulesPresets:
                url += adresseGetTemperatureSchedulesPresets;
                break;
            case typeGetUserGardens:
                url += adresseGetUserGardens;
                break;
            case typeUpdateGarden:
                url += adresseUpdateGarden;
                break;
            case typeAddGardenToUser:
                url += adresseAddGardenToUser;
                break;
            case typeAddPoolToGarden:
                url += adresseAddPoolToGarden;
                break;
            case typeAddModuleToGarden:
                url += adresseAddModuleToGarden;
                break;
            case typeGetGardenStatus:
                url += adresseGetGardenStatus;
                break;
            case typeRemoveModuleFromGarden:
                url += adresseRemoveModuleFromGarden;
                break;
            case typeGetComputedOutputActivationHistory:
                url += adresseGetComputedOutputActivationHistory;
                break;
            case typeGetVariableSpeedPumpPresets:
                url += adresseGetVariableSpeedPumpPresets;
                break;
            case typeGetUserPools:
                url += adresseGetUserPools;
                break;
            case typeReportPHCanReplacement:
                url += adresseReportPHCanReplacement;
                break;
            case typeRestartAutomaticPHRegulation:
                url += adresseRestartAutomaticPHRegulation;
                break;
            case typeGetSupportUrl:
                url += adresseGetSupportURL;
                break;
            case typeRemovePool:
                url += addressRemovePool;
                break;

                // product communication
            case typeProductCommunicationGet:
            // Both product communication codes break without appending, leaving the URL exactly as
            // built before the switch.
            case typeProductCommunicationPost:
                break;
        }
        return url;
    }

    /**
     * Builds a fresh header map on each call with cache directives, a User-agent and, when the
     * device reports locales, an Accept-Language list. It is package-private, so only classes in
     * this package can ask for it.
     */
    static Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        // no-cache makes caches revalidate with the server before reusing a stored response, and
        // no-transform asks intermediaries not to alter the body.
        headers.put("Cache-Control", "no-cache, no-transform");

        // The platform's HTTP agent string is the fallback User-agent, used alone when
        // App.getInstance() returns null or the package lookup fails.
        String deviceUa = System.getProperty("http.agent");

        // Both the version lookup and the user_agent resource need the App instance, so the whole
        // prefix is skipped when it is absent.
        if (App.getInstance() != null) {
            try {
                // Flag 0 asks for no extra package details; only versionName is read. A
                // NameNotFoundException is caught below and leaves deviceUa as the system agent.
                String versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
                // keep only the part of versionName before the first '-'
                if (versionName.contains("-")) {
                    // For a versionName of 2.4.1-debug, indexOf finds the dash at index 5 and
                    // substring(0, 5) keeps 2.4.1; a name without a dash is used whole.
                    versionName = versionName.substring(0, versionName.indexOf("-"));
                }
                // The value reads: the user_agent resource, a slash, the trimmed version, a space,
                // then the system agent. If the system property is null, Java string concatenation
                // appends the word null.
                deviceUa = App.getInstance().getString(R.string.user_agent) + "/" + versionName + " " + deviceUa;
            } catch (PackageManager.NameNotFoundException e) {
                //NOP
            }
        }

        // HTTP header names are case-insensitive, so this entry is received by servers as the
        // standard User-Agent header.
        headers.put("User-agent", deviceUa);

        // Copies the default LocaleList, which is ordered by the user's language preference, into
        // a plain list that the loop below indexes.
        List<Locale> locales = new ArrayList<>();
        LocaleList localeList = LocaleList.getDefault();
        for(int i = 0; i < localeList.size(); i++) {
            locales.add(localeList.get(i));
        }

        // With an empty locale list no Accept-Language header is added at all, rather than an
        // empty one.
        if (locales.size() > 0) {
            String acceptLang = "";
            float lastLangQ = 1f;
            // At most ten locales are emitted because the weight drops by 0.1 per position;
            // stopping at index 9 keeps the last weight at 0.1 and never reaches 0, which in HTTP
            // would mark a language as not acceptable.
            for (int i = 0; i < locales.size() && i < 10; i++) {
                if (i != 0) {
                    acceptLang += ", ";
                }

                // Each entry is the locale's BCP 47 tag followed by ";q=" and its weight, with
                // entries separated by a comma and a space.
                acceptLang += toBcp47Language(locales.get(i));
                acceptLang += ";q=";
                // Each weight is 1 minus 0.1 per position. With the device locales en-US, fr-FR
                // and de this builds "en-US;q=1, fr-FR;q=0.9, de;q=0.8". The weight is computed as
                // a whole number of tenths divided by 10, so String.valueOf prints short forms such
                // as "0.9".
                lastLangQ = (10 - i) / 10f;
                // Only position 0 gives a whole weight, 1.0, which is printed as 1 rather than
                // 1.0; every later position takes the else branch.
                if (lastLangQ == (int) lastLangQ) {
                    acceptLang += String.valueOf((int) lastLangQ);
                } else {
                    acceptLang += String.valueOf(lastLangQ);
                }
            }
            headers.put("Accept-Language", acceptLang);
        }

        return headers;
    }

    /**
     * Returns the locale's BCP 47 tag with hyphens, such as fr-FR for the French France locale,
     * rather than the underscore form fr_FR that Locale.toString produces.
     */
    public static String toBcp47Language(Locale locale) {
        return locale.toLanguageTag();
    }

    /**
     * Returns a new empty JSON object on every call, so callers can add fields without sharing
     * state between requests.
     */
    static JSONObject getDefaultParams() {
        return new JSONObject();
    }

    /**
     * Returns true only when the body carries an err object whose code is
     * deprecated_application_version; it then posts a UserEvent with that code on the default
     * EventBus, and the wrapping listener drops the response. A body without err, or an err
     * without code, reads as the empty string and passes through.
     */
    private static boolean checkErrorCode(JSONObject response) {
        JSONObject error = response.optJSONObject("err");
        String code = "";
        if (error != null) {
            code = error.optString("code", "");
        }
        // Only this one code is acted on; any other err code returns false, so the caller's
        // listener still receives the body with its err object included.
        if (code.equals("deprecated_application_version")) {
            EventBus.getDefault().post(new UserEvent("deprecated_application_version"));
            return true;
        }

        return false;
    }

    /**
     * Acts only on AuthFailureError. With a stored user (non-empty user JSON) it clears the user
     * JSON and user token, posts a session_expired UserEvent and returns true, so the caller's
     * error listener is skipped. With no user but a non-empty app token, it only clears the app
     * token and returns false. Every other error type returns false untouched.
     */
    private static boolean checkErrorCode(VolleyError error) {
        if (error instanceof AuthFailureError) {
            // A non-empty user JSON is taken as a signed-in user. Clearing it and the user token
            // before posting the event means handlers of session_expired already see an App with
            // no session.
            if (App.getInstance().getUserJSON().length() != 0) {
                App.getInstance().setUserJSON(new JSONObject());
                App.getInstance().setUserToken("");
                EventBus.getDefault().post(new UserEvent("session_expired"));
                return true;
            } else if (!App.getInstance().getAppToken().isEmpty()) {
                // Clearing the app token here does not withhold the error, so the caller's error
                // listener still runs for this failure.
                App.getInstance().setAppToken("");
            }
        }

        return false;
    }

    private final static String adresseAvatar = "/user/avatar/";
    /**
     * Joins the scheme, the host, the /user/avatar/ path and the picture name. The picture is
     * appended as given, without URL encoding, so a name of a.png gives a URL ending in
     * /user/avatar/a.png.
     */
    public static String getAvatarUrl(Context context, String picture) {
        String url = "https://" + App.getInstance().getResources().getString(R.string.urlProd);
        url += adresseAvatar;
        url += picture;
        return url;
    }

    public static String getBaseUrl(Context context) {
        return "https://" + App.getInstance().getResources().getString(R.string.urlProd);
    }

    public static String getDomain(Context context) {
        String domain = "";
        domain += App.getInstance().getResources().getString(R.string.urlProd);
        return domain;
    }

    /**
     * Builds a request for an explicit URL and tags it with moduleRequestsTag. The int is given to
     * WebRequest in the position where createWebRequest(int, listener, errorListener) passes
     * getMethod(type), so callers supply a Request.Method value here rather than a type code.
     * Unlike the other factories it adds no Accept version header.
     */
    public static WebRequest createModuleWebRequest(int type, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The caller's listener runs only when checkErrorCode finds no deprecated-version error;
        // otherwise the response is consumed here.
        Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!checkErrorCode(response)) {
                    listener.onResponse(response);
                }
            }
        };
        // An expired user session is consumed here; any other error, including an AuthFailureError
        // with no stored user, reaches the caller.
        Response.ErrorListener myErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!checkErrorCode(error)) {
                    errorListener.onErrorResponse(error);
                }
            }
        };
        // The type argument is passed on unchanged as the first constructor argument; no getMethod
        // lookup happens in this factory.
        WebRequest webRequest = new WebRequest(type, url, (myListener), (myErrorListener));
        // Same single-attempt, 30-second policy used by every factory in this class.
        webRequest.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1.0f));
        webRequest.setTag(moduleRequestsTag);
        return webRequest;
    }

    /**
     * Main factory: derives the verb from getMethod and the URL from getUrl using the same type
     * code. It wraps listeners like the other factories, and since the wrappers call listener and
     * errorListener without null checks, both must be non-null. It sends Accept: version=2.7,
     * while the explicit-URL overloads send version=2.6.
     */
    public static WebRequest createWebRequest(int type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!checkErrorCode(response)) {
                    listener.onResponse(response);
                }
            }
        };
        Response.ErrorListener myErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!checkErrorCode(error)) {
                    errorListener.onErrorResponse(error);
                }
            }
        };
        // Because both switches are read with the same code, a code known to only one of them
        // pairs its path with the GET fallback, or its verb with the bare base URL.
        WebRequest webRequest = new WebRequest(getMethod(type), getUrl(type), (myListener), (myErrorListener));
        webRequest.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1.0f));

        // The Accept header here carries an API version string rather than a media type.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "version=2.7");
        webRequest.addHeaders(headers);
        return webRequest;
    }

    /**
     * Overload for a caller-built URL. As in createModuleWebRequest, the int goes into the
     * constructor position that receives the verb in the overload above, so pass a Request.Method
     * value. It adds Accept: version=2.6 and sets no tag.
     */
    public static WebRequest createWebRequest(int type, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!checkErrorCode(response)) {
                    listener.onResponse(response);
                }
            }
        };
        Response.ErrorListener myErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!checkErrorCode(error)) {
                    errorListener.onErrorResponse(error);
                }
            }
        };
        WebRequest webRequest = new WebRequest(type, url, (myListener), (myErrorListener));
        webRequest.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1.0f));

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "version=2.6");
        webRequest.addHeaders(headers);
        return webRequest;
    }

    /**
     * Same listener wrapping, retry policy and version=2.6 Accept header as the explicit-URL
     * createWebRequest, but builds a MultipartRequest; the int is passed on as the constructor's
     * first argument, as in the other explicit-URL factories.
     */
    public static MultipartRequest createMultiPartRequest(int type, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> myListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!checkErrorCode(response)) {
                    listener.onResponse(response);
                }
            }
        };
        Response.ErrorListener myErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!checkErrorCode(error)) {
                    errorListener.onErrorResponse(error);
                }
            }
        };
        MultipartRequest request = new MultipartRequest(type, url, (myListener), (myErrorListener));
        request.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, 1.0f));

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "version=2.6");
        request.addHeaders(headers);
        return request;
    }

    /**
     * Chooses the HTTP verb for a type code. The verb does not follow the code names: typeGetUser,
     * typeGetPoolStatus, typeGetGardenStatus and typeGetUserGardens go by POST, and
     * typeRemoveModuleFromPool and typeRemoveModuleFromGarden also use POST rather than DELETE.
     */
    static int getMethod(int type) {
        switch (type) {
            case typeGetToken:
            case typeCreateProfessional:
            case typeCreateCustomer:
            case typeSendAzureADToken:
            case typeSendRegistrationID:
            case typeResetSensorData:
            case typeSetManualCommandToSend:
            case typeSetStatusCommandToSend:
            case typeGetUser:
            case typeCreateProgram:
            case typeReportModuleDatasSent:
            case typeReportProgramsDatasSent:
            case typeSendSMS:
            case typeAccessRequest:
            case typeAcknowledgeAlerts:
            case typeAddBackupToModule:
            case typeGetWaterairCustomer:
            case typeGetPoolStatus:
            case typeExecuteNextWaterChemistryCorrectionProtocolStep:
            case typePreventWaterChemistryCorrectionProtocolTriggering:
            case typeResetWaterState:
            case typeRestartWaterChemistryCorrectionProtocolTriggering:
            case typeCancelCurrentWaterChemistryCorrectionProtocol:
            case typeAddModuleToPool:
            case typeReportInputCalibrationDone:
            case typeSetModuleWinteringState:
            case typeAddPoolToUser:
            case typeRemoveModuleFromPool:
            case typeGetUserGardens:
            case typeAddGardenToUser:
            case typeAddPoolToGarden:
            case typeAddModuleToGarden:
            case typeGetGardenStatus:
            case typeRemoveModuleFromGarden:
            case typeRequestNewPassword:
            case typeReportManualCommandSent:
            case typeReportPHCanReplacement:
            case typeRestartAutomaticPHRegulation:
            case typeAddModuleToUser:
            case typeAddModuleGroupToUser:
            case typeProductCommunicationPost: {
                return Request.Method.POST;
            }
            // PUT goes only to these seven update types, for user, module, pool, input, program
            // set, program and garden.
            case typeUpdateUser:
            case typeUpdateModule:
            case typeUpdatePool:
            case typeUpdateInput:
            case typeUpdatePrograms:
            case typeUpdateProgram:
            case typeUpdateGarden: {
                return Request.Method.PUT;
            }
            // These explicit GET cases return the same value as the fallback on the last line, so
            // removing one of them would not change its verb.
            case typeGetProgram:
            case typeGetPrograms:
            case typeGetUserWithHisCustomers:
            case typeGetUserWithHisPrograms:
            case typeGetUserWithHisModules:
            case typeGetUserWithHisPools:
            case typeGetModuleWithHisPrograms:
            case typeGetModuleWithHisUsers:
            case typeGetModuleBackups:
            case typeGetAllBanishedSerialNumbers:
            case typeGetSensorsConfigurationPresets:
            case typeGetComputedChartData:
            case typeGetModuleInputs:
            case typeGetModuleInventory:
            case typeGetData:
            case typeGetModuleAlerts:
            case typeGetDocument:
            case typeGetInputComputedValue:
            case typeGetComputedInputDataBetweenDatesAsCsv:
            case typeGetTemperatureSchedulesPresets:
            case typeGetUserPools:
            case typeGetModuleLocationHistory:
            case typeGetComputedOutputActivationHistory:
            case typeGetVariableSpeedPumpPresets:
            case typeProductCommunicationGet: {
                return Request.Method.GET;
            }
            // DELETE goes only to these six removal types; the pool and garden module removals sit
            // in the POST group above.
            case typeRemoveRegistrationID:
            case typeRemoveProgram:
            case typeRemoveModuleBackup:
            case typeRemoveModuleFromUser:
            case typeRemoveModulesFromUser:
            case typeRemovePool: {
               return Request.Method.DELETE;
            }
        }
        // Fallback for codes with no case, such as typePrivacyPolicy, typeGetSupportUrl and any
        // unknown value, which are therefore requested with GET.
        return Request.Method.GET;
    }


}
