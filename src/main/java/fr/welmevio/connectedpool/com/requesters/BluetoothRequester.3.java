package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds frame lists into mRequests and sends them through the BleManager singleton, connecting
 * first when needed. Each entry point sets mPhase before its frames are sent.
 */
public class BluetoothRequester extends Requester {

	// Inventory
// ............................................................................................................................................................................
	@Override
	public void postIpxInventory(String ipxName, int ipxType) {
		ipxNameModule = ipxName;
		ipxTypeModule = ipxType;
		mPhase = 40;
		sendCommand();
	}

// ............................................................................................................................................................................

	@Override
	public void getIpxInventory() {
		mPhase = 41;
		sendCommand();
	}

// ............................................................................................................................................................................

	@Override
	public void dissociateIpx(int indexModule) {
		indexIpxModule = indexModule;
		mPhase = 42;
		sendCommand();
	}

	// ............................................................................................................................................................................
	// Wifi installation
// ............................................................................................................................................................................
	@Override
	public void exitWiFiInstall() {
		// Every Wi-Fi install exit reports an error here, with no frames sent.
		notifyError();
	}

// ............................................................................................................................................................................

	@Override
	public void exitWiFiInstall(InstalleWFEnAP installer) {
		notifyError();
	}

// ............................................................................................................................................................................

	@Override
	public void exitWiFiInstall(InstalleWFEnClient installer) {
		notifyError();
	}

