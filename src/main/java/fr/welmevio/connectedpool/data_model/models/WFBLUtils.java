package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class contains the utils methods for the whole application
 */
public class WFBLUtils {

    // Libellé du Manufacturer Datas
    public static String DonneLibelleManufacturerType(int type_materiel)
    {
        String libelle = "";

        switch (type_materiel)
        {
            case 1:
            case 9:
                libelle = "WF-MB";
                break;
            case 5:
            case 13:
                libelle = "LR-MB";
                break;
            case 6:
                libelle = "LR-BST-COMPACT";
                break;
            case 8:
            case 36:
                libelle = "LR-BST-25";
                break;
            case 12:
            case 35:
                libelle = "LR-BST-REACT";
                break;
            case 14:
            case 15:
                libelle = "LR-BST-Autonome";
                break;
            case 16:
            case 17:
                libelle = "LR-MB-10";
                break;
            case 18:
                libelle = "WF-IS";
                break;
            case 19:
            case 20:
                libelle = "LR-MB-30";
                break;
            case 21:
                libelle = "LR-PC";
                break;
            case 23:
                // Needs the App singleton to exist before this is called.
                libelle = App.getInstance().getString(R.string.poolTimer);
                break;
            case 25:
                libelle = "LR-PG";
                break;
            case 26:
                libelle = "LR-IP-WAN";
                break;
            case 29:
            case 30:
                libelle = "LR-PR";
                break;
            case 33:
                libelle = "LR-PB";
                break;
            case 34:
                libelle = "BL-IS";
                break;
            case 37:
            case 39:
                libelle = "LR-BST-4G";
                break;
            case 38:
            case 46:
                libelle = "LR-IS";
                break;
            case 40:
            case 41:
            case 84:
                libelle = "LR-BST-REACT-4G";
                break;
            case 42:
                libelle = "LR-PB-VS";
                break;
            case 47:
                libelle = "LR-PG2";
                break;
            case 48:
                libelle = "LR-PC-VS";
                break;
            case 55:
                libelle = "LR-PS-WAN";
                break;
            case 58:
            case 59:
                libelle = "LR-NIV";
                break;
            case 66:
                libelle = "BL-OL";
                break;
            case 67:
                libelle = "WF-OL";
                break;
            case 71:
            case 79:
                libelle = "LR-OL";
                break;
            case 73:
                libelle = "LR-PC-VS2";
                break;
            case 74:
            case 75:
                libelle = "LR-LIGHT";
                break;
            case 82:
                libelle = "BL-NR";
                break;
            case 87:
            case 89:
                libelle = "LR-POOL-EXTENDER";
                break;
            case 98:
                libelle = "BL-AG";
                break;
            case 99:
            case 4095:
                libelle = "LR-CAN";
                break;
            case 100:
            case 104:
                libelle = "LR-NIV-DIN";
                break;
            case 101:
                libelle = "LR-PH";
                break;
            case 102:
            case 110:
                libelle = "LR-AG";
                break;
            case 103:
            case 105:
            case 76:
            case 77:
                libelle = "LR-MS-RS485";
                break;
            case 107:
            case 109:
                libelle = "NXIN";
                break;
            case 111:
            case 113:
                libelle = "NXMOIST";
                break;
            case 115:
            case 155:
                libelle = "NXOUT";
                break;
            case 116:
            case 124:
                libelle = "LR-MS";
                break;
            case 117:
            case 126:
                libelle = "LR-FL";
                break;
            case 119:
            case 121:
                libelle = "NXPULSE";
                break;
            case 127:
            case 129:
                libelle = "NXDOOR";
                break;
            case 131:
            case 157:
                libelle = "NXAIR";
                break;
            case 135:
            case 159:
                libelle = "NXELEV";
                break;
            case 141:
            case 143:
                libelle = "NXLEAK";
                break;
            case 145:
            case 4082:
                libelle = "NXLIFTPUMP";
                break;
            case 147:
            case 161:
                libelle = "NXSKY";
                break;
            case 148:
                libelle = "LR-PS";
                break;
            case 151:
                libelle = "LR-MPC";
                break;
            case 153:
                libelle = "NXMOIST-WAN";
                break;
            case 158:
            case 166:
                libelle = "NXVIB";
                break;
            case 162:
                libelle = "SMART-IS";
                break;
            case 163:
            case 165:
                libelle = "NXFAN";
                break;
            case 178:
                libelle = "JORO";
                break;
            case 214:
            case 222:
                libelle = "LR-IP-FL";
                break;
            case 226:
                libelle = "BL-IP";
                break;
            case 230:
            case 238:
                libelle = "LR-IP";
                break;
            case 242:
            case 250:
                libelle = "WF-IP";
                break;
            case 253:
                libelle = "IPX";
                break;
            case 254:
                libelle = "TAGGY";
                break;
            case 3618:
                libelle = "BL-IP2";
                break;
            case 4080:
            case 4081:
                libelle = "NXPOW";
                break;

            default :
                break;
        }

        return libelle;
    }

