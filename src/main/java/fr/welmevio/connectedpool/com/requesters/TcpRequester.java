/*
 * Turns the answers a product sends over TCP into updates of that product's data model. onTCPEvent
 * keeps only events for this requester's product, picks an XML parser from the inherited mPhase
 * and the product's category, and passes the parsed Bundle to manageTcpAnswer. manageTcpAnswer
 * branches on the same mPhase, copies fields into the product or into the DataManager device
 * cache, saves through DataManager and posts a ProductEvent on the default EventBus. Most branches
 * set mPhase back to PHASE_NONE, so one request's phase governs how exactly one answer is read.
 * manageStatusAnswer holds the status decoding that several phases share.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.events.TCPEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.tcp.TcpManager;
import fr.welmevio.connectedpool.com.tcp.XmlAutomat;
import fr.welmevio.connectedpool.com.tcp.XmlBorne;
import fr.welmevio.connectedpool.com.tcp.XmlInstall;
import fr.welmevio.connectedpool.com.tcp.XmlModule;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TcpRequester extends Requester {

	/**
	 * Each of the four parsers is created once per requester and reused for every answer;
	 * onTCPEvent picks one per answer.
	 */
	protected XmlModule mXmlModule = new XmlModule();
	protected XmlAutomat mXmlAutomat = new XmlAutomat();
	protected XmlBorne mXmlBorne = new XmlBorne();
	protected XmlInstall mXmlInstall = new XmlInstall();
	
	public TcpRequester(Product product) {
		super(product);
	}

	/**
	 * Events for another product are skipped by the equals check, so several requesters can
	 * receive the same event stream without acting on each other's answers.
	 */
	public void onTCPEvent(TCPEvent event) {
		if (event.product.equals(product)) {
			switch (event.type) {
			// answer received
			case TcpManager.TCP_MANAGER_ACK: {
				// Phase checks come before product-kind checks. For example, a lighting product in
				// PHASE_ID is parsed by XmlModule, not XmlAutomat, and any product in PHASE_NAME
				// is parsed by XmlBorne.
				String answer = event.body.getString("answer");
				Bundle reponse;
				// the parser depends on the current phase and on the product kind
				if (mPhase == PHASE_ID_INSTALL || mPhase == PHASE_EXIT_INSTALL) {
					reponse = mXmlInstall.parseXml(answer);
				} else if (mPhase == PHASE_NAME) {
					reponse = mXmlBorne.parseXml(answer);
				} else if (mPhase == PHASE_ID || mPhase == PHASE_INVENTORY) {
					reponse = mXmlModule.parseXml(answer);
				} else if (product.isRelayProduct()) {
					reponse = mXmlBorne.parseXml(answer);
				} else if (product.isLightingProduct()) {
					reponse = mXmlAutomat.parseXml(answer);
				} else {
					reponse = mXmlModule.parseXml(answer);
				}
				manageTcpAnswer(reponse);
				break;
			}
			// communication errors
			case TcpManager.TCP_MANAGER_NACK:
			case TcpManager.TCP_MANAGER_TIMEOUT:
			case TcpManager.TCP_MANAGER_EXCEPTION:
				notifyError();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void readWifiStatus() {
	}

	@Override
	public void readNetworkConfiguration() {
	}

	@Override
	public void writeNetworkConfiguration(Product product) { }

	@Override
	public void writeCellularConfiguration(Product product) { }

	@Override
	public void readState(RequesterType type) {
	}

	@Override
	public void writeConfiguration(final Product product, RequesterType requesterType) {
	}

	@Override
	public void writePowerSourceType(final Product product) {
	}

	@Override
	public void writeLoRaWANConfiguration(final Product product) { }

	@Override
	public void readConfiguration() {
	}

	@Override
	public void writeName(String name) {
	}

	@Override
	public void readSensorValue(int index) {
	}

	@Override
	public void readSensorsValue() {
	}

	@Override
	public void writeSecurityCode(int codeSecurite) {
	}

	@Override
	public void reboot() {
		notifyError();
	}
	
	@Override
	public void eraseSensorCalibration(JSONObject jAnalyseur) {
	}

	@Override
	public void resetSensorData(int inputIndex) {
	}

	@Override
	public void readSecurityCode() {
	}


	@Override
	public void maintenanceSwitchOutputState(boolean on, int numeroSortie) {
	}

	@Override
	public void maintenanceRead() {
	}

	@Override
	public void maintenanceWrite(JSONObject maintenanceData) {
	}

	@Override
	public void maintenanceDissociation(CommandeAssociation nouvelleCommande) {
	}

	@Override
	public void startBusScan(JSONObject betaConfig) {
	}

	@Override
	public void cellularMaintenance(int type) {
	}

	@Override
	public void inventory() {
	}

	@Override
	public void dissociateIpx(int numeroIpx) {
	}

	@Override
	public void getIpxInventory() {
	}

	@Override
	public void association(CommandeAssociation nouvelleCommande) {
	}

	@Override
	public void dissociation(CommandeAssociation nouvelleCommande) {
	}

	@Override
	public void sendManualCommand(JSONObject jInput) { }

	@Override
	public void calibrate(JSONObject jals) { }

	@Override
	public void changeMode(Boolean on) { }

	@Override
	public void wifiConfig(String mSA, Hotspot hotspotSelectionne, String mSecurite) { }

	@Override
	public void sensorPreFeed(int id, boolean start) { }

	@Override
	public void fixNumberOfInputsOfBPC2() { }

	@Override
	public void setupRead() { }

	@Override
	public void setupWrite() { }

	@Override
	public void testLora(String serialNumber) { }

	@Override
	public void identification() { }

	@Override
	public void exitBleInstall(String newName, int newCode) { }

	@Override
	public void exitWiFiInstall() { }

	@Override
	public void exitWiFiInstall(InstalleWFEnAP InstallAP) { }

	@Override
	public void exitWiFiInstall(InstalleWFEnClient InstallEnClient) { }

	@Override
	public void exitBleInstall(String newName, int newCode,boolean misting) { }

	@Override
	public void identificationInstall() { }
	
	@Override
	public void getHotspots() { }

	@Override
	public void ackInputsAlerts() { }

	@Override
	public void ackOutputsAlerts() { }

	@Override
	public void factoryReset() { }

	@Override
	public void writeExternalSensorCalibration(JSONObject etalonnage) { }

	@Override
	public void writeInternetParams(GeneralData data, boolean blacklistOperation) { }

	@Override
	public void postIpxInventory(String ipxName, int ipxType) {}

	/**
	 * The reply counts as an error as soon as the parser put an "erreurs" list in it, even an
	 * empty one. Otherwise the optional "informations" Bundle, which may be null, is read, and the
	 * work is chosen by the phase of the request that is pending.
	 */
	protected void manageTcpAnswer(Bundle reponse) {
		ArrayList<String> erreurs = reponse.getStringArrayList("erreurs");
		if (erreurs != null) {
			// On error, mPhase is left as it is and no product data is touched.
			notifyError();
		}
		else {
			Bundle informations = reponse.getBundle("informations");

			switch (mPhase) {
			case PHASE_READ:
				// The phase is cleared first, so the requester is already idle when the later
				// steps run and when listeners react to the posted events.
				mPhase = PHASE_NONE;
				if (informations != null) {
					// Each field is copied only when its key is present, so a key missing from the
					// answer keeps the value already stored.
					if(informations.getString("nom") != null) {
						product.generalData.setName(informations.getString("nom"));
					}

					// A single MAC key is filed as the BLE address or the Wi-Fi address, depending
					// on product.isBluetooth().
					if (informations.getString("adressemac") != null) {
						if (product.isBluetooth()) {
							product.manufacturerData.setBleAddress(informations.getString("adressemac"));
						} else {
							product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
						}
					}

					if(informations.getString("software") != null) {
						product.manufacturerData.setVSoft(informations.getString("software"));
					}
					if(informations.getString("hardware") != null) {
						product.manufacturerData.setIHard(informations.getString("hardware"));
					}

					if (informations.getString("ssid") != null) {
						product.generalData.setSsidInstall(informations.getString("ssid"));
					}
					if (informations.getString("uuid") != null) {
						product.manufacturerData.setIDWeb(informations.getString("uuid"));
					}
				}

				// Program lines are copied index by index into lightingData.mLines, so the answer
				// may not hold more lines than mLines has slots. LR pool extenders skip this step.
				if (product.isLightingProduct()) {
					if (!product.isLRPoolExtender()) {
						ArrayList<RelayLine> lignes = reponse.getParcelableArrayList("lignes");
						if (lignes != null) {
							for (int i = 0; i < lignes.size(); i++) {
								RelayLine ligneProg = product.lightingData.mLines[i];
								lignes.get(i).copyProgramingFieldsTo(ligneProg);
							}
						}
					}
				}
				else if (product.isWateringProduct()) {
					ArrayList<Bundle> outputs = reponse.getParcelableArrayList("outputs");
					if (outputs != null)
						Utilitaires.setStatusIrrigationStation(product, outputs);

					ArrayList<Bundle> programmes = reponse.getParcelableArrayList("programmes");
					if (programmes != null)
						Utilitaires.setStatusIrrigationPrograms(product, programmes);

					// getInt returns 0 when "TMV" is absent. Only values above 1 are applied, so
					// an answer with 0 or 1 leaves mTempoMasterValve unchanged.
					int tempoMaster = reponse.getInt("TMV");
					if (tempoMaster > 1)
						product.irrigationData.mTempoMasterValve = tempoMaster;
				}

				// The parent serial number is stored only for radio, hybrid products that are
				// currently reached over Bluetooth.
				if (informations != null && informations.getString("parentSN") != null) {
					if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
						product.generalData.setParentSN(informations.getString("parentSN"));
				}
				
				// The product is saved before readState(null) is called, so the data read here is
				// persisted before the next request starts.
				DataManager.getInstance().saveProduct(product);
				readState(null);
				break;

			// Identification answer. Unlike PHASE_READ it does not save the product, and the
			// serial number is only passed to checkClientIdInSN, not stored with setSN.
			case PHASE_ID:
				mPhase = PHASE_NONE;
				if (informations != null) {
					if (informations.getString("software") != null) {
						product.manufacturerData.setVSoft(informations.getString("software"));
					}
					if (informations.getString("hardware") != null) {
						product.manufacturerData.setIHard(informations.getString("hardware"));
					}
					if (informations.getString("numeroserie") != null) {
						DataManager.getInstance().checkClientIdInSN(product,informations.getString("numeroserie"));
					}

					if(informations.getString("nom") != null) {
						product.generalData.setName(informations.getString("nom"));
					}

					// When the generic "adressemac" key is absent, separate BLE and Wi-Fi address
					// keys are read instead. Either, both or neither may be present.
					if (informations.getString("adressemac") != null) {
						if (product.isBluetooth()) {
							product.manufacturerData.setBleAddress(informations.getString("adressemac"));
						} else {
							product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
						}
					}
					else {
						if (informations.getString("adressemacBle") != null) {
							product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
						}
						if (informations.getString("adressemacWifi") != null) {
							product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
						}
					}

					if(informations.getString("software") != null) {
						product.manufacturerData.setVSoft(informations.getString("software"));
					}
					if(informations.getString("hardware") != null) {
						product.manufacturerData.setIHard(informations.getString("hardware"));
					}

					if (informations.getString("ssid") != null) {
						product.generalData.setSsidInstall(informations.getString("ssid"));
					}
					if (informations.getString("uuid") != null) {
						product.manufacturerData.setIDWeb(informations.getString("uuid"));
					}
					// This runs after "ssid", so when both keys are present "wifiSSID" decides the
					// stored install SSID.
					if (informations.getString("wifiSSID") != null) {
						product.generalData.setSsidInstall(informations.getString("wifiSSID"));
					}
					// "webSrv" must be a decimal integer or parseInt throws. A value of 1 selects
					// one fixed site and GID pair, and any other value selects the second pair.
					if (informations.getString("webSrv") != null) {
						product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
						if (Integer.parseInt(informations.getString("webSrv")) == 1) {
							product.generalData.setWebSite("PlaceHolder");
							product.generalData.setWebGID("00000000000000000000000000000001");
						} else {
							product.generalData.setWebSite("");
							product.generalData.setWebGID("00000000000000000000000000000000");
						}
					}
					if (informations.getString("webURL") != null) {
						product.generalData.setWebURL(informations.getString("webURL"));
					}
				}
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_IDENTIFIED));
				break;

			// These three phases share the status decoding and all end with DEVICE_UPDATED.
			case PHASE_STATUS:
			case PHASE_RESET_STATION:
			case PHASE_MANUAL:
				mPhase = PHASE_NONE;
				if (informations != null && informations.getString("parentSN") != null) {
					if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
						product.generalData.setParentSN(informations.getString("parentSN"));
				}
				manageStatusAnswer(reponse);
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
				break;

			// Configuration write acknowledged: the values held in the DataManager device cache
			// for this product are copied into the product itself. Only then is the product saved,
			// the cache entry dropped and DEVICE_WRITTEN posted, so the cache must be read before
			// dropCurrent.
			case PHASE_CONFIG:
				mPhase = PHASE_NONE;
				if (product.isLightingProduct()) {
					DataManager.getInstance().getDeviceCache(product).lightingData.copyFieldsTo(product.lightingData);
					DataManager.getInstance().getDeviceCache(product).lightingStatusData.copyFieldsTo(product.lightingStatusData);
					manageStatusAnswer(reponse);
				} else if (product.isWateringProduct()) {
					DataManager.getInstance().getDeviceCache(product).irrigationData.copyFieldsTo(product.irrigationData);
					product.irrigationStatusData.resetEnCoursSansAlarme();
					// Each program's id is set again from the cached program at the same index.
					// The loop assumes the cache has at least as many programs as the product.
					for (int i = 0; i < product.irrigationData.mPrograms.length; i++) {
						product.irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(product).irrigationData.mPrograms[i].getId());
					}
				}
				DataManager.getInstance().saveProduct(product);
				SoundPlayer.getInstance().playSound(true);
				DataManager.getInstance().dropCurrent(product);
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
				break;

			// mNewName is inherited and is written to both the product and its cached copy before
			// saving.
			case PHASE_NAME:
				mPhase = PHASE_NONE;
				product.generalData.setName(mNewName);
				DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
				DataManager.getInstance().saveProduct(product);
				// For every type except the two WFMB types, the rename is followed by
				// writeConfiguration on the cached product. The two WFMB types end the write here,
				// dropping the cache entry and posting DEVICE_WRITTEN.
				if (product.manufacturerData.getType() != CtesWFBL.MTYPE_WFMB_EU && product.manufacturerData.getType() != CtesWFBL.MTYPE_WFMB_US) {
					writeConfiguration(DataManager.getInstance().getDeviceCache(product), null);
				} else {
					DataManager.getInstance().dropCurrent(product);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
				}
				break;

			// The acknowledgement carries no data to apply; only listeners are notified.
			case PHASE_MAINTENANCE_SWITCH_OUTPUT_STATE:
				mPhase = PHASE_NONE;
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
				break;

			// The relay inventory is rebuilt only when a "devices" list came back. When it did
			// not, the existing inventory is kept, but the product is still saved and
			// DEVICE_UPDATED is still posted.
			case PHASE_INVENTORY:
				mPhase = PHASE_NONE;
				ArrayList<Bundle> devices = reponse.getParcelableArrayList("devices");
				if (devices != null) {
					product.relayInventory.doReset();
					// Entries beyond getMaxRadioProducts() are ignored, as are entries without a
					// serial number.
					for (int i = 0; i < devices.size() && i < product.relayInventory.getMaxRadioProducts(); i++) {
						Bundle deviceInfos = devices.get(i);
						String numeroSerie = deviceInfos.getString("numeroserie");
						String nom = deviceInfos.getString("nom");
						String dialogTime = deviceInfos.getString("dialogTime");
						// getInt gives 0 when "batterie" is missing, and that 0 is still converted
						// and stored as the device's voltage.
						int batterie = deviceInfos.getInt("batterie");
						if (numeroSerie != null) {
							Product device = DataManager.getInstance().getDevice(numeroSerie);
							if (device == null) {
								try {
									// the first two hexadecimal digits of the serial number give the manufacturer type
									int manufacturerType = Integer.parseInt(numeroSerie.substring(0, 2), 16);
									device = DataManager.getInstance().createProductWithManufacturerType(manufacturerType);
									device.manufacturerData.setSN(numeroSerie);
								} catch (Exception e) {
								}
							}
							if (device != null) {
								device.generalData.setName(nom);
								device.communicationData.setLastRadioCommunication(dialogTime);
								device.generalData.setBatteryVoltage(device.batteryLevelToBatteryVoltage(batterie, false));
								product.relayInventory.add(device);
								// Each kept device is both added to this product's relay inventory
								// and registered in DataManager's device list.
								DataManager.getInstance().addProductToDevicesList(device);
							}
						}
					}
				}
				DataManager.getInstance().saveProduct(product);
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
				break;

			// DEVICE_SCANNING is posted whatever the acknowledgement says; only the exact value
			// "detection" marks a detection as running.
			case PHASE_DETECT:
				mPhase = PHASE_NONE;
				String pourquoiDetection = reponse.getString("acquit");
				if (pourquoiDetection != null && pourquoiDetection.equals("detection")) {
					product.relayScanStatusData.setCategorieDetectee(1);
					product.relayScanStatusData.setDetectionEnCours(true);
				}
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
				break;

			// As with detection, DEVICE_SCAN_STOPPED is posted in any case; only the exact value
			// "annuldetection" clears the running flag.
			case PHASE_CANCEL:
				mPhase = PHASE_NONE;
				String pourquoiAnnulDetection = reponse.getString("acquit");
				if (pourquoiAnnulDetection != null && pourquoiAnnulDetection.equals("annuldetection")) {
					product.relayScanStatusData.setCategorieDetectee(1);
					product.relayScanStatusData.setDetectionEnCours(false);
				}
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCAN_STOPPED));
				break;

			// Only the first detected product is used. A missing or empty list means nothing has
			// been found yet, so DEVICE_SCANNING is posted again to keep the scan going.
			case PHASE_DETECTSTATE:
				mPhase = PHASE_NONE;
				ArrayList<Bundle> produits = reponse.getParcelableArrayList("produits");
				if (produits != null) {
					if (produits.size() > 0) {
						SoundPlayer.getInstance().playSound(true);

						Bundle produitDetecte = produits.get(0);
						// The flag is written into the parsed Bundle itself and is not copied to
						// the scan status.
						produitDetecte.putBoolean("selected",false);

						String msnDetecte = produitDetecte.getString("numeroserie");
						String nomDetecte = produitDetecte.getString("nom");
						String typeDetecte = produitDetecte.getString("type");
						product.relayScanStatusData.setDetectedType(typeDetecte);
						product.relayScanStatusData.setDetectedMSN(msnDetecte);
						product.relayScanStatusData.setDetectedNom(nomDetecte);
						product.relayScanStatusData.setDetectionEnCours(false);

						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCAN_STOPPED));
					}
					else
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
				}
				else
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
				break;

			// Only serial numbers already known to DataManager are added. Every added device takes
			// the single name stored by the last detection.
			case PHASE_ASSOCIATE:
				mPhase = PHASE_NONE;
				ArrayList<Bundle> associes = reponse.getParcelableArrayList("associes");
				if (associes != null) {
					for (int i = 0; i < associes.size(); i++) {
						String numeroSerie = associes.get(i).getString("numeroserie");
						Product associatedDevice = DataManager.getInstance().getDevice(numeroSerie);
						if (associatedDevice != null) {
							associatedDevice.generalData.setName(product.relayScanStatusData.getDetectedNom());
							product.relayInventory.add(associatedDevice);
						}
					}
					// The scan status is reset once every entry's name has been read.
					product.relayScanStatusData.doReset();
					SoundPlayer.getInstance().playSound(true);
				}
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
				break;

			// Each returned serial is looked up and removed from the relay inventory. If getDevice
			// finds nothing, remove is passed null.
			case PHASE_DISSOCIATE:
				mPhase = PHASE_NONE;
				ArrayList<Bundle> dissocies = reponse.getParcelableArrayList("dissocies");
				if (dissocies != null) {
					for (int i = 0; i < dissocies.size(); i++) {
						String numeroSerie = dissocies.get(i).getString("numeroserie");
						Product associatedDevice = DataManager.getInstance().getDevice(numeroSerie);
						product.relayInventory.remove(associatedDevice);
					}
					SoundPlayer.getInstance().playSound(true);
				}
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
				break;

			// Same field handling as PHASE_ID, except that the serial number is also stored with
			// setSN before checkClientIdInSN. The answer may also carry a list of Wi-Fi hotspots.
			case PHASE_ID_INSTALL:
				mPhase = PHASE_NONE;
				if (informations != null) {
					if (informations.getString("software") != null) {
						product.manufacturerData.setVSoft(informations.getString("software"));
					}
					if (informations.getString("hardware") != null) {
						product.manufacturerData.setIHard(informations.getString("hardware"));
					}
					if (informations.getString("numeroserie") != null) {
						product.manufacturerData.setSN(informations.getString("numeroserie"));
						DataManager.getInstance().checkClientIdInSN(product,informations.getString("numeroserie"));
					}

					if(informations.getString("nom") != null) {
						product.generalData.setName(informations.getString("nom"));
					}

					if (informations.getString("adressemac") != null) {
						if (product.isBluetooth()) {
							product.manufacturerData.setBleAddress(informations.getString("adressemac"));
						} else {
							product.manufacturerData.setWifiAddress(informations.getString("adressemac"));
						}
					}
					else {
						if (informations.getString("adressemacBle") != null) {
							product.manufacturerData.setBleAddress(informations.getString("adressemacBle"));
						}
						if (informations.getString("adressemacWifi") != null) {
							product.manufacturerData.setWifiAddress(informations.getString("adressemacWifi"));
						}
					}

					if (informations.getString("ssid") != null) {
						product.generalData.setSsidInstall(informations.getString("ssid"));
					}
					if (informations.getString("uuid") != null) {
						product.manufacturerData.setIDWeb(informations.getString("uuid"));
					}
					if (informations.getString("wifiSSID") != null) {
						product.generalData.setSsidInstall(informations.getString("wifiSSID"));
					}
					if (informations.getString("webSrv") != null) {
						product.generalData.setWebSrv(Integer.parseInt(informations.getString("webSrv")));
						if (Integer.parseInt(informations.getString("webSrv")) == 1) {
							product.generalData.setWebSite("PlaceHolder");
							product.generalData.setWebGID("00000000000000000000000000000001");
						} else {
							product.generalData.setWebSite("");
							product.generalData.setWebGID("00000000000000000000000000000000");
						}
					}
					if (informations.getString("webURL") != null) {
						product.generalData.setWebURL(informations.getString("webURL"));
					}
				}

				ArrayList<Bundle> listeHotspots = reponse.getParcelableArrayList("hotspots");
				if(listeHotspots != null && listeHotspots.size() > 0) {
					// Sorts by SSID ignoring case, with null SSIDs placed last. For example,
					// ["beta", null, "Alpha"] becomes ["Alpha", "beta", null].
					Collections.sort(listeHotspots, new Comparator<Bundle>() {
						@Override
						public int compare(Bundle lhs, Bundle rhs) {
							String ssidA = lhs.getString("ssid");
							String ssidB = rhs.getString("ssid");
							if (ssidA == null)
								return ssidB == null ? 0 : 1;
							return ssidB != null ? ssidA.compareToIgnoreCase(ssidB) : -1;
						}
					});

					product.installationData.listeHotSpots = new ArrayList<>();
					ArrayList<Hotspot> hotspots = new ArrayList<>();

					for(Bundle hotspot : listeHotspots) {
						Hotspot infos = new Hotspot();
						infos.mSSID = hotspot.getString("ssid");
						infos.mAdresseMAC = hotspot.getString("adressemac");
						// "canal" and "rssi" must be present and decimal, since Integer.parseInt
						// throws on null or non-numeric text.
						infos.mCanal = Integer.parseInt(hotspot.getString("canal"));
						infos.mRSSI = Integer.parseInt(hotspot.getString("rssi"));
						infos.mSecurite = hotspot.getString("securite");

						hotspots.add(infos);
					}
					// The list is built in sorted order, so any screen that shows listeHotSpots
					// gets hotspots sorted by name.
					product.installationData.listeHotSpots = hotspots;
				} else
					product.installationData.listeHotSpots = new ArrayList<>();

				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_IDENTIFIED));
				break;

			// mPhase is left at PHASE_EXIT_INSTALL, so later answers keep being parsed by
			// XmlInstall and handled here until another request changes the phase.
			case PHASE_EXIT_INSTALL:
				SoundPlayer.getInstance().playSound(true);
				EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Shared status decoding, covering the alarm flag, sensor inputs, pool program states, battery
	 * voltage and RSSI. Each part runs only when its key is present in the reply.
	 */
	private void manageStatusAnswer(Bundle reponse) {
		Bundle informations = reponse.getBundle("informations");
		if (informations != null) {
			// The alarm flag is cleared before it is checked, so it stays set only while the
			// current answer's "alarme" text contains "heure".
			product.generalData.setAlarmeHeure(false);
			String alarme = informations.getString("alarme");
			if(alarme != null && alarme.contains("heure")) {
				product.generalData.setAlarmeHeure(true);
			}
		}

		if (product.isPoolSensorProduct() || product.isPressureAnalyzer()) {
			ArrayList<Input> inputs = reponse.getParcelableArrayList("inputs");
			if (inputs != null) {
				for (int i = 0; i < inputs.size(); i++) {
					// Inputs are matched by position to inputsData.mInputs, so the answer may not
					// hold more inputs than the product has. The raw value is copied separately
					// after copyStatusTo.
					Input inputDest = product.inputsData.mInputs[i];
					inputs.get(i).copyStatusTo(inputDest);
					inputDest.setCurrentRawValue(inputs.get(i).getCurrentRawValue());
				}
			}
		}

		// -1 and null mean "not reported"; both are applied at the end of the method only when a
		// value came back.
		String rssiValue = null;
		int batteryVoltage = -1;
		Bundle statut = reponse.getBundle("statut");
		if (statut != null) {
			rssiValue = statut.getString("rssi");
			batteryVoltage = statut.getInt("batteryVoltage", -1);
			
			if (product.isPoolProgrammingProduct()) {
				ArrayList<Bundle> poolOutputsStatus = statut.getParcelableArrayList("poolOutputsStatus");
				if (poolOutputsStatus != null) {
					for (Bundle outputStatus : poolOutputsStatus) {
						// Outputs without "outputIndex" are skipped. The index picks the program
						// directly, so it must be within mPrograms.
						int outputIndex = outputStatus.getInt("outputIndex", -1);
						if (outputIndex != -1) {
							PoolProgramming.PoolProgram poolProgram = product.poolProgramming.mPrograms[outputIndex];
							
							int outputState = outputStatus.getInt("outputState", -1);
							int outputActive = outputStatus.getInt("outputActive", -1);
							int outputPause = outputStatus.getInt("outputPause", -1);
							int outputMode = outputStatus.getInt("outputMode", -1);
							
							// The blocks below run in order and each may overwrite
							// poolProgram.state, so a later block wins. Example: active=1,
							// manualType=3, manualDuration=90, pause=0 ends as boost with 2
							// remaining. The same values with pause=2 end as inactive.
							if (outputState != -1 && outputMode != -1) {
								switch (outputState) {
								case 0:
									poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
									break;
								case 1:
									poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.active;
									break;
								case 2:
									poolProgram.mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
									break;
								default:
									poolProgram.mode = PoolProgramming.PoolProgram.PoolProgramMode.off;
									break;
								}
								// The rule is temperature when outputMode is 2 and time for any
								// other value.
								if (outputMode == 2)
									poolProgram.rule = PoolProgramming.PoolProgram.PoolProgramRule.temperature;
								else
									poolProgram.rule = PoolProgramming.PoolProgram.PoolProgramRule.time;
							}
							
							if (outputActive != -1) {
								// Any value other than 1 is treated as inactive.
								switch (outputActive) {
								case 0:
									poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
									break;
								case 1:
									poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.active;
									break;
								default:
									poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
									break;
								}
							}
							
							int programDuration = outputStatus.getInt("programDuration", -1);
							int manualDuration = outputStatus.getInt("manualDuration", -1);
							int manualType = outputStatus.getInt("manualType", -1);
							
							// All three duration fields must be present before any of them is
							// used.
							if (programDuration != -1 && manualDuration != -1 && manualType != -1) {
								// A manual override counts only when it has a positive duration
								// and a non-zero type. Type 3 means boost, and every other type
								// means manual.
								if (manualDuration > 0 && manualType != 0) {
									switch (manualType) {
									case 1:
										poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
										break;
									case 2:
										poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
										break;
									case 3:
										poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.boost;
										break;

									default:
										poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
										break;
									}
									// Division by 60 rounds up: 90 gives 1 + 1 = 2, 120 gives
									// exactly 2, and 30 gives 0 + 1 = 1.
									poolProgram.remainingDuration = (manualDuration / 60) + (((manualDuration % 60) > 0) ? 1 : 0);
								}
								else {
									// With no override, a positive program duration marks the
									// program active. At 0, the remaining duration is set to 0 and
									// the state from the earlier blocks is kept.
									if (programDuration > 0) {
										poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.active;
										poolProgram.remainingDuration = (programDuration / 60) + (((programDuration % 60) > 0) ? 1 : 0);
									}
									else
										poolProgram.remainingDuration = 0;
								}
							}
							
							// pauseDays is always stored when present. Any positive pause forces
							// the program inactive, overriding every state set above.
							if (outputPause != -1) {
								poolProgram.pauseDays = outputPause;
								if (outputPause > 0) {
									poolProgram.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
								}
							}
						}
					}
				}
				
				Bundle poolStatus = statut.getBundle("poolStatus");
				if (poolStatus != null) {
					// When the key is absent, Integer.MAX_VALUE is stored in place of a reading.
					product.poolProgramming.maxDailyTemperature = poolStatus.getInt("maxDailyTemperature", Integer.MAX_VALUE);
					// frostFree is read only when the first program exists and is the pool pump.
					if (product.poolProgramming.mPrograms.length > 0 && product.poolProgramming.mPrograms[0].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
						product.poolProgramming.mPrograms[0].frostFree = poolStatus.getBoolean("frostFree", false);
					}
				}
			}
		}

		if (batteryVoltage != -1 )
			product.generalData.setBatteryVoltage(batteryVoltage);
		// The RSSI arrives as text and must parse as an integer, or parseInt throws.
		if (rssiValue != null)
			product.generalData.setRssi(Integer.parseInt(rssiValue));
	}
}
