/*
 * Lists the operations a requester must offer for a product as void methods, covering
 * identification, installation over BLE and Wi-Fi, configuration, sensors, alerts, association and
 * maintenance. No method returns a result. In the Bluetooth robot implementation, results come
 * back through notifyError or through events posted on EventBus, and operations it does not
 * support just report an error.
 */
package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public interface CommunicationProtocol {

	void identification();

	void identificationInstall();

	/**
	 * There are two overloads, and the second adds a misting flag. An implementation must override
	 * each one separately.
	 */
	void exitBleInstall(String newName, int newCode);

	void exitBleInstall(String newName, int newCode, boolean misting);

	void getHotspots();

	void wifiConfig(String name, Hotspot hotspot, String password);

	void writeName(String name);

	void writeInternetParams(GeneralData internetParams, boolean blacklistOperation);

	void inventory();

	void readSecurityCode();

	void writeSecurityCode(int securityCode);

	void readConfiguration();

	/**
	 * The type is the RequesterType nested in Requester.
	 */
	void writeConfiguration(Product pd, Requester.RequesterType type);

	void readState(Requester.RequesterType type);

	void readWifiStatus();

	void association(CommandeAssociation association);

	void dissociation(CommandeAssociation association);

	void maintenanceDissociation(CommandeAssociation maintenanceDissociation);

	void testLora(String serialNumber);

	void readSensorValue(int inputIndex);

	void readSensorsValue();

	void resetSensorData(int inputIndex);

	void ackInputsAlerts();

	void calibrate(JSONObject calibrationData);

	void eraseSensorCalibration(JSONObject sensor);

	void setupRead();

	void setupWrite();

	void readNetworkConfiguration();

	void writeNetworkConfiguration(Product pd);

	void sendManualCommand(JSONObject commandData);

	void sensorPreFeed(int sensorID, boolean start);

	/**
	 * Three overloads, chosen at compile time by argument type: no argument, an InstalleWFEnAP, or
	 * an InstalleWFEnClient.
	 */
	void exitWiFiInstall();

	void exitWiFiInstall(InstalleWFEnAP clsseFromJson);

	void exitWiFiInstall(InstalleWFEnClient classFromJson);

	void ackOutputsAlerts();

	void cellularMaintenance(int command);

	void writeLoRaWANConfiguration(Product pd);

	void writePowerSourceType(Product pd);

	void changeMode(Boolean power_mode);

	void postIpxInventory(String ipxName, int ipxType);

	void getIpxInventory();

	void dissociateIpx(int ipxId);

	void factoryReset();

	void maintenanceRead();

	void maintenanceWrite(JSONObject config);

	void startBusScan(JSONObject whole_conf);

	void fixNumberOfInputsOfBPC2();
	void reboot();
    void writeCellularConfiguration(Product pd);
	void writeExternalSensorCalibration(JSONObject externalSensorCalibrationData);
	void maintenanceSwitchOutputState(boolean state, int outputNumber);
}
