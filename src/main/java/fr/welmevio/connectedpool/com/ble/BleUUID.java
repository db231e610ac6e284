/*
 * Turns a device version, a device type and an optional subtype into the Bluetooth LE service and
 * characteristic UUIDs for that device. The constructor fills one instance field per device type
 * with a pattern string chosen by the version, and no other code shown here writes those fields,
 * so an instance stays fixed for its whole life. getUUIDWelmevioPatternForType maps a type, and
 * for MTYPE_IPX also a subtype, to one of those fields. The service, read, write and
 * authentication getters each call that lookup, format a fixed suffix into the pattern and parse
 * the result with UUID.fromString. When the lookup gives an empty string they return an empty list
 * or UUID(0,0) instead, so the instance must be built with the right version before any UUID is
 * requested.
 */
package fr.welmevio.connectedpool.com.ble;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds the pattern table for one device version. The version is read only in the constructor and
 * cannot be changed afterwards, so each version needs its own instance.
 */
public class BleUUID {
    /**
     * Unlike the other patterns, this one has an uppercase hex slot instead of a decimal one.
     * Formatting it with a one-byte value fills the two hex digits after "FF": String.format with
     * 0xF0 gives "0000FFF0-0000-1000-8000-00805F9B34FB". A value below 0x10 would give one digit
     * and a seven-character first group. It is public and static, while the other patterns are
     * private and reach callers only through an instance.
     */
    public static final String UUID_SWEELER_ROBOT = "0000FF%X-0000-1000-8000-00805F9B34FB";

    /**
     * Unlike the patterns below, these are complete UUIDs with no format slot. They are parsed
     * once when the class loads and never pass through String.format. A malformed string here
     * would make UUID.fromString throw during static initialization, so the class itself would
     * fail to load.
     */
    public static final UUID UUID_WELMEVIO_DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID UUID_SECURED_DFU = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");


    /**
     * Each private pattern ends its first group with "000%d", so a one-digit suffix becomes the
     * eighth hex digit. Formatting this one with 1 gives "A3EB0001-8C8C-B87A-827D-9BF3DE08084A",
     * and with 3 gives "A3EB0003-8C8C-B87A-827D-9BF3DE08084A". Only suffixes 0 to 9 keep that
     * group at eight characters; the getters use 1, 2, 3 and 5. These constants matter only once
     * the constructor copies them into instance fields, so a pattern that a version does not
     * assign is invisible to lookups.
     */
    private static final String UUID_WELMEVIO_BL_NR = "A3EB000%d-8C8C-B87A-827D-9BF3DE08084A";
    private static final String UUID_WELMEVIO_BL_IS = "B34F000%d-FD88-CD28-B224-E7DCF862EDD4";
    private static final String UUID_WELMEVIO_BL_IP = "108B000%d-EAB5-BC09-D0EA-0B8F467CE8EE";
    private static final String UUID_WELMEVIO_BL_OL = "4960000%d-0A67-0A09-627E-42CD67E4CC34";
    private static final String UUID_WELMEVIO_BL_AG = "A0A0000%d-5972-4C71-9568-A1C4106DD37D";
    private static final String UUID_WELMEVIO_BL_PC = "4605000%d-4B64-462C-ADB0-BA1D2910473E";


