package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;


/**
 * Static helpers for checking Bluetooth state and parsing raw BLE advertising records.
 */
public class BLEUtilitaires {
    //Permet de vérifier si le BLE est démarré
    public static boolean isBluetoothLEStarted(Context monContexte){
        // True only when the device supports BLE, a BluetoothManager and an adapter exist, and the
        // adapter is enabled. Every other case gives false.
        boolean mbRes = false;

        // Est-ce que le BLE est pris en charge par cet appareil ?
        if (!monContexte.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return mbRes;

        // Initialization du Bluetooth Manager
        final BluetoothManager mBluetoothManager =
                (BluetoothManager) monContexte.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) return mbRes;

        // Obtenez le bluetooth adaptateur
        final BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Vérifie que l'adaptateur bluetooth est disponible et est activé
        if (mBluetoothAdapter == null) return mbRes;

        if(mBluetoothAdapter.isEnabled())mbRes = true;

        return mbRes;
    }

    //Permet d'extraire le nom complet
    public static String getCompleteLocalName(byte[] donnees)
    {
        // Walks AD structures, each a length byte (counting the type byte plus the data), a type
        // byte, then the data. Example: 05 09 50 6F 6F 6C gives "Pool". Returns "" when no type
        // 0x09 field is found, on a zero length or type byte, and on any exception.
        String mNomIteration = "";
        int mCuseurDeDepart = 0;/* Le mCuseurDeDepart est le debut du champ de données AD a traiter */
        int mDeclaredLength = 0; /* Taille déclarée dans le premier octet du champ AD dans la trame BLE Avertising */
        int mEffectiveLength = 0; /* Taille réelle du champ */
        int mcodeType = 0; /* type du champ */
        try {
            while(mCuseurDeDepart < donnees.length)
            {

                // The length byte is signed. Values 0x80 and above read as negative, so
                // copyOfRange throws and the method returns "".
                mDeclaredLength = donnees[mCuseurDeDepart++];

                if(mDeclaredLength == 0)return "";

                mcodeType = donnees[mCuseurDeDepart++];



                if(mcodeType == 0x00)return "";

                /* Calcule la longueur réelle du champ */
                mEffectiveLength = mDeclaredLength - 1; //-1 pour l'octet de type

                byte[] rawBytes = Arrays.copyOfRange(donnees, mCuseurDeDepart, mCuseurDeDepart+mEffectiveLength);

                /* A-t-on un champ, dont le type correspond à "Nom local complet" ? */
                if((rawBytes.length != 0) && (mcodeType == 0x09))
                {
                    try {
                        mNomIteration = new String(rawBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return "";
                    }

                    break;
                }

                // Skips the data of a field whose type did not match; the cursor is already past
                // its length and type bytes.
                mCuseurDeDepart += mEffectiveLength;
            }
        } catch (Exception e) {
            return "";
        }

        return mNomIteration;
    }


    //Permet d'extraire le nom court
    public static String getShortenedLocalName(byte[] donnees)
    {
        // Same walk as getCompleteLocalName but matching type 0x08, and the first such field wins.
        String mNomIteration = "";
        int mCuseurDeDepart = 0;/* Le mCuseurDeDepart est le debut du champ de données AD a traiter */
        int mDeclaredLength = 0; /* Taille déclarée dans le premier octet du champ AD dans la trame BLE Avertising */
        int mEffectiveLength = 0; /* Taille réelle du champ */
        int mcodeType = 0; /* type du champ */
        try {
            while(mCuseurDeDepart < donnees.length)
            {

                mDeclaredLength = donnees[mCuseurDeDepart++];

                if(mDeclaredLength == 0)return "";

                mcodeType = donnees[mCuseurDeDepart++];



                if(mcodeType == 0x00)return "";

                /* Calcule la longueur réelle du champ */
                mEffectiveLength = mDeclaredLength - 1; //-1 pour l'octet de type

                byte[] rawBytes = Arrays.copyOfRange(donnees, mCuseurDeDepart, mCuseurDeDepart+mEffectiveLength);

                /* A-t-on un champ, dont le type correspond à "Nom local court" ? */
                if((rawBytes.length != 0) && (mcodeType == 0x08))
                {
                    try {
                        mNomIteration = new String(rawBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return "";
                    }

                    break;
                }

                mCuseurDeDepart += mEffectiveLength;
            }
        } catch (Exception e) {
            return "";
        }

        return mNomIteration;
    }

    //Permet d'extraire les uuid
    public static ArrayList<UUID> extractUuids(byte[] scanRecord) {
        // Stops at the first AD field of type 0x02, 0x03, 0x06 or 0x07 and keeps only the first
        // UUID in it. The list holds at most one element and is empty when none is found or
        // parsing throws.
        ArrayList<UUID> uuids = new ArrayList<>();
        int mCuseurDeDepart = 0;
        int Code_De_Type = 0;
        try {
            while (mCuseurDeDepart < scanRecord.length)
            {
                //Fin des données atteinte
                if(mCuseurDeDepart+1 >= scanRecord.length)break;
                Code_De_Type = scanRecord[mCuseurDeDepart+1];
                switch (Code_De_Type) {
                    //<editor-fold desc="Espace UUIDs 16bit">
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                        // At least two bytes must follow the length and type bytes.
                        if(scanRecord.length-(mCuseurDeDepart+2) < 2)return uuids;
                        StringBuilder sb = new StringBuilder(40);
                        sb.append("0000");
                        // 16-bit UUIDs are little-endian, so the two bytes are read high byte
                        // first into the Bluetooth base UUID: bytes 0D 18 give
                        // 0000180D-0000-1000-8000-00805f9b34fb.
                        for (int i = mCuseurDeDepart+3; i >= mCuseurDeDepart+2; --i) {
                            sb.append(String.format("%02X", scanRecord[i]));
                        }
                        sb.append("-0000-1000-8000-00805f9b34fb");
                        UUID uuid = UUID.fromString(sb.toString());
                        uuids.add(uuid);
                        return uuids;
                    //</editor-fold>
                    //<editor-fold desc="Espace UUIDs 128bit">
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                        if(scanRecord.length-(mCuseurDeDepart+2) < 16)return uuids;
                        sb = new StringBuilder(40);
                        // All 16 bytes are reversed from little-endian into 32 hex digits.
                        for (int i = mCuseurDeDepart+17; i >= mCuseurDeDepart+2; --i) {
                            sb.append(String.format("%02X", scanRecord[i]));
                        }
                        // Dashes are inserted from the rightmost position first so the earlier
                        // offsets stay valid, giving the 8-4-4-4-12 form.
                        sb.insert(20, "-");
                        sb.insert(16, "-");
                        sb.insert(12, "-");
                        sb.insert(8, "-");
                        uuid = UUID.fromString(sb.toString());
                        uuids.add(uuid);
                        return uuids;
                    //</editor-fold>
                    default:
                        // The next field starts after its length byte plus the length it declares.
                        mCuseurDeDepart += (scanRecord[mCuseurDeDepart] & 0xFF)+1;
                        break;
                }
            }
        } catch (Exception ignored) {
        }

        return uuids;
    }
    //Permet d'extraire la donnée uniquement du manufrturier
    public static ArrayList<byte[]> extractManufacturerDataBytes(byte[] scanRecord) {
        // Returns at most one array: the data of the first 0xFF field without its length and type
        // bytes. It is empty when there is no such field or parsing throws, and the exception is
        // dropped.
        ArrayList<byte[]> manufacturerDataBytes = new ArrayList<>();
        int mCuseurDeDepart = 0;
        try {
            while (mCuseurDeDepart < scanRecord.length)
            {
                //Fin des données atteinte
                if(mCuseurDeDepart+1 >= scanRecord.length)break;
                if(scanRecord[mCuseurDeDepart+1] == (byte)0xFF)
                {
                    // A declared length of n gives n-1 data bytes, so 03 FF 12 34 yields {0x12,
                    // 0x34}.
                    byte mTbi[] = new byte[scanRecord[mCuseurDeDepart]-1];
                    for(int i =0;i<scanRecord[mCuseurDeDepart]-1;i++)
                    {
                        mTbi[i] = scanRecord[mCuseurDeDepart+2+i];
                    }
                    manufacturerDataBytes.add(mTbi);
                    break;
                }

                mCuseurDeDepart += (scanRecord[mCuseurDeDepart] & 0xFF)+1;
            }
        } catch (Exception ignored) {
        }

        return manufacturerDataBytes;
    }




    /**
     * Sends a bundle built from the arguments to handler. Any exception while building or sending
     * is swallowed, so the notification is then simply not delivered.
     */
    public static void notifieDfuDevice (Handler handler, int NotificationID, int resultat, int parametre, BluetoothDevice device)
    {
        Bundle b = null;
        try
        {
            // obtain(handler) sets the target that sendToTarget delivers to.
            Message msg = Message.obtain(handler);
            b = WFBLUtils.BundleNotification(NotificationID, true, resultat, parametre, device);
            msg.what = 53;
            msg.setData(b);
            msg.sendToTarget();
        }
        catch ( Exception e){}
    }

}
