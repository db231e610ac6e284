/*
 * Gathers, in one holder class with no methods, the fixed strings and numbers used by the HTTP
 * communication code: HTTP method names, file-name parts for binaries, the keys of two generations
 * of JSON messages, DNS-SD service types and TXT record names, socket and port numbers, and a pair
 * of HTML tags. Every member is public and static, so other code reads them through the class name
 * without creating an instance. All but four are final compile-time constants; the four file
 * identifiers are the only mutable fields and so the only shared state. Several keys hold the same
 * string, so lookups made through different constant names can reach the same JSON entry.
 */
package fr.welmevio.connectedpool.com.http;

/**
 * The class has only the implicit public no-argument constructor, so an instance can be created
 * but carries no state of its own.
 */
public class CtesHTTPWF
{
	/**
	 * The text does not match this class's name, so anything labelled with TAG shows
	 * "FirmwareUpdateActivity" rather than CtesHTTPWF.
	 */
	public static final String TAG = "FirmwareUpdateActivity";
	public static final String EXTRA_NAME_EXIT = "com.gs.adk.provisioning.Exit";

	/**
	 * HTTP method tokens are case-sensitive, so these upper-case spellings are the form a request
	 * line expects.
	 */
	public static final String REST_METHOD_GET = "GET";
	public static final String REST_METHOD_POST = "POST";
	public static final String UPDATE_TYPE = "UpdateType";
	/**
	 * APP_BINARIES_EXTENSION, WLAN_BINARY_EXTENSION and WEB_IMAGE_EXTENSION all equal ".bin", so a
	 * file ending alone cannot tell the three kinds apart; only the name parts below differ.
	 */
	public static final String APP_BINARIES_EXTENSION = ".bin";

	/**
	 * The path has no trailing slash, so joining needs one: SD_CARD_PATH + "/" + FILE_APP1 +
	 * APP_BINARIES_EXTENSION gives "/sdcard/app1.bin".
	 */
	public static final String SD_CARD_PATH = "/sdcard";
	public static final String FILE_APP1 = "app1";
	public static final String FILE_APP2 = "app2";
	public static final String FILE_WLAN = "wlan";
	/**
	 * FILE_WLAN_WFW and FILE_WLAN_WFW_LOWER differ only in letter case, so String.equals matches
	 * one spelling and not the other, while equalsIgnoreCase matches both.
	 */
	public static final String FILE_WLAN_WFW = "WFW";
	public static final String FILE_WLAN_WFW_LOWER = "wfw";
	public static final String FILE_WEBIMAGE = "webImage";
	public static final String WLAN_BINARY_EXTENSION = ".bin";
	public static final String WEB_IMAGE_EXTENSION = ".bin";
	/**
	 * These four identifiers, "1" to "4", are not final, so they are not compile-time constants:
	 * any code can reassign them at run time, every later reader sees the new value, and they
	 * cannot serve as case labels in a switch over strings.
	 */
	public static String APP1FILE_IDENTIFIER = "1";
	public static String APP2FILE_IDENTIFIER = "2";
	public static String WLANFILE_IDENTIFIER = "3";
	public static String WEBPACKAGE_IDENTIFIER = "4";

	// Update types
	public static final int REQUEST_CODE_APP_BINARIES = 1;
	/**
	 * With REQUEST_CODE_APP_BINARIES the request codes run 1, 2 and 3 and are distinct, so one int
	 * picks a single update type; they are ints, separate from the string identifiers above.
	 */
	public static final int REQUEST_CODE_WLAN_BINARY = 2;
	public static final int REQUEST_CODE_WEB_BINARY = 3;
	