    /**
     * These patterns use the same "000%d" layout as the group above. The version-1 branch of the
     * constructor copies most UUID_WELMEVIO constants into the field with the matching suffix.
     * Version 12 writes the equivalent strings as literals instead of naming these constants.
     */
    private static final String UUID_WELMEVIO_IPX = "84A4000%d-C06B-4D49-87BC-EDBBAE1F9EAB";
    private static final String UUID_WELMEVIO_SMART_IS = "3A82000%d-BC88-4CD2-B128-8AE97A5A940D";
    private static final String UUID_WELMEVIO_LR_MB_EU = "191F000%d-E0B2-43D3-A0D5-DD625A1D8BD8";
    private static final String UUID_WELMEVIO_LR_MB_US = "AF66000%d-A072-40D7-B9BE-3C0CB9096AEC";
    private static final String UUID_WELMEVIO_LR_IP_EU = "121F000%d-AF51-43DB-939E-B3B5C9033447";
    private static final String UUID_WELMEVIO_LR_IP_US = "7B02000%d-3BA7-484C-8F79-492CF90DA11A";
    private static final String UUID_WELMEVIO_LR_FL_EU = "8725000%d-5775-413D-BBDB-3BFA3D63FFD5";
    private static final String UUID_WELMEVIO_LR_FL_US = "001B000%d-6E86-48E6-B5B2-308A016F8E78";
    private static final String UUID_WELMEVIO_LR_AG_EU = "416E000%d-2719-4292-8E8A-539BF1CAF28B";
    private static final String UUID_WELMEVIO_LR_AG_US = "4291000%d-3B03-41A7-8762-91ACEE3665BB";
    private static final String UUID_WELMEVIO_LR_MS_EU = "24A2000%d-F345-41B4-BDE5-ABF13862B68A";
    private static final String UUID_WELMEVIO_LR_MS_US = "E565000%d-68B9-468E-B911-FEF865476AA8";
    private static final String UUID_WELMEVIO_LR_IS_EU = "EDFA000%d-000B-4F38-8E9B-82235A34AEBA";
    private static final String UUID_WELMEVIO_LR_IS_US = "280E000%d-3CF8-42FB-8E7F-38207078BA7E";
    private static final String UUID_WELMEVIO_LR_IP_FL_EU = "FC2C000%d-A409-4698-9C8E-91AA5EC7F4F8";
    private static final String UUID_WELMEVIO_LR_IP_FL_US = "8200000%d-E75A-4BAF-9CF2-44BD4C716611";
    private static final String UUID_WELMEVIO_JORO = "2FC2000%d-A5EB-4A8F-8EE2-7075FFCE4F5F";
    private static final String UUID_WELMEVIO_LR_BST_25_EU = "35DD000%d-C795-475D-9CDF-58C763150684";
    private static final String UUID_WELMEVIO_LR_BST_25_US = "C85D000%d-588F-4AB9-B67F-4BD44DF5600F";
    private static final String UUID_WELMEVIO_LR_MB_10_EU = "69FB000%d-0C3D-419A-B716-4FB13ACA00F4";
    private static final String UUID_WELMEVIO_LR_MB_10_US = "D798000%d-A7ED-47C6-9889-E8E0DFA315BB";
    private static final String UUID_WELMEVIO_LR_MB_30_EU = "5E09000%d-3FD6-42D2-849B-19E7034DBD8E";
    private static final String UUID_WELMEVIO_LR_MB_30_US = "A787000%d-B8A9-4712-86A9-E8B7401CD90E";
    private static final String UUID_WELMEVIO_LR_IP_WAN = "849D000%d-FB9A-42B2-9F2A-0A91DFC5A42A";
    private static final String UUID_WELMEVIO_LR_MAS_EU = "6E76000%d-069C-4BB0-A75E-EA7D308AAC65";
    private static final String UUID_OCEDIS_LR_MAS_EU = "6ACB000%d-CD4E-496C-8109-F89FFB6EA3C0";
    private static final String UUID_WELMEVIO_LR_MPC_EU = "A013000%d-1756-4FCA-ACC2-AD73003A1E69";
    private static final String UUID_WELMEVIO_LR_PC_EU = "3875000%d-D83B-4B88-94FE-6CFF305A0C34";
    private static final String UUID_WELMEVIO_LR_PR_EU = "7C9A000%d-DF59-40CE-85A0-F479E9CB8715";
    private static final String UUID_WELMEVIO_LR_PR_US = "5A13000%d-4649-4F57-B80D-DE2DCCB64887";
    private static final String UUID_WELMEVIO_LR_PG_EU = "735B000%d-04C6-41DB-8414-E32AAB1D6803";
    private static final String UUID_WELMEVIO_LR_PS_WAN = "EEF9000%d-9EB2-4E90-B2F3-BF1D014FAB8C";
    private static final String UUID_WELMEVIO_LR_OL_EU = "4261000%d-9013-4E6A-A7B7-CD39A3ECEF7C";
    private static final String UUID_OCEDIS_LR_OL_EU = "CC91000%d-9205-4808-A750-2D864BA73249";
    private static final String UUID_WELMEVIO_LR_OL_US = "58C8000%d-DF22-4CE2-ACFE-4CC7871109A5";
    private static final String UUID_WELMEVIO_LR_PC_VS_EU = "91D5000%d-2ACB-4CA4-996B-8EF2B90A221A";
    private static final String UUID_WELMEVIO_LR_PC_VS2_EU = "91D5000%d-1040-4F54-95B2-5FC31BE56385";
    private static final String UUID_WELMEVIO_LR_BST_COMPACT_EU = "060B000%d-4120-4BF2-9DCC-47CEDB4391C1";
    private static final String UUID_WELMEVIO_LR_PB_EU = "F0E8000%d-6B57-4966-9683-E369D7761DF6";
    private static final String UUID_OCEDIS_LR_PB_EU = "029B000%d-5DBB-45BC-BEEB-75CDE735D842";
    private static final String UUID_WELMEVIO_LR_PG_V2_EU = "BC16000%d-83EF-4A65-9253-482D25F5FB64";
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_US = "E4D5000%d-CE14-4A66-9D51-D347ED75DEF8";
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU = "6413000%d-A1C0-4375-8348-E7C7978E056E";
    private static final String UUID_WELMEVIO_LR_PB_VS_EU = "A8DB000%d-B561-47A0-856D-13D12F9B32BF";
    /**
     * The version-7 branch of the constructor takes its UUID_WATERAIR values from this group and
     * mixes them with a few UUID_WELMEVIO patterns. That is why the same type id can resolve to
     * different UUIDs depending on the version.
     */
    private static final String UUID_WATERAIR_LR_MPC_EU = "D491000%d-FA73-4DAA-AD3A-B86BFF6F1203";
    private static final String UUID_WATERAIR_LR_PC_EU = "6498000%d-1C5F-4021-8FDF-C964D962054C";
    private static final String UUID_WATERAIR_LR_MAS_EU = "96E9000%d-8515-4DA3-ACDB-0D1508E31345";
    private static final String UUID_WATERAIR_LR_PR_EU = "8D47000%d-50FA-4509-874B-DDF1095705EA";
    private static final String UUID_WATERAIR_LR_PR_US = "7A6D000%d-0495-4A24-8CBA-E4B5DCD68AC1";
    private static final String UUID_WATERAIR_BST_COMPACT_EU = "3711000%d-2110-4C11-978A-27618CE83B0F";
    private static final String UUID_WATERAIR_BPCV2 = "839E000%d-CE12-43FE-BAAE-B90154A4B4CB";
    private static final String UUID_WELMEVIO_LR_NIV_EU = "B667000%d-6304-403D-9E2E-5168534B740E";
    private static final String UUID_WELMEVIO_LR_NIV_US = "6936000%d-CAED-444A-B8CF-AE6C34ED19E9";
    private static final String UUID_WELMEVIO_LR_LIGHT_EU = "AB02000%d-4AB6-4622-8D03-AFF633E8F3C1";
    private static final String UUID_WELMEVIO_LR_LIGHT_US = "BA3D000%d-324D-49C7-9711-BC07CB892741";
    private static final String UUID_WELMEVIO_LR_POOL_EXTENDER = "0371000%d-E5E7-4C05-9F38-FEAD8AFE5FE7";
    private static final String UUID_WELMEVIO_LR_POOL_EXTENDER_US = "3BEA000%d-740B-4DA5-910B-9FE93361BE96";
    private static final String UUID_WELMEVIO_LR_NIV_DIN = "4045000%d-AFDB-44E3-9627-293126F1A74E";
    private static final String UUID_WELMEVIO_LR_NIV_DIN_US = "7A71000%d-919C-40CB-8C7C-D95438C91475";
    private static final String UUID_WELMEVIO_LR_MS_RS485_EU = "46AB000%d-6A2E-4E6F-9C15-8E17B777C186";
    private static final String UUID_WELMEVIO_LR_MS_RS485_US = "3DB6000%d-8ACF-402A-B2F0-FC5572A97FBC";
    private static final String UUID_WELMEVIO_LR_CAN_EU = "32D5000%d-D82F-4FFA-B58E-E364C3C308C0";
    private static final String UUID_WELMEVIO_LR_CAN_US = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_LR_PH = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_LR_BST_REACT_EU = "43E7000%d-08A3-46B6-B071-0C62C7510226";
    private static final String UUID_WELMEVIO_LR_BST_REACT_US = "802C000%d-1860-496D-AA3E-887B104A9B98";
    private static final String UUID_WELMEVIO_LR_BST_4G_EU = "DA1D000%d-C579-448F-AECB-053A47F243E5";
    private static final String UUID_WELMEVIO_LR_BST_4G_US = "C8BB000%d-2355-4886-B353-C050E07B0CDE";
    private static final String UUID_WELMEVIO_LR_BST_REACT_4G_EU = "4064000%d-F391-4943-9DF9-DF7A07CE7ED7";
    private static final String UUID_WELMEVIO_LR_BST_REACT_4G_US = "D1DA000%d-9DE7-4238-9273-6C4C41A10DB8";
    private static final String UUID_WELMEVIO_LR_BST_REACT_4G_AU = "0AE3000%d-010C-417F-AD9B-2157314FD4A0";
    private static final String UUID_WELMEVIO_NXIN_EU = "BED0000%d-7845-46CC-92A8-A1C8BAF99F39";
    private static final String UUID_WELMEVIO_NXIN_US = "F3EE000%d-7397-4F47-843E-BB0BB4D043B6";
    private static final String UUID_WELMEVIO_NXOUT_EU = "5C7F000%d-2120-8517-20FE-28339728DE24";
    private static final String UUID_WELMEVIO_NXOUT_US = "0730000%d-A666-BEF9-8E79-6CF279E6B54E";
    private static final String UUID_WELMEVIO_NXPOW_EU = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_NXPOW_US = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_NXPULSE_EU = "038A000%d-1987-FBD3-3FC1-1BCD589D0FAC";
    private static final String UUID_WELMEVIO_NXPULSE_US = "8F11000%d-EBE7-E103-18E8-DECCDDA73C44";
    private static final String UUID_WELMEVIO_NXMOIST_EU = "0967000%d-74E0-4F38-825E-A14639872446";
    private static final String UUID_WELMEVIO_NXMOIST_US = "2C11000%d-D105-4FFD-8A9E-C2BEA5B440D6";
    private static final String UUID_WELMEVIO_NXMOIST_WAN = "FFAB000%d-1B0E-4EC7-B20B-A31D0CE11CBF";
    private static final String UUID_WELMEVIO_NXFAN_EU = "6A5B000%d-DA05-458F-B683-03E269E94D1D";
    private static final String UUID_WELMEVIO_NXFAN_US = "4D4A000%d-DBCF-4392-88ED-202714A5E82E";
    private static final String UUID_WELMEVIO_NXDOOR_EU = "5FC1000%d-7EE4-1C19-6C3B-07488A73B9E3";
    private static final String UUID_WELMEVIO_NXDOOR_US = "91ED000%d-7CF9-DF4B-3E90-501BE5A3D5FE";
    private static final String UUID_WELMEVIO_NXSKY_EU = "E9BC000%d-6B2A-C5BE-7D2B-7EF522A5E5E8";
    private static final String UUID_WELMEVIO_NXSKY_US = "8BCC000%d-973F-E716-8A1F-969458F0F6F8";
    private static final String UUID_WELMEVIO_NXAIR_EU = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_NXAIR_US = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_NXELEV_EU = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_NXELEV_US = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_NXVIB_EU = "DAFB000%d-FDB3-4C4F-A904-42C9F417ADEF";
    private static final String UUID_WELMEVIO_NXVIB_US = "4D57000%d-17E5-4745-983C-CF59EB7D86AE";
    private static final String UUID_WELMEVIO_NXLEAK_EU = "3F7E000%d-0B35-7CAE-8E4C-DB15433CA7AE";
    private static final String UUID_WELMEVIO_NXLEAK_US = "5D5A000%d-D11F-4123-199F-32925C2817EE";
    private static final String UUID_WELMEVIO_NXLIFTPUMP_EU = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_NXLIFTPUMP_US = "0000000%d-0000-0000-0000-000000000000";
    private static final String UUID_WELMEVIO_LRMS_RS485DIN_EU = "67D5000%d-7B33-4C54-8453-1F58FE4069AB";
    private static final String UUID_WELMEVIO_LRMS_RS485DIN_US = "93E8000%d-BC2E-489C-A657-D9256E0215FD";



