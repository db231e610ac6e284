/*
 * Static helpers shared by the application: they map device type codes to display labels and back,
 * derive type codes and counts from serial strings, build notification Bundles, check Wi-Fi state,
 * convert between UTC timestamp strings and epoch milliseconds, and pack bits and bytes. The
 * type-code methods use the same CtesWFBL constants plus the literal 148, so a code added to one
 * switch or chain usually needs adding to the others. No method keeps state between calls; each
 * builds its own formatter or collection, so any call can be made in any order from any thread.
 */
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
        // Stays empty when no case matches, so an unknown code yields an empty label rather than
        // null; callers can test isEmpty() instead of null-checking.
        String libelle = "";

        // Regional variants (EU, US and for one family AU) fall through to one shared label, so
        // the label alone cannot tell which regional code produced it.
        switch (type_materiel)
        {
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_WFMB_US:
                libelle = "WF-MB";
                break;
            case CtesWFBL.MTYPE_LRMB_EU:
            case CtesWFBL.MTYPE_LRMB_US:
                libelle = "LR-MB";
                break;
            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
                libelle = "LR-BST-COMPACT";
                break;
            case CtesWFBL.MTYPE_LR_BST_25_EU:
            case CtesWFBL.MTYPE_LR_BST_25_US:
                libelle = "LR-BST-25";
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
                libelle = "LR-BST-REACT";
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
                libelle = "LR-BST-Autonome";
                break;
            case CtesWFBL.MTYPE_LRMB_10_EU:
            case CtesWFBL.MTYPE_LRMB_10_US:
                libelle = "LR-MB-10";
                break;
            case CtesWFBL.MTYPE_WFIS:
                libelle = "WF-IS";
                break;
            case CtesWFBL.MTYPE_LRMB_30_EU:
            case CtesWFBL.MTYPE_LRMB_30_US:
                libelle = "LR-MB-30";
                break;
            case CtesWFBL.MTYPE_LRPC_EU:
                libelle = "LR-PC";
                break;
            // Only this case reads a localized string resource instead of a fixed literal, so its
            // result depends on the current App instance and device language.
            case CtesWFBL.MTYPE_BLPC:
                libelle = App.getInstance().getString(R.string.poolTimer);
                break;
            case CtesWFBL.MTYPE_LRPG_EU:
                libelle = "LR-PG";
                break;
            case CtesWFBL.MTYPE_LRIP_WAN:
                libelle = "LR-IP-WAN";
                break;
            case CtesWFBL.MTYPE_LRPR_EU:
            case CtesWFBL.MTYPE_LRPR_US:
                libelle = "LR-PR";
                break;
            case CtesWFBL.MTYPE_LRPB_LT_EU:
                libelle = "LR-PB";
                break;
            case CtesWFBL.MTYPE_BLIS:
                libelle = "BL-IS";
                break;
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_4G_US:
                libelle = "LR-BST-4G";
                break;
            case CtesWFBL.MTYPE_LRIS_EU:
            case CtesWFBL.MTYPE_LRIS_US:
                libelle = "LR-IS";
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                libelle = "LR-BST-REACT-4G";
                break;
            case CtesWFBL.MTYPE_LRPB_VS_EU:
                libelle = "LR-PB-VS";
                break;
            case CtesWFBL.MTYPE_LRPG2_EU:
                libelle = "LR-PG2";
                break;
            case CtesWFBL.MTYPE_LRPC_VS_EU:
                libelle = "LR-PC-VS";
                break;
            case CtesWFBL.MTYPE_LRPS_WAN:
                libelle = "LR-PS-WAN";
                break;
            case CtesWFBL.MTYPE_LRNIV_EU:
            case CtesWFBL.MTYPE_LRNIV_US:
                libelle = "LR-NIV";
                break;
            case CtesWFBL.MTYPE_BLOL:
                libelle = "BL-OL";
                break;
            case CtesWFBL.MTYPE_WFOL:
                libelle = "WF-OL";
                break;
            case CtesWFBL.MTYPE_LROL_EU:
            case CtesWFBL.MTYPE_LROL_US:
                libelle = "LR-OL";
                break;
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
                libelle = "LR-PC-VS2";
                break;
            case CtesWFBL.MTYPE_LRLIGHT_EU:
            case CtesWFBL.MTYPE_LRLIGHT_US:
                libelle = "LR-LIGHT";
                break;
            case CtesWFBL.MTYPE_BLNR:
                libelle = "BL-NR";
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                libelle = "LR-POOL-EXTENDER";
                break;
            case CtesWFBL.MTYPE_BLAG:
                libelle = "BL-AG";
                break;
            case CtesWFBL.MTYPE_LRCAN_EU:
            case CtesWFBL.MTYPE_LRCAN_US:
                libelle = "LR-CAN";
                break;
            case CtesWFBL.MTYPE_LRNIV_DIN:
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
                libelle = "LR-NIV-DIN";
                break;
            case CtesWFBL.MTYPE_LRPH:
                libelle = "LR-PH";
                break;
            case CtesWFBL.MTYPE_LRAG_EU:
            case CtesWFBL.MTYPE_LRAG_US:
                libelle = "LR-AG";
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
            case CtesWFBL.MTYPE_LRMS_RS485_US:
                libelle = "LR-MS-RS485";
                break;
            case CtesWFBL.MTYPE_NXIN_EU:
            case CtesWFBL.MTYPE_NXIN_US:
                libelle = "NXIN";
                break;
            case CtesWFBL.MTYPE_NXMOIST_EU:
            case CtesWFBL.MTYPE_NXMOIST_US:
                libelle = "NXMOIST";
                break;
            case CtesWFBL.MTYPE_NXOUT_EU:
            case CtesWFBL.MTYPE_NXOUT_US:
                libelle = "NXOUT";
                break;
            case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRMS_US:
                libelle = "LR-MS";
                break;
            case CtesWFBL.MTYPE_LRFL_EU:
            case CtesWFBL.MTYPE_LRFL_US:
                libelle = "LR-FL";
                break;
            case CtesWFBL.MTYPE_NXPULSE_EU:
            case CtesWFBL.MTYPE_NXPULSE_US:
                libelle = "NXPULSE";
                break;
            case CtesWFBL.MTYPE_NXDOOR_EU:
            case CtesWFBL.MTYPE_NXDOOR_US:
                libelle = "NXDOOR";
                break;
            case CtesWFBL.MTYPE_NXAIR_EU:
            case CtesWFBL.MTYPE_NXAIR_US:
                libelle = "NXAIR";
                break;
            case CtesWFBL.MTYPE_NXELEV_US:
            case CtesWFBL.MTYPE_NXELEV_EU:
                libelle = "NXELEV";
                break;
            case CtesWFBL.MTYPE_NXLEAK_EU:
            case CtesWFBL.MTYPE_NXLEAK_US:
                libelle = "NXLEAK";
                break;
            case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
            case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                libelle = "NXLIFTPUMP";
                break;
            case CtesWFBL.MTYPE_NXSKY_EU:
            case CtesWFBL.MTYPE_NXSKY_US:
                libelle = "NXSKY";
                break;
            // Literal 148 has no named constant here; the same value is returned by
            // DonneTypeFromLibelle for "LR-MAS" and "LR-PS" and accepted by
            // getTypeFromSerialNumber, so all three places must change together.
            case 148:
                libelle = "LR-PS";
                break;
            case CtesWFBL.MTYPE_LRMPC_EU:
                libelle = "LR-MPC";
                break;
            case CtesWFBL.MTYPE_NXMOIST_WAN:
                libelle = "NXMOIST-WAN";
                break;
            case CtesWFBL.MTYPE_NXVIB_EU:
            case CtesWFBL.MTYPE_NXVIB_US:
                libelle = "NXVIB";
                break;
            case CtesWFBL.MTYPE_SMART_IS:
                libelle = "SMART-IS";
                break;
            case CtesWFBL.MTYPE_NXFAN_EU:
            case CtesWFBL.MTYPE_NXFAN_US:
                libelle = "NXFAN";
                break;
            case CtesWFBL.MTYPE_JORO:
                libelle = "JORO";
                break;
            case CtesWFBL.MTYPE_LRIP_FL_EU:
            case CtesWFBL.MTYPE_LRIP_FL_US:
                libelle = "LR-IP-FL";
                break;
            case CtesWFBL.MTYPE_BLIP:
                libelle = "BL-IP";
                break;
            case CtesWFBL.MTYPE_LRIP_EU:
            case CtesWFBL.MTYPE_LRIP_US:
                libelle = "LR-IP";
                break;
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US:
                libelle = "WF-IP";
                break;
            case CtesWFBL.MTYPE_IPX:
                libelle = "IPX";
                break;
            case CtesWFBL.MTYPE_TAGGY:
                libelle = "TAGGY";
                break;
            case CtesWFBL.MTYPE_BLIP2:
                libelle = "BL-IP2";
                break;
            case CtesWFBL.MTYPE_NXPOW_EU:
            case CtesWFBL.MTYPE_NXPOW_US:
                libelle = "NXPOW";
                break;

            // Unknown codes leave the label as the empty string set above.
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
        // Returned unchanged when no label matches, so 0 means "unknown label" to callers.
        int type = 0;

        // Matching is exact and case sensitive, and libelle must not be null because equals is
        // called on it. Where a label covers several regional codes, the EU or base code is
        // returned, so the round trip is lossy: a US code turned into its label and back comes out
        // as the EU code. Labels produced by DonneLibelleManufacturerType that have no branch
        // here, such as the NX family, fall through to 0.
        if (libelle.equals("WF-IS"))
            type = CtesWFBL.MTYPE_WFIS;
        else if (libelle.equals("JORO"))
            type = CtesWFBL.MTYPE_JORO;
        else if (libelle.equals("WF-MB"))
            type = CtesWFBL.MTYPE_WFMB_EU;
        else if (libelle.equals("WF-OL"))
            type = CtesWFBL.MTYPE_WFOL;
        else if (libelle.equals("LR-MB"))
            type = CtesWFBL.MTYPE_LRMB_EU;
        else if (libelle.equals("LR-MB-10"))
            type = CtesWFBL.MTYPE_LRMB_10_EU;
        else if (libelle.equals("LR-MB-30"))
            type = CtesWFBL.MTYPE_LRMB_30_EU;
        else if (libelle.equals("LR-OL"))
            type = CtesWFBL.MTYPE_LROL_EU;
        else if (libelle.equals("BL-AG"))
            type = CtesWFBL.MTYPE_BLAG;
        else if (libelle.equals("LR-FL"))
            type = CtesWFBL.MTYPE_LRFL_EU;
        else if (libelle.equals("LR-AG"))
            type = CtesWFBL.MTYPE_LRAG_EU;
        else if (libelle.equals("LR-PH"))
            type = CtesWFBL.MTYPE_LRPH;
        else if (libelle.equals("LR-MS"))
            type = CtesWFBL.MTYPE_LRMS_EU;
        else if (libelle.equals("BL-IS"))
            type = CtesWFBL.MTYPE_BLIS;
        else if (libelle.equals("BL-NR"))
            type = CtesWFBL.MTYPE_BLNR;
        else if (libelle.equals("SMART-IS"))
            type = CtesWFBL.MTYPE_SMART_IS;
        else if (libelle.equals("LR-PC-VS"))
            type = CtesWFBL.MTYPE_LRPC_VS_EU;
        else if (libelle.equals("LR-PC-VS2"))
            type = CtesWFBL.MTYPE_LRPC_VS2_EU;
        else if (libelle.equals("LR-PB"))
            type = CtesWFBL.MTYPE_LRPB_LT_EU;
        else if (libelle.equals("LR-PG"))
            type = CtesWFBL.MTYPE_LRPG_EU;
        else if (libelle.equals("LR-PG2"))
            type = CtesWFBL.MTYPE_LRPG2_EU;
        else if (libelle.equals("LR-PC"))
            type = CtesWFBL.MTYPE_LRPC_EU;
        else if (libelle.equals("LR-IS"))
            type = CtesWFBL.MTYPE_LRIS_EU;
        else if (libelle.equals("BL-PC"))
            type = CtesWFBL.MTYPE_BLPC;
        else if (libelle.equals("LR-PR"))
            type = CtesWFBL.MTYPE_LRPR_EU;
        else if (libelle.equals("BL-IP"))
            type = CtesWFBL.MTYPE_BLIP;
        else if (libelle.equals("BL-IP2"))
            type = CtesWFBL.MTYPE_BLIP2;
        else if (libelle.equals("BL-OL"))
            type = CtesWFBL.MTYPE_BLOL;
        else if (libelle.equals("WF-IP"))
            type = CtesWFBL.MTYPE_WFIP_EU;
        else if (libelle.equals("LR-IP"))
            type = CtesWFBL.MTYPE_LRIP_EU;
        else if (libelle.equals("LR-IP-WAN"))
            type = CtesWFBL.MTYPE_LRIP_WAN;
        else if (libelle.equals("LR-IP-FL"))
            type = CtesWFBL.MTYPE_LRIP_FL_EU;
        else if (libelle.equals("IPX"))
            type = CtesWFBL.MTYPE_IPX;
        else if (libelle.equals("TAGGY"))
            type = CtesWFBL.MTYPE_TAGGY;
        else if (libelle.equals("LR-BST-COMPACT"))
            type = CtesWFBL.MTYPE_LRBSTCOMPACT_EU;
        else if (libelle.equals("LR-BST-25"))
            type = CtesWFBL.MTYPE_LR_BST_25_EU;
        else if (libelle.equals("LR-POOL-EXTENDER"))
            type = CtesWFBL.MTYPE_LR_POOL_EXTENDER;
        else if (libelle.equals("LR-PS-WAN"))
            type = CtesWFBL.MTYPE_LRPS_WAN;
        else if (libelle.equals("LR-CAN"))
            type = CtesWFBL.MTYPE_LRCAN_EU;
        else if (libelle.equals("LR-NIV"))
            type = CtesWFBL.MTYPE_LRNIV_EU;
        else if (libelle.equals("LR-NIV-DIN"))
            type = CtesWFBL.MTYPE_LRNIV_DIN;
        else if (libelle.equals("LR-MAS") || libelle.equals("LR-PS"))
            type = 148;
        else if (libelle.equals("LR-MPC"))
            type = CtesWFBL.MTYPE_LRMPC_EU;
        else if (libelle.equals("LR-LIGHT"))
            type = CtesWFBL.MTYPE_LRLIGHT_EU;
        else if (libelle.equals("LR-BST-Autonome"))
            type = CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU;

        // Both "LR-MAS" and "LR-PS" lead to 148, the one literal code in this chain.
        return type;
    }

    /**
     * Builds a new list on each call, so the caller may modify it freely. Relay categories come
     * first, then pool; watering and lighting categories are appended, in that order, only when
     * App reports a garden-based setup.
     */
    public static ArrayList<Product.ProductCategory> getAvailableProductCategories() {
        // Duplicates are not removed, so a category returned by two of the Product getters would
        // appear twice.
        ArrayList<Product.ProductCategory> rc = new ArrayList<>();
        rc.addAll(Product.getRelayCategories());
        rc.addAll(Product.getPoolCategories());
        // Reads the App singleton, so the result can differ between calls if that setting changes.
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
        // Stays 0 for null, empty or unlisted serials, which matches the "unknown" value of the
        // other mapping methods.
        int rc = 0;

        // Only null and empty are guarded; a one-character serial still reaches substring(0, 2)
        // and throws StringIndexOutOfBoundsException.
        if (serialNumber != null && !serialNumber.isEmpty()) {
            // Only the first two characters are read; the rest of the serial number is ignored.
            String s2 = serialNumber.substring(0, 2);
            // Parsed as base 16, so "1A" gives 26 and "ff" gives 255; a non-hex pair such as "G1"
            // throws NumberFormatException, which this method does not catch.
            int serialCode = Integer.parseInt(s2, 16);

            // Acts as a whitelist: the parsed code is returned only if it appears below. Several
            // types labeled by DonneLibelleManufacturerType are not listed, for example every WF-
            // and BL- code, the plain LR-MB codes and LR-BST-25, so their serial numbers yield 0.
            switch (serialCode) {
                case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
                case CtesWFBL.MTYPE_LR_BST_REACT_US:
                case CtesWFBL.MTYPE_LRMB_10_EU:
                case CtesWFBL.MTYPE_LRMB_10_US:
                case CtesWFBL.MTYPE_LRMB_30_EU:
                case CtesWFBL.MTYPE_LRMB_30_US:
                case CtesWFBL.MTYPE_LRPC_EU:
                case CtesWFBL.MTYPE_LRPG_EU:
                case CtesWFBL.MTYPE_LRPR_EU:
                case CtesWFBL.MTYPE_LRPR_US:
                case CtesWFBL.MTYPE_LRPB_LT_EU:
                case CtesWFBL.MTYPE_LR_BST_REACT_EU:
                case CtesWFBL.MTYPE_LR_BST_4G_EU:
                case CtesWFBL.MTYPE_LRIS_EU:
                case CtesWFBL.MTYPE_LR_BST_4G_US:
                case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
                case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
                case CtesWFBL.MTYPE_LRPB_VS_EU:
                case CtesWFBL.MTYPE_LRIS_US:
                case CtesWFBL.MTYPE_LRPG2_EU:
                case CtesWFBL.MTYPE_LRPC_VS_EU:
                case CtesWFBL.MTYPE_LRPS_WAN:
                case CtesWFBL.MTYPE_LRNIV_EU:
                case CtesWFBL.MTYPE_LRNIV_US:
                case CtesWFBL.MTYPE_LROL_EU:
                case CtesWFBL.MTYPE_LRPC_VS2_EU:
                case CtesWFBL.MTYPE_LRLIGHT_EU:
                case CtesWFBL.MTYPE_LRLIGHT_US:
                case CtesWFBL.MTYPE_LRMS_RS485_EU:
                case CtesWFBL.MTYPE_LRMS_RS485_US:
                case CtesWFBL.MTYPE_LROL_US:
                case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
                case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                case CtesWFBL.MTYPE_LRCAN_EU:
                case CtesWFBL.MTYPE_LRNIV_DIN:
                case CtesWFBL.MTYPE_LRPH:
                case CtesWFBL.MTYPE_LRAG_EU:
                case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
                case CtesWFBL.MTYPE_LRNIV_DIN_US:
                case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                case CtesWFBL.MTYPE_NXIN_EU:
                case CtesWFBL.MTYPE_NXIN_US:
                case CtesWFBL.MTYPE_LRAG_US:
                case CtesWFBL.MTYPE_NXMOIST_EU:
                case CtesWFBL.MTYPE_NXMOIST_US:
                case CtesWFBL.MTYPE_NXOUT_EU:
                case CtesWFBL.MTYPE_LRMS_EU:
                case CtesWFBL.MTYPE_NXPULSE_EU:
                case CtesWFBL.MTYPE_NXPULSE_US:
                case CtesWFBL.MTYPE_LRMS_US:
                case CtesWFBL.MTYPE_NXDOOR_EU:
                case CtesWFBL.MTYPE_NXDOOR_US:
                case CtesWFBL.MTYPE_NXAIR_EU:
                case CtesWFBL.MTYPE_NXELEV_US:
                case CtesWFBL.MTYPE_NXLEAK_EU:
                case CtesWFBL.MTYPE_NXLEAK_US:
                case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
                case CtesWFBL.MTYPE_NXSKY_EU:
                // Same unnamed literal as in the label methods above.
                case 148:
                case CtesWFBL.MTYPE_NXMOIST_WAN:
                case CtesWFBL.MTYPE_NXOUT_US:
                case CtesWFBL.MTYPE_NXAIR_US:
                case CtesWFBL.MTYPE_NXVIB_EU:
                case CtesWFBL.MTYPE_NXELEV_EU:
                case CtesWFBL.MTYPE_NXSKY_US:
                case CtesWFBL.MTYPE_NXFAN_EU:
                case CtesWFBL.MTYPE_NXFAN_US:
                case CtesWFBL.MTYPE_NXVIB_US:
                case CtesWFBL.MTYPE_LRIP_FL_EU:
                case CtesWFBL.MTYPE_LRIP_FL_US:
                case CtesWFBL.MTYPE_LRIP_EU:
                case CtesWFBL.MTYPE_LRIP_US:
                case CtesWFBL.MTYPE_IPX:
                case CtesWFBL.MTYPE_NXPOW_EU:
                case CtesWFBL.MTYPE_NXPOW_US:
                case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                case CtesWFBL.MTYPE_LRCAN_US:
                    // The case labels only filter; the value returned is the parsed code itself,
                    // not a remapped one.
                    rc = serialCode;
                    break;
            }
        }

        // Returns a code from the whitelist or 0.
        return rc;
    }

    /**
     * Get the number of WiFi outputs from digits 2 to 4 of the MSN
     */
    public static int getWFNbOutFromMSN(String msn) {
        // Reads the characters at indexes 2 and 3 and parses them as decimal, so "ab12cd" gives 12
        // and "ab07" gives 7. The MSN must be at least four characters long and those two must be
        // digits, or StringIndexOutOfBoundsException or NumberFormatException is thrown to the
        // caller.
        return Integer.parseInt(msn.substring(2, 4));
    }

    // ---------------------------------------------------------------------------------------------
    //region Fonctions Générales
    // ---------------------------------------------------------------------------------------------

    public static Bundle BundleNotification(int url_action, boolean Fonction, int resultat, int parametre, String msn)
    {
        // The 4 passed to the constructor only sizes the initial map; the Bundle grows to hold the
        // fifth entry.
        Bundle extras = new Bundle(4);
        // Receivers read these extras by the same literal keys, so a key changed here must change
        // wherever the Bundle is unpacked.
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction",url_action);
        extras.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", Fonction);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.resultat",resultat);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.parametre",parametre);
        // A null MSN is stored as an empty string, so a receiver calling getString on this key
        // never sees a missing value from this overload.
        if (msn!=null)
            extras.putString("fr.welmevio.wfblbases.cteswfbl.msn",msn);
        else
            extras.putString("fr.welmevio.wfblbases.cteswfbl.msn","");
        return extras;
    }

    /**
     * Same four extras as the MSN overload, but carries the Bluetooth device as a Parcelable under
     * its own key and writes no MSN entry at all.
     */
    public static Bundle BundleNotification(int url_action, boolean Fonction, int resultat, int parametre, BluetoothDevice btdev)
    {
        Bundle extras = new Bundle(4);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction",url_action);
        extras.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction",Fonction);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.resultat",resultat);
        extras.putInt("fr.welmevio.wfblbases.cteswfbl.parametre",parametre);
        // BluetoothDevice implements Parcelable, so the device object travels with the Bundle;
        // btdev is stored as given, including null.
        extras.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice",btdev);
        return extras;
    }
    //endregion

    public static boolean isWifiConnected(final Context context) {
        // The Context is only used to look up the system connectivity service, so any Context
        // works.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the Wi-Fi network specifically, not the default network, so this can be true
        // even while traffic goes over another network.
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Null means the device reports no Wi-Fi network; both a null and a disconnected one give
        // false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Tries four ISO-like patterns, all anchored to GMT, in a fixed order and returns the first
     * successful parse in epoch milliseconds; null input, or input that no pattern accepts,
     * returns 0. Patterns go from most to least specific because SimpleDateFormat.parse(String)
     * starts at the first character and ignores any trailing text, so a looser pattern tried first
     * could accept a string and drop its fractional seconds or zone.
     */
    public static long getDateMillis(String datestr)
    {
        // 0 doubles as the failure value, so a caller cannot tell null input from unparseable text
        // or the epoch itself.
        if (datestr == null) {
            return 0;
        }

        // Matches the output of getTimeRepresentation, so strings written by this class parse on
        // the first attempt.
        String format_string = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat simple_date_format = new SimpleDateFormat(format_string);
        simple_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date instant = new Date();
        Date result;

        try
        {
            // Each pattern gets its own try; a ParseException only moves on to the next pattern.
            result = simple_date_format.parse(datestr);
        }
        catch (ParseException error)
        {
            // Same layout without fractional seconds, still ending in a literal Z.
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
                // The Z letters here parse a numeric zone offset, which then overrides the GMT
                // default for the computed instant.
                format_string = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
                simple_date_format = new SimpleDateFormat(format_string);
                simple_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                instant = new Date();

                try
                {
                    result = simple_date_format.parse(datestr);
                }
                catch (ParseException error3)
                {
                    // No zone in the text, so the fields are read as GMT because of the time zone
                    // set on the formatter.
                    format_string = "yyyy-MM-dd'T'HH:mm:ss";
                    simple_date_format = new SimpleDateFormat(format_string);
                    simple_date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    instant = new Date();

                    try
                    {
                        result = simple_date_format.parse(datestr);
                    }
                    catch (ParseException error4)
                    {
                        // Last fallback failed, so the method gives up with 0 instead of throwing.
                        return 0;
                    }
                }
            }
        }

        // result is definitely assigned on every path reaching here, since each failing branch
        // either retries or returns 0.
        return result.getTime();
    }
    /**
     * Formats the current time in UTC with milliseconds and a literal Z, the first pattern
     * getDateMillis accepts, so the two form a round trip.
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

    /**
     * Same format as the no-argument overload, for a given epoch milliseconds value; getDateMillis
     * on the result gives back millis.
     */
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
     * Produces a human-readable date and time in the device's default locale and zone, medium date
     * with short time, for display rather than for parsing back.
     */
    public static String getRepresentation(long millis)
    {
        Calendar now = Calendar.getInstance();
        // The GMT zone on the Calendar does not change the instant that getTime returns; the
        // displayed zone comes from the formatter below.
        now.setTimeZone(TimeZone.getTimeZone("GMT"));
        now.setTimeInMillis(millis);
        Date time = now.getTime();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, Locale.getDefault());
        // Converts the instant into local time, so the same millis can show different clock times
        // on devices in different zones.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(time);
    }

    /**
     * Formats a duration, not a point in time, as "hours : minutes : seconds".
     */
    public static String getTimeRepresentationInSeconds(long millis)
    {
        // Hours are not wrapped at 24, so 90000000 ms gives 25 and more than 99 hours gives three
        // digits.
        int hours = (int) ( millis / (1000 * 60 * 60) );
        int mins = (int) ( (millis % (1000*60*60)) / (1000*60) );
        int sec = (int)( (millis % (1000 * 60)) / 1000 );

        // Traced with 3723000 ms: hours 3723000 / 3600000 = 1, minutes 123000 / 60000 = 2, seconds
        // 3000 / 1000 = 3, giving "01 : 02 : 03". A negative duration yields negative fields.
        return String.format(Locale.getDefault(),"%02d : %02d : %02d", hours, mins, sec);
    }

    /**
     * Reads a Java signed byte as unsigned 0 to 255.
     */
    static public int ByteValue(byte b)
    {
        // Masking drops the sign extension, so (byte) -1 gives 255 and (byte) 0x7F stays 127.
        return b & 0x000000ff;
    }

    /**
     * Combines two bytes, most significant first, into an unsigned 16-bit value from 0 to 65535.
     */
    static public int Int2byte(byte msb, byte lsb)
    {
        // Each byte is masked before shifting so a negative lsb cannot borrow from the high byte;
        // msb 0x01 and lsb 0xF4 give 256 + 244 = 500.
        return (((msb & 0xFF) << 8) + (lsb & 0xFF));
    }

    /**
     * Reverses the order of the low seven bits and places them in the top seven bits of the byte:
     * bit 0 goes to bit 7, bit 6 to bit 1. Bit 7 and above of data are ignored and bit 0 of the
     * result is always 0. Example: data 5 (bits 0 and 2) gives 128 + 32 = 160, which as a signed
     * byte is -96.
     */
    static public byte week07to71(int data)
    {
        // Sums pass through int and are cast back to byte each time; the wrap past 127 keeps the
        // bit pattern correct because no two additions set the same bit.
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

        // week71to07 undoes this mapping for any data in 0 to 127.
        return octet;
    }

    /**
     * Inverse of week07to71: bit 7 goes to bit 0 and so on down to bit 1 going to bit 6. Bit 0 of
     * data is ignored and the result never exceeds 127. Example: 160 (bits 7 and 5) gives 1 + 4 =
     * 5.
     */
    static public byte week71to07(int data)
    {
        byte octet = 0;

        // Callers may pass a byte here, which widens with sign extension, but only bits 1 to 7 are
        // tested, so a negative byte such as -96 still gives 5.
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

        // The result fits in 0 to 127, so the byte cast never makes it negative.
        return octet;
    }

}