	/**
	 * JSON keys are matched exactly, so a key read or written with one of these must match the
	 * message text character for character, including case.
	 */
	public static final String JSON_LIGNE_NUM  = "n";
	public static final String JSON_LIGNE_NOM   = "name";
	public static final String JSON_LIGNE_ORIGINE   = "origin";
	public static final String JSON_CANAL = "canal";
	public static final String JSON_MID   = "mid";
	public static final String JSON_MTYPE  = "mtype";
	public static final String JSON_PWD   = "pwd";
	public static final String JSON_ERREUR = "error";
	public static final String JSON_OUT = "out";
	public static final String JSON_BATTERY = "battery";
	public static final String JSON_ALARME_PILE = "batteryalarm";
	public static final String JSON_ALARME_HEURE = "houralarm";
	public static final String JSON_HARD  = "hard";
	public static final String JSON_SSID  = "ssid";
	public static final String JSON_MACADDR  = "macaddr";
	public static final String JSON_MSN   = "msn";
	public static final String JSON_VSOFT  = "vsoft";
	public static final String JSON_RSSI = "rssi";
	public static final String JSON_ACTION   = "action";
	public static final String JSON_CDATE  = "cdate";
	public static final String JSON_DEFAULT   = "default";
	public static final String JSON_RAINDELAY   = "raindelay";
	public static final String JSON_MODE   = "mode";
	public static final String JSON_STATE  = "state";
	public static final String JSON_SENSOR   = "sensor";
	public static final String JSON_TIME   = "time";
	/**
	 * JSON_NAME and JSON_LIGNE_NOM both hold "name", so they address the same entry in any one
	 * JSON object.
	 */
	public static final String JSON_NAME   = "name";
	public static final String JSON_STATION_N  = "s";
	public static final String JSON_STATION_PROGRAM = "p";
	/**
	 * JSON_STATION_NOM and JSON_LIGNE_NUM both hold "n", and JSON_STATION_TIME is "t" while
	 * JSON_TIME is "time", so the station constants use single-letter keys.
	 */
	public static final String JSON_STATION_NOM  = "n";
	public static final String JSON_STATION_TIME  = "t";
	public static final String JSON_PGM_ID = "id";
	public static final String JSON_PGM_ST   = "st";
	public static final String JSON_PGM_DAYS   = "days";
	public static final String JSON_PGM_SYNCHRO   = "synchro";
	public static final String JSON_PGM_WB   = "wb";
	public static final String JSON_PGM_CYCLE   = "cycle";
	public static final String JSON_SPS   = "sps";
	public static final String JSON_PGM_NBDAYS = "nbdays";

	public static final String JSON_WEB = "web";
	public static final String JSON_WEBSITE = "site";
	public static final String JSON_WEBURL = "url";
	public static final String JSON_WEBGID = "gid";

	public static final String JSON_LIGNES    = "lines";
	public static final String JSON_STATIONS  = "stations";
	public static final String JSON_PROGRAMS  = "programs";
	public static final String JSON_STATION   = "station";
	public static final String JSON_LIGNE     = "line";
	public static final String JSON_HOTSPOTS = "hotspots";
	public static final String JSON_SECURITY  = "security";
	public static final String JSON_UN_HOTSPOT = "ht";
	public static final String JSON_ORIGIN  = "origin";
	/**
	 * JSON_LIGNE_DUREE, JSON_LIGNE_RESTANTE, JSON_TIME and V2_JSON_TIME all equal "time", and
	 * JSON_LIGNE_ETAT equals JSON_STATE, so within one JSON object these names read and write the
	 * same value.
	 */
	public static final String JSON_LIGNE_DUREE  = "time";
	public static final String JSON_LIGNE_ETAT   = "state";
	public static final String JSON_LIGNE_RESTANTE   = "time";
	public static final String JSON_LIGNE_RANDOM   = "rand";
	public static final String JSON_LIGNE_SLOTS   = "slots";
	public static final String JSON_PROGRAM  = "program";

	public static final String JSON_WFMB_ASSOCIATION = "association";
	public static final String JSON_WFMB_CATEGORIE = "categorie";
	public static final String JSON_WFMB_DETECTION = "detection";
	public static final String JSON_WFMB_TBLMSN = "tblmsn";
	/**
	 * JSON_WFMB_TYPE holds "type", the same string as V2_JSON_TYPE and
	 * V2_JSON_INPUT_OUTPUT_ACTIONS_TYPE.
	 */
	public static final String JSON_WFMB_TYPE = "type";
	public static final String JSON_WFMB_WFXPX = "wfxpx";

	/**
	 * Unlike the JSON keys these names are upper-case, so a case-sensitive lookup with them finds
	 * only upper-case TXT entry names.
	 */
	public static final String  TXT_RECORD_NAME_MID = "MID";
	public static final String  TXT_RECORD_NAME_LEVEL = "LEVEL";
	public static final String  TXT_RECORD_NAME_IS = "IS";
	public static final String  TXT_RECORD_NAME_DO = "DO";
	public static final String  TXT_RECORD_NAME_MAC = "MAC";
	public static final String  TXT_RECORD_NAME_MSN = "MSN";


	/**
	 * The connection value, 5000, is a quarter of the timeout value, 20000; both are plain ints
	 * with no unit stated in this class.
	 */
	public final static int HRSTPS_CONNEXION_SOCKET = 5000;
	public final static int HRSTPS_TIMEOUT_SOCKET = 20000;
	/**
	 * Port 80 is the default port for plain HTTP, so a URL using it may leave the port out.
	 */
	public final static int TYPE_WF_DFLT_PORT = 80;
	public final static int DUREE_SCAN_MDNS = 4; 