    /**
     * Per-instance pattern fields, one per device type the lookup knows. Each starts as the empty
     * string, which the lookup returns unchanged and the getters treat as "no UUID for this type".
     * Only the constructor's version branch replaces them, so any field that branch skips leaves
     * its type unsupported for that version.
     */
    private String mUUID_BL_NR = "";
    private String mUUID_BL_IS = "";
    private String mUUID_BL_IP = "";
    private String mUUID_BL_IP_2 = "";
    private String mUUID_BL_OL = "";
    private String mUUID_BL_AG = "";
    private String mUUID_LR_MB_EU = "";
    private String mUUID_LR_MB_US = "";
    private String mUUID_LR_IP_EU = "";
    private String mUUID_LR_IP_US = "";
    private String mUUID_LR_FL_EU = "";
    private String mUUID_LR_FL_US = "";
    private String mUUID_SMART_IS = "";
    private String mUUID_LR_BST_25_EU = "";
    private String mUUID_LR_BST_25_US = "";
    private String mUUID_LR_BST_AUTONOMOUS_EU = "";
    private String mUUID_LR_BST_AUTONOMOUS_US = "";
    private String mUUID_LR_MS_EU = "";
    private String mUUID_LR_MS_US = "";
    private String mUUID_JORO = "";
    private String mUUID_LR_IP_FL_EU = "";
    private String mUUID_LR_IP_FL_US = "";
    private String mUUID_LR_IS_EU = "";
    private String mUUID_LR_IS_US = "";
    private String mUUID_LR_MB_10_EU = "";
    private String mUUID_LR_MB_10_US = "";
    private String mUUID_LR_MB_30_EU = "";
    private String mUUID_LR_MB_30_US = "";
    private String mUUID_LR_IP_WAN = "";
    private String mUUID_LR_BST_COMPACT_EU = "";
    private String mUUID_LR_MAS_EU = "";
    private String mUUID_LR_MPC_EU = "";
    private String mUUID_LR_PC_EU = "";
    private String mUUID_BL_PC = "";
    private String mUUID_LR_PG_EU = "";
    private String mUUID_LR_PR_EU = "";
    private String mUUID_LR_PR_US = "";
    private String mUUID_LR_AG_EU = "";
    private String mUUID_LR_AG_US = "";
    private String mUUID_LR_OL_EU = "";
    private String mUUID_LR_OL_US = "";
    private String mUUID_LR_PC_VS_EU = "";
    private String mUUID_LR_PC_VS2_EU = "";
    private String mUUID_LR_PB_EU = "";
    private String mUUID_LR_PG_V2_EU = "";
    /**
     * When assigned, this field holds the %X pattern; every other field holds a %d pattern. The
     * getters rely on this: they use hex byte suffixes only for the MTYPE_IPX sweeler subtype,
     * which is the one case that selects this field.
     */
    private String mUUID_SWEELER_ROBOT = "";
    private String mUUID_LR_PS_WAN = "";
    private String mUUID_LR_PB_VS_EU = "";
    private String mUUID_IPX = "";
    private String mUUID_LR_NIV_EU = "";
    private String mUUID_LR_NIV_US = "";
    private String mUUID_LR_LIGHT_EU = "";
    private String mUUID_LR_LIGHT_US = "";
    private String mUUID_LR_POOL_EXTENDER = "";
    private String mUUID_LR_POOL_EXTENDER_US = "";
    private String mUUID_LR_NIV_DIN = "";
    private String mUUID_LR_NIV_DIN_US = "";
    private String mUUID_LR_MS_RS485_EU = "";
    private String mUUID_LR_MS_RS485_US = "";
    private String mUUID_LR_CAN_EU = "";
    private String mUUID_LR_CAN_US = "";
    private String mUUID_LR_PH = "";
    private String mUUID_LR_BST_REACT_EU = "";
    private String mUUID_LR_BST_REACT_US = "";
    private String mUUID_LR_BST_4G_EU = "";
    private String mUUID_LR_BST_4G_US = "";
    private String mUUID_LR_BST_REACT_4G_EU = "";
    private String mUUID_LR_BST_REACT_4G_US = "";
    private String mUUID_LR_BST_REACT_4G_AU = "";
    private String mUUID_NXIN_EU = "";
    private String mUUID_NXIN_US = "";
    private String mUUID_NXOUT_EU = "";
    private String mUUID_NXOUT_US = "";
    private String mUUID_NXPOW_EU = "";
    private String mUUID_NXPOW_US = "";
    private String mUUID_NXPULSE_EU = "";
    private String mUUID_NXPULSE_US = "";
    private String mUUID_NXMOIST_EU = "";
    private String mUUID_NXMOIST_US = "";
    private String mUUID_NXMOIST_WAN = "";
    private String mUUID_NXFAN_EU = "";
    private String mUUID_NXFAN_US = "";
    private String mUUID_NXDOOR_EU = "";
    private String mUUID_NXDOOR_US = "";
    private String mUUID_NXSKY_EU = "";
    private String mUUID_NXSKY_US = "";
    private String mUUID_NXAIR_EU = "";
    private String mUUID_NXAIR_US = "";
    private String mUUID_NXELEV_EU = "";
    private String mUUID_NXELEV_US = "";
    private String mUUID_NXVIB_EU = "";
    private String mUUID_NXVIB_US = "";
    private String mUUID_NXLEAK_EU = "";
    private String mUUID_NXLEAK_US = "";
    private String mUUID_NXLIFTPUMP_EU = "";
    private String mUUID_NXLIFTPUMP_US = "";
    private String mUUID_LRMS_RS485DIN_EU = "";
    private String mUUID_LRMS_RS485DIN_US = "";