    /**
     * Get the product type from the label
     */
    public static int DonneTypeFromLibelle(String libelle)
    {
        int type = 0;

        if (libelle.equals("WF-IS"))
            type = 18;
        else if (libelle.equals("JORO"))
            type = 178;
        else if (libelle.equals("WF-MB"))
            type = 1;
        else if (libelle.equals("WF-OL"))
            type = 67;
        else if (libelle.equals("LR-MB"))
            type = 5;
        else if (libelle.equals("LR-MB-10"))
            type = 16;
        else if (libelle.equals("LR-MB-30"))
            type = 19;
        else if (libelle.equals("LR-OL"))
            type = 71;
        else if (libelle.equals("BL-AG"))
            type = 98;
        else if (libelle.equals("LR-FL"))
            type = 117;
        else if (libelle.equals("LR-AG"))
            type = 102;
        else if (libelle.equals("LR-PH"))
            type = 101;
        else if (libelle.equals("LR-MS"))
            type = 116;
        else if (libelle.equals("BL-IS"))
            type = 34;
        else if (libelle.equals("BL-NR"))
            type = 82;
        else if (libelle.equals("SMART-IS"))
            type = 162;
        else if (libelle.equals("LR-PC-VS"))
            type = 48;
        else if (libelle.equals("LR-PC-VS2"))
            type = 73;
        else if (libelle.equals("LR-PB"))
            type = 33;
        else if (libelle.equals("LR-PG"))
            type = 25;
        else if (libelle.equals("LR-PG2"))
            type = 47;
        else if (libelle.equals("LR-PC"))
            type = 21;
        else if (libelle.equals("LR-IS"))
            type = 38;
        else if (libelle.equals("BL-PC"))
            type = 23;
        else if (libelle.equals("LR-PR"))
            type = 29;
        else if (libelle.equals("BL-IP"))
            type = 226;
        else if (libelle.equals("BL-IP2"))
            type = 3618;
        else if (libelle.equals("BL-OL"))
            type = 66;
        else if (libelle.equals("WF-IP"))
            type = 242;
        else if (libelle.equals("LR-IP"))
            type = 230;
        else if (libelle.equals("LR-IP-WAN"))
            type = 26;
        else if (libelle.equals("LR-IP-FL"))
            type = 214;
        else if (libelle.equals("IPX"))
            type = 253;
        else if (libelle.equals("TAGGY"))
            type = 254;
        else if (libelle.equals("LR-BST-COMPACT"))
            type = 6;
        else if (libelle.equals("LR-BST-25"))
            type = 8;
        else if (libelle.equals("LR-POOL-EXTENDER"))
            type = 87;
        else if (libelle.equals("LR-PS-WAN"))
            type = 55;
        else if (libelle.equals("LR-CAN"))
            type = 99;
        else if (libelle.equals("LR-NIV"))
            type = 58;
        else if (libelle.equals("LR-NIV-DIN"))
            type = 100;
        else if (libelle.equals("LR-MAS") || libelle.equals("LR-PS"))
            type = 148;
        else if (libelle.equals("LR-MPC"))
            type = 151;
        else if (libelle.equals("LR-LIGHT"))
            type = 74;
        else if (libelle.equals("LR-BST-Autonome"))
            type = 15;

        return type;
    }

