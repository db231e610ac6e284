/*
 * Gathers the shared constants of the BLE exchanges: notification keys, step codes, DFU
 * notification codes, scan durations, spooler and timing codes, frame length, iteration numbers,
 * customer codes, instruction bytes and mist commands. The class has no state and no methods.
 * Every field is a static final primitive or String initialised with a constant, so javac inlines
 * its value into each class that uses it; changing a value therefore requires recompiling every
 * user, not just this class.
 */
package fr.welmevio.connectedpool.com.ble;

public class CtesBLEWFV4
{
    public static final String TAG = "nRFUART";

    //<editor-fold desc="constante de notification de traitement en cour DFU">
    public static final String NOTIFICATION_ETAPE_SN = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN";
    /**
     * These keys share one common prefix and differ only by suffix, so any new key needs a suffix
     * not already used here.
     */
    public static final String NOTIFICATION_ETAPE_PARAMETRE = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
    public static final String NOTIFICATION_ETAPE_PARAMETRE2 = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2";
    public static final String NOTIFICATION_ETAPE_PARAMETRE3 = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3";
    public static final String NOTIFICATION_ETAPE_RESULTAT = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
    //</editor-fold>

    //<editor-fold desc="Etapes BLE">
    public static final int ETAPE_ATTENTE_CONNEXION = 0;
    /**
     * Each step is chained to the previous one with +1, giving 0, 1 and 2. Inserting a step in the
     * middle shifts every later value.
     */
    public static final int ETAPE_SOUS_ACTION = ETAPE_ATTENTE_CONNEXION + 1;
    public static final int ETAPE_ATTENTE_NEW_SSACTION = ETAPE_SOUS_ACTION + 1;
    //</editor-fold>


    //<editor-fold desc="constante de notification de traitement en cour DFU">
    public static final int DFUNOTIFICATION_VERIFIE_ETAT = 1;
    /**
     * The notification codes run without a gap from 1 to 11. None uses 0.
     */
    public static final int DFUNOTIFICATION_PASSE_EN_DFU = 2;
    public static final int DFUNOTIFICATION_ADVERTISE_EN_DFU = 3;
    public static final int DFUNOTIFICATION_DFU_CONNEXION = 4;
    public static final int DFUNOTIFICATION_DFU_START = 5;
    public static final int DFUNOTIFICATION_DFU_VALIDATION = 6;
    public static final int DFUNOTIFICATION_DFU_DECONNEXION = 7;
    public static final int DFUNOTIFICATION_DFU_FIN = 8;
    public static final int DFUNOTIFICATION_DFU_PROGRESSION = 9;
    public static final int DFUNOTIFICATION_ADVERTISE = 10;
    public static final int DFUNOTIFICATION_FIN_INSTALLATION = 11;
    //</editor-fold>

    //<editor-fold desc="SCAN Timer Delay">
    public static final int DUREE_SCAN_DS_BLDFU = 30000;
    /**
     * Both scan durations hold the same value, 30000, but stay separate so either can change
     * alone.
     */
    public static final int DUREE_SCAN_DS_IPXUPDATER = 30000;
    //</editor-fold>

    //<editor-fold desc="DEFINITION DES CODES DE MARCHES ET D'ARRETS">
    public static final byte YSPOOLERVIDE = 0;
    /**
     * Spooler states are bytes 0 to 2. The two counters below are shorts, so mixing them with
     * these needs a widening or a cast.
     */
    public static final byte YSPOOLERATTENTE = 1;
    public static final byte YSPOOLERWACQUIT = 2;
    public static final short SNBREEMISSIONS = 2;
    public static final short SFINTRAITEMENT = 3;
    //</editor-fold>

    //<editor-fold desc="DEFINITION DES TEMPORISATIONS">
    public static final int HRSTPS_CNX = 2;