	/**
	 * Service types in the DNS-SD form of an underscore name followed by the _tcp label; a browse
	 * query names one type, so covering all three takes one query per type.
	 */
	public static final String  SERVICE_NAME_SOLEMV2 = "_solemv2._tcp";
	public static final String  SERVICE_NAME_JARDIBRICWF = "_jardibricwf._tcp";
	public static final String  SERVICE_NAME_SOLEMWF = "_solemwf._tcp";

	/**
	 * OPENING_TAG opens a div whose id is fwupmsg and CLOSING_TAG is a generic end tag, so in HTML
	 * text the first CLOSING_TAG after OPENING_TAG ends that div only when no other div is nested
	 * inside it.
	 */
	public static final String OPENING_TAG = "<div id=\"fwupmsg\">";
	public static final String CLOSING_TAG = "</div>";
	
	
	
	//
	// JSON Constants Version 2
	//
	public static final String V2_JSON_ACTION   = "action";
	/**
	 * Many second-generation keys repeat a first-generation word in camelCase, so the two
	 * generations' constants for the same field are not interchangeable.
	 */
	public static final String V2_JSON_UNIT   = "unit";
	public static final String V2_JSON_OUT = "out";
	public static final String V2_JSON_TYPE = "type";
	public static final String V2_JSON_INDEX = "index";
	public static final String V2_JSON_NAME = "name";
	/**
	 * V2_JSON_ON, V2_JSON_OFF and V2_JSON_OUT equal V2_JSON_INPUT_OUTPUT_ACTIONS_ON, _OFF and
	 * _OUTPUTS, so either name of each pair gives the same key.
	 */
	public static final String V2_JSON_ON = "on";
	public static final String V2_JSON_OFF = "off";
	public static final String V2_JSON_DIALOGTIME = "dialogTimeStamp";
	public static final String V2_JSON_CLIENTCODE = "clientCode";
	public static final String V2_JSON_RESET = "reset";
	public static final String V2_JSON_STATE = "state";

	
	//
	//=================== POOL JSON CONSTANTS START
	public static final String V2_JSON_RELAY = "relay";
	public static final String V2_JSON_POOL = "pool";
	/**
	 * V2_JSON_SENSOR and V2_JSON_IRRI_SENSOR both hold "sensor", the same string as the
	 * first-generation JSON_SENSOR.
	 */
	public static final String V2_JSON_SENSOR = "sensor";
	public static final String V2_JSON_LOG = "log";
	public static final String V2_JSON_CALENDARDAYOFF = "calendarDayOff";
	public static final String V2_JSON_RADIO = "radio";
	public static final String V2_JSON_RADIOPRODUCTS = "radioProducts";

	public static final String V2_JSON_FUNCTION = "function";
	public static final String V2_JSON_IRRI_DEFAULTS = "defaults";
	public static final String V2_JSON_PAUSE = "pause";
	public static final String V2_JSON_WIFIMACADDR = "wifiMacAddress";
	public static final String V2_JSON_BLEMACADDR = "bluetoothMacAddress";

	public static final String V2_JSON_IN = "in";
	public static final String V2_JSON_VALUE = "value";
	public static final String V2_JSON_INPUTS = "inputs";
	public static final String V2_JSON_INPUT = "input";
	/**
	 * The key text is the abbreviation "cmn", so searching message text by the constant's name
	 * finds nothing; search by value.
	 */
	public static final String V2_JSON_COMMON = "cmn";
	public static final String V2_JSON_CURRENT = "current";

	public static final String V2_JSON_MISTING = "misting";
	/**
	 * V2_JSON_MISTING_INDEX equals V2_JSON_INDEX and V2_JSON_PGM_ID, and V2_JSON_MISTING_STATE
	 * equals V2_JSON_STATE and V2_JSON_LIGHTING_STATE.
	 */
	public static final String V2_JSON_MISTING_INDEX = "index";
	public static final String V2_JSON_MISTING_STATE = "state";
	public static final String V2_JSON_MISTING_ISMISTING = "isMisting";

	public static final String V2_JSON_IRRI = "watering";
	public static final String V2_JSON_IRRI_STATION = "station";
	public static final String V2_JSON_LIGHTING = "lighting";
	public static final String V2_JSON_OUTPUTS = "outputs";
	public static final String V2_JSON_INPUTS_ALERTS = "inputsAlerts";
	public static final String V2_JSON_OUTPUTS_ALERTS = "outputsAlerts";
	public static final String V2_JSON_INPUT_OUTPUT_ALERT = "ale";
	public static final String V2_JSON_INTERVAL = "interval";
	public static final String V2_JSON_SENSOR_STATE = "sensorState";