	// ............................................................................................................................................................................
	// Maintenance
// ............................................................................................................................................................................
	@Override
	public void ackOutputsAlerts() {
		mPhase = 5;
		sendCommand();
	}

// ............................................................................................................................................................................
	@Override
	public void factoryReset() {

		mPhase = 44;
		mRequests.clear();

		if (product.isRelayProduct()) {

			// Get default product
			Product demo = DataManager.getInstance().createProductWithManufacturerType(product.manufacturerData.getType());

			if (product.relayInventory.associatedDevices.size() > 0) {
				// associatedDevices.clone() is a shallow copy, so the frame manager gets its own
				// list rather than the one relayInventory keeps. The inventory frame is skipped
				// when no devices are associated.
				mRequests.addAll(product.getFrameManager().postInventory(false, (ArrayList) product.relayInventory.associatedDevices.clone()));
			}

			// Set default SSID/password and default internet params
			mRequests.addAll(product.getFrameManager().writeNetworkConfiguration(demo.communicationData));
			mRequests.addAll(product.getFrameManager().writeInternetParams(demo.generalData));

		} else {

			// Enter production mode
			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
				// In mode N, modeInstall must come before productionModeV5. Every factory-reset
				// frame is queued in a fixed order: enter, reset, leave production mode, end
				// install.
				mRequests.addAll(product.getFrameManager().modeInstall());
			}
			mRequests.addAll(product.getFrameManager().productionModeV5());

			// Full factory reset
			mRequests.addAll(product.getFrameManager().factoryResetV5());

			// Exit production mode
			mRequests.addAll(product.getFrameManager().endProductionModeV5());

			// Exit install mode
			mRequests.addAll(product.getFrameManager().installEndV5(0));
		}

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			// When not connected, the frames stay in mRequests and are sent from the 4901 branch
			// of onBluetoothEvent. Clearing or refilling mRequests before that event replaces what
			// gets sent.
			BleManager.getInstance().connect(product);
		}
	}

	/**
	 * Clears mRequests and enters production mode as needed before testing the output, then leaves
	 * production and install mode.
	 */
	@Override
	public void maintenanceSwitchOutputState(boolean setOutputOn, int outputIndex) {
		mPhase = 48;
		mRequests.clear();

		if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
			mRequests.addAll(product.getFrameManager().installModeV5());
			mRequests.addAll(product.getFrameManager().productionModeV5());
		} else if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
			mRequests.addAll(product.getFrameManager().productionModeV5());
		}

		if (setOutputOn) {
			mRequests.addAll(product.getFrameManager().testStationBl24(outputIndex));
		} else {
			// Switching off always sends output index 0, whatever outputIndex was given.
			mRequests.addAll(product.getFrameManager().testStationBl24(0));
		}
		mRequests.addAll(product.getFrameManager().endProductionModeV5());
		// Unlike factoryReset, which ends install with installEndV5(0), this ends install with
		// installEndV6 and the product's Bluetooth key.
		mRequests.addAll(product.getFrameManager().installEndV6(product.generalData.getBluetoothKey()));

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

	/**
	 * Clears mRequests so only the bus-scan frames are sent.
	 */
	@Override
	public void startBusScan(JSONObject info) {
		mPhase = 49;
		mRequests.clear();
		mRequests.addAll(product.getFrameManager().startBusScan(info));

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

// ............................................................................................................................................................................

	@Override
	public void maintenanceRead() {
		// mRequests is not cleared here, so these frames are appended to whatever it already
		// holds.
		mPhase = 45;

		if (product.isRelayProduct()) {

			// Relay type 6 gets one combined identification frame instead of identificationV6
			// followed by a separate network read.
			if (product.manufacturerData.getType() == 6) {
				mRequests.addAll(product.getFrameManager().identificationWithNetworkingInformation());
			} else {
				mRequests.addAll(product.getFrameManager().identificationV6());
				if (product.isWifiConfigurable()) {
					mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
				}
			}
			// The install-end frame is queued only in mode I.
			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
				mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
			}

			mRequests.addAll(product.getFrameManager().setTimeV6());
			mRequests.addAll(product.getFrameManager().getInventory());

			if (product.isCellular()) {
				mRequests.addAll(product.getFrameManager().readCellularStatus());
			}

		} else {

			mRequests.addAll(product.getFrameManager().identificationV6());

			if (product.isWifiConfigurable()) {
				mRequests.addAll(product.getFrameManager().readNetworkConfiguration());
			}

			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
				mRequests.addAll(product.getFrameManager().installEndV5(product.generalData.getBluetoothKey()));
			}

			if (product.isAgriculturalProduct() || product.isWateringProduct() || product.isSensorProduct()) {
				mRequests.addAll(product.getFrameManager().statusV5());
			}

			if (product.isAgriculturalProduct()) {
				mRequests.addAll(product.getFrameManager().outputStatusV5());
			}

			mRequests.addAll(product.getFrameManager().setTimeV6());

			if (product.manufacturerData.getType() == 34 || product.manufacturerData.getType() == 162) {
				mRequests.addAll(product.getFrameManager().readValveStatusV5());
			}

			// A LoRa child with no parent Bluetooth device is read with getLoraStatus. One reached
			// through a parent is read with getRadio.
			if (product.isLoRaChild() && product.communicationData.getParentBluetoothDevice() == null) {
				mRequests.addAll(product.getFrameManager().getLoraStatus());
			} else if (product.isLoRaChild()) {
				mRequests.addAll(product.getFrameManager().getRadio());
			}

			if (product.isAgriculturalProduct() || product.isWateringProduct()) {
				mRequests.addAll(product.getFrameManager().readCarac());
			}

			if (product.manufacturerData.getType() == 162 || product.isPressureAnalyzer()) {
				mRequests.addAll(product.getFrameManager().readInputsConfiguration());
				mRequests.addAll(product.getFrameManager().readInputsThresholds());
				mRequests.addAll(product.getFrameManager().readInputsAlerts());
			}

			if (product.isPoolSensorProduct()) {
				mRequests.addAll(product.getFrameManager().readSensorCalibrationParameters(product));
				mRequests.addAll(product.getFrameManager().readInputsConfiguration());
			}

			if (product.isPoolProgrammingProduct()) {
				mRequests.addAll(product.getFrameManager().statusV5());
				mRequests.addAll(product.getFrameManager().readPoolOutputStatus());
				mRequests.addAll(product.getFrameManager().readPoolStatus());
			} else if (product.isPressureAnalyzer()) {
				mRequests.addAll(product.getFrameManager().statusV5());
			} else if (product.isPoolSensorProduct()) {
				mRequests.addAll(product.getFrameManager().statusV5());
			} else {

				// Types with no case here get no status frames beyond those queued above.
				switch (product.manufacturerData.getType()) {
					case 26:
					case 162:
					case 178:
					case 214:
					case 222:
						mRequests.addAll(product.getFrameManager().statusV5());
						mRequests.addAll(product.getFrameManager().readValveStatusV5());
						mRequests.addAll(product.getFrameManager().readInputsAlerts());
						break;

					case 34:
						// V5 and V3 Bluetooth units of type 34 queue the same two frames. Only the
						// else branch uses the older status frame.
						if (product.isBluetoothAndV5()) {
							mRequests.addAll(product.getFrameManager().statusV5());
							mRequests.addAll(product.getFrameManager().readValveStatusV5());
						} else if (product.isBluetoothAndV3()) {
							mRequests.addAll(product.getFrameManager().statusV5());
							mRequests.addAll(product.getFrameManager().readValveStatusV5());
						} else {
							// The status frame is sized from the output count held in the device
							// cache for this product.
							mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
							mRequests.addAll(product.getFrameManager().readValveStatusV5());
						}
						break;

					case 38:
					case 46:
						mRequests.addAll(product.getFrameManager().statusV5());
						mRequests.addAll(product.getFrameManager().readValveStatusV5());
						mRequests.addAll(product.getFrameManager().readInputsAlerts());
						// getLoraStatus is queued only when the product is reached directly, not
						// through a parent device.
						if (product.communicationData.getParentBluetoothDevice() == null) {
							mRequests.addAll(product.getFrameManager().getLoraStatus());
						}
						break;

					case 66:
						if (product.isBluetoothAndV5()) {
							mRequests.addAll(product.getFrameManager().statusV5());
						} else {
							mRequests.addAll(product.getFrameManager().statusOL());
						}
						break;

					case 71:
					case 79:
					case 87:
					case 89:
					case 99:
					case 116:
					case 117:
					case 124:
					case 126:
					case 230:
					case 238:
					case 4095:
						mRequests.addAll(product.getFrameManager().statusV5());
						if (product.communicationData.getParentBluetoothDevice() == null) {
							mRequests.addAll(product.getFrameManager().getLoraStatus());
						}
						break;

					case 82:
						mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
						break;

					case 98:
						mRequests.addAll(product.getFrameManager().statusV5());
						mRequests.addAll(product.getFrameManager().outputStatusV5());
						break;

					case 226:
						if (product.isBluetoothAndV5()) {
							mRequests.addAll(product.getFrameManager().statusV5());
						} else {
							mRequests.addAll(product.getFrameManager().status(DataManager.getInstance().getDeviceCache(product).manufacturerData.getNbOut()));
						}
						break;
				}
			}
		}

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

