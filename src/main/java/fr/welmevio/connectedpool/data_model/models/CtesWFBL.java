/*
 * Holds the constants the rest of the program compares against: product type and sub-type codes,
 * field sizes, command, action, state, failure and request codes, date patterns and string keys.
 * No code runs here. Every member is a public static final field set from a literal, so Java
 * copies each int and String value into the classes that read it, and a changed value only reaches
 * those callers once they are recompiled. Several groups reuse the same numbers, so a value only
 * has a meaning together with the group it came from.
 */
package fr.welmevio.connectedpool.data_model.models;

/**
 * The class has no instance fields or methods, so its members are only reached statically.
 */
public class CtesWFBL {
    /**
     * Product type codes in hex. Most fit in one byte (0x00 to 0xFF). The few declared above that
     * range can never equal a value read from a single byte.
     */
    public static final int MTYPE_WFMB_EU                    = 0x01;
    public static final int MTYPE_WFMB_US                    = 0x09;
    public static final int MTYPE_WFIS                       = 0x12;
    public static final int MTYPE_BLPC                       = 0x17;

    public static final int MTYPE_BLIS                       = 0x22;
    public static final int MTYPE_BLOL                       = 0x42;
    public static final int MTYPE_WFOL                       = 0x43;
    public static final int MTYPE_BLNR                       = 0x52;
    public static final int MTYPE_BLAG                       = 0x62;
    public static final int MTYPE_JORO                       = 0xB2;
    public static final int MTYPE_BLIP                       = 0xE2;
    /**
     * 0xE22 is 3618 in decimal, well above MTYPE_BLIP's 0xE2 (226). The two values differ even
     * though their hex text looks alike.
     */
    public static final int MTYPE_BLIP2                      = 0xE22;
    public static final int MTYPE_IPX                        = 0xFD;
    public static final int MTYPE_TAGGY                     = 0xFE;

    /**
     * Sub-type numbers in decimal: 1, 2, 3, 6, 7 and 8. No field here has the value 4 or 5, so an
     * input of 4 or 5 matches none of them.
     */
    public static final int MIPXTYPE_POOLTECH                = 1;
    public static final int MIPXTYPE_SWEELER_ROBOT           = 2;
    public static final int MIPXTYPE_A2E_VOLTAGE_REGULATOR   = 3;
    public static final int MIPXTYPE_2WIRE_LOWI              = 6;
    public static final int MIPXTYPE_POLYTROPIC_HEATPUMP     = 7;
    public static final int MIPXTYPE_STERILOR_EVO            = 8;