    /**
     * Within this block, the values 0, 1, 2 and 10 are distinct, while both waiting delays share
     * 20.
     */
    public static final int OK_CNX = 0;
    public static final int OK_DCNX = 1;
    public static final int HORSTEMPS_GENERAL = 10;
    public static final int TEMPORISATION_ATTENTE_CNX = 20;
    public static final int TEMPORISATION_ATTENTE_SSACTION = 20;
    //</editor-fold>

    //<editor-fold desc="DEFINITION DES LONGUEUR DE TRAME">
    public static final int ITLLTRAME = 20;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION OBLIGATOIRE">
    public static final int ITRT_ATTENTEIDENTIFICATION = 1;
    /**
     * Iteration numbers are plain ints. Every value in this class from 1 to 129 is distinct, so
     * each one identifies a single iteration.
     */
    public static final int ITRT_IDENTIFICATION_IT0 = 2;
    public static final int ITRT_IDENTIFICATION_IT1 = 3;
    public static final int ITRT_IDENTIFICATION_IT2 = 4;
    public static final int ITRT_MAH = 5;
    public static final int ITRT_CMD_MAN = 6;

    //<editor-fold desc="NUMERO D'ITERATION PROPRE IRRIGAGE IP">
    public static final int ITRT_WR_IRRI_IT0 = 7;
    public static final int ITRT_WR_IRRI_IT1 = 8;
    public static final int ITRT_WR_IRRI_IT2 = 9;
    /**
     * The numbering is not contiguous. Write IT0 to IT2 are 7 to 9, but IT3 to IT11 jump to 53 to
     * 61. An index can therefore never be computed as IT0 plus n.
     */
    public static final int ITRT_WR_IRRI_IT3 = 53;
    public static final int ITRT_WR_IRRI_IT4 = 54;
    public static final int ITRT_WR_IRRI_IT5 = 55;
    public static final int ITRT_WR_IRRI_IT6 = 56;
    public static final int ITRT_WR_IRRI_IT7 = 57;
    public static final int ITRT_WR_IRRI_IT8 = 58;
    public static final int ITRT_WR_IRRI_IT9 = 59;
    public static final int ITRT_WR_IRRI_IT10 = 60;
    public static final int ITRT_WR_IRRI_IT11 = 61;
    public static final int ITRT_RD_IRRI_IT0 = 10;
    public static final int ITRT_RD_IRRI_IT1 = 11;
    public static final int ITRT_RD_IRRI_IT2 = 12;
    /**
     * Read IT3 to IT11 likewise jump to 63 to 71, while IT0 to IT2 are 10 to 12.
     */
    public static final int ITRT_RD_IRRI_IT3 = 63;
    public static final int ITRT_RD_IRRI_IT4 = 64;
    public static final int ITRT_RD_IRRI_IT5 = 65;
    public static final int ITRT_RD_IRRI_IT6 = 66;
    public static final int ITRT_RD_IRRI_IT7 = 67;
    public static final int ITRT_RD_IRRI_IT8 = 68;
    public static final int ITRT_RD_IRRI_IT9 = 69;
    public static final int ITRT_RD_IRRI_IT10 = 70;
    public static final int ITRT_RD_IRRI_IT11 = 71;
    public static final int ITRT_RD_STATUT = 13;
    public static final int ITRT_WR_NOM = 14;
    public static final int ITRT_INST_NOM = 15;


    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE REGULATION DISTANCE IP">
    public static final int ITRT_DEMANDE_INSTALLATION = 16;
    public static final int ITRT_PASSAGE_BOOTLOADER = 17;
    public static final int ITRT_TEMPORISATION = 18;
    public static final int ITRT_RD_CLESECURITE = 19;
    public static final int ITRT_FIN_INSTALLATION = 20;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRES FONCTION DE PROGRAMMATEUR USINE">
    public static final int ITRT_RAZ = 24;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE REGULATION DISTANCE IP">
    public static final int ITRT_RD_IRRI_NR_IT0 = 121;
    /**
     * The read trio uses 121 to 123 and the write trio 118 to 120, so the read numbers come after
     * the write ones here.
     */
    public static final int ITRT_RD_IRRI_NR_IT1 = 122;
    public static final int ITRT_RD_IRRI_NR_IT2 = 123;
    public static final int ITRT_WR_IRRI_NR_IT0 = 118;
    public static final int ITRT_WR_IRRI_NR_IT1 = 119;
    public static final int ITRT_WR_IRRI_NR_IT2 = 120;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE BRUMISATEUR">
    public static final int ITRT_CMD_MAN_BRUMI = 126;
    public static final int ITRT_WR_CONFIG_BRUMI = 127;
    public static final int ITRT_RD_CONFIG_BRUMI = 128;
    public static final int ITRT_IRRI_BRUMI = 129;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE AU PILOTE OL">
    public static final int ITRT_WR_PROG_OL_IT0 = 86;
    public static final int ITRT_WR_PROG_OL_IT1 = 87;
    public static final int ITRT_WR_PROG_OL_IT2 = 88;
    public static final int ITRT_WR_PROG_OL_IT3 = 89;
    public static final int ITRT_WR_PROG_OL_IT4 = 90;
    public static final int ITRT_WR_PROG_OL_IT5 = 91;
    public static final int ITRT_WR_PROG_OL_IT6 = 92;
    public static final int ITRT_WR_PROG_OL_IT7 = 93;
    public static final int ITRT_WR_PROG_OL_IT8 = 94;
    public static final int ITRT_WR_PROG_OL_IT9 = 95;
    public static final int ITRT_WR_PROG_OL_IT10 = 96;
    public static final int ITRT_WR_PROG_OL_IT11 = 97;
    public static final int ITRT_WR_PROG_OL_IT12 = 98;
    public static final int ITRT_WR_PROG_OL_IT13 = 99;
    public static final int ITRT_WR_PROG_OL_IT14 = 100;
    public static final int ITRT_WR_PROG_OL_IT15 = 101;
    /**
     * The read iterations 102 to 117 follow straight after the write iterations 86 to 101, so read
     * ITn equals write ITn plus 16.
     */
    public static final int ITRT_RD_PROG_OL_IT0 = 102;
    public static final int ITRT_RD_PROG_OL_IT1 = 103;
    public static final int ITRT_RD_PROG_OL_IT2 = 104;
    public static final int ITRT_RD_PROG_OL_IT3 = 105;
    public static final int ITRT_RD_PROG_OL_IT4 = 106;
    public static final int ITRT_RD_PROG_OL_IT5 = 107;
    public static final int ITRT_RD_PROG_OL_IT6 = 108;
    public static final int ITRT_RD_PROG_OL_IT7 = 109;
    public static final int ITRT_RD_PROG_OL_IT8 = 110;
    public static final int ITRT_RD_PROG_OL_IT9 = 111;
    public static final int ITRT_RD_PROG_OL_IT10 = 112;
    public static final int ITRT_RD_PROG_OL_IT11 = 113;
    public static final int ITRT_RD_PROG_OL_IT12 = 114;
    public static final int ITRT_RD_PROG_OL_IT13 = 115;
    public static final int ITRT_RD_PROG_OL_IT14 = 116;
    public static final int ITRT_RD_PROG_OL_IT15 = 117;
    public static final int ITRT_CMD_MAN_OL = 125;
    /**
     * The status read is numbered 124, one below the manual command at 125.
     */
    public static final int ITRT_RD_STATUT_OL = 124;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE SONDE TEMPERATURE">
    public static final int ITRT_RD_TEMP = 82;
    public static final int ITRT_BLE_TX = 81;
    public static final int ITRT_CONSOM = 83;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE AU WF24V BRUMI">
    public static final int ITRT_RESET_VALVE_IT0 = 84;
    public static final int ITRT_RESET_VALVE_IT1 = 85;
    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE AU PILOTE BUILD ET CONTROLLER BOX">
    public static final int ITRT_RD_PARAM_PROD = 80;
    /**
     * This block is not in ascending order: 72 to 80 are spread across the names, and 80 is a read
     * while 79 is a write.
     */
    public static final int ITRT_WR_PARAM_PROD = 79;
    public static final int ITRT_RD_HEURE = 78;
    public static final int ITRT_PWM_BLNR = 73;
    public static final int ITRT_VOIE_BLNR = 72;
    public static final int ITRT_VOIE_BLIP = 74;
    public static final int ITRT_VOIE_BLIS = 75;
    public static final int ITRT_WR_PARAM_USINE_IT0 = 76;
    public static final int ITRT_WR_PARAM_USINE_IT1 = 77;