    /**
     * Returns a new list on each call. Relay and pool categories always come first. Watering and
     * lighting categories are appended only for garden-based builds.
     */
    public static ArrayList<Product.ProductCategory> getAvailableProductCategories() {
        ArrayList<Product.ProductCategory> rc = new ArrayList<>();
        rc.addAll(Product.getRelayCategories());
        rc.addAll(Product.getPoolCategories());
        if (App.getInstance().isConnectedGardenBased()) {
            rc.addAll(Product.getWateringCategories());
            rc.addAll(Product.getLightingCategories());
        }
        return rc;
    }

    /**
     * Get the product type from the first two hexadecimal digits of the serial number,
     * or 0 if the type is unknown.
     */
    public static int getTypeFromSerialNumber(String serialNumber) {
        int rc = 0;

        if (serialNumber != null && !serialNumber.isEmpty()) {
            String s2 = serialNumber.substring(0, 2);
            int serialCode = Integer.parseInt(s2, 16);

            switch (serialCode) {
                case 6:
                case 12:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 25:
                case 29:
                case 30:
                case 33:
                case 35:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 46:
                case 47:
                case 48:
                case 55:
                case 58:
                case 59:
                case 71:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 79:
                case 84:
                case 87:
                case 89:
                case 99:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 107:
                case 109:
                case 110:
                case 111:
                case 113:
                case 115:
                case 116:
                case 119:
                case 121:
                case 124:
                case 127:
                case 129:
                case 131:
                case 135:
                case 141:
                case 143:
                case 145:
                case 147:
                case 148:
                case 153:
                case 155:
                case 157:
                case 158:
                case 159:
                case 161:
                case 163:
                case 165:
                case 166:
                case 214:
                case 222:
                case 230:
                case 238:
                case 253:
                case 4080:
                case 4081:
                case 4082:
                case 4095:
                    rc = serialCode;
                    break;
            }
        }

        return rc;
    }

    /**
     * Get the number of WiFi outputs from digits 2 to 4 of the MSN
     */
    public static int getWFNbOutFromMSN(String msn) {
        return Integer.parseInt(msn.substring(2, 4));
    }

    // ---------------------------------------------------------------------------------------------
    //region Fonctions Générales
    // ---------------------------------------------------------------------------------------------