    /**
     * This block of type codes is in no numeric order, and EU and US variants of one family are
     * not a fixed distance apart. MTYPE_LRMB_10_EU 0x10 (16) and MTYPE_LRMB_10_US 0x11 (17) differ
     * by 1, but MTYPE_LRMB_EU 0x05 and MTYPE_LRMB_US 0x0D (13) differ by 8, so one region's code
     * cannot be worked out from the other's.
     */
    public static final int MTYPE_LRMB_EU                    = 0x05;
    public static final int MTYPE_LR_BST_25_EU               = 0x08;
    public static final int MTYPE_LR_BST_REACT_US            = 0x0C;
    public static final int MTYPE_LR_BST_AUTONOMOUS_US       = 0x0E;
    public static final int MTYPE_LR_BST_AUTONOMOUS_EU       = 0x0F;
    public static final int MTYPE_LRMB_10_EU                 = 0x10;
    public static final int MTYPE_LRMB_10_US                 = 0x11;
    public static final int MTYPE_LRMB_30_EU                 = 0x13;
    public static final int MTYPE_LRMB_30_US                 = 0x14;
    public static final int MTYPE_LRMB_US                    = 0x0D;
    public static final int MTYPE_LR_BST_25_US               = 0x24;
    public static final int MTYPE_LR_BST_4G_EU               = 0x25;
    public static final int MTYPE_LR_BST_4G_US               = 0x27;
    public static final int MTYPE_LR_BST_REACT_EU            = 0x23;
    public static final int MTYPE_LR_BST_REACT_4G_EU         = 0x28;
    public static final int MTYPE_LR_BST_REACT_4G_US         = 0x29;
    public static final int MTYPE_LR_BST_REACT_4G_AU         = 0x54;
    public static final int MTYPE_LR_POOL_EXTENDER           = 0x57;
    public static final int MTYPE_LR_POOL_EXTENDER_US        = 0x59;
    public static final int MTYPE_LROL_EU                   = 0x47;
    public static final int MTYPE_LROL_US                   = 0x4F;
    public static final int MTYPE_LRBSTCOMPACT_EU            = 0x06;
    public static final int MTYPE_LRLIGHT_EU                 = 0x4A;
    public static final int MTYPE_LRLIGHT_US                 = 0x4B;
    public static final int MTYPE_LRPG_EU                    = 0x19;
    public static final int MTYPE_LRPG2_EU                   = 0x2F;
    public static final int MTYPE_LRPH                       = 0x65;
    public static final int MTYPE_LRMS_RS485_EU              = 0x4C;
    public static final int MTYPE_LRMS_RS485_US              = 0x4D;
    public static final int MTYPE_LRMS_RS485DIN_EU           = 0x67;
    public static final int MTYPE_LRMS_RS485DIN_US           = 0x69;
    public static final int MTYPE_LRMS_US                    = 0x7C;
    public static final int MTYPE_LRAG_EU                    = 0x66;
    public static final int MTYPE_LRAG_US                    = 0x6E;
    public static final int MTYPE_LRIP_EU                    = 0xE6;
    public static final int MTYPE_LRIP_US                    = 0xEE;
    public static final int MTYPE_LRIP_FL_EU                 = 0xD6;
    public static final int MTYPE_LRIP_FL_US                 = 0xDE;
    /**
     * 0xFFF is 4095, beyond one byte, while the paired MTYPE_LRCAN_EU below is 0x63 (99).
     */
    public static final int MTYPE_LRCAN_US                   = 0xFFF;
    public static final int MTYPE_LRCAN_EU                   = 0x63;
    public static final int MTYPE_LRIP_WAN                   = 0x1A;
    public static final int MTYPE_LRNIV_DIN                  = 0x64;
    public static final int MTYPE_LRNIV_DIN_US               = 0x68;
    public static final int MTYPE_LRNIV_EU                   = 0x3A;
    public static final int MTYPE_LRNIV_US                   = 0x3B;
    public static final int MTYPE_LRMS_WAN                   = 0x1C;
    public static final int MTYPE_LRMS_EU                    = 0x74;
    public static final int MTYPE_LRPR_EU                    = 0x1D;
    public static final int MTYPE_LRPR_US                    = 0x1E;
    public static final int MTYPE_LRFL_US                    = 0x7E;
    public static final int MTYPE_LRFL_EU                    = 0x75;
    public static final int MTYPE_LRPS_WAN                   = 0x37;
    public static final int MTYPE_LRIS_US                    = 0x2E;
    public static final int MTYPE_LRIS_EU                    = 0x26;
	public static final int MTYPE_WFIP_US                    = 0xFA;
	public static final int MTYPE_WFIP_EU                    = 0xF2;
	public static final int MTYPE_LRPB_LT_EU                 = 0x21;
	public static final int MTYPE_LRPB_VS_EU                 = 0x2A;
    public static final int MTYPE_SMART_IS                   = 0xA2;
	public static final int MTYPE_LRPC_VS_EU                 = 0x30;
    public static final int MTYPE_LRPC_VS2_EU                = 0x49;
	public static final int MTYPE_LRPC_EU                    = 0x15;
    public static final int MTYPE_LRMPC_EU                   = 0x97;
    public static final int MTYPE_NXDOOR_EU                  = 0x7F;
    public static final int MTYPE_NXDOOR_US                  = 0x81;
    public static final int MTYPE_NXLEAK_EU                  = 0x8D;
    public static final int MTYPE_NXLEAK_US                  = 0x8F;
    public static final int MTYPE_NXFAN_EU                   = 0xA3;
    public static final int MTYPE_NXFAN_US                   = 0xA5;
    public static final int MTYPE_NXOUT_EU                   = 0x73;
    public static final int MTYPE_NXOUT_US                   = 0x9B;
    public static final int MTYPE_NXELEV_EU                  = 0x9F;
    public static final int MTYPE_NXELEV_US                  = 0x87;
    public static final int MTYPE_NXAIR_EU                   = 0x83;
    public static final int MTYPE_NXAIR_US                   = 0x9D;
    public static final int MTYPE_NXVIB_EU                   = 0x9E;
    public static final int MTYPE_NXVIB_US                   = 0xA6;
    public static final int MTYPE_NXSKY_EU                   = 0x93;
    public static final int MTYPE_NXSKY_US                   = 0xA1;
    public static final int MTYPE_NXMOIST_EU                 = 0x6F;
    public static final int MTYPE_NXMOIST_US                 = 0x71;
    public static final int MTYPE_NXMOIST_WAN                = 0x99;
    /**
     * 0xFF0 and 0xFF1 (4080 and 4081), like 0xFF2 on MTYPE_NXLIFTPUMP_US, sit above 0xFF. The EU
     * lift pump code 0x91 (145) fits in a byte.
     */
    public static final int MTYPE_NXPOW_EU                   = 0xFF0;
    public static final int MTYPE_NXPOW_US                   = 0xFF1;
    public static final int MTYPE_NXLIFTPUMP_EU              = 0x91;
    public static final int MTYPE_NXLIFTPUMP_US              = 0xFF2;
    public static final int MTYPE_NXPULSE_EU                 = 0x77;
    public static final int MTYPE_NXPULSE_US                 = 0x79;
    public static final int MTYPE_NXIN_EU                    = 0x6B;
    public static final int MTYPE_NXIN_US                    = 0x6D;