	/**
	 * Each key here is a short abbreviation, for example V2_JSON_INPUT_OUTPUT_LOW_RAW_VALUE_ACTION
	 * is "amin"; "mid" also equals the first-generation JSON_MID.
	 */
	public static final String V2_JSON_INPUT_OUTPUT_LOW_RAW_VALUE = "min";
	public static final String V2_JSON_INPUT_OUTPUT_LOW_RAW_VALUE_ACTION = "amin";
	public static final String V2_JSON_INPUT_OUTPUT_HIGH_RAW_VALUE = "max";
	public static final String V2_JSON_INPUT_OUTPUT_HIGH_RAW_VALUE_ACTION = "amax";
	public static final String V2_JSON_INPUT_OUTPUT_MIDDLE_RAW_VALUE = "mid";
	public static final String V2_JSON_INPUT_OUTPUT_SETTLING_TIME = "set";

	/**
	 * The key is "manual", not a form of "actions", so messages carry "manual" where this constant
	 * is used.
	 */
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS = "manual";
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS_INDEX = "index";
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS_TYPE = "type";
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS_ON = "on";
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS_OFF = "off";
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS_OUTPUTS = "out";
	/**
	 * V2_JSON_INPUT_OUTPUT_ACTIONS_SCHEDULE and V2_JSON_PGM_SCHEDULES both hold "sched".
	 */
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS_SCHEDULE = "sched";
	public static final String V2_JSON_INPUT_OUTPUT_ACTIONS_DURATION = "dur";

	public static final String V2_JSON_IRRI_SENSOR = "sensor";
	public static final String V2_JSON_IRRI_BATTERY = "battery";
	public static final String V2_JSON_IRRI_RSSI = "rssi";
	public static final String V2_JSON_IRRI_PGM = "program";
	public static final String V2_JSON_IRRI_RUNNINGSTATION = "runningStation";
	public static final String V2_JSON_IRRI_RUNNINGPGM = "runningProgram";

	public static final String V2_JSON_LIGHTING_STATE = "state";
	public static final String V2_JSON_LIGHTING_ORIGIN = "origin";
	public static final String V2_JSON_LIGHTING_LIGNE = "line";

	public static final String V2_JSON_LEVEL = "lvl";
	/**
	 * These differ from JSON_ALARME_PILE and JSON_ALARME_HEURE only by a capital letter,
	 * "batteryAlarm" against "batteryalarm", so a lookup with one generation's constant misses the
	 * other's key.
	 */
	public static final String V2_JSON_ALARME_PILE = "batteryAlarm";
	public static final String V2_JSON_ALARME_HEURE = "hourAlarm";

	public static final String V2_JSON_PGMS = "programs";
	public static final String V2_JSON_PGMS_INDEXES = "programsIndexes";
	public static final String V2_JSON_ORIGIN = "origin";
	public static final String V2_JSON_PGM_SD = "stationsDuration";
	/**
	 * V2_JSON_PGM_ST and V2_JSON_PGM_STARTTIMES both equal "startTimes", so either name reads the
	 * same entry; the _DAYS and _CYCLES variants extend that prefix into distinct keys.
	 */
	public static final String V2_JSON_PGM_ST = "startTimes";
	public static final String V2_JSON_PGM_STARTTIMES = "startTimes";
	public static final String V2_JSON_PGM_ST_DAYS = "startTimesDays";
	public static final String V2_JSON_PGM_STARTTIMES_CYCLES = "startTimesCycles";
	public static final String V2_JSON_PGM_ENDTIMES = "endTimes";
	public static final String V2_JSON_TEMPERATURE_REFERENCE = "tempRef";
	public static final String V2_JSON_THRESHOLDS_ON = "thOn";
	public static final String V2_JSON_THRESHOLDS_OFF = "thOff";
	public static final String V2_JSON_TIME = "time";
	/**
	 * V2_JSON_PGM_ID is "index" while the first-generation JSON_PGM_ID is "id", so the two give
	 * different keys.
	 */
	public static final String V2_JSON_PGM_ID = "index";
	public static final String V2_JSON_PGM_NAME = "name";

