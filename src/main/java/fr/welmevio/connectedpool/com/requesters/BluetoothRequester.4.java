package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.models.MistingData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;
import java.util.ArrayList;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BluetoothRequester extends Requester
{
    JSONObject manualCommand = null;

    //BLE Related
    // Handles an answer received over Bluetooth according to the current phase
    private void manageBleAnswer(Bundle bundle)
    {

        // Any "erreurs" entry, even an empty list, takes the error path. The phase is then not
        // processed and mPhase is not reset here.
        ArrayList<String> erreurs = bundle.getStringArrayList("erreurs");
        if(erreurs != null)
        {
            // Only Bluetooth products have their connection ended before the error is notified.
            if(product.isBluetooth())
                BleManager.getInstance().endConnection();
           notifyError();
        }
        else
        {
            // Radio info from "informations" is applied before the phase dispatch, so it is stored
            // for every phase, including the default one.
            Bundle infos = bundle.getBundle("informations");
            if(infos != null)
            {
                // The default of "" means a missing dialogTime leaves the last radio communication
                // time unchanged.
                String dialogTime = infos.getString("dialogTime", "");
                if (!dialogTime.isEmpty())
                {
                    product.communicationData.setLastRadioCommunication(dialogTime);
                }
                ArrayList<String> radioActions = infos.getStringArrayList("radioActions");
                if (radioActions != null)
                    product.communicationData.setRadioActions(radioActions);
            }

            // Most branches set mPhase back to 0 before using the answer. Phases 14, 37 and 38
            // leave it unchanged.
            switch (mPhase)
            {
                case 1:
                    mPhase = 0;
                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if(infos != null && !product.isBluetooth())
                    {
                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                    }

                    //Recup Outputs
                    //Irrigation V1 ONLY
                    if(product.manufacturerData.getType() == 82)
                    {
                        if(product.mistingData.isMisting())
                        {
                            MistingData misting = bundle.getParcelable("brumisation");
                            if(misting != null)
                            {
                                misting.copyFieldsToMisting(product.mistingData);
                            }
                        }
                        else
                        {
                            ArrayList<Output> outputs = bundle.getParcelableArrayList("outputs");
                            ArrayList<IrrigationProgram> programs1 = bundle.getParcelableArrayList("programmes");
                            outputs.get(0).copyFieldsTo(outputs.get(0));
                            programs1.get(0).copyFieldsToProgram(product.irrigationData.mPrograms[0]);
                        }

                    }
                    else if(product.isLightingProduct())
                    {
                        if(!product.isLRPoolExtender())
                        {
                            //Recup valeurs programmations relais
                            ArrayList<RelayLine> lines = bundle.getParcelableArrayList("lignes");
                            if(lines != null)
                            {
                                // The reply must not hold more lines than
                                // product.lightingData.mLines, or the index goes out of range.
                                for (int i = 0; i < lines.size(); i++)
                                {
                                    RelayLine line = product.lightingData.mLines[i];
                                    lines.get(i).copyProgramingFieldsTo(line);
                                }
                            }
                        }
                    }
                    else if(product.isAgriculturalProduct())
                    {
                        // Non-LoRa-child products always take the programs. A LoRa child takes
                        // them only while it is just created.
                        if(!product.isLoRaChild() || (product.isLoRaChild() && product.agriculturalData.isJustCreated()))
                        {
                            ArrayList<BLAGMistingProgram> agriculturalPrograms = bundle.getParcelableArrayList("agriculturalPrograms");
                            if(agriculturalPrograms != null)
                            {
                                // The loop runs over the product's program count, so the reply
                                // list must hold at least that many programs.
                                for (int i = 0; i < product.agriculturalData.mPrograms.length; i++)
                                {
                                    BLAGMistingProgram blAgMistingProgram = agriculturalPrograms.get(i);
                                    blAgMistingProgram.copyProgrammingFieldsToProgram(product.agriculturalData.mPrograms[i]);
                                }
                            }
                        }
                    }
                    else if(product.isWateringProduct())
                    {
                        ArrayList<Output> outputs = bundle.getParcelableArrayList("outputs");
                        if(outputs != null)
                            Utilitaires.setStatusIrrigationStation(product, outputs);

                        ArrayList<IrrigationProgram> programmes = bundle.getParcelableArrayList("programmes");
                        if(programmes != null)
                        {
                            Utilitaires.setStatusIrrigationPrograms(product, programmes);
                        }

                        int tmv = bundle.getInt("TMV");
                        // getInt returns 0 when TMV is absent. Only values above 1 replace the
                        // stored tempo, so 0 or 1 keep the previous value.
                        if(tmv > 1)
                            product.irrigationData.mTempoMasterValve = tmv;
                        int[] monthWD = bundle.getIntArray("monthWB");
                        if(monthWD != null)
                            product.irrigationData.mMonthWB = monthWD;

                        // These three getInt calls default to 0. A reply without these keys
                        // therefore resets the fields to 0 rather than keeping them.
                        product.irrigationData.mProgrammationType = bundle.getInt("programmationType");
                        product.irrigationData.mCalendarDayOffDay = bundle.getInt("calendarDayOffDay");
                        product.irrigationData.mCalendarDayOffMonth = bundle.getInt("calendarDayOffMonth");
                    }

                    if(product.inputsData!=null && (
                            (product.isWateringProduct())
                             || (product.isAgriculturalProduct())
                             || (product.isLightingProduct())
                    ))
                    {
                        ArrayList<Input> inputs = (ArrayList<Input>) bundle.getParcelableArrayList("inputs");
                        if(inputs != null)
                        {
                            // Reply inputs are matched to local inputs by position. The reply must
                            // not hold more inputs than mInputs.
                            for (int i = 0; i < inputs.size(); i++)
                            {
                                Input input = (Input) product.inputsData.mInputs[i];
                                Input newInput = inputs.get(i);
                                // name, type and interval are not updated for product types 0x74 and 0x7C
                                if (product.manufacturerData.getType() != 116 &&
                                    product.manufacturerData.getType() != 124) {
                                    input.setName(newInput.getName());
                                    input.setType(newInput.getType());
                                    input.setInterval(newInput.getInterval());
                                }

                                // Output settings and actions are copied only when the product has
                                // outputs. The loops follow the reply's array lengths, so the
                                // local arrays must be at least as long.
                                if(product.manufacturerData.getNbOut() > 0) {
                                    for (int j = 0; j < newInput.getInputsOutputsSettings().length; j++) {
                                        newInput.getInputsOutputsSettings()[j].copyFieldsTo(input.getInputsOutputsSettings()[j]);
                                    }
                                    for (int j = 0; j < newInput.inputOutputsActions.length; j++) {
                                        newInput.inputOutputsActions[j].copyFieldsTo(input.inputOutputsActions[j]);
                                    }
                                }

                                if(product.isLightingProduct())
                                {
                                    // For lighting products the raw value goes to both the product
                                    // and its cache copy, keeping the two in step.
                                    int value = ((Input)newInput).getCurrentRawValue();
                                    product.inputsData.mInputs[i].setCurrentRawValue(value);
                                    //Et on le fait aussi sur le device de cache.
                                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(value);
                                }
                            }
                        }
                    }

                    // Pool sensor and pressure analyzer products take only the configuration
                    // fields of each input, matched by position.
                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer())
                    {
                        ArrayList<Input> inputs = (ArrayList<Input>) bundle.getParcelableArrayList("inputs");
                        if(inputs != null)
                        {
                            for (int i = 0; i < inputs.size(); i++)
                            {
                                Input input = (Input) product.inputsData.mInputs[i];
                                Input newInput = inputs.get(i);
                                newInput.copyConfigurationFieldsTo(input);
                            }
                        }

                    }

                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        // The parent serial number is kept only for radio hybrid products that
                        // communicate by Bluetooth.
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }

                    if (product.isPowerSourceTypeConfigurable()) {
                        int powerSourceType = infos.getInt("powerSourceType", -1);
                        if (powerSourceType != -1)
                            product.generalData.setPowerSourceType(GeneralData.PowerSourceType.fromIntValue(infos.getInt("powerSourceType")));
                    }

                    // The product is saved before the follow-up step, so the data gathered above
                    // is stored even if that step fails.
                    DataManager.getInstance().saveProduct(product);
                    // Products that are not Bluetooth go on to a state read. Bluetooth products
                    // finish here and end the connection.
                    if(!product.isBluetooth())
                    {
                        readState(null);
                    }
                    else
                    {
                        // Bluetooth V1 products skip the status parse in this phase.
                        if(!product.isBluetoothAndV1())
                        {
                            manageStatusAnswer(bundle);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, 4));
                    }
                    break;
                // Phase 2 does not end the connection, unlike phase 1.
                case 2:
                    mPhase = 0;
                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if(infos != null)
                    {
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("numeroserie") != null)
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));

                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        // A single "adressemac" is stored according to the transport. Otherwise
                        // the BLE and Wi-Fi addresses are read from their own keys, each only when
                        // present.
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        else
                        {
                            if (infos.getString("adressemacBle") != null)
                            {
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            }
                            if (infos.getString("adressemacWifi") != null)
                            {
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                            }
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        if (infos.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        if (infos.getString("webSrv") != null)
                        {
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // webSrv. A value of 1 sets the site to "PlaceHolder" and the GID
                            // ending in 1. Any other number empties the site and writes the
                            // all-zero GID string.
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL") != null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                        if (product.isCellular()) {
                            // For cellular products, missing ints read as 0 and missing booleans
                            // as false, and each is stored as such. String fields default to "".
                            product.generalData.setPowerMode(GeneralData.PowerMode.fromIntValue(infos.getInt("powerMode")));
                            product.communicationData.setLoraPairingMode(infos.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(infos.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(infos.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(infos.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(infos.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(infos.getString("apn", ""));
                            product.communicationData.setApnUsername(infos.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(infos.getString("apnPassword", ""));
                            ArrayList<Integer> wakeUpTimesList = (ArrayList<Integer>) infos.getSerializable("wakeUpTimes");
                            if (wakeUpTimesList != null) {
                                // The existing set is cleared and refilled in place, so other
                                // holders of this TreeSet see the new times. The TreeSet sorts the
                                // times and drops duplicates: a list of 600, 60, 600 becomes 60,
                                // 600.
                                TreeSet<Integer> wakeUpTimes = product.communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(wakeUpTimesList);
                            }
                            product.communicationData.setPhoneNumber(infos.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(infos.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(infos.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if(product.isLoRaWANProduct())
                        {
                            if(infos.getString("loRaWAN-DevEUI") != null) {
                                // A DevEUI of all F or all 0 is replaced by the HwEUI. If the
                                // HwEUI is absent too, the stored DevEUI is left unchanged.
                                if (infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") || infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    if(infos.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-HwEUI"));
                                    }
                                } else {
                                    product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-DevEUI"));
                                }
                            }
                            if(infos.getString("loRaWAN-HwEUI") != null)
                                product.loRaWANData.setLoRaWAN_hwEUI(infos.getString("loRaWAN-HwEUI"));
                            if(infos.getString("loRaWAN-AppEUI") != null)
                                product.loRaWANData.setLoRaWAN_appEUI(infos.getString("loRaWAN-AppEUI"));
                            if(infos.getString("loRaWAN-AppKey") != null)
                                product.loRaWANData.setLoRaWAN_appKey(infos.getString("loRaWAN-AppKey"));
                            if(infos.getString("loRaWAN-AppSKey") != null)
                                product.loRaWANData.setLoRaWAN_appSKey(infos.getString("loRaWAN-AppSKey"));
                            if(infos.getString("loRaWAN-NwkSKey") != null)
                                product.loRaWANData.setLoRaWAN_nwkSKey(infos.getString("loRaWAN-NwkSKey"));
                            if(infos.getString("loRaWAN-DevAddress") != null)
                                product.loRaWANData.setLoRaWAN_devAddress(infos.getString("loRaWAN-DevAddress"));
                        }
                    }

                    if (product.hasSecondaryPowerSource())
                    {

                        if ( infos.containsKey("secondaryPowerSourceType") ) {
                            product.generalData.setSecondaryPowerSourceType(GeneralData.PowerSourceType.fromIntValue(infos.getInt("secondaryPowerSourceType")));
                        }

                        if ( infos.containsKey("secondaryPowerMode") ) {
                            product.generalData.setSecondaryPowerSourceMode(GeneralData.PowerMode.fromIntValue(infos.getInt("secondaryPowerMode")));
                        }

                        if ( infos.containsKey("secondaryBatteryVoltage") ) {
                            product.generalData.setSecondaryBatteryVoltage(infos.getInt("secondaryBatteryVoltage"));
                        }

                        if ( infos.containsKey("secondaryPowerState") ) {
                            product.generalData.setSecondaryPowerState(GeneralData.PowerState.fromIntValue(infos.getInt("secondaryPowerState")));
                        }

                    }


                    // Status is parsed here only for Bluetooth V1 and cellular products.
                    if(product.isBluetoothAndV1() || product.isCellular())
                    {
                        manageStatusAnswer(bundle);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 3));
                    break;
                // Phases 3, 5, 8 and 47 share the status handling. Only phase 8 also reports the
                // manual command.
                case 3:
                case 5:
                case 8:
                case 47:
                    // The phase is tested before it is reset two lines below. Moving the reset
                    // above this check would stop a manual command from ever being reported.
                    // manualCommand is cleared once it has been handed to Networking.
                    if(mPhase == 8)
                    {
                        Networking.reportManualCommandSent(product, manualCommand, this, null, null);
                        manualCommand = null;
                    }

                    mPhase = 0;
                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }
                    manageStatusAnswer(bundle);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                case 4:
                case 36:
                    mPhase = 0;
                    // After the status is applied, the cache holds what was sent to the device,
                    // and it replaces the product fields.
                    if(product.isLightingProduct())
                    {
                        manageStatusAnswer(bundle);
                        DataManager.getInstance().getDeviceCache(product).copyFieldsTo(product);
                        for (int i = 0; i < DataManager.getInstance().getDeviceCache(product).lightingData.mLines.length; i++)
                        {
                            // lines that are not ON get their ON time cleared
                            if(DataManager.getInstance().getDeviceCache(product).lightingStatusData.getState(i) != 1)
                            {
                                product.lightingStatusData.setONTime(i, 0);
                                DataManager.getInstance().getDeviceCache(product).lightingStatusData.setONTime(i, 0);
                            }
                        }
                    }
                    else if(product.isAgriculturalProduct())
                    {
                        for (int i = 0; i < product.manufacturerData.getNbOut(); i++)
                        {
                            if(product.agriculturalData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(product).agriculturalData.mPrograms[i])
                                    && product.agriculturalStatusData.getOrigin(i) != 1
                                    && product.agriculturalStatusData.getOrigin(i) != 0)
                            {
                                product.agriculturalStatusData.setOrigin(i, 0);
                                product.agriculturalStatusData.setDureeRestante(i, 0);
                            }
                        }
                        DataManager.getInstance().getDeviceCache(product).agriculturalData.copyFieldsTo(product.agriculturalData);
                    }
                    else if(product.isWateringProduct())
                    {
                        // Program ids are set from the cache separately from the field copy.
                        DataManager.getInstance().getDeviceCache(product).irrigationData.copyFieldsTo(product.irrigationData);
                        product.irrigationStatusData.resetEnCoursSansAlarme();
                        for (int i = 0; i < product.irrigationData.mPrograms.length; i++)
                        {
                            product.irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(product).irrigationData.mPrograms[i].getId());
                        }
                        // The misting data and state are taken from the cache only when the cached
                        // device is type 82 in misting mode.
                        if(DataManager.getInstance().getDeviceCache(product).manufacturerData.getType() == 82
                                && DataManager.getInstance().getDeviceCache(product).mistingData.isMisting())
                        {
                            DataManager.getInstance().getDeviceCache(product).mistingData.copyFieldsToMisting(product.mistingData);
                            product.mistingData.setMistingState(DataManager.getInstance().getDeviceCache(product).mistingData.getMistingState());
                        }
                    }

                    if(product.outputs != null)
                    {
                        // The loop follows product.outputs, so the cache must hold at least as
                        // many outputs.
                        for (int i = 0; i < product.outputs.size(); i++)
                        {
                            DataManager.getInstance().getDeviceCache(product).outputs.get(i).copyFieldsTo(product.outputs.get(i));
                        }
                    }
                    if(product.inputsData != null)
                    {
                        DataManager.getInstance().getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
                        // Input ids are set from the cache separately from the field copy.
                        for (int i = 0; i < product.inputsData.mInputs.length; i++)
                        {
                            product.inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].getId());
                        }
                    }
                    if(product.poolProgramming != null)
                    {
                        DataManager.getInstance().getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
                    }
                    // A "pgm" radio action is queued only when the product is reached by Bluetooth
                    // through a parent device.
                    if(product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() != null)
                    {
                        product.communicationData.addRadioAction("pgm");
                    }
                    // The product is saved before the current copy is dropped and the connection
                    // is ended.
                    DataManager.getInstance().saveProduct(product);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(product);
                    BleManager.getInstance().endConnection();
                    // The status is applied after the connection has ended and after the save, so
                    // the saved copy does not carry this status.
                    manageStatusAnswer(bundle);
                    EventBus.getDefault().post(new ProductEvent(product, 6));

                    break;

                case 6:
                    mPhase = 0;
                    SoundPlayer.getInstance().playSound(true);
                    // The new code goes to both the product and its cache before saving.
                    product.generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().getDeviceCache(product).generalData.setBluetoothKey(mNewCode);
                    DataManager.getInstance().saveProduct(product);

                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                case 7:
                    mPhase = 0;
                    product.generalData.setName(mNewName);
                    DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
                    // A product without outputs finishes the rename here. Otherwise the cached
                    // configuration is written next, and that write carries the exchange on.
                    if(product.manufacturerData.getNbOut() == 0)
                    {
                        DataManager.getInstance().dropCurrent(product);
                        if(product.communicationData.isByBluetooth() && product.communicationData.getParentBluetoothDevice() != null)
                            product.communicationData.addRadioAction("pgm");
                        SoundPlayer.getInstance().playSound(true);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(product, 6));
                    }
                    else
                        writeConfiguration(DataManager.getInstance().getDeviceCache(product), null);
                    break;

                case 11:
                    mPhase = 0;
                    // Everything is reset, but the misting flag is restored from the cache so the
                    // product keeps its mode.
                    product.irrigationData.resetAll();
                    product.mistingData.resetAll();
                    product.mistingData.setMisting(DataManager.getInstance().getDeviceCache(product).mistingData.isMisting());
                    DataManager.getInstance().saveProduct(product);
                    DataManager.getInstance().dropCurrent(product);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 5));
                    break;
                case 13:
                    mPhase = 0;
                    if(infos != null)
                    {
                        // A missing key reads as -1. A key of 0 is stored and the read goes on. A
                        // key that differs from the stored one, -1 included, is posted with the
                        // event instead of reading further. An equal key goes on with the read.
                        int key = infos.getInt("bluetoothkey", -1);
                        if(key == 0)
                        {
                            product.generalData.setBluetoothKey(key);
                            if(product.isRelayProduct())
                                //V2 just ask for inventory
                                inventory();
                            else
                                readConfiguration();
                        }
                        else if(key != product.generalData.getBluetoothKey())
                        {
                            Bundle b = new Bundle();
                            b.putInt("key", key);

                            EventBus.getDefault().post(new ProductEvent(product, 2, b));
                        }
                        else
                        {
                            if(product.isRelayProduct())
                                //V2 just ask for inventory
                                inventory();
                            else
                                readConfiguration();
                        }
                    }
                    break;
                case 14:
                    product.generalData.setWebSrv(mInternetParams.getWebSrv());
                    product.generalData.setWebURL(mInternetParams.getWebURL());
                    product.generalData.setWebSite(mInternetParams.getWebSite());
                    product.generalData.setWebGID(mInternetParams.getWebGID());

                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 12));
                    break;
                // The inventory is reset only when the reply holds a device list. Entries beyond
                // getMaxRadioProducts are ignored.
                case 15:
                {
                    mPhase = 0;
                    ArrayList<Bundle> listeDevices = bundle.getParcelableArrayList("devices");
                    if(listeDevices != null)
                    {
                        mProductInventoryReset();
                        for(int i = 0; i < listeDevices.size() && i < product.relayInventory.getMaxRadioProducts(); i++)
                        {
                            Bundle productBundle = listeDevices.get(i);
                            String msn = productBundle.getString("numeroserie");
                            String nom = productBundle.getString("nom");
                            String radioActions = productBundle.getString("dialogTime");
                            int batteryVoltage = productBundle.getInt("batteryVoltage");
                            if(msn != null)
                            {
                                Product associate = DataManager.getInstance().getDevice(msn);
                                if(associate == null)
                                {
                                    // unknown product: the type is read from the first two hex digits of the serial number
                                    try
                                    {
                                        // The first two characters of the serial number are read
                                        // as a hex type byte; for example, a serial starting "7C"
                                        // gives type 124. Any exception is swallowed: a serial
                                        // shorter than two characters, non-hex digits, or a
                                        // failure while creating the product all leave the entry
                                        // out of the inventory.
                                        int type = Integer.parseInt(msn.substring(0, 2), 16);
                                        associate = DataManager.getInstance().createProductWithManufacturerType(type);
                                        associate.manufacturerData.setSN(msn);
                                    }
                                    catch (Exception e)
                                    {
                                    }

                                }

                                if(associate != null)
                                {
                                    // An empty name falls back to the product's default name.
                                    // Phases 20, 31 and 45 store the name as received instead.
                                    if(!nom.isEmpty())
                                        associate.generalData.setName(nom);
                                    else
                                        associate.generalData.setName(associate.getDefaultName());

                                    associate.communicationData.setLastRadioCommunication(radioActions);
                                    associate.generalData.setBatteryVoltage(batteryVoltage);
                                    product.relayInventory.add(associate);
                                    DataManager.getInstance().addProductToDevicesList(associate);
                                }
                            }
                        }
                    }

                    // The product is saved only if it is already persisted, so a product not yet
                    // stored is not written here.
                    if(DataManager.getInstance().isDevicePersisted(product))
                    {
                        DataManager.getInstance().saveProduct(product);
                    }
                    BleManager.getInstance().endConnection();
                    product.handleInventoryUpdate();
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }
                case 16:
                {
                    mPhase = 0;
                    String acquitString = bundle.getString("acquit");
                    if(acquitString != null && acquitString.equals("detection"))
                    {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(true);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 10));
                    break;
                }
                case 17:
                {
                    mPhase = 0;
                    String acquitString2 = bundle.getString("acquit");
                    if(acquitString2 != null && acquitString2.equals("annuldetection"))
                    {
                        product.relayScanStatusData.setCategorieDetectee(1);
                        product.relayScanStatusData.setDetectionEnCours(false);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 11));
                    break;
                }
                case 18:
                {
                    mPhase = 0;
                    ArrayList<Bundle> produits = bundle.getParcelableArrayList("produits");
                    if(produits != null)
                    {
                        if(produits.size() > 0)
                        {
                            //We have found something !
                            SoundPlayer.getInstance().playSound(true);
                            // Only the first product found is used; any others in the list are
                            // ignored.
                            Bundle productBundle = produits.get(0);
                            productBundle.putBoolean("selected", false);
                            String msn = productBundle.getString("numeroserie");
                            String nom = productBundle.getString("nom");
                            String type = productBundle.getString("type");
                            product.relayScanStatusData.setDetectedType(type);
                            product.relayScanStatusData.setDetectedMSN(msn);
                            product.relayScanStatusData.setDetectedNom(nom);
                            product.relayScanStatusData.setDetectionEnCours(false);
                            EventBus.getDefault().post(new ProductEvent(product, 11));
                        }
                        else
                            EventBus.getDefault().post(new ProductEvent(product, 10));
                    }
                    else
                        EventBus.getDefault().post(new ProductEvent(product, 10));
                    break;
                }
                case 19:
                {
                    mPhase = 0;
                    if (product.isRelayProduct()) {
                        // Each associate listed in the reply that is already known gets the
                        // detected name and is added to the relay inventory.
                        ArrayList<Bundle> listAssociates = bundle.getParcelableArrayList("associes");
                        if(listAssociates != null)
                        {
                            for(int i = 0; i < listAssociates.size(); i++)
                            {
                                Bundle productBundle = listAssociates.get(i);
                                String msn = productBundle.getString("numeroserie");
                                Product associate = DataManager.getInstance().getDevice(msn);
                                if(associate != null)
                                {
                                    associate.generalData.setName(product.relayScanStatusData.getDetectedNom());
                                    product.relayInventory.add(associate);
                                }
                                product.relayScanStatusData.doReset();
                            }

                        }
                        product.handleInventoryUpdate();
                    } else {
                        // single paired products store their parent serial number

                        if(infos != null && infos.getBoolean("paired"))
                        {
                            // The parent is the first entry of the association command table, so
                            // that table must not be empty when "paired" is true.
                            product.generalData.setParentSN(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                        }
                    }

                    Bundle bundlePaired = new Bundle();
                    bundlePaired.putBoolean("paired", infos.getBoolean("paired"));
                    EventBus.getDefault().post(new ProductEvent(product, 4, bundlePaired));
                    break;
                }

                case 20:
                    mPhase = 0;
                    // For relay products the inventory is rebuilt from the reply, capped at
                    // getMaxRadioProducts.
                    if (product.isRelayProduct()) {
                        ArrayList<Bundle> listAssociates = bundle.getParcelableArrayList("devices");
                        if(listAssociates != null)
                        {
                            //On reset l'inventaire relayInventory
                            product.relayInventory.doReset();

                            for(int i = 0; i < listAssociates.size() && i < product.relayInventory.getMaxRadioProducts(); i++)
                            {
                                Bundle productBundle = listAssociates.get(i);
                                String msn = productBundle.getString("numeroserie");
                                String nom = productBundle.getString("nom");
                                String radioActions = productBundle.getString("dialogTime");
                                int batteryVoltage = productBundle.getInt("batteryVoltage");
                                if(msn != null)
                                {
                                    Product associate = DataManager.getInstance().getDevice(msn);
                                    if(associate == null)
                                    {
                                        try
                                        {
                                            int type = Integer.parseInt(msn.substring(0, 2), 16);
                                            associate = DataManager.getInstance().createProductWithManufacturerType(type);
                                            associate.manufacturerData.setSN(msn);
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                    }

                                    if(associate != null)
                                    {
                                        associate.generalData.setName(nom);
                                        associate.communicationData.setLastRadioCommunication(radioActions);
                                        associate.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(associate);
                                        DataManager.getInstance().addProductToDevicesList(associate);
                                    }
                                }
                            }
                            product.handleInventoryUpdate();
                        }
                    } else {
                        // single paired products clear their parent serial number
                        if(infos != null &&  infos.getBoolean("unpaired"))
                        {
                            product.generalData.setParentSN("");
                        }

                        // A forced dissociation clears the parent serial number whatever the reply
                        // says.
                        if (mCommandeAssociationDissociation.mForced) {
                            product.generalData.setParentSN("");
                        }
                    }

                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 21:
                {
                    mPhase = 0;

                    // key stays -1 when there is no info bundle or no "bluetoothkey" entry, and
                    // the event carries that value.
                    int key;
                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if (infos != null)
                    {
                        if (infos.getString("software") != null) {
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        }
                        if (infos.getString("hardware") != null) {
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        }
                        if (infos.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(infos.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));
                        }
                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        else
                        {
                            if (infos.getString("adressemacBle") != null)
                            {
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            }
                            if (infos.getString("adressemacWifi") != null)
                            {
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                            }
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        if (infos.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        if (infos.getString("webSrv") != null)
                        {
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL") != null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                        if (product.isCellular()) {
                            product.generalData.setPowerMode(GeneralData.PowerMode.fromIntValue(infos.getInt("powerMode")));
                            product.communicationData.setLoraPairingMode(infos.getBoolean("loraPairingMode"));
                            product.communicationData.setActiveModem(infos.getBoolean("activeModem"));
                            product.communicationData.setAutomaticAPN(infos.getBoolean("automaticApn"));
                            product.communicationData.setLoraWakeUpInterval(infos.getInt("loraWakeUpInterval"));
                            product.communicationData.setLoraWakeUpDuration(infos.getInt("loraWakeUpDuration"));
                            product.communicationData.setApn(infos.getString("apn", ""));
                            product.communicationData.setApnUsername(infos.getString("apnUsername", ""));
                            product.communicationData.setApnPassword(infos.getString("apnPassword", ""));
                            ArrayList<Integer> wakeUpTimesList = (ArrayList<Integer>) infos.getSerializable("wakeUpTimes");
                            if (wakeUpTimesList != null) {
                                TreeSet<Integer> wakeUpTimes = product.communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(wakeUpTimesList);
                            }
                            product.communicationData.setPhoneNumber(infos.getString("phoneNumber", ""));
                            product.communicationData.setLoraScanningMode(infos.getBoolean("loraScanningMode"));
                            product.communicationData.setLoraScanningModeRemainingTime(infos.getInt("loraScanningModeRemainingTime", 0));
                        }
                        if(product.isLoRaWANProduct())
                        {
                            if(infos.getString("loRaWAN-DevEUI") != null) {
                                if (infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") || infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    if(infos.getString("loRaWAN-HwEUI") != null) {
                                        product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-HwEUI"));
                                    }
                                } else {
                                    product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-DevEUI"));
                                }
                            }
                            if(infos.getString("loRaWAN-HwEUI") != null)
                                product.loRaWANData.setLoRaWAN_hwEUI(infos.getString("loRaWAN-HwEUI"));
                            if(infos.getString("loRaWAN-AppEUI") != null)
                                product.loRaWANData.setLoRaWAN_appEUI(infos.getString("loRaWAN-AppEUI"));
                            if(infos.getString("loRaWAN-AppKey") != null)
                                product.loRaWANData.setLoRaWAN_appKey(infos.getString("loRaWAN-AppKey"));
                            if(infos.getString("loRaWAN-AppSKey") != null)
                                product.loRaWANData.setLoRaWAN_appSKey(infos.getString("loRaWAN-AppSKey"));
                            if(infos.getString("loRaWAN-NwkSKey") != null)
                                product.loRaWANData.setLoRaWAN_nwkSKey(infos.getString("loRaWAN-NwkSKey"));
                            if(infos.getString("loRaWAN-DevAddress") != null)
                                product.loRaWANData.setLoRaWAN_devAddress(infos.getString("loRaWAN-DevAddress"));
                        }
                        key = infos.getInt("bluetoothkey", -1);

                        if (product.hasSecondaryPowerSource()) {

                            if ( infos.containsKey("secondaryPowerSourceType") ) {
                                product.generalData.setSecondaryPowerSourceType(GeneralData.PowerSourceType.fromIntValue(infos.getInt("secondaryPowerSourceType")));
                            }

                            if ( infos.containsKey("secondaryPowerMode") ) {
                                product.generalData.setSecondaryPowerSourceMode(GeneralData.PowerMode.fromIntValue(infos.getInt("secondaryPowerMode")));
                            }

                            if ( infos.containsKey("secondaryBatteryVoltage") ) {
                                product.generalData.setSecondaryBatteryVoltage(infos.getInt("secondaryBatteryVoltage"));
                            }

                            if ( infos.containsKey("secondaryPowerState") ) {
                                product.generalData.setSecondaryPowerState(GeneralData.PowerState.fromIntValue(infos.getInt("secondaryPowerState")));
                            }
                        }

                        // Status is parsed here only for Bluetooth V1 and cellular products.
                        if(product.isBluetoothAndV1() || product.isCellular())
                        {
                            manageStatusAnswer(bundle);
                        }
                    }
                    else
                        key = -1;

                    Bundle bundleKey = new Bundle();
                    bundleKey.putInt("key", key);
                    EventBus.getDefault().post(new ProductEvent(product, 3, bundleKey));
                    break;
                }

                // These values come from the fields set when the command was sent, not from the
                // reply.
                case 22:
                    mPhase = 0;
                    product.generalData.setName(mNewName);
                    product.generalData.setBluetoothKey(mNewCode);
                    if(product.mistingData != null) {
                        product.mistingData.setMisting(mIsMisting);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 23:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 24:
                {
                    mPhase = 0;
                    ArrayList<Bundle> listeWifi = bundle.getParcelableArrayList("hotspots");
                    if(listeWifi != null)
                    {
                        // The hotspot list is replaced only when the reply has one. An empty list
                        // clears it.
                        product.installationData.listeHotSpots.clear();
                        product.installationData.listeHotSpots.addAll(listeWifi);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                }
                case 25:
                    mPhase = 0;
                    if(infos != null)
                    {
                        Bundle b = new Bundle();
                        b.putBoolean("ping", infos.getBoolean("ping"));
                        EventBus.getDefault().post(new ProductEvent(product, 4, b));
                    }
                    break;
                case 26:
                    mPhase = 0;
                    if (product.inputsData != null) {
                        // Bus sensor readings are addressed by input index and sensor index from
                        // the reply. Both must exist in the local product, or the lookup throws.
                        if (product.usesBusConnectedSensor()) {

                            ArrayList<Input.SensorData> sensors = bundle.getParcelableArrayList("externalSensor");
                            // iterate over the sensors and copy currentRawValue
                            if (sensors != null) {
                                for(Input.SensorData sensorData : sensors) {
                                    // first copy the raw value in local product inputs
                                    Input localInput = ((Input) DataManager.getInstance().getDevice(product).inputsData.mInputs[sensorData.getInputIndex()].getSensors().get(sensorData.getSensorIndex()));
                                    localInput.setCurrentRawValue(sensorData.getValue());
                                    // then copy the raw value in product cache
                                    Input cacheInput = ((Input) DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[sensorData.getInputIndex()].getSensors().get(sensorData.getSensorIndex()));
                                    cacheInput.setCurrentRawValue(sensorData.getValue());
                                }
                            }

                        } else {
                            //current sensor value refresh
                            ArrayList<Input> inputs = (ArrayList<Input>) bundle.getParcelableArrayList("inputs");
                            Input newInput = null;
                            // Integer.MAX_VALUE is written to both device and cache whenever the
                            // reply has no input at mCurrentInput, or that entry is null.
                            int reply = Integer.MAX_VALUE;

                            if (inputs != null) {
                                // The reply must hold an entry at mCurrentInput for a real value
                                // to be stored.
                                if (inputs.size() > mCurrentInput) {
                                    newInput = inputs.get(mCurrentInput);

                                    if (newInput != null) {
                                        reply = newInput.getCurrentRawValue();
                                    }
                                }
                            }
                            //we copy the value on both device and cache
                            DataManager.getInstance().getDevice(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(reply);
                            DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setCurrentRawValue(reply);
                        }
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 27:
                    mPhase = 0;
                    // The collected data is emptied on both the product and its cache.
                    product.inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;
                case 28:
                {
                    Bundle b = new Bundle();
                    b.putBoolean("acknowledgedAlerts", true);

                    mPhase = 0;
                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }
                    manageStatusAnswer(bundle);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4, b));
                    break;
                }
                case 29:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;
                case 30:
                case 46:
                {
                    mPhase = 0;
                    Bundle b = new Bundle();
                    // The calibration offset is forwarded only when the device sent it.
                    if ( infos != null && infos.containsKey("calibrationResultOffset") ) {
                        b.putInt("calibrationResultOffset", infos.getInt("calibrationResultOffset"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 6, b));
                    break;
                }
                case 31:
                case 45:
                    // Phases 31 and 45 combine identity, the relay inventory, pool sensor
                    // configuration, parent serial number, LoRaWAN data and status in one answer.
                    mPhase = 0;

                    //Recup de Soft, Hard, SN (pour SSID), ID WEB et nom
                    if (infos != null)
                    {
                        if (infos.getString("software") != null) {
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        }
                        if (infos.getString("hardware") != null) {
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        }
                        if (infos.getString("numeroserie") != null) {
                            product.manufacturerData.setSN(infos.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(product, infos.getString("numeroserie"));
                        }
                        if (infos.getString("nom") != null)
                            product.generalData.setName(infos.getString("nom"));
                        if (infos.getString("adressemac") != null)
                        {
                            if(product.isBluetooth())
                                product.manufacturerData.setBleAddress(infos.getString("adressemac"));
                            else
                                product.manufacturerData.setWifiAddress(infos.getString("adressemac"));
                        }
                        else
                        {
                            if (infos.getString("adressemacBle") != null)
                            {
                                product.manufacturerData.setBleAddress(infos.getString("adressemacBle"));
                            }
                            if (infos.getString("adressemacWifi") != null)
                            {
                                product.manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
                            }
                        }
                        if (infos.getString("software") != null)
                            product.manufacturerData.setVSoft(infos.getString("software"));
                        if (infos.getString("hardware") != null)
                            product.manufacturerData.setIHard(infos.getString("hardware"));
                        if (infos.getString("ssid") != null)
                            product.generalData.setSsidInstall(infos.getString("ssid"));
                        if (infos.getString("uuid") != null)
                            product.manufacturerData.setIDWeb(infos.getString("uuid"));
                        if (infos.getString("wifiSSID") != null)
                            product.generalData.setSsidInstall(infos.getString("wifiSSID"));
                        if (infos.getString("webSrv") != null)
                        {
                            product.generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));
                            if(Integer.parseInt(infos.getString("webSrv")) == 1) {
                                product.generalData.setWebSite("PlaceHolder");
                                product.generalData.setWebGID("00000000000000000000000000000001");
                            }
                            else {
                                product.generalData.setWebSite("");
                                product.generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (infos.getString("webURL") != null)
                            product.generalData.setWebURL(infos.getString("webURL"));
                        // A missing "bluetoothkey" reads as -1, and the stored key is then left
                        // unchanged.
                        if (infos.getInt("bluetoothkey", -1) != -1)
                            product.generalData.setBluetoothKey(infos.getInt("bluetoothkey"));
                    }

                    // The inventory is rebuilt only for products that have one and only when the
                    // reply lists devices. Entries beyond getMaxRadioProducts are ignored.
                    if(product.relayInventory != null)
                    {
                        ArrayList<Bundle> listeDevices2 = bundle.getParcelableArrayList("devices");
                        if(listeDevices2 != null)
                        {
                            //On reset l'inventaire relayInventory
                            product.relayInventory.doReset();

                            for(int i = 0; i < listeDevices2.size() && i < product.relayInventory.getMaxRadioProducts(); i++)
                            {
                                Bundle productBundle = listeDevices2.get(i);
                                String msn = productBundle.getString("numeroserie");
                                String nom = productBundle.getString("nom");
                                String radioActions = productBundle.getString("dialogTime");
                                int batteryVoltage = productBundle.getInt("batteryVoltage");
                                if(msn != null)
                                {
                                    Product associate = DataManager.getInstance().getDevice(msn);
                                    if(associate == null)
                                    {
                                        try
                                        {
                                            int type = Integer.parseInt(msn.substring(0, 2), 16);
                                            associate = DataManager.getInstance().createProductWithManufacturerType(type);
                                            associate.manufacturerData.setSN(msn);
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                    }

                                    if(associate != null)
                                    {
                                        associate.generalData.setName(nom);
                                        associate.communicationData.setLastRadioCommunication(radioActions);
                                        associate.generalData.setBatteryVoltage(batteryVoltage);
                                        product.relayInventory.add(associate);
                                        DataManager.getInstance().addProductToDevicesList(associate);
                                    }
                                }
                            }
                            product.handleInventoryUpdate();
                        }
                    }

                    if(product.isPoolSensorProduct() || product.isPressureAnalyzer())
                    {
                        ArrayList<Input> inputs = (ArrayList<Input>) bundle.getParcelableArrayList("inputs");
                        if(inputs != null)
                        {
                            for (int i = 0; i < inputs.size(); i++)
                            {
                                Input input = (Input) product.inputsData.mInputs[i];
                                Input newInput = inputs.get(i);
                                newInput.copyConfigurationFieldsTo(input);
                            }
                        }

                    }

                    if(infos != null && infos.getString("parentSN") != null)
                    {
                        if (product.isRadioProduct() && product.isHybridProduct() && product.communicationData.isByBluetooth())
                            product.generalData.setParentSN(infos.getString("parentSN"));
                    }
                    if(product.isLoRaWANProduct())
                    {
                        if(infos.getString("loRaWAN-DevEUI") != null) {
                            if (infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF") || infos.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                if(infos.getString("loRaWAN-HwEUI") != null) {
                                    product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-HwEUI"));
                                }
                            } else {
                                product.loRaWANData.setLoRaWAN_devEUI(infos.getString("loRaWAN-DevEUI"));
                            }
                        }
                        if(infos.getString("loRaWAN-HwEUI") != null)
                            product.loRaWANData.setLoRaWAN_hwEUI(infos.getString("loRaWAN-HwEUI"));
                        if(infos.getString("loRaWAN-AppEUI") != null)
                            product.loRaWANData.setLoRaWAN_appEUI(infos.getString("loRaWAN-AppEUI"));
                        if(infos.getString("loRaWAN-AppKey") != null)
                            product.loRaWANData.setLoRaWAN_appKey(infos.getString("loRaWAN-AppKey"));
                        if(infos.getString("loRaWAN-AppSKey") != null)
                            product.loRaWANData.setLoRaWAN_appSKey(infos.getString("loRaWAN-AppSKey"));
                        if(infos.getString("loRaWAN-NwkSKey") != null)
                            product.loRaWANData.setLoRaWAN_nwkSKey(infos.getString("loRaWAN-NwkSKey"));
                        if(infos.getString("loRaWAN-DevAddress") != null)
                            product.loRaWANData.setLoRaWAN_devAddress(infos.getString("loRaWAN-DevAddress"));
                    }

                    manageStatusAnswer(bundle);
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 32:
                    mPhase = 0;
                    if(infos != null)
                    {
                        product.communicationData.setIpAutomatic(infos.getBoolean("isIPAutomatic"));
                        product.communicationData.setIPAddress(infos.getString("ipAddress"));
                        product.communicationData.setSubnetMask(infos.getString("subnetMask"));
                        product.communicationData.setRouterIpAddress(infos.getString("routerAddress"));
                        product.communicationData.setDNSAutomatic(infos.getBoolean("isDNSAutomatic"));
                        product.communicationData.setDnsServer1(infos.getString("dnsServer1"));
                        product.communicationData.setDnsServer2(infos.getString("dnsServer2"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;
                case 33:
                    mPhase = 0;
                    // Only the network configuration is taken from the cache.
                    DataManager.getInstance().getDeviceCache(product).communicationData.copyNetworkConfigurationTo(product.communicationData);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;
                case 34:
                    mPhase = 0;
                    if(infos != null)
                    {
                        Bundle b = new Bundle();
                        b.putBoolean("sensorPreFeedStarted", infos.getBoolean("sensorPreFeedStarted"));
                        // A missing delay or input index is forwarded as 0.
                        b.putInt("sensorPreFeedDelay", infos.getInt("sensorPreFeedDelay", 0));
                        b.putInt("inputIndex", infos.getInt("inputIndex", 0));
                        EventBus.getDefault().post(new ProductEvent(product, 4, b));
                    }
                    break;
                case 35:
                    mPhase = 0;

                    if (product.inputsData != null) {

                        ArrayList<Input> inputs = (ArrayList<Input>) bundle.getParcelableArrayList("inputs");
                        Input newInput = null;
                        int reply = Integer.MAX_VALUE;

                        if (inputs != null) {
                            // Reply input i is written to local input i on both the device and the
                            // cache. Null entries are skipped.
                            for (int i=0; i < inputs.size(); i++) {

                                newInput = inputs.get(i);

                                if (newInput != null) {
                                    reply = newInput.getCurrentRawValue();
                                    //we copy the value on both device and cache
                                    DataManager.getInstance().getDevice(product).inputsData.mInputs[i].setCurrentRawValue(reply);
                                    DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setCurrentRawValue(reply);
                                }

                            }
                        }

                    }

                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));

                    break;

                // mPhase is not reset here. readState follows once the power source type has been
                // saved.
                case 37:
                    // persist power source type as defined in device cache object
                    product.generalData.setPowerSourceType(
                            DataManager.getInstance().getDeviceCache(product).generalData.getPowerSourceType()
                    );

                    // persist to disk
                    DataManager.getInstance().saveProduct(product);

                    readState(null);

                    break;
                case 38:
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;
                case 39:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 14,null));
                    break;
                case 40:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;
                case 41:
                {
                    mPhase = 0;

                    ArrayList ipxInventory = bundle.getParcelableArrayList("ipxInventory");

                    product.ipxData.setIpxInventory(ipxInventory);

                    if(DataManager.getInstance().isDevicePersisted(product))
                    {
                        DataManager.getInstance().saveProduct(product);
                    }
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 4));

                    break;
                }
                case 42:
                    mPhase = 0;
                    product.ipxData.setIpxModules(new ArrayList<>());
                    DataManager.getInstance().saveProduct(product);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                    break;

                case 43:
                    mPhase = 0;
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;

                case 44:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 13));
                    break;

                case 48:
                    mPhase = 0;
                    EventBus.getDefault().post(new ProductEvent(product, 4));
                    break;

                case 49:
                {
                    mPhase = 0;

                    Bundle b = new Bundle();
                    if (infos != null) {
                        b.putBoolean("success", infos.getBoolean("success"));
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 4, b));

                    break;
                }
                case 50:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    // rebuild the serial number from type, outputs count and BLE address
                    product.manufacturerData.setSN(
                            String.format("%02X%02X%02X%s%s",
                                product.manufacturerData.getType(),
                                product.manufacturerData.getNbOut(),
                                2,
                                product.manufacturerData.getBleAddress().replace(":", "").toUpperCase(),
                                product.manufacturerData.getClientCode()
                            )
                    );
                    EventBus.getDefault().post(new ProductEvent(product, 20));
                    break;
                case 51:
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(product, 21));
                    break;

                default:
                    //We do nothing for default case
                    break;

            }
        }
    }

}
