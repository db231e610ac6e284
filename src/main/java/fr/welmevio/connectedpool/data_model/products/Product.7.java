package fr.welmevio.connectedpool.data_model.products;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregates the per-product data blocks (programming, manufacturer, general, IPX, inputs,
 * agricultural). setDefaultConfiguration() reads manufacturerData to decide which of these blocks
 * it rewrites.
 */
public class Product implements CommunicationProtocol
{
    public PoolProgramming poolProgramming;

    public ManufacturerData manufacturerData;

    public GeneralData generalData;

    public IpxData ipxData;

    public InputsData inputsData;

    public AgriculturalData agriculturalData;

    /**
     * Rebuilds the default configuration for the product type that manufacturerData reports.
     * Unknown types hit the default branch and change nothing. Each branch resets only the blocks
     * it names, and everything else keeps its current values, so calling this again is not a full
     * reset.
     */
    public void setDefaultConfiguration()
    {
        switch (manufacturerData.getType()) {
            case 21:
            case 23:
            case 101:
                poolProgramming.resetAll();
                inputsData.resetAll();
                // The defaults go to program 0 only. The other programs keep what resetAll() gave
                // them.
                PoolProgramming.PoolProgram mPoolPrograms = poolProgramming.mPrograms[0];
                ArrayList<JSONObject> presets = DataManager.getInstance().getTemperatureSchedulePresets();

                // Temperature schedule preset
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    // Only the first preset whose id matches is used. If none matches,
                    // temperatureSchedules[0] keeps the value left by resetAll().
                    for (JSONObject temperatureSchedulePreset : presets) {
                        if (temperatureSchedulePreset.opt("id").equals("5acdb2a9d52645645f3e470e"))
                        {
                            temperatureSchedule.jsonIJCDecode(temperatureSchedulePreset);
                            // The schedule is decoded into a fresh object and then copied, so
                            // program 0 keeps its own schedule instance.
                            temperatureSchedule.copyFieldsTo(mPoolPrograms.temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                // Speed sequence
                mPoolPrograms.speedSequence = 0x1110;

                break;
            // Unlike the branch above, this one leaves inputsData untouched and sets no speed
            // sequence.
            case 33:
                poolProgramming.resetAll();
                mPoolPrograms = poolProgramming.mPrograms[0];
                mPoolPrograms.programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
                presets = DataManager.getInstance().getTemperatureSchedulePresets();

                // Temperature schedule preset
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject temperatureSchedulePreset : presets) {
                        if (temperatureSchedulePreset.opt("id").equals("5acdb2a9d52645645f3e470e"))
                        {
                            temperatureSchedule.jsonIJCDecode(temperatureSchedulePreset);
                            temperatureSchedule.copyFieldsTo(mPoolPrograms.temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            case 42:
            case 48:
            case 73:
                poolProgramming.resetAll();
                mPoolPrograms = poolProgramming.mPrograms[0];

                mPoolPrograms.programType = PoolProgramming.PoolProgram.PoolProgramType.poolPump;
                mPoolPrograms.rule = PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed;
                PoolProgramming.PoolProgram.PoolWindow window = new PoolProgramming.PoolProgram.PoolWindow();
                window.start = 60;
                window.end = 0;
                window.setSpeed(1);
                // 23 * 60 * 60 = 82800. This is the same figure as 23 hours counted in seconds.
                window.on = 23 * 60 * 60;
                window.off = 0;
                // Sets the low seven bits of the day mask.
                window.setDays(0b01111111);
                mPoolPrograms.mVariableSpeedWindows.add(window);
                mPoolPrograms.defaultProgramSpeed = 0x01;
                // Every fallback speed is 1, the same speed as the window above.
                mPoolPrograms.onSpeed = 0x01;
                mPoolPrograms.microFilteringSpeed = 0x01;
                mPoolPrograms.frostFreeSpeed = 0x01;

                mPoolPrograms.speedSequence = 0x7310;
                presets = DataManager.getInstance().getTemperatureSchedulePresets();

                // Temperature schedule preset
                if (presets.size() > 0) {
                    PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = new PoolProgramming.PoolProgram.TemperatureSchedule();
                    for (JSONObject temperatureSchedulePreset : presets) {
                        if (temperatureSchedulePreset.opt("id").equals("5acdb2a9d52645645f3e470e"))
                        {
                            temperatureSchedule.jsonIJCDecode(temperatureSchedulePreset);
                            temperatureSchedule.copyFieldsTo(mPoolPrograms.temperatureSchedules[0]);
                            break;
                        }
                    }
                }
                break;
            case 55:
            case 148:
                inputsData.resetAll();
                // LoRaWAN products sample every 120 instead of 30, for all three inputs below.
                int measurementsInterval = this.isLoRaWANProduct() ? 120 : 30;

                inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                // Function and reverse function must stay inverses. A raw 2534 reads as 25.34, and
                // 25.34 is written back as 2534.
                inputsData.mInputs[0].setFunction("x/100.0");
                inputsData.mInputs[0].setReverseFunction("x*100.0");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                inputsData.mInputs[0].setInterval(measurementsInterval);

                //pH
                inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
                inputsData.mInputs[1].setFunction("x/100.0");
                inputsData.mInputs[1].setReverseFunction("x*100.0");
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
                inputsData.mInputs[1].setInterval(measurementsInterval);

                //redox
                inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
                inputsData.mInputs[2].setFunction("x");
                inputsData.mInputs[2].setReverseFunction("x");
                inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
                inputsData.mInputs[2].setInterval(measurementsInterval);
                break;
            case 58:
            case 59:
                agriculturalData.resetAll();
                inputsData.resetAll();

                generalData.setSecondaryPowerSourceType(GeneralData.PowerSourceType.NiMH);
                generalData.setSecondaryPowerSourceMode(GeneralData.PowerMode.turbine);
                generalData.setLogLevel(GeneralData.LogLevel.Debug);

                BLAGMistingStartEnd defaultMistingProgram = agriculturalData.mPrograms[0].mStartEnds[0];
                // Sizes the misting program from the first pool in the DataManager list, not from
                // this product.
                ConnectedPool connectedPool = (ConnectedPool) DataManager.getInstance().getConnectedPoolsList().get(0);
                ConnectedPool.PoolCharacteristics poolCharacteristics = connectedPool.getPoolCharacteristics();

                int defaultMistingDuration = 120;
                if(poolCharacteristics.isValid()){
                    if(poolCharacteristics.getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) {
                        // Area in the pool's units times 2.5 (10 * 5 / 20). A circular pool with
                        // diameter 4 gives 2 * 2 * PI * 2.5 = 31.4, truncated to 31. The int cast
                        // drops the fraction.
                        defaultMistingDuration = (int) ((poolCharacteristics.getDiameter() / 2.0) * (poolCharacteristics.getDiameter() / 2.0) * Math.PI * 10.0 * 5.0 / 20.0);
                    }
                    else {
                        // Rectangular pools use length * width * 2.5. For example, 6 x 3 gives 45.
                        defaultMistingDuration = (int) (poolCharacteristics.getLength() * poolCharacteristics.getWidth() * 10.0 * 5.0 / 20.0);
                    }
                }

                // Caps the duration at 180, which any area above 72 reaches. Pools whose
                // characteristics are not valid keep the 120 fallback.
                if(defaultMistingDuration > 180)
                    defaultMistingDuration = 180;

                defaultMistingProgram.setFromTime(0);
                defaultMistingProgram.setUptoTime(defaultMistingDuration);
                // Misting time is always 60 times the upto value, so the 180 cap gives 10800.
                defaultMistingProgram.setMistingTime(defaultMistingDuration * 60);
                defaultMistingProgram.setIntervalTime(0);


                ArrayList<JSONObject> sensorPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeIds(23);

                // Sensor preset for probe id 23
                try {
                    inputsData.mInputs[0].setType(Input.SensorType.fromIntValue(sensorPresets.get(0).getInt("type")));
                    inputsData.mInputs[0].setUnitType(Input.SensorUnit.fromIntValue(sensorPresets.get(0).getInt("unit")));
                    inputsData.mInputs[0].setInterval(sensorPresets.get(0).getInt("interval"));
                    inputsData.mInputs[0].setFunction(sensorPresets.get(0).getString("expression"));
                    inputsData.mInputs[0].setReverseFunction(sensorPresets.get(0).getString("expressionInverse"));
                }
                catch (JSONException e) {}
                // These output settings are applied whether or not the preset above loaded.
                InputOutputSettings outputsSettings = inputsData.mInputs[0].getInputOutputsSettings(0);
                outputsSettings.setOutputLeakAlertVolumeRawValue(1000);
                outputsSettings.setOutputSettlingTimeOff(2);
                outputsSettings.alert = true;
                // The modified settings are written back explicitly. Input 1 below instead edits
                // the object returned by getInputOutputsSettings(0) in place.
                inputsData.mInputs[0].setInputOutputSettings(0, outputsSettings);

                // Default Tor sensor
                inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[1].setFunction("x");
                inputsData.mInputs[1].setReverseFunction("x");
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[1].setInterval(1);
                inputsData.mInputs[1].setLowThreshold(0.0);
                inputsData.mInputs[1].setHighThreshold(1.0);
                // With thresholds 0 and 1, a raw 1 triggers the stop action and a raw 0 does
                // nothing. The alert flag stays off.
                inputsData.mInputs[1].getInputOutputsSettings(0).outputLowRawValueAction = InputOutputSettings.AlertActionType.none;
                inputsData.mInputs[1].getInputOutputsSettings(0).outputHighRawValueAction = InputOutputSettings.AlertActionType.stop;
                inputsData.mInputs[1].getInputOutputsSettings(0).outputLowRawValue = 0;
                inputsData.mInputs[1].getInputOutputsSettings(0).outputHighRawValue = 1;
                inputsData.mInputs[1].getInputOutputsSettings(0).alert = false;
                break;
            case 100:
            case 104:
                agriculturalData.resetAll();
                inputsData.resetAll();

                defaultMistingProgram = agriculturalData.mPrograms[0].mStartEnds[0];
                connectedPool = (ConnectedPool) DataManager.getInstance().getConnectedPoolsList().get(0);
                poolCharacteristics = connectedPool.getPoolCharacteristics();

                defaultMistingDuration = 120;
                if(poolCharacteristics.isValid()){
                    if(poolCharacteristics.getShape() == ConnectedPool.PoolCharacteristics.Shape.Circular) {
                        defaultMistingDuration = (int) ((poolCharacteristics.getDiameter() / 2.0) * (poolCharacteristics.getDiameter() / 2.0) * Math.PI * 10.0 * 5.0 / 20.0);
                    }
                    else {
                        defaultMistingDuration = (int) (poolCharacteristics.getLength() * poolCharacteristics.getWidth() * 10.0 * 5.0 / 20.0);
                    }
                }

                if(defaultMistingDuration > 180)
                    defaultMistingDuration = 180;

                defaultMistingProgram.setFromTime(0);
                defaultMistingProgram.setUptoTime(defaultMistingDuration);
                defaultMistingProgram.setMistingTime(defaultMistingDuration * 60);
                defaultMistingProgram.setIntervalTime(0);


                // Default Tor sensor
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(1);
                inputsData.mInputs[0].setLowThreshold(0.0);
                inputsData.mInputs[0].setHighThreshold(1.0);
                inputsData.mInputs[0].getInputOutputsSettings(0).outputLowRawValueAction = InputOutputSettings.AlertActionType.none;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputHighRawValueAction = InputOutputSettings.AlertActionType.stop;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputLowRawValue = 0;
                inputsData.mInputs[0].getInputOutputsSettings(0).outputHighRawValue = 1;
                inputsData.mInputs[0].getInputOutputsSettings(0).alert = false;
                break;
            case 99:
            case 4095:
                inputsData.resetAll();

                // Default Tor sensor
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                // An interval of 0 is used here, unlike the 1 set for the same sensor type in the
                // branches above.
                inputsData.mInputs[0].setInterval(0);
                inputsData.mInputs[0].setLowThreshold(0.0);
                inputsData.mInputs[0].setHighThreshold(1.0);

                inputsData.mInputs[1].setType(Input.SensorType.genericTor_NO);
                inputsData.mInputs[1].setFunction("x");
                inputsData.mInputs[1].setReverseFunction("x");
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[1].setInterval(0);
                inputsData.mInputs[1].setLowThreshold(0.0);
                inputsData.mInputs[1].setHighThreshold(1.0);
                break;
            case 119:
            case 121:
                // This branch and the ones below it do not call inputsData.resetAll(), so only the
                // fields set here change. Other inputs, and unset fields of input 0, keep their
                // previous values.
                inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
                inputsData.mInputs[0].setInterval(60);
                // A raw 7 reads as 70 liters and is written back as 7.
                inputsData.mInputs[0].setFunction("x*10.0");
                inputsData.mInputs[0].setReverseFunction("x/10.0");
                break;
            case 131:
            case 157:
                inputsData.mInputs[0].setType(Input.SensorType.airHumidity);
                // Only the type and interval are set. Function, reverse function and unit keep
                // their earlier values.
                inputsData.mInputs[0].setInterval(60);
                break;
            case 135:
            case 141:
            case 143:
            case 145:
            case 158:
            case 159:
            case 166:
            case 4082:
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NC);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(60);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                break;
            case 127:
            case 129:
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NC);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(0);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                // Same input setup as the branch above with interval 0, plus the door sensor
                // equipment tag.
                inputsData.mInputs[0].metadata.equipmentType = InputMetaData.EquipmentType.doorSensor;
                break;
            case 147:
            case 161:
                inputsData.mInputs[0].setType(Input.SensorType.genericTor_NC);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.undefined);
                inputsData.mInputs[0].setInterval(0);
                inputsData.mInputs[0].setFunction("x");
                inputsData.mInputs[0].setReverseFunction("x");
                inputsData.mInputs[0].metadata.equipmentType = InputMetaData.EquipmentType.skydomeSensor;
                break;
            case 163:
            case 165:
                inputsData.mInputs[0].setType(Input.SensorType.pressureSensor2);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
                inputsData.mInputs[0].setInterval(60);
                // No function or reverse function is set here, so the earlier ones stay.
                inputsData.mInputs[0].setLowThreshold(50D);

                break;
            case 107:
            case 109:
            case 115:
            case 155:
                inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                inputsData.mInputs[0].setInterval(60);
                inputsData.mInputs[0].setFunction("x/100.0");
                inputsData.mInputs[0].setReverseFunction("x*100.0");
                break;
            case 111:
            case 113:
            case 153:
                inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                inputsData.mInputs[0].setInterval(60);
                inputsData.mInputs[0].setFunction("x/100.0");
                inputsData.mInputs[0].setReverseFunction("x*100.0");

                // Input 1 uses the same scaling as the thermometer. A raw 3250 reads as 32.50.
                inputsData.mInputs[1].setType(Input.SensorType.moistureSensor4);
                inputsData.mInputs[1].setUnitType(Input.SensorUnit.volumetricWaterContent);
                inputsData.mInputs[1].setInterval(60);
                inputsData.mInputs[1].setFunction("x/100.0");
                inputsData.mInputs[1].setReverseFunction("x*100.0");
                break;
            case 253:
                // Only IPX types 6 and 7 get defaults. Any other IPX type leaves the inputs
                // unchanged.
                if (ipxData.getmIpxType() == 6) {
                    inputsData.mInputs[0].setType(Input.SensorType.powerExport);
                    inputsData.mInputs[0].setInterval(1);
                    inputsData.mInputs[0].setFunction("x");
                    inputsData.mInputs[0].setReverseFunction("x");
                    inputsData.mInputs[0].setUnitType(Input.SensorUnit.watt);

                    inputsData.mInputs[1].setType(Input.SensorType.powerImport);
                    inputsData.mInputs[1].setInterval(1);
                    inputsData.mInputs[1].setFunction("x");
                    inputsData.mInputs[1].setReverseFunction("x");
                    inputsData.mInputs[1].setUnitType(Input.SensorUnit.watt);
                }
                else if(ipxData.getmIpxType() == 7)
                {
                    inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
                    // Both probes sample every 15 and are told apart only by their equipment type.
                    inputsData.mInputs[0].setInterval(15);
                    inputsData.mInputs[0].setFunction("x/100.0");
                    inputsData.mInputs[0].setReverseFunction("x*100.0");
                    inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
                    inputsData.mInputs[0].metadata.equipmentType = InputMetaData.EquipmentType.airTemperatureSensor;

                    inputsData.mInputs[1].setType(Input.SensorType.thermometer_PT100);
                    inputsData.mInputs[1].setInterval(15);
                    inputsData.mInputs[1].setFunction("x/100.0");
                    inputsData.mInputs[1].setReverseFunction("x*100.0");
                    inputsData.mInputs[1].setUnitType(Input.SensorUnit.degreeCelsius);
                    inputsData.mInputs[1].metadata.equipmentType = InputMetaData.EquipmentType.waterTemperatureSensor;

                    inputsData.mInputs[2].setType(Input.SensorType.flowswitch_NO);
                    inputsData.mInputs[2].setInterval(1);
                    inputsData.mInputs[2].setFunction("x");
                    inputsData.mInputs[2].setReverseFunction("x");
                    inputsData.mInputs[2].setUnitType(Input.SensorUnit.undefined);
                }
                break;
            case 103:
            case 105:
                ///===/ Set Default Input configuration /===/
                Input mInput = inputsData.mInputs[0];
                mInput.setType(Input.SensorType.modbusRTU1);
                // Sub-type 11 is kept exactly as the device expects for this Modbus input.
                mInput.setSubType(11);
                mInput.setInterval(60);
                mInput.setFunction("x");
                mInput.setReverseFunction("x");

                ///===/ Set Default Input Sensors configuration /===/

                // Voltage
                Input sensor = new Input();
                sensor.setType(Input.SensorType.voltage);
                sensor.setInterval(60);
                // A raw 230000 reads as 230.0 V.
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.volt);
                // The first three sub-sensors are shown to the staller role only.
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.staller;
                mInput.getSensors().add(sensor);

                //Current
                sensor = new Input();
                sensor.setType(Input.SensorType.current);
                sensor.setInterval(60);
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.ampere);
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.staller;
                mInput.getSensors().add(sensor);

                // Power Consumption
                sensor = new Input();
                sensor.setType(Input.SensorType.powerConsumption);
                sensor.setInterval(60);
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.kiloWatt);
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.staller;
                mInput.getSensors().add(sensor);

                // Energy Meter
                sensor = new Input();
                sensor.setType(Input.SensorType.energyMeter);
                sensor.setInterval(60);
                sensor.setFunction("x/1000.0");
                sensor.setReverseFunction("x*1000.0");
                sensor.setUnitType(Input.SensorUnit.kiloWattHour);
                // The energy meter is the one sub-sensor visible to the resident role.
                sensor.metadata.userRoleVisibility = InputMetaData.UserRoleVisibility.resident;
                mInput.getSensors().add(sensor);
                break;
            default:
                break;
        }
    }
}
