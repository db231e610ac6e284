package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * Plain record of one device seen in a scan; every field is public, mutable and unchecked.
 */
public class BLEDiscoveredDevices {

	//Attributs
	public String mName = "";//Nom du device detecté
	public boolean mbIsInDFU = false;//Est ce qu'il est en mode DFUTarget true : oui / false : non
    public boolean mbIsInInstall = false;//Est en mode d'installation "true : oui" / "false : non
    public int mRssi = 0;//Puissance du signal du device detecté
	public String mAdresse = "";//Adresse mac du devices detecté
    public BluetoothDevice mBLEDevice = null;//Device bluetooth detécté
	public int mType = 0;//Type de device
    public int mIpxType = 0;
    public boolean mbIsInProduction;
	/**
	 * Same element type as the list returned by BLEUtilitaires.extractManufacturerDataBytes.
	 */
	public ArrayList<byte[]> dataBytes = new ArrayList<>();
}