    /**
     * Chooses the patterns with a switch on deviceVersionId. It has branches for 1, 7 and 12 only
     * and no default, so any other id leaves every field empty without throwing. In that case
     * getServiceUUIDs returns an empty list and every characteristic getter returns UUID(0,0) for
     * every type; for example, new BleUUID(3) followed by getReadCharacteristicUUID(t) gives
     * UUID(0,0) for any t.
     */
    public BleUUID(int deviceVersionId){
        switch (deviceVersionId){
            // Version 1 assigns nearly every field from the UUID_WELMEVIO constants and
            // UUID_SWEELER_ROBOT. It does not assign mUUID_LR_MPC_EU or mUUID_LR_PH, so
            // MTYPE_LRMPC_EU and MTYPE_LRPH get no UUIDs under this version.
            case 1:
                mUUID_BL_NR = UUID_WELMEVIO_BL_NR;
                mUUID_BL_IS = UUID_WELMEVIO_BL_IS;
                mUUID_BL_IP = UUID_WELMEVIO_BL_IP;
                mUUID_BL_OL = UUID_WELMEVIO_BL_OL;
                mUUID_BL_AG = UUID_WELMEVIO_BL_AG;
                mUUID_LR_MB_EU = UUID_WELMEVIO_LR_MB_EU;
                mUUID_LR_MB_US = UUID_WELMEVIO_LR_MB_US;
                mUUID_LR_IP_EU = UUID_WELMEVIO_LR_IP_EU;
                mUUID_LR_IP_US = UUID_WELMEVIO_LR_IP_US;
                mUUID_LR_FL_EU = UUID_WELMEVIO_LR_FL_EU;
                mUUID_LR_FL_US = UUID_WELMEVIO_LR_FL_US;
                mUUID_SMART_IS = UUID_WELMEVIO_SMART_IS;
                mUUID_LR_BST_25_EU = UUID_WELMEVIO_LR_BST_25_EU;
                mUUID_LR_BST_25_US = UUID_WELMEVIO_LR_BST_25_US;
                mUUID_LR_BST_AUTONOMOUS_EU = UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU;
                mUUID_LR_BST_AUTONOMOUS_US = UUID_WELMEVIO_LR_BST_AUTONOMOUS_US;
                mUUID_LR_MS_EU = UUID_WELMEVIO_LR_MS_EU;
                mUUID_LR_MS_US = UUID_WELMEVIO_LR_MS_US;
                mUUID_JORO = UUID_WELMEVIO_JORO;
                mUUID_LR_IP_FL_EU = UUID_WELMEVIO_LR_IP_FL_EU;
                mUUID_LR_IP_FL_US = UUID_WELMEVIO_LR_IP_FL_US;
                mUUID_LR_IS_EU = UUID_WELMEVIO_LR_IS_EU;
                mUUID_LR_IS_US = UUID_WELMEVIO_LR_IS_US;
                mUUID_LR_MB_10_EU = UUID_WELMEVIO_LR_MB_10_EU;
                mUUID_LR_MB_10_US = UUID_WELMEVIO_LR_MB_10_US;
                mUUID_LR_MB_30_EU = UUID_WELMEVIO_LR_MB_30_EU;
                mUUID_LR_MB_30_US = UUID_WELMEVIO_LR_MB_30_US;
                mUUID_LR_IP_WAN = UUID_WELMEVIO_LR_IP_WAN;
                mUUID_LR_BST_COMPACT_EU = UUID_WELMEVIO_LR_BST_COMPACT_EU;
                mUUID_LR_MAS_EU = UUID_WELMEVIO_LR_MAS_EU;
                mUUID_LR_PC_EU = UUID_WELMEVIO_LR_PC_EU;
                mUUID_LR_PG_EU = UUID_WELMEVIO_LR_PG_EU;
                mUUID_LR_PR_EU = UUID_WELMEVIO_LR_PR_EU;
                mUUID_LR_PR_US = UUID_WELMEVIO_LR_PR_US;
                mUUID_LR_AG_EU = UUID_WELMEVIO_LR_AG_EU;
                mUUID_LR_AG_US = UUID_WELMEVIO_LR_AG_US;
                mUUID_LR_OL_EU = UUID_WELMEVIO_LR_OL_EU;
                mUUID_LR_OL_US = UUID_WELMEVIO_LR_OL_US;
                mUUID_LR_PC_VS_EU = UUID_WELMEVIO_LR_PC_VS_EU;
                mUUID_LR_PB_EU = UUID_WELMEVIO_LR_PB_EU;
                mUUID_LR_PG_V2_EU = UUID_WELMEVIO_LR_PG_V2_EU;
                // The sweeler field receives the %X pattern here. For MTYPE_IPX, the subtype then
                // decides between this hex-suffixed pattern and the decimal-suffixed mUUID_IPX
                // assigned a few lines below.
                mUUID_SWEELER_ROBOT = UUID_SWEELER_ROBOT;
                mUUID_LR_PS_WAN = UUID_WELMEVIO_LR_PS_WAN;
                mUUID_LR_PB_VS_EU = UUID_WELMEVIO_LR_PB_VS_EU;
                mUUID_IPX = UUID_WELMEVIO_IPX;
                mUUID_LR_NIV_EU = UUID_WELMEVIO_LR_NIV_EU;
                mUUID_LR_NIV_US = UUID_WELMEVIO_LR_NIV_US;
                mUUID_LR_NIV_DIN = UUID_WELMEVIO_LR_NIV_DIN;
                mUUID_LR_NIV_DIN_US = UUID_WELMEVIO_LR_NIV_DIN_US;
                mUUID_LR_PC_VS2_EU = UUID_WELMEVIO_LR_PC_VS2_EU;
                mUUID_LR_LIGHT_EU = UUID_WELMEVIO_LR_LIGHT_EU;
                mUUID_LR_LIGHT_US = UUID_WELMEVIO_LR_LIGHT_US;
                mUUID_LR_POOL_EXTENDER = UUID_WELMEVIO_LR_POOL_EXTENDER;
                mUUID_LR_POOL_EXTENDER_US = UUID_WELMEVIO_LR_POOL_EXTENDER_US;
                mUUID_LR_MS_RS485_EU = UUID_WELMEVIO_LR_MS_RS485_EU;
                mUUID_LR_MS_RS485_US = UUID_WELMEVIO_LR_MS_RS485_US;
                mUUID_BL_PC = UUID_WELMEVIO_BL_PC;
                mUUID_LR_CAN_EU = UUID_WELMEVIO_LR_CAN_EU;
                mUUID_LR_CAN_US = UUID_WELMEVIO_LR_CAN_US;
                mUUID_LR_BST_REACT_EU = UUID_WELMEVIO_LR_BST_REACT_EU;
                mUUID_LR_BST_REACT_US = UUID_WELMEVIO_LR_BST_REACT_US;
                mUUID_LR_BST_4G_EU=UUID_WELMEVIO_LR_BST_4G_EU;
                mUUID_LR_BST_4G_US=UUID_WELMEVIO_LR_BST_4G_US;
                mUUID_LR_BST_REACT_4G_EU=UUID_WELMEVIO_LR_BST_REACT_4G_EU;
                mUUID_LR_BST_REACT_4G_US=UUID_WELMEVIO_LR_BST_REACT_4G_US;
                mUUID_LR_BST_REACT_4G_AU=UUID_WELMEVIO_LR_BST_REACT_4G_AU;
                mUUID_NXIN_EU = UUID_WELMEVIO_NXIN_EU;
                mUUID_NXIN_US = UUID_WELMEVIO_NXIN_US;
                mUUID_NXOUT_EU = UUID_WELMEVIO_NXOUT_EU;
                mUUID_NXOUT_US = UUID_WELMEVIO_NXOUT_US;
                mUUID_NXPOW_EU = UUID_WELMEVIO_NXPOW_EU;
                mUUID_NXPOW_US = UUID_WELMEVIO_NXPOW_US;
                mUUID_NXPULSE_EU = UUID_WELMEVIO_NXPULSE_EU;
                mUUID_NXPULSE_US = UUID_WELMEVIO_NXPULSE_US;
                mUUID_NXMOIST_EU = UUID_WELMEVIO_NXMOIST_EU;
                mUUID_NXMOIST_US = UUID_WELMEVIO_NXMOIST_US;
                mUUID_NXMOIST_WAN = UUID_WELMEVIO_NXMOIST_WAN;
                mUUID_NXFAN_EU = UUID_WELMEVIO_NXFAN_EU;
                mUUID_NXFAN_US = UUID_WELMEVIO_NXFAN_US;
                mUUID_NXDOOR_EU = UUID_WELMEVIO_NXDOOR_EU;
                mUUID_NXDOOR_US = UUID_WELMEVIO_NXDOOR_US;
                mUUID_NXSKY_EU = UUID_WELMEVIO_NXSKY_EU;
                mUUID_NXSKY_US = UUID_WELMEVIO_NXSKY_US;
                mUUID_NXAIR_EU = UUID_WELMEVIO_NXAIR_EU;
                mUUID_NXAIR_US = UUID_WELMEVIO_NXAIR_US;
                mUUID_NXELEV_EU = UUID_WELMEVIO_NXELEV_EU;
                mUUID_NXELEV_US = UUID_WELMEVIO_NXELEV_US;
                mUUID_NXVIB_EU = UUID_WELMEVIO_NXVIB_EU;
                mUUID_NXVIB_US = UUID_WELMEVIO_NXVIB_US;
                mUUID_NXLEAK_EU = UUID_WELMEVIO_NXLEAK_EU;
                mUUID_NXLEAK_US = UUID_WELMEVIO_NXLEAK_US;
                mUUID_NXLIFTPUMP_EU = UUID_WELMEVIO_NXLIFTPUMP_EU;
                mUUID_NXLIFTPUMP_US = UUID_WELMEVIO_NXLIFTPUMP_US;
                mUUID_LRMS_RS485DIN_EU=UUID_WELMEVIO_LRMS_RS485DIN_EU;
                mUUID_LRMS_RS485DIN_US=UUID_WELMEVIO_LRMS_RS485DIN_US;
                // Without this break, execution would fall through into case 7. That branch would
                // then overwrite several fields with UUID_WATERAIR values and set mUUID_LR_MPC_EU
                // and mUUID_LR_PH, silently turning a version-1 instance into a mix of both
                // tables.
                break;

            // Version 7 sets only eight fields; every other type keeps an empty pattern and gets
            // no UUIDs. For example, under version 7 MTYPE_BLNR maps to mUUID_BL_NR, which is
            // still "", so getServiceUUIDs returns an empty list and getReadCharacteristicUUID
            // returns UUID(0,0).
            case 7:
                mUUID_LR_BST_COMPACT_EU = UUID_WATERAIR_BST_COMPACT_EU;
                mUUID_LR_MAS_EU = UUID_WATERAIR_LR_MAS_EU;
                // Of the three versions, only this one assigns mUUID_LR_MPC_EU. MTYPE_LRMPC_EU
                // therefore resolves to a pattern only when the instance was built with version 7.
                mUUID_LR_MPC_EU = UUID_WATERAIR_LR_MPC_EU;
                mUUID_LR_PC_EU = UUID_WATERAIR_LR_PC_EU;
                // These two lines, and mUUID_IPX below, take the same UUID_WELMEVIO constants that
                // version 1 uses. PR and plain IPX devices therefore resolve to identical UUIDs
                // under versions 1 and 7, while the other fields set in this branch get
                // UUID_WATERAIR values.
                mUUID_LR_PR_EU = UUID_WELMEVIO_LR_PR_EU;
                mUUID_LR_PR_US = UUID_WELMEVIO_LR_PR_US;
                mUUID_IPX = UUID_WELMEVIO_IPX;
                // mUUID_LR_PH is set only in this branch, so MTYPE_LRPH has a pattern only under
                // version 7. Its value comes from UUID_WATERAIR_BPCV2, not from a constant named
                // after the field.
                mUUID_LR_PH = UUID_WATERAIR_BPCV2;
                break;
            // Version 12 writes string literals instead of the named constants. Checked field by
            // field, it assigns the same set of fields as version 1, and each literal equals the
            // constant version 1 uses, except for the three fields flagged below. A change to a
            // shared constant therefore does not reach this branch and has to be repeated here by
            // hand.
            case 12:
                mUUID_BL_NR = "A3EB000%d-8C8C-B87A-827D-9BF3DE08084A";
                mUUID_BL_IS = "B34F000%d-FD88-CD28-B224-E7DCF862EDD4";
                mUUID_BL_IP = "108B000%d-EAB5-BC09-D0EA-0B8F467CE8EE";
                mUUID_BL_OL = "4960000%d-0A67-0A09-627E-42CD67E4CC34";
                mUUID_BL_AG = "A0A0000%d-5972-4C71-9568-A1C4106DD37D";
                mUUID_LR_MB_EU = "191F000%d-E0B2-43D3-A0D5-DD625A1D8BD8";
                mUUID_LR_MB_US = "AF66000%d-A072-40D7-B9BE-3C0CB9096AEC";
                mUUID_LR_IP_EU = "121F000%d-AF51-43DB-939E-B3B5C9033447";
                mUUID_LR_IP_US = "7B02000%d-3BA7-484C-8F79-492CF90DA11A";
                mUUID_LR_FL_EU = "8725000%d-5775-413D-BBDB-3BFA3D63FFD5";
                mUUID_LR_FL_US = "001B000%d-6E86-48E6-B5B2-308A016F8E78";
                mUUID_SMART_IS = "3A82000%d-BC88-4CD2-B128-8AE97A5A940D";
                mUUID_LR_BST_25_EU = "35DD000%d-C795-475D-9CDF-58C763150684";
                mUUID_LR_BST_25_US = "C85D000%d-588F-4AB9-B67F-4BD44DF5600F";
                mUUID_LR_BST_AUTONOMOUS_EU = "6413000%d-A1C0-4375-8348-E7C7978E056E";
                mUUID_LR_BST_AUTONOMOUS_US = "E4D5000%d-CE14-4A66-9D51-D347ED75DEF8";
                mUUID_LR_MS_EU = "24A2000%d-F345-41B4-BDE5-ABF13862B68A";
                mUUID_LR_MS_US = "E565000%d-68B9-468E-B911-FEF865476AA8";
                mUUID_JORO = "2FC2000%d-A5EB-4A8F-8EE2-7075FFCE4F5F";
                mUUID_LR_IP_FL_EU = "FC2C000%d-A409-4698-9C8E-91AA5EC7F4F8";
                mUUID_LR_IP_FL_US = "8200000%d-E75A-4BAF-9CF2-44BD4C716611";
                mUUID_LR_IS_EU = "EDFA000%d-000B-4F38-8E9B-82235A34AEBA";
                mUUID_LR_IS_US = "280E000%d-3CF8-42FB-8E7F-38207078BA7E";
                mUUID_LR_MB_10_EU = "69FB000%d-0C3D-419A-B716-4FB13ACA00F4";
                mUUID_LR_MB_10_US = "D798000%d-A7ED-47C6-9889-E8E0DFA315BB";
                mUUID_LR_MB_30_EU = "5E09000%d-3FD6-42D2-849B-19E7034DBD8E";
                mUUID_LR_MB_30_US = "A787000%d-B8A9-4712-86A9-E8B7401CD90E";
                mUUID_LR_IP_WAN = "849D000%d-FB9A-42B2-9F2A-0A91DFC5A42A";
                mUUID_LR_BST_COMPACT_EU = "060B000%d-4120-4BF2-9DCC-47CEDB4391C1";
                // This value differs from what version 1 uses for mUUID_LR_MAS_EU. It equals
                // UUID_OCEDIS_LR_MAS_EU, not UUID_WELMEVIO_LR_MAS_EU.
                mUUID_LR_MAS_EU = "6ACB000%d-CD4E-496C-8109-F89FFB6EA3C0";
                mUUID_LR_PC_EU = "3875000%d-D83B-4B88-94FE-6CFF305A0C34";
                mUUID_LR_PG_EU = "735B000%d-04C6-41DB-8414-E32AAB1D6803";
                mUUID_LR_PR_EU = "7C9A000%d-DF59-40CE-85A0-F479E9CB8715";
                mUUID_LR_PR_US = "5A13000%d-4649-4F57-B80D-DE2DCCB64887";
                mUUID_LR_AG_EU = "416E000%d-2719-4292-8E8A-539BF1CAF28B";
                mUUID_LR_AG_US = "4291000%d-3B03-41A7-8762-91ACEE3665BB";
                // This value equals UUID_OCEDIS_LR_OL_EU, not the UUID_WELMEVIO_LR_OL_EU that version
                // 1 assigns.
                mUUID_LR_OL_EU = "CC91000%d-9205-4808-A750-2D864BA73249";
                mUUID_LR_OL_US = "58C8000%d-DF22-4CE2-ACFE-4CC7871109A5";
                mUUID_LR_PC_VS_EU = "91D5000%d-2ACB-4CA4-996B-8EF2B90A221A";
                // This value equals UUID_OCEDIS_LR_PB_EU, not the UUID_WELMEVIO_LR_PB_EU that version
                // 1 assigns.
                mUUID_LR_PB_EU = "029B000%d-5DBB-45BC-BEEB-75CDE735D842";
                mUUID_LR_PG_V2_EU = "BC16000%d-83EF-4A65-9253-482D25F5FB64";
                // This is the same %X pattern as UUID_SWEELER_ROBOT, so the getters' hex-suffix
                // handling for the sweeler subtype applies unchanged under version 12.
                mUUID_SWEELER_ROBOT = "0000FF%X-0000-1000-8000-00805F9B34FB";
                mUUID_LR_PS_WAN = "EEF9000%d-9EB2-4E90-B2F3-BF1D014FAB8C";
                mUUID_LR_PB_VS_EU = "A8DB000%d-B561-47A0-856D-13D12F9B32BF";
                mUUID_IPX = "84A4000%d-C06B-4D49-87BC-EDBBAE1F9EAB";
                mUUID_LR_NIV_EU = "B667000%d-6304-403D-9E2E-5168534B740E";
                mUUID_LR_NIV_US = "6936000%d-CAED-444A-B8CF-AE6C34ED19E9";
                mUUID_LR_NIV_DIN = "4045000%d-AFDB-44E3-9627-293126F1A74E";
                mUUID_LR_NIV_DIN_US = "7A71000%d-919C-40CB-8C7C-D95438C91475";
                mUUID_LR_PC_VS2_EU = "91D5000%d-1040-4F54-95B2-5FC31BE56385";
                mUUID_LR_LIGHT_EU = "AB02000%d-4AB6-4622-8D03-AFF633E8F3C1";
                mUUID_LR_LIGHT_US = "BA3D000%d-324D-49C7-9711-BC07CB892741";
                mUUID_LR_POOL_EXTENDER = "0371000%d-E5E7-4C05-9F38-FEAD8AFE5FE7";
                mUUID_LR_POOL_EXTENDER_US = "3BEA000%d-740B-4DA5-910B-9FE93361BE96";
                mUUID_LR_MS_RS485_EU = "46AB000%d-6A2E-4E6F-9C15-8E17B777C186";
                mUUID_LR_MS_RS485_US = "3DB6000%d-8ACF-402A-B2F0-FC5572A97FBC";
                mUUID_BL_PC = "4605000%d-4B64-462C-ADB0-BA1D2910473E";
                mUUID_LR_CAN_EU = "32D5000%d-D82F-4FFA-B58E-E364C3C308C0";
                mUUID_LR_CAN_US = "0000000%d-0000-0000-0000-000000000000";
                mUUID_LR_BST_REACT_EU = "43E7000%d-08A3-46B6-B071-0C62C7510226";
                mUUID_LR_BST_REACT_US = "802C000%d-1860-496D-AA3E-887B104A9B98";
                mUUID_LR_BST_4G_EU="DA1D000%d-C579-448F-AECB-053A47F243E5";
                mUUID_LR_BST_4G_US="C8BB000%d-2355-4886-B353-C050E07B0CDE";
                mUUID_LR_BST_REACT_4G_EU="4064000%d-F391-4943-9DF9-DF7A07CE7ED7";
                mUUID_LR_BST_REACT_4G_US="D1DA000%d-9DE7-4238-9273-6C4C41A10DB8";
                mUUID_LR_BST_REACT_4G_AU="0AE3000%d-010C-417F-AD9B-2157314FD4A0";
                mUUID_NXIN_EU = "BED0000%d-7845-46CC-92A8-A1C8BAF99F39";
                mUUID_NXIN_US = "F3EE000%d-7397-4F47-843E-BB0BB4D043B6";
                mUUID_NXOUT_EU = "5C7F000%d-2120-8517-20FE-28339728DE24";
                mUUID_NXOUT_US = "0730000%d-A666-BEF9-8E79-6CF279E6B54E";
                mUUID_NXPOW_EU = "0000000%d-0000-0000-0000-000000000000";
                mUUID_NXPOW_US = "0000000%d-0000-0000-0000-000000000000";
                mUUID_NXPULSE_EU = "038A000%d-1987-FBD3-3FC1-1BCD589D0FAC";
                mUUID_NXPULSE_US = "8F11000%d-EBE7-E103-18E8-DECCDDA73C44";
                mUUID_NXMOIST_EU = "0967000%d-74E0-4F38-825E-A14639872446";
                mUUID_NXMOIST_US = "2C11000%d-D105-4FFD-8A9E-C2BEA5B440D6";
                mUUID_NXMOIST_WAN = "FFAB000%d-1B0E-4EC7-B20B-A31D0CE11CBF";
                mUUID_NXFAN_EU = "6A5B000%d-DA05-458F-B683-03E269E94D1D";
                mUUID_NXFAN_US = "4D4A000%d-DBCF-4392-88ED-202714A5E82E";
                mUUID_NXDOOR_EU = "5FC1000%d-7EE4-1C19-6C3B-07488A73B9E3";
                mUUID_NXDOOR_US = "91ED000%d-7CF9-DF4B-3E90-501BE5A3D5FE";
                mUUID_NXSKY_EU = "E9BC000%d-6B2A-C5BE-7D2B-7EF522A5E5E8";
                mUUID_NXSKY_US = "8BCC000%d-973F-E716-8A1F-969458F0F6F8";
                mUUID_NXAIR_EU = "0000000%d-0000-0000-0000-000000000000";
                mUUID_NXAIR_US = "0000000%d-0000-0000-0000-000000000000";
                mUUID_NXELEV_EU = "0000000%d-0000-0000-0000-000000000000";
                mUUID_NXELEV_US = "0000000%d-0000-0000-0000-000000000000";
                mUUID_NXVIB_EU = "DAFB000%d-FDB3-4C4F-A904-42C9F417ADEF";
                mUUID_NXVIB_US = "4D57000%d-17E5-4745-983C-CF59EB7D86AE";
                mUUID_NXLEAK_EU = "3F7E000%d-0B35-7CAE-8E4C-DB15433CA7AE";
                mUUID_NXLEAK_US = "5D5A000%d-D11F-4123-199F-32925C2817EE";
                mUUID_NXLIFTPUMP_EU = "0000000%d-0000-0000-0000-000000000000";
                mUUID_NXLIFTPUMP_US = "0000000%d-0000-0000-0000-000000000000";
                mUUID_LRMS_RS485DIN_EU="67D5000%d-7B33-4C54-8453-1F58FE4069AB";
                mUUID_LRMS_RS485DIN_US="93E8000%d-BC2E-489C-A657-D9256E0215FD";
                break;

        }
    }

