package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.AgriculturalStatusData;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class BluetoothRequester extends Requester
{
    @Override
    public void writePowerSourceType(Product currentProduct)
    {}

    /**
     * Copies a status answer into the current product and, where one exists, into its device
     * cache. Later sections may overwrite fields set by earlier ones.
     */
    private void manageStatusAnswer(Bundle responseBundle)
    {
        Bundle infoBundle = responseBundle.getBundle("informations");
        if(infoBundle != null)
        {
            // The hour alarm is cleared before checking, so an answer whose alarm text lacks
            // "heure" resets a flag set by an earlier answer. With no "informations" bundle the
            // flag keeps its old value.
            product.generalData.setAlarmeHeure(false);

            String alarme = infoBundle.getString("alarme");
            if((alarme != null) && alarme.contains("heure"))
            {
                product.generalData.setAlarmeHeure(true);
            }
        }

        // Pool programming, pool sensor and pressure analyzer products skip the generic input
        // copy.
        if ((product.inputsData != null) && !product.isPoolProgrammingProduct() && !product.isPoolSensorProduct() && !product.isPressureAnalyzer())
        {
            ArrayList<Input> inputs = responseBundle.getParcelableArrayList("inputs");

            if (inputs != null)
            {
                // Stops at the shorter of the two lists, so extra received inputs are dropped and
                // local inputs past the received count keep their previous status.
                for (int i = 0; (i < inputs.size()) && (i < product.inputsData.mInputs.length); i++) {
                    Input inputOut = (Input) inputs.get(i);
                    Input inputIn = product.inputsData.mInputs[i];
                    inputOut.copyStatusTo(inputIn);
                    inputIn.setCurrentRawValue(inputOut.getCurrentRawValue());
                }
            }
        }

        if (product.isLightingProduct())
        {
            ArrayList<Bundle> outputBundlesArray = responseBundle.getParcelableArrayList("lightingStatus");
            Bundle infosLED = responseBundle.getBundle("statut");

            if (outputBundlesArray != null)
            {
                Utilitaires.setLightingStatus(product, outputBundlesArray);
                // Applied twice, first from the output list and then from the "statut" bundle. The
                // cache below receives both in the same order.
                Utilitaires.setLightingStatus(product, infosLED);
                if (DataManager.getInstance().getDeviceCache(product) != null)
                {
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), outputBundlesArray);
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(product), infosLED);
                }
            }
        }
        else if (product.isAgriculturalProduct())
        {
            AgriculturalStatusData agriculturalStatus = responseBundle.getParcelable("agriculturalStatus");
            Bundle infosAgri = responseBundle.getBundle("statut");

            if (agriculturalStatus != null)
            {
                agriculturalStatus.copyFieldsTo(product.agriculturalStatusData);
                if (DataManager.getInstance().getDeviceCache(product) != null)
                {
                    agriculturalStatus.copyFieldsTo(DataManager.getInstance().getDeviceCache(product).agriculturalStatusData);
                }

                Utilitaires.setAgriculturalStatus(product, infosAgri);
                if (DataManager.getInstance().getDeviceCache(product) != null)
                {
                    Utilitaires.setAgriculturalStatus(DataManager.getInstance().getDeviceCache(product), infosAgri);
                }
            }
        }
        else if (product.isWateringProduct())
        {
            Bundle infos = responseBundle.getBundle("statut");

            if (infos != null)
            {
                if ((product.mistingData != null) && product.mistingData.isMisting())
                {
                    Utilitaires.setMistingStatus(product, infos);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                    {
                        Utilitaires.setMistingStatus(DataManager.getInstance().getDeviceCache(product), infos);
                    }

                    // The outer check required misting, so this fires only when misting is off
                    // after the status above was applied.
                    if ((product.mistingData != null) && !product.mistingData.isMisting())
                    {
                        EventBus.getDefault().post(new ProductEvent(product, 5));
                    }
                }
                else
                {
                    Utilitaires.setStatusIrrigation(product, infos);
                    if (DataManager.getInstance().getDeviceCache(product) != null)
                    {
                        Utilitaires.setStatusIrrigation(DataManager.getInstance().getDeviceCache(product), infos);
                    }

                    // An irrigation status carrying "modebrumisation" switches the product into
                    // misting. Nothing here switches it back off.
                    if ((product.mistingData != null) && infos.getBoolean("modebrumisation", false))
                    {
                        product.mistingData.setMisting(true);
                    }

                    // Posts the same event as the misting branch whenever the product is in
                    // misting mode after this answer, including when it just entered it.
                    if ((product.mistingData != null) && product.mistingData.isMisting())
                    {
                        EventBus.getDefault().post(new ProductEvent(product, 5));
                    }
                }
            }
        }
        else if (product.isPoolProgrammingProduct())
        {
            Bundle infosPool = responseBundle.getBundle("statut");

            ArrayList<Bundle> poolOutputsArray = infosPool.getParcelableArrayList("poolOutputsStatus");
            if (poolOutputsArray != null)
            {
                for (Bundle poolOutputsBundle: poolOutputsArray)
                {
                    int sortie = poolOutputsBundle.getInt("outputIndex", -1);
                    // Missing or out-of-range output indexes are skipped.
                    if ((sortie >= 0) && (sortie < product.poolProgramming.mPrograms.length))
                    {
                        PoolProgramming.PoolProgram program = product.poolProgramming.mPrograms[sortie];
                        int status = poolOutputsBundle.getInt("outputState", -1);
                        int outputActive = poolOutputsBundle.getInt("outputActive", -1);
                        int pause = poolOutputsBundle.getInt("outputPause", -1);
                        int mode = poolOutputsBundle.getInt("outputMode", -1);

                        // State is set in a fixed order, each step able to overwrite the one
                        // before: outputState (only when outputMode is also present), then
                        // outputActive, then the durations, then the pause. A pause above 0
                        // therefore always ends as inactive, even with a manual run pending.
                        if ((status != -1) && (mode != -1))
                        {
                            switch (status)
                            {
                                case 0:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                    break;
                                case 1:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (outputActive != -1)
                        {
                            switch (outputActive)
                            {
                                case 0:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                                    break;
                                default:
                                    program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                    break;
                            }
                        }

                        int programDuration = poolOutputsBundle.getInt("programDuration", -1);
                        int manualDuration = poolOutputsBundle.getInt("manualDuration", -1);
                        int manualType = poolOutputsBundle.getInt("manualType", -1);

                        if ((programDuration != -1) && (manualDuration != -1) && (manualType != -1))
                        {
                            // A manual run takes precedence over the program when its duration is
                            // positive and manualType is not 0. Type 3 is boost; type 2 and any
                            // other non-zero type count as manual.
                            if ((manualDuration > 0) && (manualType != 0))
                            {
                                switch (manualType)
                                {
                                    case 2:
                                        program.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
                                        break;
                                    case 3:
                                        program.state = PoolProgramming.PoolProgram.PoolProgramState.boost;
                                        break;
                                    default:
                                        program.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
                                        break;
                                }
                                // Seconds rounded up to whole minutes
                                program.remainingDuration = (manualDuration / 60) + (manualDuration % 60 > 0 ? 1 : 0);
                            }
                            else if (programDuration > 0)
                            {
                                program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
                                // Same rounding as the manual case: 61 s gives 2 min, 120 s gives
                                // 2 min.
                                program.remainingDuration = (programDuration / 60) + (programDuration % 60 > 0 ? 1 : 0);
                            }
                            else
                            {
                                // With neither duration positive, only the remaining time is
                                // cleared; the state keeps whatever the earlier steps set.
                                program.remainingDuration = 0;
                            }
                        }

                        if (pause != -1)
                        {
                            program.pauseDays = pause;
                            if (pause > 0)
                            {
                                program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
                            }
                        }
                    }
                }
            }

            Bundle poolStatus = infosPool.getBundle("poolStatus");
            if (poolStatus != null)
            {
                // Maximum daily temperature, 127 is ignored
                int maxDailyTemperature = poolStatus.getInt("maxDailyTemperature", Integer.MAX_VALUE);
                // Integer.MAX_VALUE marks a missing key here. Unlike the -1 markers elsewhere, a
                // negative temperature still passes through.
                if ((maxDailyTemperature != Integer.MAX_VALUE) && (maxDailyTemperature != 127))
                {
                    product.poolProgramming.maxDailyTemperature = maxDailyTemperature;
                }

                if (product.poolProgramming.mPrograms.length > 0)
                {
                    // Frost protection is read only when the first program drives the pool pump. A
                    // missing key reads as false.
                    if (product.poolProgramming.mPrograms[0].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                    {
                        product.poolProgramming.mPrograms[0].frostFree = poolStatus.getBoolean("frostFree", false);
                    }
                }
            }
        }
        else
        {
            Bundle infos = responseBundle.getBundle("statut");

            int battery = infos.getInt("batteryVoltage", -1);
            String rssi = infos.getString("rssi");

            if (battery != -1)
            {
                product.generalData.setBatteryVoltage(battery);
            }

            if (rssi != null)
            {
                // rssi arrives as text. Integer.parseInt throws NumberFormatException on a
                // non-numeric value.
                product.generalData.setRssi(Integer.parseInt(rssi));
            }

            // Cellular fields are read only for cellular products. Each key left at -1 keeps the
            // stored value.
            if (product.isCellular())
            {
                int powerState = infos.getInt("powerState", -1);
                int mccmnc = infos.getInt("MCCMNC", -1);
                int csq = infos.getInt("CSQ", -1);
                int networkType = infos.getInt("networkType", -1);

                if (powerState != -1)
                {
                    product.generalData.setPowerState(GeneralData.PowerState.fromIntValue(powerState));
                }
                if (mccmnc != -1)
                {
                    product.communicationData.setMCCMNC(mccmnc);
                }
                if (csq != -1)
                {
                    product.communicationData.setCellularSignalQuality(csq);
                }
                if (networkType != -1)
                {
                    product.communicationData.setNetworkType(CommunicationData.NetworkType.fromIntValue(networkType));
                }
            }
        }

        // Runs after the type-specific branch for every product type, including lighting and pool
        // ones.
        if (product.hasSecondaryPowerSource())
        {
            Bundle infos = responseBundle.getBundle("statut");

            int secondaryBattery = infos.getInt("secondaryBatteryVoltage", -1);
            int secondaryPowerState = infos.getInt("secondaryPowerState", -1);

            if (secondaryBattery != -1)
            {
                product.generalData.setSecondaryBatteryVoltage(secondaryBattery);
            }
            if (secondaryPowerState != -1)
            {
                product.generalData.setSecondaryPowerState(GeneralData.PowerState.fromIntValue(secondaryPowerState));
            }
        }
    }

    /**
     * Stores the reported software version, if any, then sends the command.
     */
    private void handleProtocolChange(Bundle responseBundle)
    {
        Bundle infoBundle = responseBundle.getBundle("informations");
        if(infoBundle != null)
        {
            String software = infoBundle.getString("software");

            if (software != null)
            {
                product.manufacturerData.setVSoft(software);
            }
        }

        sendCommand();
    }

    private void handleBluetoothKeyChange(Bundle responseBundle)
    {
        Bundle infoBundle = responseBundle.getBundle("informations");
        if(infoBundle != null)
        {
            // With a key, sending pauses here, and the next command goes out only from
            // bluetoothKeyHasBeenHandled. With no key, or no "informations" bundle, sending
            // continues at once.
            int bluetoothKey = infoBundle.getInt("bluetoothkey", -1);
            if (bluetoothKey != -1)
            {
                Bundle data = new Bundle();
                data.putInt("key", infoBundle.getInt("bluetoothkey", -1));
                EventBus.getDefault().post(new ProductEvent(product, 15, data));
            }
            else
            {
                sendCommand();
            }
        }
        else
        {
            sendCommand();
        }
    }

    /**
     * Resumes the command sequence paused in handleBluetoothKeyChange.
     */
    @Override
    public void bluetoothKeyHasBeenHandled()
    {
        sendCommand();
    }

    /**
     * The answer's content is not read; a busy answer only triggers sendCommand.
     */
    private void handleLoraBusy(Bundle responseBundle)
    {
        sendCommand();
    }

    @Override
    public void writeLoRaWANConfiguration(Product currentProduct)
    {}

    @Override
    public void cellularMaintenance(int maintenance)
    {

    }

    @Override
    public void changeMode(Boolean analysisModeActive)
    {

    }

}