    /**
     * Patterns for a date-time formatter. The first gives year, month, day, a literal T and the
     * time to the second, with no zone. The V2 pattern adds ZZZZZ for a zone offset after the
     * seconds, so text written in one form will not parse with the other pattern.
     */
    public static final String SZ_FORMAT_DATEHEURE          = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String SZ_FORMAT_DATEHEURE_V2       = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * 20 + 11 is 31, the same as TAILLE_SZNOMSTATION_V5 and NAME_MAX_LENGTH.
     */
    public static final int TAILLE_NOMPRODUITV6              = 20 +11;
    public static final int TAILLE_NOMPROGRAMME              = 20 +11;

    /**
     * Name field sizes are 15, 15, 32, 12, 12 and 31, so a name that fits one field can overflow
     * another. For example, a 20-character name fits TAILLE_SZNOMWF (32) but not
     * TAILLE_SZNOMSTATIONWF (12).
     */
    public static final int TAILLE_SZNOMBL                   = 15;
    public static final int TAILLE_SZNOWFIP                  = 15;
    public static final int TAILLE_SZNOMWF                   = 32;
    public static final int TAILLE_SZNOMSTATIONBL            = 12;
    public static final int TAILLE_SZNOMSTATIONWF            = 12;
    public static final int TAILLE_SZNOMSTATION_V5           = 31;

    /**
     * Result codes 0 to 5, with IRLT_INDEFINI at 0, so a zero-filled field reads as that entry.
     */
    public static final int IRLT_INDEFINI                               = 0x00;
    public static final int IRLT_SUCCES                                 = 0x01;
    public static final int IRLT_INTERROMPU                             = 0x02;
    public static final int IRLT_SUCCES_IN_DFU                          = 0x03;
    public static final int IRLT_SUCCES_IN_I                            = 0x04;
    public static final int IRLT_SUCCES_IN_N                            = 0x05;

    /**
     * First command numbering, 0 to 3. The V2 set below keeps 0 and 1 but moves every later
     * command up by one.
     */
    public static final int IRRI_CMD_STOP                               = 0x00;
    public static final int IRRI_CMD_TEST                               = 0x01;
    public static final int IRRI_CMD_MANUEL_STATION                     = 0x02;
    public static final int IRRI_CMD_MANUEL_PROGRAMME                   = 0x03;


    /**
     * INPUT_NAME_MAX_LENGTH is 32, one more than NAME_MAX_LENGTH (31), so the two limits are not
     * interchangeable.
     */
    public static  final int INPUT_NAME_MAX_LENGTH = 32;
    public static  final int INPUT_FUNCTION_MAX_LENGTH = 20;

    /**
     * Program states run 0 to 3, with PRG_STATE_AUTO_RANDOM at 3 continuing after the blank line.
     */
    public static final int PRG_STATE_OFF                               = 0x00;
    public static final int PRG_STATE_MAN                               = 0x01;
    public static final int PRG_STATE_AUTO                              = 0x02;