    /**
     * Returns a new list on every call, never null. The list is empty when the type has no pattern
     * under this instance's version, holds three service UUIDs for the MTYPE_IPX sweeler subtype,
     * and holds one otherwise. The subtype is consulted only for MTYPE_IPX, so every other type
     * gives the same result whatever subtype is passed.
     */
    public ArrayList<UUID> getServiceUUIDs(int iDeviceTypeId, int iDeviceSubType){
        // Because the list is created per call, the caller may add to or reorder it without
        // affecting later calls.
        ArrayList<UUID> listServices = new ArrayList<UUID>();
        // The characteristic getters use the same lookup. A type that yields an empty list here
        // also yields UUID(0,0) from each of them, and a device's service and characteristic UUIDs
        // always come from one pattern.
        String sServiceBase = this.getUUIDWelmevioPatternForType(iDeviceTypeId, iDeviceSubType);
        // Skipping the format step on an empty pattern avoids passing "" to UUID.fromString, which
        // throws IllegalArgumentException for strings that are not in UUID form.
        if(sServiceBase.isEmpty() == false){
            if(iDeviceTypeId == CtesWFBL.MTYPE_IPX && iDeviceSubType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT){
                //For multiple service on one device
                listServices.add(UUID.fromString(String.format(sServiceBase, 0xF0)));
                listServices.add(UUID.fromString(String.format(sServiceBase, 0xE5)));
                listServices.add(UUID.fromString(String.format(sServiceBase, 0xE0)));
            }
            else{
                // Every other type exposes a single service built with suffix 1; for the version-1
                // MTYPE_BLNR pattern that is "A3EB0001-8C8C-B87A-827D-9BF3DE08084A". Suffixes 2, 3
                // and 5 in the getters below produce characteristic UUIDs that share this same
                // base.
                listServices.add(UUID.fromString(String.format(sServiceBase, 1)));
            }
        }
        return listServices;
    }