// ............................................................................................................................................................................

	@Override
	public void writeExternalSensorCalibration(JSONObject info) {

		mPhase = 46;
		// Calibration is written only to a product with no parent Bluetooth device. Otherwise an
		// error is reported and mRequests is left untouched.
		if (product.communicationData.getParentBluetoothDevice() == null) {

			mRequests.clear();
			mRequests.addAll(product.getFrameManager().writeExternalSensorCalibration(info));

			if (BleManager.getInstance().isConnected()) {
				BleManager.getInstance().execRequests(mRequests);
			} else {
				BleManager.getInstance().connect(product);
			}
		} else {
			notifyError();
		}
	}

// ............................................................................................................................................................................

	@Override
	public void maintenanceWrite(JSONObject info) {
		// Every call reports an error, with no frames sent.
		notifyError();
	}

// ............................................................................................................................................................................

	@Override
	public void fixNumberOfInputsOfBPC2() {
		mPhase = 50;

		// Only type 101 gets frames. In mode N, modeInstall precedes productionModeV5. The input
		// count of 2 is written before factoryResetV5.
		if (product.manufacturerData.getType() == 101) {
			mRequests.clear();
			if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
				mRequests.addAll(product.getFrameManager().modeInstall());
			}
			mRequests.addAll(product.getFrameManager().productionModeV5());
			mRequests.addAll(product.getFrameManager().writeNumberOfInputs(2));
			mRequests.addAll(product.getFrameManager().factoryResetV5());
			mRequests.addAll(product.getFrameManager().endProductionModeV5());
		} else {
			notifyError();
		}

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}

	@Override
	public void reboot() {
		mPhase = 51;

		mRequests.clear();
		// In mode N, modeInstall must precede productionModeV5, as in factoryReset.
		if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.N) {
			mRequests.addAll(product.getFrameManager().modeInstall());
		}
		mRequests.addAll(product.getFrameManager().productionModeV5());
		mRequests.addAll(product.getFrameManager().reboot());

		if (BleManager.getInstance().isConnected()) {
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(product);
		}
	}


	// ............................................................................................................................................................................
	// BLE mandatory methods
// ............................................................................................................................................................................
// BLE event listener
// ............................................................................................................................................................................
	public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
		// Events for other products are ignored. Every event for this product is reposted on the
		// default EventBus before the type-specific handling below.
		if (bluetoothEvent.product.equals(product)) {

			EventBus.getDefault().post(bluetoothEvent);

			Bundle extras = bluetoothEvent.body;

			switch (bluetoothEvent.type) {
				case 4902:
					manageBleAnswer(extras);
					break;
				case 5002:
					handleProtocolChange(extras);
					break;
				case 4901:
					if (extras != null) {
						// RSSI falls back to 0 when the bundle lacks the key. A null bundle leaves
						// the stored value unchanged.
						product.generalData.setRssi(extras.getInt("blemanager_rssi", 0));
					}
					// A queued command is sent after connection only when mPhase is nonzero. With
					// mPhase 0, connecting sends nothing.
					if (mPhase != 0) {
						if (product.isRelayProduct()) {
							// Selection frames go in at index 0 so they run before every frame
							// already queued. getRadio is appended and runs last. Neither is added
							// when the command found the link already connected and ran its frames
							// directly.
							mRequests.addAll(0, product.getFrameManager().selectDevice(product));
						} else if (product.isRadioProduct() && product.communicationData.getParentBluetoothDevice() != null) {
							mRequests.addAll(0, product.getFrameManager().selectDevice(product));
							mRequests.addAll(product.getFrameManager().getRadio());
						}

						BleManager.getInstance().execRequests(mRequests);
					}
					break;
				case 4906:
					// The connection is ended before the error is reported. The error carries a
					// single "timeout" entry.
					BleManager.getInstance().endConnection();
					JSONObject err = new JSONObject();
					try {
						err.put("timeout", "timeout");
					} catch (JSONException e) {
					}
					notifyError(err);
					break;
				case 4908:
					EventBus.getDefault().post(new ProductEvent(product, 9));
					break;
				case 5021:
					handleBluetoothKeyChange(extras);
					break;
				case 5020:
					handleLoraBusy(extras);
					break;
			}
		}
	}

}