    public static final int PRG_STATE_AUTO_RANDOM                       = 0x03;
    /**
     * MAX_BATTERIE_LEVEL (5) and MAX_RSSI_LEVEL (4) differ, so a level in range for one scale can
     * be out of range for the other.
     */
    public static final int MAX_INDICATORS                              = 4;
    public static final int MAX_SENSORS                                 = 5;
    public static final int MAX_OUTPUTS                                 = 3;
    public static final int MAX_BATTERIE_LEVEL                          = 5;
    public static final int MAX_RSSI_LEVEL                              = 4;
    public static final int NAME_MAX_LENGTH                             = 31;



    /**
     * Cycle kinds 0 to 4, with the PERSONNALISE kind at 0.
     */
    public static final int IRRI_PGM_CYCLE_PERSONNALISE                 = 0;
    public static final int IRRI_PGM_CYCLE_JOURSPAIRS                   = 1;
    public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS                 = 2;
    public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS31               = 3;
    public static final int IRRI_PGM_CYCLE_PERIODIQUE                   = 4;

    /**
     * Program kinds start at 1, so 0 matches none of them.
     */
    public static final int PRG_IRRI                                    = 1;
    public static final int PRG_ECL                                     = 2;
    public static final int PRG_BRUMI                                   = 3;

    /**
     * These special values are 0xFF (255), 0x7F (127) and 0xFE (254), alongside IRRI_ON at 0. As
     * bit patterns, 0x7F covers bits 0 to 6 and 0xFE covers bits 1 to 7, and both lie inside 0xFF.
     * Only a whole-value equality test tells them apart.
     */
    public static final int IRRI_OFF_PERMANENT                          = 0xFF;
    public static final int IRRI_ALL_JRSPERSO_DANS_BASE                 = 0x7F;

    public static final int IRRI_ALL_JRSPERSO_DANS_WFBL                 = 0xFE;
    public static final int IRRI_ON                                     = 0;

    /**
     * V2 numbering puts IRRI_CMD_TEST_STATION_V2 at 2 and shifts the rest up by one.
     * MANUEL_STATION goes from 2 to 3, MANUEL_PROGRAMME from 3 to 4 and ACQUITTE_STATION from 4 to
     * 5.
     */
    public static final int IRRI_CMD_STOP_V2                            = 0;
    public static final int IRRI_CMD_TEST_V2                            = 1;
    public static final int IRRI_CMD_MANUEL_STATION_V2                  = 3;
    public static final int IRRI_CMD_MANUEL_PROGRAMME_V2                = 4;
    /**
     * IRRI_CMD_ACQUITTE_STATION (4) equals IRRI_CMD_MANUEL_PROGRAMME_V2, so a 4 means one command
     * or the other depending on which numbering is in use.
     */
    public static final int IRRI_CMD_ACQUITTE_STATION                   = 4;
    public static final int IRRI_CMD_ACQUITTE_STATION_V2                = 5;
    public static final int IRRI_CMD_TEST_STATION_V2                    = 2;

    /**
     * The value 2 is IRRI_CMD_MANUEL_STATION in the first irrigation set and
     * IRRI_CMD_TEST_STATION_V2 in V2, so the command groups do not share meanings by number.
     */
    public static final int AGRI_CMD_MANUAL_PROGRAM                     = 2;



    /**
     * Action codes 0 to 6. ACTION_REBOOT and ACTION_MAH are both 3, so a Java switch over these
     * constants can use only one of them as a case label; two equal labels do not compile.
     */
    public static final int ACTION_SYNCHRONIZATION                      = 0;

    public static final int ACTION_TB                                   = 1;
    public static final int ACTION_IDENTIFIE                            = 2;
    public static final int ACTION_REBOOT                               = 3;
    public static final int ACTION_MAH                                  = 3;
    public static final int ACTION_PAIRING_MODE                         = 4;
    public static final int ACTION_FETCH_PHONE_NUMBER                   = 5;
    public static final int ACTION_SCANNING_MODE                        = 6;

    /**
     * These two values, 52 and 53, belong to the 50 to 56 block continued further down, apart from
     * the 0 to 6 block.
     */
    public static final int ACTION_BLE_LITCLESECURITE                   = 52;
    public static final int ACTION_BLE_PASSAGEBOOTLOADER                = 53;

