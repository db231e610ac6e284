package fr.welmevio.connectedpool.data_model.products;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;

/**
 * Holds one device's communication, general, manufacturer and relay inventory data. Most per-model
 * behaviour below is chosen by manufacturerData.getType().
 */
public class Product implements CommunicationProtocol {
    public CommunicationData communicationData;
    public GeneralData generalData;
    public ManufacturerData manufacturerData;
    public RelayInventory relayInventory;

    public enum LoraStatus {
        never,
        good,
        average,
        bad;

        /**
         * All four constants are covered, so the null default is never returned.
         */
        public Drawable getImage() {
            Drawable result = null;
            switch (this) {
                case never: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none);
                    break;
                }
                case good: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good);
                    break;
                }
                case average: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average);
                    break;
                }
                case bad: {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad);
                    break;
                }
            }
            return result;
        }
    }

    // battery management
    public boolean isBatteryAlert() {
        // A threshold of -1 means the power source has no alert level, so the product never
        // alerts. Any fractional part of the voltage is dropped by intValue() before the
        // comparison.
        return ((generalData.getPowerSourceType().getBatteryVoltageAlertThreshold() != -1) &&
                (generalData.getBatteryVoltage().intValue() < generalData.getPowerSourceType().getBatteryVoltageAlertThreshold()));
    }
    public boolean isSecondaryBatteryAlert() {
        // Unlike the primary check, the secondary voltage is compared as returned, without
        // intValue().
        return ((generalData.getSecondaryPowerSourceType().getBatteryVoltageAlertThreshold() != -1) &&
                (generalData.getSecondaryBatteryVoltage() < generalData.getSecondaryPowerSourceType().getBatteryVoltageAlertThreshold()));
    }
    /**
     * An undefined secondary power source type means the product has no secondary source.
     */
    public boolean hasSecondaryPowerSource() {
        return (generalData.getSecondaryPowerSourceType() != GeneralData.PowerSourceType.undefined);
    }
    /**
     * Types 58 and 59 are the same ones that get a NiMH secondary source and turbine mode below.
     * These three lists must change together.
     */
    public boolean isSecondaryPowerSourceConfigurable() {
        boolean result = (manufacturerData.getType() == 58 || manufacturerData.getType() == 59);
        return result;
    }


    // specific
    public boolean typeIsNewDFU() {
        // A type absent from this list counts as new DFU only through isLoRaChild() or
        // isNXProduct(). A new type has to be added here as well as to the power and photo
        // switches, which are kept separately.
        boolean result =    (manufacturerData.getType() == 116) ||
                            (manufacturerData.getType() == 124) ||
                            (manufacturerData.getType() == 214) ||
                            (manufacturerData.getType() == 222) ||
                            (manufacturerData.getType() == 38) ||
                            (manufacturerData.getType() == 46) ||
                            (manufacturerData.getType() == 178) ||
                            (manufacturerData.getType() == 26) ||
                            (manufacturerData.getType() == 148) ||
                            (manufacturerData.getType() == 151) ||
                            (manufacturerData.getType() == 21) ||
                            (manufacturerData.getType() == 25) ||
                            (manufacturerData.getType() == 29) ||
                            (manufacturerData.getType() == 30) ||
                            (manufacturerData.getType() == 102) ||
                            (manufacturerData.getType() == 110) ||
                            (manufacturerData.getType() == 71) ||
                            (manufacturerData.getType() == 79) ||
                            (manufacturerData.getType() == 48) ||
                            (manufacturerData.getType() == 73) ||
                            (manufacturerData.getType() == 23) ||
                            (manufacturerData.getType() == 33) ||
                            (manufacturerData.getType() == 47) ||
                            (manufacturerData.getType() == 55) ||
                            (manufacturerData.getType() == 42) ||
                            (manufacturerData.getType() == 58) ||
                            (manufacturerData.getType() == 59) ||
                            (manufacturerData.getType() == 74) ||
                            (manufacturerData.getType() == 75) ||
                            (manufacturerData.getType() == 87) ||
                            (manufacturerData.getType() == 89) ||
                            (manufacturerData.getType() == 100) ||
                            (manufacturerData.getType() == 104) ||
                            (manufacturerData.getType() == 101) ||
                            (manufacturerData.getType() == 103) ||
                            (manufacturerData.getType() == 105) ||
                            isLoRaChild() ||
                            (isNXProduct());
        return result;
    }
    public GeneralData.PowerSourceType defaultPowerSourceType() {
        GeneralData.PowerSourceType result;
        switch (manufacturerData.getType()) {
            case 1:
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 25:
            case 33:
            case 34:
            case 38:
            case 42:
            case 46:
            case 47:
            case 66:
            case 67:
            case 71:
            case 74:
            case 75:
            case 79:
            case 87:
            case 89:
            case 100:
            case 104:
            case 162:
                result = GeneralData.PowerSourceType.alternativeCurrent24V;
                break;
            case 8:
            case 36:
                result = GeneralData.PowerSourceType.lead4V2;
                break;
            case 12:
            case 35:
            case 40:
            case 41:
            case 84:
                result = GeneralData.PowerSourceType.lithiumSaft3V65;
                break;
            case 14:
            case 15:
                result = GeneralData.PowerSourceType.lithium7V2;
                break;
            case 21:
            case 23:
            case 48:
            case 73:
            case 101:
            case 103:
            case 105:
            case 253:
                result = GeneralData.PowerSourceType.alternativeCurrent220V;
                break;
            case 26:
            case 29:
            case 30:
            case 58:
            case 59:
            case 76:
            case 77:
            case 82:
            case 98:
            case 99:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
            case 242:
            case 250:
            case 4095:
                result = GeneralData.PowerSourceType.nineVolts;
                break;
            case 55:
            case 148:
            case 178:
                result = GeneralData.PowerSourceType.tripleA;
                break;
            case 254:
                result = GeneralData.PowerSourceType.lithium3V6;
                break;
            // Unlisted types fall back to lithium3V6 for NX products and undefined otherwise.
            default: {
                if (isNXProduct()) {
                    result = GeneralData.PowerSourceType.lithium3V6;
                }
                else {
                    result = GeneralData.PowerSourceType.undefined;
                }
                break;
            }
        }
        return result;
    }
    /**
     * Every type except 58 and 59 gets undefined, so hasSecondaryPowerSource() is false for them.
     */
    public GeneralData.PowerSourceType defaultSecondaryPowerSourceType() {
        GeneralData.PowerSourceType result;
        switch (manufacturerData.getType()) {
            case 58:
            case 59:
                result = GeneralData.PowerSourceType.NiMH;
                break;
            default: {
                result = GeneralData.PowerSourceType.undefined;
                break;
            }
        }
        return result;
    }
    public GeneralData.PowerMode defaultSecondaryPowerSourceMode() {
        GeneralData.PowerMode result;
        switch (manufacturerData.getType()) {
            case 58:
            case 59:
                result = GeneralData.PowerMode.turbine;
                break;
            default: {
                result = GeneralData.PowerMode.undefined;
                break;
            }
        }
        return result;
    }
    /**
     * Phase detection currently follows isLRPoolExtender() alone.
     */
    public boolean typeHasPhaseDetect() {
        boolean result = isLRPoolExtender();
        return result;
    }
    // relay inventory
    public void handleInventoryUpdate() {
        // A null inventory skips both the settings push and the pruning below.
        if (relayInventory == null) {
            return;
        }
        for (String associatedDevice : relayInventory.associatedDevices) {
            // Every serial in associatedDevices must already be registered with DataManager,
            // because the result is used directly.
            Product associatedProduct = DataManager.getInstance().getDevice(associatedDevice);
            // transmitting IDWeb
            associatedProduct.manufacturerData.setIDWeb(manufacturerData.getIDWeb());
            // The BLE address is rebuilt from the child's serial number, and only for Bluetooth
            // children.
            if (associatedProduct.isBluetooth()) {
                associatedProduct.manufacturerData.setBleAddress(associatedProduct.manufacturerData.getBleAddressFromSN());
            }
            // transmitting general data
            associatedProduct.generalData.setWebSrv(generalData.getWebSrv());
            associatedProduct.generalData.setWebGID(generalData.getWebGID());
            associatedProduct.generalData.setWebURL(generalData.getWebURL());
            associatedProduct.generalData.setWebSite(generalData.getWebSite());
            associatedProduct.generalData.setSsidInstall(generalData.getSsidInstall());
            // The parent serial set here is what the pruning pass below and getLoraStatus compare
            // against.
            associatedProduct.generalData.setParentSN(manufacturerData.getSN());
            associatedProduct.generalData.setParentMajorVSoft(manufacturerData.getMajorVSoft());
            // transmitting communication data
            associatedProduct.communicationData.setIPAddress(communicationData.getIPAddress());
            associatedProduct.communicationData.setByNet(communicationData.isByNet());
            associatedProduct.communicationData.setByWebSrv(communicationData.isByWebSrv());
        }
        // Only types 1 and 9 prune stale children. For every other type the loop above only pushes
        // settings down.
        if ((manufacturerData.getType() == 1) || (manufacturerData.getType() == 9)) {
            // The loop runs over a shallow copy of the device list, so it stays valid if
            // dropProduct or dropCurrent remove entries from the list they own. The Product
            // objects themselves are shared, not copied.
            ArrayList<Product> products = (ArrayList<Product>)DataManager.getInstance().getDevicesList().clone();
            for (Product lora : products) {
                // A radio product is pruned only when it names this relay as parent and its serial
                // is no longer in the inventory. A radio product with a null parent serial would
                // stop the loop here.
                if (lora.isRadioProduct() && lora.generalData.getParentSN().equals(manufacturerData.getSN()) && !relayInventory.containsSN(lora.manufacturerData.getSN())) {
                    // IJC-compatible relays remove the child through the web service, and only
                    // with a non-empty user token. Without a token the child stays. Other relays
                    // drop it locally from both the product and current collections.
                    if (isIJCCompatible()) {
                        if (!App.getInstance().getUserToken().isEmpty()) {
                            Networking.removeProduct(lora, true, null);
                        }
                    }
                    else {
                        DataManager.getInstance().dropProduct(lora);
                        DataManager.getInstance().dropCurrent(lora);
                    }
                }
            }
        }
    }

    /**
     * Delay is the dialog interval in minutes. A LoRa child reports never until a last radio
     * communication date is set. Under a cellular parent it is good below 1440 minutes (one day)
     * and bad otherwise. Any other child is good below 5, average from 5 to 9, and bad from 10.
     * LoRaWAN products skip the last-communication check.
     */
    public Product.LoraStatus getLoraStatus() {
        Product.LoraStatus result = Product.LoraStatus.never;
        // The parent type is decoded from the parent serial number and only matters for LoRa
        // children.
        int parentType = WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN());
        long delay;
        delay = communicationData.getDialogTimeIntervalInMin();
        // isLoRaChild is tested before isLoRaWANProduct, so a product that is both gets the child
        // rules.
        if (this.isLoRaChild()) {
            if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
                if (isCellular(parentType)) {
                    if (delay < 1440) {
                        result = Product.LoraStatus.good;
                    }
                    else {
                        result = Product.LoraStatus.bad;
                    }
                }
                else {
                    if (delay < 5) {
                        result = Product.LoraStatus.good;
                    }
                    else if (delay < 10) {
                        result = Product.LoraStatus.average;
                    }
                    else {
                        result = Product.LoraStatus.bad;
                    }
                }
            }
        }
        else if (this.isLoRaWANProduct()) {
            if (delay < 1440) {
                result = Product.LoraStatus.good;
            }
            else {
                result = Product.LoraStatus.bad;
            }
        }
        else {
            if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
                if (delay < 5) {
                    result = Product.LoraStatus.good;
                }
                else if (delay < 10) {
                    result = Product.LoraStatus.average;
                }
                else {
                    result = Product.LoraStatus.bad;
                }
            }
        }

        return result;
    }

    /**
     * The small flag picks the thumbnail over the full photo. Types 87, 89 and 101 and NX products
     * return the same pictogram either way. An unlisted non-NX type yields null, which callers
     * must handle.
     */
    public Drawable getPhoto(boolean small) {
        Drawable result;
        switch (manufacturerData.getType()) {
            case 1:
            case 9:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);
                break;
            case 5:
            case 13:
            case 16:
            case 17:
            case 19:
            case 20:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);
                break;
            case 8:
            case 14:
            case 15:
            case 36:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);
                break;
            case 18:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_is_small : R.drawable.wf_is_photo);
                break;
            case 26:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);
                break;
            case 34:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_is_small : R.drawable.bl_is_photo);
                break;
            case 38:
            case 46:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_is_small : R.drawable.lr_is_photo);
                break;
            case 66:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);
                break;
            case 67:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);
                break;
            case 71:
            case 74:
            case 75:
            case 79:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);
                break;
            case 76:
            case 77:
            case 99:
            case 116:
            case 124:
            case 4095:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);
                break;
            case 82:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);
                break;
            case 87:
            case 89: {
                result = ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpcvs);
                break;
            }
            case 98:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);
                break;
            case 101: {
                result = ContextCompat.getDrawable(App.getInstance(), R.drawable.picto_lrpc);
                break;
            }
            case 102:
            case 110:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);
                break;
            case 117:
            case 126:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);
                break;
            case 162:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.smart_is_small : R.drawable.smart_is_photo);
                break;
            case 178: {
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.joro_small : R.drawable.joro_photo);
                break;
            }
            case 214:
            case 222:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);
                break;
            case 226:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);
                break;
            case 230:
            case 238:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);
                break;
            case 242:
            case 250:
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);
                break;
            case 254: {
                result = ContextCompat.getDrawable(App.getInstance(), small ? R.drawable.taggy_small : R.drawable.taggy_photo);
                break;
            }
            default: {
                // This branch passes the type explicitly to the isNXProduct overload, while
                // defaultPowerSourceType calls the no-argument form.
                if (isNXProduct(manufacturerData.getType())) {
                    result = ContextCompat.getDrawable(App.getInstance(), R.drawable.netx_black);
                }
                else {
                    result = null;
                }

                break;
            }
        }
        return result;
    }

    /**
     * A new list is built on every call, and it is empty for any type not listed. Entries appear
     * in the order added here.
     */
    public ArrayList<Input.SensorType> getSupportedSensorTypes() {
        ArrayList<Input.SensorType> result = new ArrayList<>();
        if (manufacturerData.getType() == 116          ||
                manufacturerData.getType() == 124          ||
                manufacturerData.getType() == 28) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
            result.add(Input.SensorType.moistureSensor_passive);
            // The analog thermometer is offered only when the product reports exactly 4 inputs.
            if (manufacturerData.getNbIn() == 4) {
                result.add(Input.SensorType.thermometer_analog);
            }
            result.add(Input.SensorType.anemometer_pulse);
            result.add(Input.SensorType.pluviometer);
            result.add(Input.SensorType.airHumidity);

        }
        else if (manufacturerData.getType() == 178) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
        }
        else if (manufacturerData.getType() == 117 || manufacturerData.getType() == 126) {
            result.add(Input.SensorType.flowmeter);
        }
        else if (manufacturerData.getType() == 102    ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 214    ||
                manufacturerData.getType() == 222) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
            result.add(Input.SensorType.pressureSwitchNO);
        }
        else if (manufacturerData.getType() == 162    ||
                manufacturerData.getType() == 38 ||
                manufacturerData.getType() == 46    ||
                manufacturerData.getType() == 26) {
            result.add(Input.SensorType.flowmeter);
            result.add(Input.SensorType.rainSensor);
        }
        else if (manufacturerData.getType() == 29 || manufacturerData.getType() == 30) {
            result.add(Input.SensorType.pressureSensor);
        }
        else if (manufacturerData.getType() == 76 || manufacturerData.getType() == 77) {
            result.add(Input.SensorType.modbusRTU1);
            result.add(Input.SensorType.modbusRTU2);
            result.add(Input.SensorType.modbusRTU3);
            result.add(Input.SensorType.modbusRTU4);
        }
        else if (manufacturerData.getType() == 99 || manufacturerData.getType() == 4095) {
            result.add(Input.SensorType.genericTor_NC);
            result.add(Input.SensorType.genericTor_NO);
        }
        else if (manufacturerData.getType() == 103 || manufacturerData.getType() == 105) {
            result.add(Input.SensorType.powerConsumption);
        }
        return result;
    }

    /**
     * A null result means no forced interval applies. LoRaWAN products force 30 for every sensor
     * type, ahead of the flowmeter rule. Otherwise a flowmeter on a product with at least one
     * output is forced to 1.
     */
    public Integer getForcedInputMeasureInterval(Input.SensorType sensorType) {
        Integer result = null;
        if (isLoRaWANProduct()) {
            result = 30;
        }
        else if (manufacturerData.getNbOut() > 0 && (sensorType == Input.SensorType.flowmeter)) {
            result = 1;
        }
        return result;
    }
}
