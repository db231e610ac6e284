/*
 * Describes a six-output irrigation product with no sensor inputs. Each constructor calls the
 * Product setup and then DansConstructeur, which makes a status with six entries and an empty
 * program container. initDataForDemo loads two example programs and a running status. The copy and
 * JSON methods do the Product step before the program data. Status is passed on by copyFieldsTo
 * and copyStatusTo, and JSON leaves it out.
 */
package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationStatusData;

import org.json.JSONObject;

public class WFIP_US extends Product
{
    //
    // CONSTRUCTEURS
    //
    public WFIP_US()
    {
        super();
        DansConstructeur();
    }

    public WFIP_US(boolean isDemo)
    {
        super(isDemo);
        // Runs after super so the fresh status, programs and type win over the base constructor's
        // values.
        DansConstructeur();
    }

    // Init pour contructeur
    public void DansConstructeur()
    {
        // Sized for six, in step with setNbOut(6) below.
        irrigationStatusData = new IrrigationStatusData(6);
        irrigationData = new IrrigationData();

        manufacturerData.setType(CtesWFBL.MTYPE_WFIP_US);
        manufacturerData.setNbOut(6);

        generalData.setPowerSourceType(defaultPowerSourceType());
    }

    @Override
    public void initDataForDemo(String packageName)
    {
        manufacturerData.setSN("FA06ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(6);
        // No software version is set during construction, so it is set here.
        manufacturerData.setVSoft("1.17");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Programmes
        irrigationData.mPrograms[0].setCycle(2);
        irrigationData.mPrograms[0].setWaterBudget(80);
        irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12 * 60);
        irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19 * 60);
        // 2*60*60 is 7200 for stations 0 and 1 with last argument 0, and 5*60*60 is 18000 for
        // station 2 with 1.
        irrigationData.setEUProgramForStationAtIndex(0, 2 * 60 * 60, 0);
        irrigationData.setEUProgramForStationAtIndex(1, 2 * 60 * 60, 0);
        irrigationData.mPrograms[1].setCycle(4);
        irrigationData.mPrograms[1].setWaterBudget(110);
        irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15 * 60);
        irrigationData.setEUProgramForStationAtIndex(2, 5 * 60 * 60, 1);

        // IrrigationStatus
        irrigationStatusData.setEncoursPgm(0);
        irrigationStatusData.setDureeRestante(12);
        irrigationStatusData.setSensorAlert(true);
    }

    //
    // JSON
    //
    @Override
    public boolean copyFieldsTo(Product dstProd)
    {
        // After the base copy, fills dstProd's existing program and status containers; always
        // returns true.
        super.copyFieldsTo(dstProd);

        irrigationData.copyFieldsTo(dstProd.irrigationData);
        irrigationStatusData.copyFieldsTo(dstProd.irrigationStatusData);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject json)
    {
        super.jsonEncode(json);

        // The encoding adds programs but no status.
        irrigationData.jsonEncode(json);
    }

    @Override
    public void jsonIJCEncode(JSONObject json)
    {
        super.jsonIJCEncode(json);

        irrigationData.jsonIJCEncode(json);
    }

    @Override
    public void jsonDecode(JSONObject json)
    {
        super.jsonDecode(json);
        irrigationData.jsonDecode(json);
    }

    @Override
    public void jsonIJCDecode(JSONObject json)
    {
        super.jsonIJCDecode(json);
        irrigationData.jsonIJCDecode(json);
    }
    @Override
    public void copyStatusTo(Product dstProd)
    {
        // The Product status is copied first, then all irrigation status fields.
        super.copyStatusTo(dstProd);
        irrigationStatusData.copyFieldsTo(dstProd.irrigationStatusData);
    }
}