    //</editor-fold>

    //<editor-fold desc="NUMERO D'ITERATION PROPRE AU PROGRAMMATEUR USINE">
    public static final int ITRT_DEMANDE_PRODUCTION = 21;
    /**
     * The end of production is numbered 30, apart from the 21 to 23 run of its block.
     */
    public static final int ITRT_FIN_PRODUCTION = 30;
    public static final int ITRT_IDENTIFICATION_PROD_IT0 = 22;
    public static final int ITRT_IDENTIFICATION_PROD_IT1 = 23;
    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="CODE CLIENT">
    public static final int CLIENT_WELMEVIO = 1;
    /**
     * Customer codes run from 1 to 12. The code 6 is not assigned in this class.
     */
    public static final int CLIENT_JARDIBRIC = 2;
    public static final int CLIENT_KRAIN = 3;
    public static final int CLIENT_BEEWI = 4;
    public static final int CLIENT_TRYME = 5;
    public static final int CLIENT_WATERAIR = 7;
    public static final int CLIENT_KRAIN_2 = 8;
    public static final int CLIENT_IRRITROL = 9;
    public static final int CLIENT_TORO = 10;
    public static final int CLIENT_GLOBEN = 11;
    public static final int CLIENT_OCEDIS = 12;
    //</editor-fold>