    /**
     * Convenience overload that passes -1 as the subtype. The subtype matters only for MTYPE_IPX,
     * where any value other than MIPXTYPE_SWEELER_ROBOT selects mUUID_IPX. A caller that needs the
     * sweeler's 0xE9 characteristic must use the two-argument form.
     */
    public UUID getReadCharacteristicUUID(int iDeviceTypeId){
        return (this.getReadCharacteristicUUID(iDeviceTypeId, -1));
    }

    /**
     * Builds the read characteristic from the type's pattern. It uses suffix 2 for decimal
     * patterns, 0xE9 for the sweeler pattern, and returns UUID(0,0) when the type has no pattern
     * under this version. For example, version 1 with MTYPE_BLNR gives
     * "A3EB0002-8C8C-B87A-827D-9BF3DE08084A".
     */
    public UUID getReadCharacteristicUUID(int iDeviceTypeId, int iDeviceSubType){
        // The pattern is looked up again on every call instead of being stored. This is cheap,
        // because the lookup is a switch over fields that are fixed at construction.
        String sServiceBase = this.getUUIDWelmevioPatternForType(iDeviceTypeId, iDeviceSubType);
        if(sServiceBase.isEmpty() == false){
            // The condition must match the one in getUUIDWelmevioPatternForType exactly. The %X
            // pattern formatted with 0xE9 gives "0000FFE9-0000-1000-8000-00805F9B34FB".
            if(iDeviceTypeId == CtesWFBL.MTYPE_IPX && iDeviceSubType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT){
                //specifically for sweeler robot
                return (UUID.fromString(String.format(sServiceBase, 0xE9)));
            }
            else{
                // Suffix 2 fills the "000%d" slot: the version-1 MTYPE_LRIP_EU pattern becomes
                // "121F0002-AF51-43DB-939E-B3B5C9033447".
                return (UUID.fromString(String.format(sServiceBase, 2)));
            }
        }
        else{
            // Signals "no pattern" with a UUID whose bits are all zero instead of null. Each call
            // builds a new object, so code that detects this case must compare with equals, not
            // ==.
            return new UUID(0,0);
        }
    }

     /**
      * Overload that passes -1 as the subtype, so for MTYPE_IPX it resolves through mUUID_IPX with
      * suffix 3, unless MIPXTYPE_SWEELER_ROBOT is -1. The sweeler's 0xE4 characteristic needs the
      * two-argument form.
      */
     public UUID getWriteCharacteristicUUID(int iDeviceTypeId){
        return (this.getWriteCharacteristicUUID(iDeviceTypeId, -1));
    }