    /**
     * ACTION_IND (0) and ACTION_NETWORK_SEARCH (1) reuse the values of ACTION_SYNCHRONIZATION and
     * ACTION_TB. An action number alone does not say which of each pair is meant.
     */
    public static final int ACTION_IND                                  = 0;
    public static final int ACTION_NETWORK_SEARCH                       = 1;


    /**
     * With 52 and 53 declared above, the 50 to 56 block has exactly one name for each of its seven
     * values.
     */
    public static final int ACTION_BLE_SCANNER                          = 50;
    public static final int ACTION_BLE_DFUSCAN                          = 51;
    public static final int ACTION_BLE_FIN_MODE_INSTALL                 = 54;
    public static final int ACTION_BLE_DEBUT_INSTALLATION               = 55;
    public static final int ACTION_BLE_FIN_INSTALLATION                 = 56;

    /**
     * Failure codes span 0x0A (10) to 0x13 (19) and are declared out of order, with 0x0C before
     * 0x0B. IECHEC_STARTCODE shares 0x0A with IECHEC_INDEFINI, so the value 10 cannot separate
     * them.
     */
    public static final int IECHEC_INDEFINI = 0x0A;
    public static final int IECHEC_CHECKSUM = 0x0C;
    public static final int IECHEC_HRSTPS = 0x0B;
    public static final int IECHEC_PBACTION = 0x0D;
    public static final int IECHEC_PBPRODUIT = 0x0E;
    public static final int IECHEC_PBLIAISON = 0x0F;
    public static final int IECHEC_INITSERVICE = 0x10;
    public static final int IECHEC_PBNACK = 0x11;
    public static final int IECHEC_CODAGE_XML = 0x12;
    public static final int IECHEC_CODAGE_HTTP = 0x13;
    public static final int IECHEC_STARTCODE = 0x0A;

    /**
     * 4 lines of 8 slots each gives at most 32 slots in all.
     */
    public static final int REL_MAX_LIGNES                              = 4;
    public static final int REL_MAX_SLOTS                              = 8;
    /**
     * Line states here are off 0, on 1 and auto 2. The misting states further down use off 2, on 1
     * and auto 3, so a state must be translated, not copied, between the two groups.
     */
    public static final int REL_LINE_STATEOFF                           = 0x00;
    public static final int REL_LINE_STATEON                            = 0x01;
    public static final int REL_LINE_STATEAUTO                          = 0x02;
    /**
     * Origins reuse 0 and 1. An origin and a line state with the same number are different things.
     */
    public static final int REL_LINE_ORIGINE_MANUAL                     = 0x00;
    public static final int REL_LINE_ORIGINE_CONFIGURATION              = 0x01;

    /**
     * The line name size is 16 in the WF field and 15 in the BL field, so a 16-character name fits
     * only the first.
     */
    public static final int REL_TAILLE_SZNOMLIGNEWF                    = 16;
    public static final int REL_TAILLE_SZNOMLIGNEBL                    = 15;
    /**
     * Both are 1440, equal to 24 * 60 in POOL_WINDOW_TIME_MAXONEDAY. A relay time of 1440
     * therefore matches the unused marker and the one-day limit alike, whereas pool windows use -1
     * for unused.
     */
    public static final int REL_TIME_UNUSED                             = 1440;
    public static final int REL_TIME_MAXONEDAY                          = 1440;


    public static final int MODE_AP = 0;

    public static final int AGRI_MAX_WINDOWS = 4;
    /**
     * The program limit is 3 in the first numbering and 12 in the V5 and HTTPV2 ones, and the
     * agricultural HTTPV2 limit is 6. Array sizes taken from these differ by version.
     */
    public static final int IRRI_MAX_PGMES = 3;
    public static final int IRRI_MAX_PGMES_V5 = 12;
    public static final int IRRI_MAX_PGMES_HTTPV2 = 12;
    public static final int AGRI_MAX_PGRME_HTTPV2 = 6;
    public static final int POOL_MAX_PGMES = 3;
    /**
     * The station cap is 12 for IS and 6 for IP, so a station index valid for one can be out of
     * range for the other.
     */
    public static final int IRRI_MAX_STATIONS_IS = 12;
    public static final int IRRI_MAX_STATIONS_IP = 6;
    public static final int TAILLE_SZADCNXWEB = 64;
    public static final int IRRI_MAX_RAINDELAY = 15;
    public static final int IRRI_MAX_START_TIME = 8;