	public static final String V2_JSON_PGM_MANUAL_DURATION = "manualDuration";
	public static final String V2_JSON_PGM_AUTO_WITH_TEMPERATURE = "automaticWithTemperature";
	public static final String V2_JSON_PGM_AUTO_WITH_TEMPERATURE_OFFSET = "automaticWithTemperatureDurationOffset";
	public static final String V2_JSON_PGM_SCHEDULES = "sched";
	public static final String V2_JSON_PGM_CYCLE = "cycle";
	public static final String V2_JSON_PGM_SYNCHRO = "synchroDay";
	public static final String V2_JSON_PGM_WB = "waterBudget";
	public static final String V2_JSON_PGM_DAYS = "weekDays";
	public static final String V2_JSON_PGM_NBDAYS = "numberOfDays";
	public static final String V2_JSON_PGM_CHARACTERISTICS = "programCharacteristics";
	public static final String V2_JSON_PGM_CHARACT_TYPE = "programType";
	public static final String V2_JSON_PGM_CHARACT_MODE = "mode";
	public static final String V2_JSON_PGM_CHARACT_RULE = "rule";
	public static final String V2_JSON_PGM_CHARACT_SENSOR = "isUsingSensor";
	/**
	 * Characteristic keys mix full words such as "isUsingSensor" with short codes such as "ths",
	 * "sensClAct" and "inPg"; each is matched exactly as written.
	 */
	public static final String V2_JSON_PGM_CHARACT_TEMPERATURE_THRESHOLDS = "ths";
	public static final String V2_JSON_PGM_CHARACT_SENSOR_CLOSED_ACTION = "sensClAct";
	public static final String V2_JSON_PGM_CHARACT_SENSOR_OPENED_ACTION = "sensOpAct";
	public static final String V2_JSON_PGM_CHARACT_CYCLIC = "cyclic";
	public static final String V2_JSON_PGM_CHARACT_FILTERING_DEPENDANT = "filtDep";
	public static final String V2_JSON_PGM_CHARACT_RANDOM = "isRandom";
	public static final String V2_JSON_PGM_CHARACT_BUTTON = "isUsingButton";
	public static final String V2_JSON_PGM_CHARACT_MV = "isUsingMasterValve";
	public static final String V2_JSON_PGM_CHARACT_INACTIVITY_PROGRAM = "inPg";
	public static final String V2_JSON_PGM_CHARACT_DEFAULT_SPEED = "spPg";
	public static final String V2_JSON_PGM_CHARACT_SPEED_ON = "spON";
	public static final String V2_JSON_PGM_CHARACT_SPEED_IN = "spIn";
	public static final String V2_JSON_PGM_CHARACT_SPEED_FROST_FREE = "spFF";
	public static final String V2_JSON_PGM_CHARACT_SPEED_AUXILIARY = "spFi";
	public static final String V2_JSON_PGM_CHARACT_SPEED_SEQUENCE = "spSeq";
	/**
	 * V2_MAX_PROGRAMME is the only int among the second-generation JSON constants; as a
	 * compile-time constant its value 2 is copied into code that uses it, so a change takes effect
	 * only after that code is recompiled.
	 */
	public static final int V2_MAX_PROGRAMME = 2;

	public static final String V2_JSON_PROGRAMMINGTYPE = "programmingType";
	public static final String V2_JSON_WINDOWS = "windows";
	/**
	 * The keys are "start" and "end", not the words in the constant names.
	 */
	public static final String V2_JSON_FROMTIME = "start";
	public static final String V2_JSON_UPTOTIME = "end";
	/**
	 * JSON keys are case-sensitive, so "rainDelay" here and "raindelay" in JSON_RAINDELAY are
	 * different keys.
	 */
	public static final String V2_JSON_RAINDELAY = "rainDelay";
	public static final String V2_JSON_MONTHLYWATERBUDGET = "monthlyWaterBudget";

	/**
	 * V2_JSON_STATIONS equals JSON_STATIONS, so "stations" is spelt the same in both generations.
	 */
	public static final String V2_JSON_STATIONS = "stations";
	public static final String V2_JSON_SENSORSTATION = "usesSensor";
	public static final String V2_JSON_MASTERVALVESTATION = "usesMasterValve";
	public static final String V2_JSON_MASTERVALVEDELAY = "masterValveDelay";
	public static final String V2_JSON_PGM_TIMEBETWEENSTATIONS = "timeBetweenStations";

	public static final String V2_JSON_PGM_MISTINGTIMEOFF = "mistingTimeOff";
	public static final String V2_JSON_PGM_MISTINGTIMEON = "mistingTimeOn";

	/**
	 * V2_JSON_AGRI is the two-letter key "ag"; V2_JSON_SPEED is the full word "speed", while the
	 * program speed keys above use "sp" codes such as "spPg".
	 */
	public static final String V2_JSON_AGRI = "ag";
	public static final String V2_JSON_SPEED = "speed";
}
//=================== POOL JSON CONSTANTS STOP