    /**
     * Follows the same steps as the read getter, with suffix 3 for decimal patterns and 0xE4 for
     * the sweeler one. Version-1 MTYPE_BLNR yields "A3EB0003-8C8C-B87A-827D-9BF3DE08084A", and the
     * sweeler subtype yields "0000FFE4-0000-1000-8000-00805F9B34FB".
     */
    public UUID getWriteCharacteristicUUID(int iDeviceTypeId, int iDeviceSubType){
        String sServiceBase = this.getUUIDWelmevioPatternForType(iDeviceTypeId, iDeviceSubType);
        if(sServiceBase.isEmpty() == false){
            // The pattern was chosen by this same type-and-subtype test, so reaching this branch
            // means sServiceBase holds the %X pattern and needs a hex byte, not a digit.
            if(iDeviceTypeId == CtesWFBL.MTYPE_IPX && iDeviceSubType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT){
                //specifically for sweeler robot
                return (UUID.fromString(String.format(sServiceBase, 0xE4)));
            }
            else{
                // Suffix 3 gives the write UUID. With version 12's MTYPE_LROL_EU pattern this is
                // "CC910003-9205-4808-A750-2D864BA73249", while version 1 gives
                // "42610003-9013-4E6A-A7B7-CD39A3ECEF7C" for the same type.
                return (UUID.fromString(String.format(sServiceBase, 3)));
            }
        }
        else{
            // Same empty-pattern fallback as the read getter: an unknown type, or a type its
            // version left empty, returns a new UUID(0,0).
            return new UUID(0,0);
        }
    }

    /**
     * Package-private, like its two-argument form, so only classes in
     * fr.welmevio.connectedpool.com.ble can ask for the authentication characteristic. It passes
     * -1 as the subtype, which for MTYPE_IPX resolves through mUUID_IPX unless
     * MIPXTYPE_SWEELER_ROBOT is -1.
     */
    UUID getAuthentificationCharacteristicUUID(int iDeviceTypeId){
        return (this.getAuthentificationCharacteristicUUID(iDeviceTypeId, -1));
    }

