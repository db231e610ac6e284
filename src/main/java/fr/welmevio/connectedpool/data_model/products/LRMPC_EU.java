/*
 * Models a product whose extra state is a PoolProgramming object, kept alongside the shared
 * Product data. Each constructor lets the base class build its data first. DansConstructeur then
 * creates the PoolProgramming and sets the type, output count, firmware string and power source.
 * The copy, JSON and IJC encode/decode methods each run the base step first and then forward to
 * poolProgramming, so both layers write into or read from the same JSONObject or target product.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONObject;

public class LRMPC_EU extends Product {

    public LRMPC_EU(){ super(); DansConstructeur(); }
    public LRMPC_EU(boolean isDemo){ super(isDemo); DansConstructeur(); }

    /**
     * Fills fixed demo identity values: the output count is set again to 3, the input count to 0,
     * and the battery voltage is derived from level 3.
     */
    public void initDataForDemo(String packageName) {
        this.manufacturerData.setSN("970300ABCDEF0000");
        this.manufacturerData.setWifiAddress("58B961ABCDEF");
        this.manufacturerData.setIHard("0");
        this.manufacturerData.setNbOut(3);
        this.manufacturerData.setNbIn(0);
        this.manufacturerData.setVSoft("6.00");

        this.communicationData.setAddress("58B961ABCDEF");
        this.generalData.setSsidInstall("Wifi");
        this.generalData.setName(this.getDefaultName());
        this.generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        this.generalData.setRssi(3);
    }

    /**
     * Runs after the base constructor, so manufacturerData and generalData must already exist when
     * these setters are called.
     */
    public void DansConstructeur() {
        this.poolProgramming = new PoolProgramming();

        this.manufacturerData.setType(CtesWFBL.MTYPE_LRMPC_EU);
        this.manufacturerData.setNbOut(3);
        this.manufacturerData.setVSoft("6.0.0");
        this.generalData.setPowerSourceType(defaultPowerSourceType());
    }

    /**
     * The target product must already hold a poolProgramming; the method returns true whatever the
     * base copy reports.
     */
    public boolean copyFieldsTo(Product product) {
        super.copyFieldsTo(product);
        this.poolProgramming.copyFieldsTo(product.poolProgramming);
        return true;
    }

    public void jsonEncode(JSONObject result) {
        super.jsonEncode(result);
        this.poolProgramming.jsonEncode(result);
    }
    public void jsonIJCEncode(JSONObject result) {
        super.jsonIJCEncode(result);
        // The current output count, 3 after construction, is passed to the programming encoder.
        this.poolProgramming.jsonIJCEncode(result, this.manufacturerData.getNbOut());
    }
    public void jsonDecode(JSONObject source){
        super.jsonDecode(source);
        this.poolProgramming.jsonDecode(source);
    }
    public void jsonIJCDecode(JSONObject source){
        super.jsonIJCDecode(source);
        this.poolProgramming.jsonIJCDecode(source);
    }
    public void copyStatusTo(Product product) {
        super.copyStatusTo(product);
        this.poolProgramming.copyStatusTo(product.poolProgramming);
    }


}