    /**
     * Six request codes, 123 to 128, each different, so a handler that receives one can tell which
     * request it answers. The declaration order does not follow the numbers.
     */
    public static final int BLUETOOTH_SCAN_PERMISSIONS_REQUEST = 125;
    public static final int WIFI_SCAN_PERMISSIONS_REQUEST = 128;
    public static final int EXTERNAL_STORAGE_PERMISSIONS_REQUEST = 127;
    public static final int NOTIFICATIONS_PERMISSIONS_REQUEST = 126;
    public static final int CAMERA_PERMISSIONS_REQUEST = 124;
    public static final int LOCATION_PERMISSIONS_REQUEST = 123;

    public static final int LOG_LEVEL_LENGTH = 16;

    /**
     * 1440 is again 24 * 60, the same bound as REL_TIME_MAXONEDAY and POOL_WINDOW_TIME_MAXONEDAY.
     */
    public static final int IRRI_MAX_MINSTARTTIME = 1440;
    public static final int IRRI_MAX_MISTING_STARTEND = 8;
    /**
     * -1 lies outside the range 0 to POOL_WINDOW_TIME_MAXONEDAY, so it cannot equal any in-range
     * time.
     */
    public static final int POOL_WINDOW_TIME_UNUSED = -1;

    /**
     * Misting states start at 1, not 0, with OFF at 2, so a zero-filled misting state matches none
     * of them.
     */
    public static final int IRRI_MISTING_STATEOFF = 2;
    public static final int IRRI_MISTING_STATEON = 1;
    public static final int IRRI_MISTING_STATEAUTO = 3;
    public static final int POOL_WINDOW_TIME_MAXONEDAY = 24 * 60;
    /**
     * The interval minimum of 30 and the span minimum of 5 are separate lower bounds, and each
     * value is checked against its own.
     */
    public static final int IRRI_MISTING_MININTERVAL = 30;
    public static final int IRRI_MISTING_MINSPAN = 5;

    /**
     * Keys for values passed with a notification. They share one dotted prefix and differ in the
     * last segment. INBUNDLE_NOTIFICATION_MSN and INBUNDLE_NOTIFICATION_DEVICE hold the same
     * strings as INBUNDLE_MSN and INBUNDLE_BLEDEVICE below, so each pair reads and writes a single
     * entry.
     */
    public static final String INBUNDLE_NOTIFICATION_CODE_RESULTAT   = "fr.welmevio.wfblbases.cteswfbl.resultat";
    public static final String INBUNDLE_NOTIFICATION_URL_ACTION   = "fr.welmevio.wfblbases.cteswfbl.urlaction";
    public static final String INBUNDLE_NOTIFICATION_PARAMETRE   = "fr.welmevio.wfblbases.cteswfbl.parametre";
    public static final String INBUNDLE_NOTIFICATION_MSN   = "fr.welmevio.wfblbases.cteswfbl.msn";
    public static final String INBUNDLE_NOTIFICATION_FONCTION   = "fr.welmevio.wfblbases.cteswfbl.fonction";
    public static final String INBUNDLE_NOTIFICATION_DEVICE   = "fr.welmevio.wfblbases.cteswfbl.bledevice";


    /**
     * More keys with the same prefix. Their final segments are all distinct from one another, so
     * these six never overwrite each other.
     */
    public static final String INBUNDLE_IHARD                        = "fr.welmevio.wfblbases.cteswfbl.ihard";
    public static final String INBUNDLE_MADRESSE                     = "fr.welmevio.wfblbases.cteswfbl.madresse";
    public static final String INBUNDLE_IN_DFU                       = "fr.welmevio.wfblbases.cteswfbl.indfu";
    public static final String INBUNDLE_IN_INST                      = "fr.welmevio.wfblbases.cteswfbl.ininstall";
    public static final String INBUNDLE_NBOUT                        = "fr.welmevio.wfblbases.cteswfbl.nbout";
    public static final String INBUNDLE_VSOFT                        = "fr.welmevio.wfblbases.cteswfbl.vsoft";


    public static final String ADDRESSE_INSTALLATION = "192.168.240.1";