    /**
     * Uses suffix 5 for every %d pattern. The %X pattern has no known authentication suffix, so
     * type 253 with subtype 2 returns UUID(0,0), as does a type with no pattern under the current
     * version.
     */
    UUID getAuthentificationCharacteristicUUID(int iDeviceTypeId, int iDeviceSubType){
        String sServiceBase = this.getUUIDWelmevioPatternForType(iDeviceTypeId, iDeviceSubType);
        if(sServiceBase.isEmpty() == false){
            // Unlike the read and write getters, this sweeler branch returns before any
            // formatting, so the %X pattern is never formatted with the decimal suffix 5.
            if(iDeviceTypeId == CtesWFBL.MTYPE_IPX && iDeviceSubType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT){
                return new UUID(0,0);
            }
            // Suffix 5 fills the decimal slot; for example, version-1 MTYPE_BLIS gives
            // "B34F0005-FD88-CD28-B224-E7DCF862EDD4".
            return (UUID.fromString(String.format(sServiceBase, 5)));
        }
        else{
            return new UUID(0,0);
        }
    }
    /**
     * One-argument form that passes -1 as the subtype. The returned string still contains its
     * format slot, so callers must format it themselves with a suffix before parsing it.
     */
    public String getUUIDWelmevioPatternForType(int iDeviceTypeId){
        return (this.getUUIDWelmevioPatternForType(iDeviceTypeId, -1));
    }
    /**
     * A plain lookup from a type to the field the constructor filled for this version; it never
     * formats or checks the pattern. It returns "" for a type with no case, which is the same
     * value a known type gets when its version left the field empty, so callers cannot tell those
     * two situations apart.
     */
    public String getUUIDWelmevioPatternForType(int iDeviceTypeId, int iDeviceSubType){
        String sPattern = "";

        // Every case label must be a distinct compile-time constant. A new CtesWFBL type therefore
        // must not share its value with any label here, including the literal 148, or the switch
        // will not compile.
        switch(iDeviceTypeId){
            case CtesWFBL.MTYPE_BLPC :
                sPattern = mUUID_BL_PC;
                break;
            case CtesWFBL.MTYPE_LRPB_LT_EU :
                sPattern = mUUID_LR_PB_EU;
                break;
            case CtesWFBL.MTYPE_BLIS :
                sPattern = mUUID_BL_IS;
                break;
            // EU and US variants of a device are separate types with separate fields, so the
            // regional type the caller passes decides which pattern, and hence which UUIDs, are
            // used.
            case CtesWFBL.MTYPE_LRIS_EU :
                sPattern = mUUID_LR_IS_EU;
                break;
            case CtesWFBL.MTYPE_LRPB_VS_EU :
                sPattern = mUUID_LR_PB_VS_EU;
                break;
            case CtesWFBL.MTYPE_LRIS_US :
                sPattern = mUUID_LR_IS_US;
                break;
            case CtesWFBL.MTYPE_LRPG2_EU :
                sPattern = mUUID_LR_PG_V2_EU;
                break;
            case CtesWFBL.MTYPE_LRPC_VS_EU :
                sPattern = mUUID_LR_PC_VS_EU;
                break;
            case CtesWFBL.MTYPE_LRPS_WAN :
                sPattern = mUUID_LR_PS_WAN;
                break;
            case CtesWFBL.MTYPE_BLOL :
                sPattern = mUUID_BL_OL;
                break;
            case CtesWFBL.MTYPE_LROL_EU :
                sPattern = mUUID_LR_OL_EU;
                break;
            case CtesWFBL.MTYPE_LROL_US :
                sPattern = mUUID_LR_OL_US;
                break;
            case CtesWFBL.MTYPE_LRNIV_US :
                sPattern = mUUID_LR_NIV_US;
                break;
            case CtesWFBL.MTYPE_LRNIV_EU :
                sPattern = mUUID_LR_NIV_EU;
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER :
                sPattern = mUUID_LR_POOL_EXTENDER;
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US :
                sPattern = mUUID_LR_POOL_EXTENDER_US;
                break;
            case CtesWFBL.MTYPE_LRLIGHT_EU :
                sPattern = mUUID_LR_LIGHT_EU;
                break;
            case CtesWFBL.MTYPE_LRLIGHT_US :
                sPattern = mUUID_LR_LIGHT_US;
                break;
            case CtesWFBL.MTYPE_LRMS_RS485_EU :
                sPattern = mUUID_LR_MS_RS485_EU;
                break;
            case CtesWFBL.MTYPE_LRMS_RS485_US :
                sPattern = mUUID_LR_MS_RS485_US;
                break;
            case CtesWFBL.MTYPE_LRCAN_EU :
                sPattern = mUUID_LR_CAN_EU;
                break;
            case CtesWFBL.MTYPE_LRCAN_US :
                sPattern = mUUID_LR_CAN_US;
                break;


            case CtesWFBL.MTYPE_LRNIV_DIN:
                sPattern = mUUID_LR_NIV_DIN;
                break;

            // MTYPE_LRPH reads mUUID_LR_PH, which only version 7 fills, so under versions 1 and 12
            // this case returns "".
            case CtesWFBL.MTYPE_LRPH:
                sPattern = mUUID_LR_PH;
                break;

            case CtesWFBL.MTYPE_LRNIV_DIN_US:
                sPattern = mUUID_LR_NIV_DIN_US;
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                sPattern = mUUID_LRMS_RS485DIN_US;
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
                sPattern = mUUID_LRMS_RS485DIN_EU;
                break;

            // The NX types map one-to-one onto fields that versions 1 and 12 fill with identical
            // values. Version 7 leaves all of them empty, so NX devices get no UUIDs under that
            // version.
            case CtesWFBL.MTYPE_NXIN_EU:
                sPattern = mUUID_NXIN_EU;
                break;
            case CtesWFBL.MTYPE_NXIN_US:
                sPattern = mUUID_NXIN_US;
                break;
            case CtesWFBL.MTYPE_NXOUT_EU:
                sPattern = mUUID_NXOUT_EU;
                break;
            case CtesWFBL.MTYPE_NXOUT_US:
                sPattern = mUUID_NXOUT_US;
                break;
            case CtesWFBL.MTYPE_NXPOW_EU:
                sPattern = mUUID_NXPOW_EU;
                break;
            case CtesWFBL.MTYPE_NXPOW_US:
                sPattern = mUUID_NXPOW_US;
                break;
            case CtesWFBL.MTYPE_NXPULSE_EU:
                sPattern = mUUID_NXPULSE_EU;
                break;
            case CtesWFBL.MTYPE_NXPULSE_US:
                sPattern = mUUID_NXPULSE_US;
                break;


            // Moisture is the only NX family with a WAN variant in addition to EU and US; each of
            // the three has its own field.
            case CtesWFBL.MTYPE_NXMOIST_EU:
                sPattern = mUUID_NXMOIST_EU;
                break;
            case CtesWFBL.MTYPE_NXMOIST_US:
                sPattern = mUUID_NXMOIST_US;
                break;

            case CtesWFBL.MTYPE_NXMOIST_WAN:
                sPattern = mUUID_NXMOIST_WAN;
                break;

            case CtesWFBL.MTYPE_NXFAN_EU:
                sPattern = mUUID_NXFAN_EU;
                break;
            case CtesWFBL.MTYPE_NXFAN_US:
                sPattern = mUUID_NXFAN_US;
                break;
            case CtesWFBL.MTYPE_NXDOOR_EU:
                sPattern = mUUID_NXDOOR_EU;
                break;
            case CtesWFBL.MTYPE_NXDOOR_US:
                sPattern = mUUID_NXDOOR_US;
                break;


            case CtesWFBL.MTYPE_NXSKY_EU:
                sPattern = mUUID_NXSKY_EU;
                break;
            case CtesWFBL.MTYPE_NXSKY_US:
                sPattern = mUUID_NXSKY_US;
                break;
            case CtesWFBL.MTYPE_NXAIR_EU:
                sPattern = mUUID_NXAIR_EU;
                break;
            case CtesWFBL.MTYPE_NXAIR_US:
                sPattern = mUUID_NXAIR_US;
                break;

            case CtesWFBL.MTYPE_NXELEV_EU:
                sPattern = mUUID_NXELEV_EU;
                break;
            case CtesWFBL.MTYPE_NXELEV_US:
                sPattern = mUUID_NXELEV_US;
                break;

            case CtesWFBL.MTYPE_NXVIB_EU:
                sPattern = mUUID_NXVIB_EU;
                break;
            case CtesWFBL.MTYPE_NXVIB_US:
                sPattern = mUUID_NXVIB_US;
                break;

            case CtesWFBL.MTYPE_NXLEAK_EU:
                sPattern = mUUID_NXLEAK_EU;
                break;
            case CtesWFBL.MTYPE_NXLEAK_US:
                sPattern = mUUID_NXLEAK_US;
                break;

            case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
                sPattern = mUUID_NXLIFTPUMP_EU;
                break;
            case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                sPattern = mUUID_NXLIFTPUMP_US;
                break;

            // Each BST type reads its own field. Under version 7 only MTYPE_LRBSTCOMPACT_EU,
            // further down, has a pattern, and it is taken from UUID_WATERAIR_BST_COMPACT_EU
            // instead of the UUID_WELMEVIO one.
            case CtesWFBL.MTYPE_LR_BST_25_EU:
                sPattern = mUUID_LR_BST_25_EU;
                break;
            case CtesWFBL.MTYPE_LR_BST_25_US:
                sPattern = mUUID_LR_BST_25_US;
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_US :
                sPattern = mUUID_LR_BST_REACT_US;
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU :
                sPattern = mUUID_LR_BST_AUTONOMOUS_EU;
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US :
                sPattern = mUUID_LR_BST_AUTONOMOUS_US;
                break;
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
                sPattern = mUUID_LR_BST_4G_EU;
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
                sPattern = mUUID_LR_BST_REACT_EU;
                break;
            case CtesWFBL.MTYPE_LR_BST_4G_US:
                sPattern = mUUID_LR_BST_4G_US;
                break;
            case CtesWFBL.MTYPE_LRMS_EU :
                sPattern = mUUID_LR_MS_EU;
                break;
            case CtesWFBL.MTYPE_LRFL_EU :
                sPattern = mUUID_LR_FL_EU;
                break;
            case CtesWFBL.MTYPE_LRIP_FL_EU:
                sPattern = mUUID_LR_IP_FL_EU;
                break;
            case CtesWFBL.MTYPE_LRIP_FL_US:
                sPattern = mUUID_LR_IP_FL_US;
                break;
            case CtesWFBL.MTYPE_LRMS_US :
                sPattern = mUUID_LR_MS_US;
                break;
            case CtesWFBL.MTYPE_LRFL_US :
                sPattern = mUUID_LR_FL_US;
                break;
            case CtesWFBL.MTYPE_LRMB_EU :
                sPattern = mUUID_LR_MB_EU;
                break;
            case CtesWFBL.MTYPE_LRMB_US :
                sPattern = mUUID_LR_MB_US;
                break;
            case CtesWFBL.MTYPE_LRMB_10_EU :
                sPattern = mUUID_LR_MB_10_EU;
                break;
            case CtesWFBL.MTYPE_LRMB_10_US :
                sPattern = mUUID_LR_MB_10_US;
                break;
            case CtesWFBL.MTYPE_LRMB_30_EU :
                sPattern = mUUID_LR_MB_30_EU;
                break;
            case CtesWFBL.MTYPE_LRMB_30_US :
                sPattern = mUUID_LR_MB_30_US;
                break;
            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
                sPattern = mUUID_LR_BST_COMPACT_EU;
                break;
            // MTYPE_LRPR_EU and MTYPE_LRPR_US resolve to the same patterns under all three
            // versions, because each constructor branch assigns them equal values.
            case CtesWFBL.MTYPE_LRPR_EU :
                sPattern = mUUID_LR_PR_EU;
                break;
            case CtesWFBL.MTYPE_LRPR_US:
                sPattern = mUUID_LR_PR_US;
                break;
            // Version 7 gives this type a different pattern from versions 1 and 12. Its read UUID
            // is "64980002-1C5F-4021-8FDF-C964D962054C" under version 7 and
            // "38750002-D83B-4B88-94FE-6CFF305A0C34" under version 1.
            case CtesWFBL.MTYPE_LRPC_EU :
                sPattern = mUUID_LR_PC_EU;
                break;
            case CtesWFBL.MTYPE_LRPC_VS2_EU :
                sPattern = mUUID_LR_PC_VS2_EU;
                break;
            case CtesWFBL.MTYPE_LRPG_EU:
                sPattern = mUUID_LR_PG_EU;
                break;
            case CtesWFBL.MTYPE_LRIP_WAN :
                sPattern = mUUID_LR_IP_WAN;
                break;
            case CtesWFBL.MTYPE_BLIP :
                sPattern = mUUID_BL_IP;
                break;
            case CtesWFBL.MTYPE_BLIP2 :
                sPattern = mUUID_BL_IP_2;
                break;
            case CtesWFBL.MTYPE_LRIP_US :
                sPattern = mUUID_LR_IP_US;
                break;
            case CtesWFBL.MTYPE_LRIP_EU :
                sPattern = mUUID_LR_IP_EU;
                break;
            case CtesWFBL.MTYPE_BLNR :
                sPattern = mUUID_BL_NR;
                break;
            case CtesWFBL.MTYPE_JORO :
                sPattern = mUUID_JORO;
                break;
            case CtesWFBL.MTYPE_LRAG_US :
                sPattern = mUUID_LR_AG_US;
                break;
            case CtesWFBL.MTYPE_LRAG_EU:
                sPattern = mUUID_LR_AG_EU;
                break;
            case CtesWFBL.MTYPE_BLAG:
                sPattern = mUUID_BL_AG;
                break;
            // mUUID_LR_MPC_EU is assigned only by version 7, so this case returns "" under
            // versions 1 and 12.
            case CtesWFBL.MTYPE_LRMPC_EU :
                sPattern = mUUID_LR_MPC_EU;
                break;
            // The literal 148 selects mUUID_LR_MAS_EU, whose value depends on the version. Version
            // 1 assigns UUID_WELMEVIO_LR_MAS_EU, version 7 assigns UUID_WATERAIR_LR_MAS_EU, and
            // version 12 assigns a literal equal to UUID_OCEDIS_LR_MAS_EU.
            case 148:
                sPattern = mUUID_LR_MAS_EU;
                break;
            case CtesWFBL.MTYPE_SMART_IS:
                sPattern = mUUID_SMART_IS;
                break;
            // This is the only case that looks at the subtype. The sweeler subtype picks the %X
            // pattern, and any other subtype, including the -1 from the one-argument overloads,
            // picks mUUID_IPX. Version 7 never sets mUUID_SWEELER_ROBOT, so there the sweeler
            // subtype gets no UUIDs even though other IPX subtypes do.
            case CtesWFBL.MTYPE_IPX:
                sPattern = (iDeviceSubType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT) ? mUUID_SWEELER_ROBOT : mUUID_IPX;
                break;

            // The REACT_4G family has an AU variant alongside EU and US. Each of the three has its
            // own field, set only by versions 1 and 12.
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
                sPattern = mUUID_LR_BST_REACT_4G_EU;
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US :
                sPattern = mUUID_LR_BST_REACT_4G_US;
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                sPattern = mUUID_LR_BST_REACT_4G_AU;
                break;


            // Types without a case end here with "". The getters turn that into an empty list or
            // UUID(0,0), so an unrecognized type never causes an exception.
            default :
                sPattern = "";

        }


        return sPattern;
    }

}
