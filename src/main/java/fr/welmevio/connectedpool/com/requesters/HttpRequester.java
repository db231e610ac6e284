/*
 * Drives one product over HTTP as a Requester: each supported operation sets the shared mPhase,
 * may queue follow-up requests in the inherited mURLRequests list, and then starts one URL
 * request. When an HTTPEvent for the same product reports success, manageHttpAnswer either runs
 * the next queued request or, once the queue is empty, finishes the current phase. Finishing a
 * phase means syncing the product with its DataManager device cache, saving it and posting a
 * ProductEvent on EventBus. Failed answers and operations that have no HTTP path here go to
 * notifyError. A new operation overwrites mPhase, so the answers to an earlier operation that is
 * still running would be finished under the new phase.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.connectedpool.com.http.traitements.URLConfiguration;
import fr.welmevio.connectedpool.com.http.traitements.URLInformation;
import fr.welmevio.connectedpool.com.http.traitements.URLInventory;
import fr.welmevio.connectedpool.com.http.traitements.URLManual;
import fr.welmevio.connectedpool.com.http.traitements.URLPrograms;
import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import fr.welmevio.connectedpool.com.http.traitements.URLValues;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class HttpRequester extends Requester {
	
	/**
	 * Holds the command given to sendManualCommand until the PHASE_MANUAL branch of
	 * manageHttpAnswer passes it to reportManualCommandSent and sets it back to null.
	 */
	JSONObject manualCommand = null;
	
	public HttpRequester(Product product) {
		super(product);
	}

	@Override
	public void identification() {
		// The phase must be set before the request starts, because the success answer is routed by
		// mPhase; here it ends in a DEVICE_IDENTIFIED event.
		mPhase = PHASE_ID;
		
		URLInformation url = new URLInformation(product, true);
		// Every request in this class receives the negation of communicationData.isByNet() as its
		// first argument.
		url.lecture(!product.communicationData.isByNet());
	}

	@Override
	public void identificationInstall() {
		// This operation and the others below whose body is only notifyError have no HTTP path.
		// They start no request and leave mPhase unchanged.
		notifyError();
	}

	@Override
	public void exitBleInstall(String newName, int newCode) {
		notifyError();
	}

	@Override
	public void exitBleInstall(String newName, int newCode, boolean misting) {
		notifyError();
	}

	@Override
	public void getHotspots() {
		notifyError();
	}

	@Override
	public void wifiConfig(String wifiName, Hotspot hotspot, String wifiPassword) {
		notifyError();
	}

	@Override
	public void writeName(String newName) {
		mPhase = PHASE_NAME;
		
		// Kept so the PHASE_NAME branch can copy the same name into both the product and its
		// device cache after the device accepts it.
		mNewName = newName;
		
		URLConfiguration url = new URLConfiguration(product);
		url.postName(!product.communicationData.isByNet(), newName);
	}

	@Override
	public void writeInternetParams(GeneralData data, boolean blacklistOperation) {
		mPhase = PHASE_INTERNET;
		
		// While this flag is set, a successful answer is handled 8000 ms later rather than at
		// once. manageHttpAnswer clears the flag.
		mInternetChange = true;
		// Read and cleared in the PHASE_INTERNET branch; both of its outcomes post
		// DEVICE_INTERNET_PARAMS_WRITTEN.
		mBlacklistOperation = blacklistOperation;
		
		URLConfiguration url = new URLConfiguration(product);
		url.postInternetParams(!product.communicationData.isByNet(), data);
	}

	@Override
	public void inventory() {
		mPhase = PHASE_INVENTORY;

		URLInventory url = new URLInventory(product, true);
		url.lecture(!product.communicationData.isByNet());
	}

	/**
	 * Starts the same URLInventory lecture request as inventory() and finishes through the same
	 * PHASE_INVENTORY branch.
	 */
	public void inventoryList() {
		mPhase = PHASE_INVENTORY;

		URLInventory url = new URLInventory(product, true);
		url.lecture(!product.communicationData.isByNet());
	}
	
	@Override
	public void readSecurityCode() {
		notifyError();
	}

	@Override
	public void writeSecurityCode(int newCode) {
		notifyError();
	}

	@Override
	public void readConfiguration() {
		mPhase = PHASE_READ;
		
		// Pool programming products send no request here. manageHttpAnswer is called straight
		// away, and with an empty queue it goes to the PHASE_READ branch, which saves the product
		// and chains into readState.
		if (product.isPoolProgrammingProduct()) {
			manageHttpAnswer();
		}
		else {
			if (product.isLightingProduct()) {
				// One Runnable is queued per program request. Each one runs only after the
				// previous answer succeeds, so the program reads happen one at a time after the
				// configuration read below.
				for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
					mURLRequests.add(new Runnable() {
						@Override
						public void run() {
							request.lecture(!product.communicationData.isByNet());
						}
					});
				}
			}
			else if (product.isAgriculturalProduct()) {
				for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
					mURLRequests.add(new Runnable() {
						@Override
						public void run() {
							request.lecture(!product.communicationData.isByNet());
						}
					});
				}
			}
			
			// The configuration read is the only request sent right now. Its success answer pops
			// the first queued program read, and the PHASE_READ branch runs after the last answer.
			URLConfiguration url = new URLConfiguration(product);
			url.lecture(!product.communicationData.isByNet());
		}
	}

	@Override
	public void writeConfiguration(final Product cache, Requester.RequesterType type) {
		mPhase = PHASE_CONFIG;

		// Peut être factorisé en enlevant les version anonymes des Runnable prévues pour la capture de variable finale
		if (product.isPoolProgrammingProduct()) {
			for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
				mURLRequests.add(new Runnable() {
					@Override
					public void run() {
						request.ecriture(!product.communicationData.isByNet(), cache);
					}
				});
			}

			// This Runnable only schedules the status read 10000 ms later on the main looper and
			// sends no request itself. The chain therefore pauses until that read is answered.
			mURLRequests.add(new Runnable() {
				@Override
				public void run() {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							URLStatus status = new URLStatus(product);
							status.lecture(!product.communicationData.isByNet());
						}
					}, 10000);
				}
			});
		}
		else if (product.isLightingProduct())
		{
			for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
				mURLRequests.add(new Runnable() {
					@Override
					public void run() {
						request.ecriture(!product.communicationData.isByNet(), cache);
					}
				});
			}

			// The manual POST of cache.lightingStatusData is only added to the chain when the
			// oldLightingUI feature is available.
			if (App.getInstance().isFeatureAvailable(App.Feature.oldLightingUI)) {
				final URLManual POST = new URLManual(product);
				mURLRequests.add(new Runnable() {
					@Override
					public void run() {
						POST.ecriture(!product.communicationData.isByNet(),cache.lightingStatusData);
					}
				});
			}

			// The URLStatus object is built when the request is queued, but its lecture only runs
			// 10 s after the previous answer in the chain.
			final URLStatus GET = new URLStatus(product);
			mURLRequests.add(new Runnable() {
				@Override
				public void run() {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							GET.lecture(!product.communicationData.isByNet());
						}
					}, 10000);
				}
			});
		}
		else if (product.isWateringProduct())
		{
			for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
				mURLRequests.add(new Runnable() {
					@Override
					public void run() {
						request.ecriture(!product.communicationData.isByNet(), cache);
					}
				});
			}
		}
		else if (product.isAgriculturalProduct()) {
			for (final URLPrograms request : URLPrograms.getProgramsRequests(product)) {
				mURLRequests.add(new Runnable() {
					@Override
					public void run() {
						request.ecriture(!product.communicationData.isByNet(), cache);
					}
				});
			}
		}
		
		// The configuration write is sent only when the cache differs from the product; otherwise
		// manageHttpAnswer starts the queue directly. Example, lighting with two program requests
		// and no POST: config answer → program 1 write → program 2 write → 10 s wait → status read
		// → PHASE_CONFIG. If no category matched and the configuration is unchanged, the queue is
		// empty and PHASE_CONFIG finishes at once.
		if (product.isConfigurationDifferent(cache)) {
			URLConfiguration url = new URLConfiguration(product);
			url.ecriture(!product.communicationData.isByNet(), cache);
		}
		else {
			manageHttpAnswer();
		}
	}

	@Override
	public void readState(Requester.RequesterType requesterType) {
		// The requesterType argument is not read here; PHASE_READ calls this method with null.
		mPhase = PHASE_STATUS;
		
		URLStatus url = new URLStatus(product);
		url.lecture(!product.communicationData.isByNet());
	}

	@Override
	public void readWifiStatus() {
		notifyError();
	}

	@Override
	public void association(CommandeAssociation commandeAssociation) {
		mPhase = PHASE_ASSOCIATE;
		// The association command is kept in the shared field before the inventory write starts,
		// so it is already set when the answer arrives.
		mCommandeAssociationDissociation = commandeAssociation;
		
		URLInventory url = new URLInventory(product, true);
		url.ecriture(!product.communicationData.isByNet(), commandeAssociation);
	}

	@Override
	public void dissociation(CommandeAssociation commandeDissociation) {
		mPhase = PHASE_DISSOCIATE;
		
		URLInventory url = new URLInventory(product, true);
		url.ecriture(!product.communicationData.isByNet(), commandeDissociation);
	}

	@Override
	public void maintenanceDissociation(CommandeAssociation commandeDissociation) {
		notifyError();
	}

	@Override
	public void testLora(String serialNumber) {
		notifyError();
	}

	@Override
	public void readSensorValue(int inputID) {
		mPhase = PHASE_READ_SENSOR;
		// mCurrentInput is later used as an index into both the product's and the cache's
		// inputsData.mInputs arrays, so it must be a valid input index for both.
		mCurrentInput = inputID;
		
		URLValues url = new URLValues(product);
		url.getInputInstantValue(!product.communicationData.isByNet(), mCurrentInput);
	}

	@Override
	public void readSensorsValue() {
		mPhase = PHASE_READ_SENSORS;
		
		URLValues url = new URLValues(product);
		url.getInputsInstantValue(!product.communicationData.isByNet());
	}

	@Override
	public void resetSensorData(int inputID) {
		mPhase = PHASE_RESET_SENSOR_DATA;
		// Stored like in readSensorValue, but the PHASE_RESET_SENSOR_DATA branch only plays a
		// sound and posts DEVICE_RESET.
		mCurrentInput = inputID;
		
		URLConfiguration url = new URLConfiguration(product);
		url.resetSensorData(!product.communicationData.isByNet(), mCurrentInput);
	}

	@Override
	public void ackInputsAlerts() {
		mPhase = PHASE_ACK_INPUTS_ALERTS;
		
		URLStatus url = new URLStatus(product);
		url.ackInputsAlerts(!product.communicationData.isByNet());
	}

	@Override
	public void sendManualCommand(JSONObject command) {
		mPhase = PHASE_MANUAL;

		manualCommand = command;
		
		// For pool programming products a delayed status read is queued. The first answer to the
		// command schedules it, and PHASE_MANUAL finishes only after the status read's answer.
		if(product.isPoolProgrammingProduct()){
			mURLRequests.add(new Runnable() {
				@Override
				public void run() {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							URLStatus status = new URLStatus(product);
							status.lecture(!product.communicationData.isByNet());
						}
					}, 10000);
				}
			});
		}
		// optString returns "" when the key is missing, so a command without "command" goes to
		// URLManual. Only the exact values "ON" and "OFF" go to URLStatus.
		String specialLightingCommand = command.optString("command", "");

		if(specialLightingCommand.equals("ON") || specialLightingCommand.equals("OFF")){
			URLStatus url = new URLStatus(product);
			url.ecriture(!product.communicationData.isByNet(), command);
		}
		else {
			URLManual url = new URLManual(product);
			url.ecriture(!product.communicationData.isByNet(), command);
		}

	}

	@Override
	public void sensorPreFeed(int index, boolean selected) {
		notifyError();
	}
	
	@Override
	public void writeCellularConfiguration(Product requestProduct){
		notifyError();
	}

	@Override
	public void calibrate(JSONObject command) {
		notifyError();
	}

	@Override
	public void eraseSensorCalibration(JSONObject command){
		notifyError();
	}

	@Override
	public void setupRead() {
		notifyError();
	}

	@Override
	public void setupWrite() {
		notifyError();
	}

	@Override
	public void readNetworkConfiguration() { notifyError(); }

	@Override
	public void writeNetworkConfiguration(Product requestProduct) { notifyError(); }

	@Override
	public void exitWiFiInstall() {
		notifyError();
	}

	@Override
	public void exitWiFiInstall(InstalleWFEnAP type) {
		notifyError();
	}

	@Override
	public void exitWiFiInstall(InstalleWFEnClient type) {
		notifyError();
	}

	@Override
    public void ackOutputsAlerts() {
		// Output alert acknowledgement uses PHASE_RESET_STATION, whose branch copies the status to
		// the cache, saves the product and posts DEVICE_UPDATED.
		mPhase = PHASE_RESET_STATION;

		URLStatus url = new URLStatus(product);
		url.ackOutputsAlerts(!product.communicationData.isByNet());
	}

	@Override
	public void cellularMaintenance(int action){ notifyError(); };

	@Override
	public void writeLoRaWANConfiguration(Product requestProduct) { notifyError(); }

	@Override
	public void writePowerSourceType(Product requestProduct) { notifyError(); }

	@Override
	public void changeMode(Boolean mode) { notifyError(); }

	@Override
	public void getIpxInventory() {
		notifyError();
	}

	@Override
	public void dissociateIpx(int index) {
		notifyError();
	}

	@Override
	public void postIpxInventory(String ipxName, int ipxType) { notifyError(); }

	@Override
	public void factoryReset() { notifyError(); }

	@Override
	public void maintenanceRead() { notifyError(); }

	@Override
	public void writeExternalSensorCalibration(JSONObject command) { notifyError(); }

	@Override
	public void maintenanceSwitchOutputState(boolean state, int outputNumber) { notifyError(); }

	@Override
	public void startBusScan(JSONObject command) { notifyError(); }

	@Override
	public void maintenanceWrite(JSONObject command) { notifyError(); }

	@Override
	public void fixNumberOfInputsOfBPC2() { notifyError(); }

	@Override
	public void reboot() { notifyError(); }

	@SuppressWarnings("unused")
	public void onHTTPEvent(HTTPEvent event) {
		if (event.product.equals(product)) {
			// Any result other than 1, including a missing key (default 0), ends the operation
			// with an error; notifyError drops the requests still queued for it.
			if (event.body.getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0) == 1) {
				if (mInternetChange) {
			        // The no-argument Handler binds to the looper of the thread delivering the
			        // event, so that thread needs a Looper. The 8000 ms delay applies only to the
			        // answer that follows writeInternetParams.
			        Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	HttpRequester.this.manageHttpAnswer();
			            }
			        }, 8000);
				}
				else {
					manageHttpAnswer();
				}
			}
			else {
				notifyError();
			}
		}
	}

	/**
	 * Called once per successful answer, and directly by readConfiguration and writeConfiguration.
	 * Each call either starts exactly one queued request or finishes the phase, never both.
	 */
	protected void manageHttpAnswer() {
		// Clearing the flag here means only the first answer after an internet parameter write is
		// delayed; any later queued answers are handled at once.
		if (mInternetChange) {
			mInternetChange = false;
		}
		
		// Pending chained requests are run first, one per answer
		if (mURLRequests.size() != 0) {
			// The request is removed before it runs, so if run() triggers a synchronous answer,
			// that answer sees the shortened queue and does not run the same request again.
			Runnable request = mURLRequests.get(0);
			mURLRequests.remove(0);
			request.run();
		}
		else {
			// Branches that set PHASE_NONE make a later stray success answer fall through to
			// default and do nothing. PHASE_ID and PHASE_READ keep their phase, although
			// PHASE_READ replaces it through readState.
			switch (mPhase) {
				case PHASE_ID: { // identification
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_IDENTIFIED));
					break;
				}
				case PHASE_READ: { // read configuration
					if (product.isLightingProduct()) {
						// Empty line names get a default built from the "ligne" string resource
						// and the 1-based index. For example, index 2 becomes "<ligne> 3",
						// formatted with Locale.FRANCE.
						for (int i = 0; i < product.manufacturerData.getNbOut(); i++) {
							RelayLine line = product.lightingData.mLines[i];
							if (line.getName().length() == 0) {
								line.setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.ligne), i + 1));
							}
						}
					}
					else if (product.isWateringProduct()) {
						// Watering outputs use resetName for empty names. The loop runs up to
						// getNbOut, so outputs must hold at least that many entries.
						for (int i = 0; i < product.manufacturerData.getNbOut(); i++) {
							Output output = product.outputs.get(i);
							if (output.getName().length() == 0) {
								output.resetName();
							}
						}
					}
					
					DataManager.getInstance().saveProduct(product);
					// The configuration read chains into a status read; the final event for the
					// whole operation is DEVICE_UPDATED from PHASE_STATUS.
					readState(null);
					break;
				}
				case PHASE_NAME: { // write name
					mPhase = PHASE_NONE;
					
					// The same name is written to the product and its device cache, and the
					// product takes the cache's updatedAt value so both carry the same timestamp.
					product.generalData.setName(mNewName);
					DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
					product.generalData.setUpdatedAt(DataManager.getInstance().getDeviceCache(product).generalData.getUpdatedAt());

					// For these manufacturer types, a name change ends the operation here. Every
					// other type goes on to a full writeConfiguration using the device cache.
					if (product.manufacturerData.getType() == CtesWFBL.MTYPE_WFMB_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_WFMB_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_25_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_25_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRFL_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_10_US || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_EU || product.manufacturerData.getType() == CtesWFBL.MTYPE_LRMB_30_US) {
						DataManager.getInstance().dropCurrent(product);
						
						// The "pgm" radio action is added only when a parent serial number is set
						// and the product is both hybrid and radio; the same rule appears in
						// PHASE_CONFIG.
						if (!product.generalData.getParentSN().isEmpty() && product.isHybridProduct() && product.isRadioProduct()) {
							product.communicationData.addRadioAction("pgm");
						}
						
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
					} else {
						// Starts a new chain under PHASE_CONFIG, so the DEVICE_WRITTEN event for a
						// rename comes from that branch instead of this one.
						writeConfiguration(DataManager.getInstance().getDeviceCache(product), null);
					}
					break;
				}
				case PHASE_CONFIG: { // write configuration
					mPhase = PHASE_NONE;
					
					if (product.isLightingProduct()) {
						// The product's mTimeLeft is first placed into the cache so that
						// copyFieldsTo, which copies cache fields onto the product, keeps the
						// value that was just read.
						DataManager.getInstance().getDeviceCache(product).lightingStatusData.mTimeLeft = product.lightingStatusData.mTimeLeft;
						DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);
						
						// Les lignes qui ne sont pas allumées dans le cache reçoivent un temps de marche de 0, sur le cache comme sur le produit courant.
						for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length; i++) {
							if (DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(i) != 1) {
								product.lightingStatusData.setONTime(i, 0);
								DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(i, 0);
							}
						}
						
						DataManager.getInstance().saveProduct(product);
					}
					
					// The irrigation block also uses irrigationStatusData and the cache's
					// irrigationData, so both must be non-null whenever product.irrigationData is
					// set.
					if (product.irrigationData != null) {
						product.irrigationStatusData.resetEnCoursSansAlarme();
						DataManager.getInstance().getDeviceCache(product).irrigationData.copyFieldsTo(product.irrigationData);
					}
					
					if (product.outputs != null) {
						// Outputs are copied by index from the cache into the product, so the
						// cache must have at least as many outputs as the product.
						for(int i = 0; i < product.outputs.size(); i++){
							DataManager.getInstance().getDeviceCache(product).outputs.get(i).copyFieldsTo(product.outputs.get(i));
						}
					}
					
					if (product.inputsData != null) {
						DataManager.getInstance().getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
						// After the bulk copy, each input's id is set again from the matching
						// cache input, indexed by the product's array length.
						for (int i = 0; i < product.inputsData.mInputs.length; i++) {
							product.inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].getId());
						}
					}
					
					if (product.poolProgramming != null) {
						DataManager.getInstance().getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
					}

					if (product.agriculturalData != null) {
						DataManager.getInstance().getDeviceCache(product).agriculturalData.copyFieldsTo(product.agriculturalData);
					}
					
					SoundPlayer.getInstance().playSound(true);
					
					if (!product.generalData.getParentSN().isEmpty() && product.isHybridProduct() && product.isRadioProduct()) {
						product.communicationData.addRadioAction("pgm");
					}
					
					// dropCurrent and the DEVICE_WRITTEN event come last, after every field has
					// been copied from the cache into the product.
					DataManager.getInstance().dropCurrent(product);
					
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
					break;
				}
				case PHASE_STATUS: { // read state
					// A status answer copies the product's status into the device cache, which is
					// the opposite direction from the configuration branches.
					product.copyStatusTo(DataManager.getInstance().getDeviceCache(product));
					mPhase = PHASE_NONE;
					DataManager.getInstance().saveProduct(product);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					break;
				}
				case PHASE_INTERNET: { // write internet parameters
					mPhase = PHASE_NONE;
					
					if (mBlacklistOperation) {
						mBlacklistOperation = false;
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_INTERNET_PARAMS_WRITTEN));
					}
					else {
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_INTERNET_PARAMS_WRITTEN));
					}
					break;
				}
				case PHASE_ACK_INPUTS_ALERTS: // acknowledge input alerts
				{
					mPhase = PHASE_NONE;
					// The extras let DEVICE_UPDATED listeners tell an input alert acknowledgement
					// apart from a plain status refresh.
					Bundle extras = new Bundle();
					extras.putBoolean("acknowledgedAlerts", true);
					product.copyStatusTo(DataManager.getInstance().getDeviceCache(product));
					DataManager.getInstance().saveProduct(product);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED, extras));
					break;
				}
				case PHASE_RESET_STATION: // acknowledge output alerts
				{
					product.copyStatusTo(DataManager.getInstance().getDeviceCache(product));
					mPhase = PHASE_NONE;
					DataManager.getInstance().saveProduct(product);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					break;
				}
				case PHASE_READ_SENSOR: // read one sensor value
				{
					mPhase = PHASE_NONE;
					// Only the raw value of the requested input is copied into the cache; the
					// other inputs in the cache are left as they were.
					DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(product.inputsData.mInputs[mCurrentInput].getCurrentRawValue());
					SoundPlayer.getInstance().playSound(true);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					break;
				}
				case PHASE_READ_SENSORS: // read all sensor values
				{
					mPhase = PHASE_NONE;
					SoundPlayer.getInstance().playSound(true);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					break;
				}
				case PHASE_RESET_SENSOR_DATA: { // reset sensor data
					mPhase = PHASE_NONE;
					SoundPlayer.getInstance().playSound(true);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_RESET));
					break;
				}
				case PHASE_MANUAL: { // manual command
					// The command is reported before being cleared, and only once the whole chain,
					// including any delayed pool status read, has succeeded.
					NetworkingModule.INSTANCE.reportManualCommandSent(product,manualCommand,this,null,null);
					manualCommand = null;
					mPhase = PHASE_NONE;
					// Lighting products get the same cache-to-product copy and zero ON time for
					// lines that are not on as in PHASE_CONFIG, without the mTimeLeft step. Both
					// paths save the product and post DEVICE_UPDATED.
					if (product.isLightingProduct()) {
						DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);

						// Les lignes qui ne sont pas allumées dans le cache reçoivent un temps de marche de 0, sur le cache comme sur le produit courant.
						for (int line = 0; line < DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length; line++) {
							if (DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(line) != 1) {
								product.lightingStatusData.setONTime(line, 0);
								DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(line, 0);
							}
						}

						DataManager.getInstance().saveProduct(product);
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					}
					else {
						DataManager.getInstance().saveProduct(product);
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					}
					break;
				}
				case PHASE_INVENTORY: { // inventory
					mPhase = PHASE_NONE;
					// handleInventoryUpdate runs before DEVICE_UPDATED is posted, so listeners see
					// the updated inventory.
					product.handleInventoryUpdate();
					
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					break;
				}
				case PHASE_ASSOCIATE: { // association
					mPhase = PHASE_NONE;
					SoundPlayer.getInstance().playSound(true);
					
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					break;
				}
				case PHASE_DISSOCIATE: { // dissociation
					mPhase = PHASE_NONE;
					SoundPlayer.getInstance().playSound(true);
					
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_WRITTEN));
					break;
				}
				// None of this class's methods set this phase or the four that follow it; they
				// finish here only when mPhase holds them at the time of an answer.
				case PHASE_DETECT: {
					mPhase = PHASE_NONE;
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
					break;
				}
				case PHASE_CANCEL: {
					mPhase = PHASE_NONE;
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCAN_STOPPED));
					break;
				}
				case PHASE_DETECTSTATE: { // relay scan
					mPhase = PHASE_NONE;
					// After a relay scan answer, DEVICE_SCAN_STOPPED with a sound is posted once
					// estProduitDetecte is true; otherwise DEVICE_SCANNING is posted.
					if (product.relayScanStatusData.estProduitDetecte()) {
						SoundPlayer.getInstance().playSound(true);
						
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCAN_STOPPED));
					}
					else {
						EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_SCANNING));
					}
					break;
				}
				case PHASE_EXIT_INSTALL: {
					mPhase = PHASE_NONE;
					SoundPlayer.getInstance().playSound(true);
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_UPDATED));
					break;
				}
				case PHASE_ID_INSTALL: {
					mPhase = PHASE_NONE;
					EventBus.getDefault().post(new ProductEvent(product, ProductEvent.DEVICE_IDENTIFIED));
					break;
				}
				default:
					break;
			}
		}
	}
}