    /**
     * URL selector codes, grouped by tens: 1 to 5, 10 to 12, 20 to 22, 30 and 31, and 40 to 44.
     * They are declared out of numeric order.
     */
    public static final int URL_INFORMATION                              = 2;
    public static final int URL_INSTALLATION                             = 3;
    public static final int URL_ABORTINST                                = 4;
    public static final int URL_OTAFU                                    = 5;
    public static final int URL_CONFIG                                    = 41;
    public static final int URL_STATUS                                    = 42;
    public static final int URL_MANUAL                                    = 43;
    public static final int URL_VALUES                                    = 44;
    public static final int URL_LISTE_ID                                 = 1;
    public static final int URL_INVENTORY                                 = 30;
    public static final int URL_DETECTION                                 = 31;
    public static final int URL_PROGRAMS                                 = 40;

    public static final int URL_IRRISTATE				 = 10;
    public static final int URL_IRRICONTROL				= 11;
    public static final int URL_IRRICFG				=	12;
    public static final int URL_RELAYCFG               = 20;
    public static final int URL_RELAYSTATE               = 21;
    public static final int URL_RELAYCONTROL               = 22;

    /**
     * Detection kinds run 1 to 3. The two maximums, 25 and 8, bound counts for two separate lists.
     */
    public static final int MB_DETECTE_IRRIGATION          = 1;
    public static final int MB_DETECTE_RELAIS            = 2;
    public static final int MB_DETECTE_PISCINE           = 3;
    public static final int MB_MAX_LRXIP = 25;
    public static final int MB_MAX_WFXIP = 8;

    /**
     * Key strings using the same prefix as the notification keys. INBUNDLE_MSN and
     * INBUNDLE_BLEDEVICE collide with the two notification keys noted above.
     */
    public static final String INBUNDLE_MID                   = "fr.welmevio.wfblbases.cteswfbl.mid";
    public static final String INBUNDLE_NAME                  = "fr.welmevio.wfblbases.cteswfbl.name";
    public static final String INBUNDLE_SSID                  = "fr.welmevio.wfblbases.cteswfbl.ssid";
    public static final String INBUNDLE_MSN                   = "fr.welmevio.wfblbases.cteswfbl.msn";
    public static final String INBUNDLE_RSSI                  = "fr.welmevio.wfblbases.cteswfbl.rssi";
    public static final String INBUNDLE_TYPE                  = "fr.welmevio.wfblbases.cteswfbl.type";
    public static final String INBUNDLE_ADVERTISED            = "fr.welmevio.wfblbases.cteswfbl.advertised";
    public static final String INBUNDLE_BLEDEVICE          = "fr.welmevio.wfblbases.cteswfbl.bledevice";
    public static final String INBUNDLE_ADRESSEIP          = "fr.welmevio.wfblbases.cteswfbl.adresseip";

    /**
     * Two three-octet prefixes in upper-case hex with colon separators, differing only in the
     * first octet. A plain string prefix test against them only matches addresses written in the
     * same case and with the same separator.
     */
    public static final String OUI_WELMEVIO_BLE                    ="C8:B9:61";
    public static final String OUI_WELMEVIO_WIFI                    ="58:B9:61";

    /**
     * Notification codes 1 and 2, then 0x32 to 0x35 (50 to 53) with nothing in between.
     */
    public static final int NOTIFIE_NEW_DEVICE                         = 0x01;
    public static final int NOTIFIE_OLD_DEVICE                         = 0x02;
    public static final int NOTIFIE_SERVICEINIT                         = 0x32;
    public static final int NOTIFIE_CONNEXION_DECONNEXION              = 0x33;
    public static final int NOTIFIE_DEBUT_SSACTION                     = 0x34;
    public static final int NOTIFIE_FIN_SSACTION                       = 0x35;

    /**
     * A bare host name with no scheme, port or path. Anything that builds a full address from it
     * must add those parts.
     */
    public static final String URL_SERVEUR ="api.vendor.example";

    /**
     * Notification end codes are declared from 12 down to 9. Each of the four values is distinct.
     */
    public static final int NOTIFICATION_END_WORKURL = 12;
    public static final int NOTIFICATION_END_SCANXML = 11;
    public static final int NOTIFICATION_END_DNSSD = 10;
    public static final int NOTIFICATION_SERVICE_DNSSD = 9;


}