    public static Bundle BundleNotification(int url_action, boolean Fonction, int resultat, int parametre, String msn)
    {
        // The constructor argument is only an initial capacity, and the Bundle grows to hold the
        // five entries.
        Bundle extras = new Bundle(4);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction",url_action);
        extras.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", Fonction);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.resultat",resultat);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.parametre",parametre);
        // A null MSN is stored as "" so receivers always find a string under this key.
        if (msn!=null)
            extras.putString("fr.welmevio.wfblbases.cteswfbl.msn",msn);
        else
            extras.putString("fr.welmevio.wfblbases.cteswfbl.msn","");
        return extras;
    }

    public static Bundle BundleNotification(int url_action, boolean Fonction, int resultat, int parametre, BluetoothDevice btdev)
    {
        Bundle extras = new Bundle(4);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction",url_action);
        extras.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction",Fonction);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.resultat",resultat);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.parametre",parametre);
        // Receivers read the device under this key. This overload never sets the MSN key.
        extras.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice",btdev);
        return extras;
    }
    //endregion

    public static boolean isWifiConnected(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns 0 both for null and for text no pattern accepts, which cannot be told apart from the
     * epoch itself. Patterns are tried from most to least specific because parse(String) may stop
     * before the end of the text. Tried last, the bare pattern would accept any of the longer
     * forms and silently drop their milliseconds.
     */
    public static long getDateMillis(String datestr)
    {
        if (datestr == null) {
            return 0;
        }

        String format_string = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat simple_date_format = new SimpleDateFormat(format_string);
        simple_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date instant = new Date();
        Date result;

        try
        {
            // The trailing Z is matched as a literal, so the time counts as GMT only because of
            // setTimeZone above.
            result = simple_date_format.parse(datestr);
        }
        catch (ParseException error)
        {
            format_string = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            simple_date_format = new SimpleDateFormat(format_string);
            simple_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
            instant = new Date();

            try
            {
                result = simple_date_format.parse(datestr);
            }
            catch (ParseException error2)
            {
                format_string = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
                simple_date_format = new SimpleDateFormat(format_string);
                simple_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                instant = new Date();

                try
                {
                    // An explicit numeric offset in the text takes precedence over the GMT
                    // default, e.g. "2020-01-01T02:00:00+02:00" gives the same instant as midnight
                    // GMT.
                    result = simple_date_format.parse(datestr);
                }
                catch (ParseException error3)
                {
                    format_string = "yyyy-MM-dd'T'HH:mm:ss";
                    simple_date_format = new SimpleDateFormat(format_string);
                    simple_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    instant = new Date();

                    try
                    {
                        // With no zone in the text, the time is taken as GMT, not device local
                        // time.
                        result = simple_date_format.parse(datestr);
                    }
                    catch (ParseException error4)
                    {
                        return 0;
                    }
                }
            }
        }

        return result.getTime();
    }
    /**
     * Produces the first pattern getDateMillis tries, so this output parses back to the same
     * millisecond.
     */
    public static String getTimeRepresentation()
    {
        String myFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar now = Calendar.getInstance();
        Date time = now.getTime();
        return sdf.format(time);
    }

    public static String getTimeRepresentation(long millis)
    {
        String myFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(millis);
        Date time = now.getTime();
        return sdf.format(time);
    }

    /**
     * The Calendar zone has no effect on the instant. The text is shown in the device default zone
     * and locale, unlike the GMT strings above.
     */
    public static String getRepresentation(long millis)
    {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("GMT"));
        now.setTimeInMillis(millis);
        Date time = now.getTime();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(time);
    }

    /**
     * Formats a duration, not a time of day. Hours do not wrap at 24, e.g. 3723000 gives "01 : 02
     * : 03" and 90000000 gives "25 : 00 : 00". Negative input yields negative fields.
     */
    public static String getTimeRepresentationInSeconds(long millis)
    {
        int hours = (int) ( millis / (1000 * 60 * 60) );
        int mins = (int) ( (millis % (1000*60*60)) / (1000*60) );
        int sec = (int)( (millis % (1000 * 60)) / 1000 );

        return String.format(Locale.getDefault(),"%02d : %02d : %02d", hours, mins, sec);
    }

    static public int ByteValue(byte b)
    {
        // Unsigned value 0..255, e.g. (byte)-1 gives 255.
        return b & 0x000000ff;
    }

    /**
     * Combines two bytes big-endian into 0..65535. The masks stop sign extension: msb 0x01 and lsb
     * 0xFF give 511, not 255.
     */
    static public int Int2byte(byte msb, byte lsb)
    {
        return (((msb & 0xFF) << 8) + (lsb & 0xFF));
    }

    /**
     * Mirrors bits 0..6 of data into bits 7..1 of the result. Bit 7 of data is ignored and bit 0
     * of the result is always 0. The bits never overlap, so the wrapping byte additions act like
     * an OR. Example: 0x03 gives 0xC0 (-64 as a signed byte), and 0x01 alone gives -128.
     */
    static public byte week07to71(int data)
    {
        byte octet = 0;
        if ((data & 1) == 1)
            octet = (byte) (octet + 128);
        if ((data & 2) == 2)
            octet = (byte) (octet + 64);
        if ((data & 4) == 4)
            octet = (byte) (octet + 32);
        if ((data & 8) == 8)
            octet = (byte) (octet + 16);
        if ((data & 16) == 16)
            octet = (byte) (octet + 8);
        if ((data & 32) == 32)
            octet = (byte) (octet + 4);
        if ((data & 64) == 64)
            octet = (byte) (octet + 2);

        return octet;
    }

    /**
     * Inverse of week07to71. Bits 7..1 of data go to bits 0..6, and bit 0 of data is ignored. The
     * result never exceeds 127, so it is never negative. Example: 0xC0 gives 3.
     */
    static public byte week71to07(int data)
    {
        byte octet = 0;

        if ((data & 128) == 128)
            octet = (byte) (octet + 1);
        if ((data & 64) == 64)
            octet = (byte) (octet + 2);
        if ((data & 32) == 32)
            octet = (byte) (octet + 4);
        if ((data & 16) == 16)
            octet = (byte) (octet + 8);
        if ((data & 8) == 8)
            octet = (byte) (octet + 16);
        if ((data & 4) == 4)
            octet = (byte) (octet + 32);
        if ((data & 2) == 2)
            octet = (byte) (octet + 64);

        return octet;
    }

}