    //<editor-fold desc="DEFINITION DES CODES DES INSTRUCTION DE L'APPLICATION DE L'APPLICATION">
    public static final byte YIDWF = 0x01;
    /**
     * Each request code with a matching acknowledgement has that acknowledgement at the request
     * value plus one. For example YIDWF 0x01 pairs with YACKIDWF 0x02, and YBOOTLOADER 0xF1 pairs
     * with YACKBOOTLOADER 0xF2. The requests are odd and the acknowledgements even.
     */
    public static final byte YIDWFPROD = 0x51;
    public static final byte YBLETX = 0x69;
    public static final byte YMAH = 0x03;
    public static final byte YCMDMAN = 0x05;
    public static final byte YRDSTATOL = 0x1B;
    public static final byte YWRIRRI = 0x07;
    public static final byte YWRIRRIIP = 0x11;
    public static final byte YRDIRRI = 0x09;
    public static final byte YRDIRRIIP = 0x13;
    public static final byte YMANOL = 0x1D;
    public static final byte YRDSTATUT = 0x0D;
    public static final byte YWRNOM = 0x0B;
    /**
     * Literals above 0x7F need the byte cast and become negative, so 0xF3 is stored as -13.
     * Received bytes must be compared against these byte constants, not against int literals such
     * as 0xF3.
     */
    public static final byte YINST_NOM = (byte)0xF3;
    public static final byte YDEMINST = (byte)0xF5;
    public static final byte YFININST = (byte)0xF9;
    public static final byte YDEMPROD = (byte)0xFB;
    public static final byte YFINPROD = (byte)0x71;
    public static final byte YBOOTLOADER = (byte)0xF1;
    /**
     * 0xF0 is the only code in this range without a request/acknowledgement partner. It sits just
     * below the 0xF1 to 0xFC pairs.
     */
    public static final byte YNACK = (byte)0xF0;
    public static final byte YACKCAPA = (byte)0x62;
    public static final byte YCAPA = (byte)0x61;
    public static final byte YRESETVALVE = 0x19;
    public static final byte YRAZ = 0x59;
    public static final byte YWROL = 0x15;
    public static final byte YMANBRUM = 0x21;
    public static final byte YWRCONFIGBRUM = 0x23;
    public static final byte YIRRIBRUMI = 0x27;
    public static final byte YRD_CODE = (byte)0xF7;
    public static final byte YACKRD_CODE = (byte)0xF8;
    public static final byte YACKCMDMAN = 0x06;
    public static final byte YACKIDWF = 0x02;
    public static final byte YACKIDWFPROD = 0x52;
    public static final byte YRDCONFIGBRUM = 0x25;
    public static final byte YACKRDCONFIGBRUM = 0x26;
    public static final byte YACKIRRIBRUMI = 0x28;
    public static final byte YACKWRCONFIGBRUM = 0x24;
    public static final byte YACKMANBRUM = 0x22;
    public static final byte YACKMANOL = 0x1E;
    public static final byte YACKWROL = 0x16;
    public static final byte YACKRDSTATUT = 0x0E;
    public static final byte YACKWRIRRI = 0x08;
    public static final byte YACKWRNOM = 0x0C;
    public static final byte YACKINST_NOM = (byte)0xF4;
    public static final byte YACKDEMINST = (byte)0xF6;
    public static final byte YACKFININST = (byte)0xFA;
    public static final byte YACKDEMPROD = (byte)0xFC;
    /**
     * 0x72 fits in a signed byte, so unlike its neighbours it needs no cast.
     */
    public static final byte YACKFINPROD = 0x72;
    public static final byte YACKBOOTLOADER = (byte)0xF2;
    public static final byte YWRPARAMPROD = 0x55;
    public static final byte YACKWRPARAMPROD = 0x56;
    public static final byte YACKRDOL = 0x18;
    public static final byte YACKWRIRRIIP = 0x12;
    public static final byte YCONSOM = 0x6D;
    public static final byte YRDTEMP = 0x6B;
    public static final byte YACKBLETX = 0x6A;
    public static final byte YACKCONSOM = 0x6E;
    public static final byte YACKRDIRRI = 0x0A;
    public static final byte YACKMAH = 0x04;
    /**
     * YWRPARAM at 0x53 and YWRPARAMPROD at 0x55 are separate codes with separate acknowledgements
     * at 0x54 and 0x56.
     */
    public static final byte YWRPARAM = 0x53;
    public static final byte YACKRDIRRIIP = 0x14;
    public static final byte YRDPARAMPROD = 0x57;
    public static final byte YRDHEURE = 0x5B;
    public static final byte YPWM = 0x67;
    public static final byte YACKRDTEMP = 0x6C;
    public static final byte YVOIEIP = 0x63;
    public static final byte YVOIEIS = 0x65;
    public static final byte YACKWRPARAM = 0x54;
    public static final byte YACKRESETVALVE = 0x1A;
    public static final byte YACKRDPARAMPROD = 0x58;
    public static final byte YRDOL = 0x17;
    public static final byte YACKRAZ = 0x5A;
    public static final byte YACKVOIEIP = 0x64;
    public static final byte YACKRDSTATOL = 0x1C;
    public static final byte YACKVOIEIS = 0x66;
    public static final byte YACKRDHEURE = 0x5C;
    public static final byte YACKPWM = 0x68;
    //</editor-fold>
    //<editor-fold desc="COMMANDE BRUMIS">
    public static final byte MANBRUM_ON = 0x01;
    public static final byte MANBRUM_OFF = 0x02;
    public static final byte MANBRUM_AUTO = 0x03;
    //</editor-fold>
}
