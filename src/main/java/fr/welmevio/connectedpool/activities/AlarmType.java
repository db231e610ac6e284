/*
 * Lists 97 alarm kinds, each pairing a numeric code with a fixed label string. The codes run from
 * 1 to 97 in declaration order. A static map built at class load turns a received code back into
 * its constant, while getValue and getStringRepresentation go the other way. The map holds one
 * entry per code only because no two constants share a value.
 */
package fr.welmevio.connectedpool.activities;

import java.util.HashMap;
import java.util.Map;

public enum AlarmType  {
    waterInTemperatureSensorFailure(1, "WaterInTemperatureSensorFailure"),
    waterOutTemperatureSensorFailure(2, "WaterOutTemperatureSensorFailure"),
    coilTemperatureSensorFailure(3, "CoilTemperatureSensorFailure"),
    ambientTemperatureSensorFailure(4, "AmbientTemperatureSensorFailure"),
    ambientTemperatureTooLowProtection(5, "AmbientTemperatureTooLowProtection"),
    dischargeTemperatureSensorFailure(6, "DischargeTemperatureSensorFailure"),
    suctionTemperatureSensorFailure(7, "SuctionTemperatureSensorFailure"),
    temperatureDifferenceBetweenInAndOutTooHighProtection(8, "TemperatureDifferenceBetweenInAndOutTooHighProtection"),
    temperatureDifferenceBetweenInAndOutTooHighProtection3Times(9, "TemperatureDifferenceBetweenInAndOutTooHighProtection3Times"),
    coolingOvercoolProtection(10, "CoolingOvercoolProtection"),
    highPressureSwitchProtection(11, "HighPressureSwitchProtection"),
    highPressureSwitchProtection3Times(12, "HighPressureSwitchProtection3Times"),
    lowPressureSwitchProtection(13, "LowPressureSwitchProtection"),
    lowPressureSwitchProtection3Times(14, "LowPressureSwitchProtection3Times"),
    waterFlowSwitchProtection(15, "WaterFlowSwitchProtection"),
    antiFreezingProtection(16, "AntiFreezingProtection"),
    dischargeTemperatureTooHighProtection(17, "DischargeTemperatureTooHighProtection"),
    acVoltageInputProtection(18, "AcVoltageInputProtection"),
    dcMainLineCurrentProtection(19, "DcMainLineCurrentProtection"),
    acCurrentInputProtection(20, "AcCurrentInputProtection"),
    compressorOverCurrentProtection(21, "CompressorOverCurrentProtection"),
    ipmTemperatureOverHeatProtection(22, "IpmTemperatureOverHeatProtection"),
    ipmProtection(23, "IpmProtection"),
    compressorDriverProtection(24, "CompressorDriverProtection"),
    dcFanMotor1Failure(25, "DcFanMotor1Failure"),
    dcFanMotor2Failure(26, "DcFanMotor2Failure"),
    driverPcbCommunicationFailure(27, "DriverPcbCommunicationFailure"),
    mainPcbCommunicationFailure(28, "MainPcbCommunicationFailure"),
    eeDataReadError(29, "EeDataReadError"),
    /**
     * The nineteen compressor errors take consecutive codes, where code = 29 + the Ea number. For
     * example, Ea01 is 30, Ea05 is 34 and Ea19 is 48.
     */
    compressorErrorEa01(30, "CompressorErrorEa01"),
    compressorErrorEa02(31, "CompressorErrorEa02"),
    compressorErrorEa03(32, "CompressorErrorEa03"),
    compressorErrorEa04(33, "CompressorErrorEa04"),
    compressorErrorEa05(34, "CompressorErrorEa05"),
    compressorErrorEa06(35, "CompressorErrorEa06"),
    compressorErrorEa07(36, "CompressorErrorEa07"),
    compressorErrorEa08(37, "CompressorErrorEa08"),
    compressorErrorEa09(38, "CompressorErrorEa09"),
    compressorErrorEa10(39, "CompressorErrorEa10"),
    compressorErrorEa11(40, "CompressorErrorEa11"),
    compressorErrorEa12(41, "CompressorErrorEa12"),
    compressorErrorEa13(42, "CompressorErrorEa13"),
    compressorErrorEa14(43, "CompressorErrorEa14"),
    compressorErrorEa15(44, "CompressorErrorEa15"),
    compressorErrorEa16(45, "CompressorErrorEa16"),
    compressorErrorEa17(46, "CompressorErrorEa17"),
    compressorErrorEa18(47, "CompressorErrorEa18"),
    compressorErrorEa19(48, "CompressorErrorEa19"),
    heatingOutletTemperatureTooHighProtection(49, "HeatingOutletTemperatureTooHighProtection"),
    coolingOutletTemperatureTooLowProtection(50, "CoolingOutletTemperatureTooLowProtection"),
    phaseErrorProtection(51, "PhaseErrorProtection"),
    highPressureSensorFailure(52, "HighPressureSensorFailure"),
    lowPressureSensorFailure(53, "LowPressureSensorFailure"),
    /**
     * Codes 54 to 70 carry a trailing 1 and codes 71 to 96 a trailing 2. Several of them repeat a
     * kind from the block above; for example, dischargeTemperatureSensorFailure is 6 and
     * dischargeTemperatureSensorFailure2 is 71. Only the number tells such entries apart.
     */
    defrostingFailedFor3Times1(54, "DefrostingFailedFor3Times1"),
    antiFrostingInCoolingModeFor3Times1(55, "AntiFrostingInCoolingModeFor3Times1"),
    communicationErrorBetweenMainPcbAndCompressorDrivePcb1(56, "CommunicationErrorBetweenMainPcbAndCompressorDrivePcb1"),
    communicationErrorBetweenMainPcbAndFanMotorPcb1(57, "CommunicationErrorBetweenMainPcbAndFanMotorPcb1"),
    compressorPhaseError1(58, "CompressorPhaseError1"),
    ipmModuleError1(59, "IpmModuleError1"),
    temperatureForIpmModuleError1(60, "TemperatureForIpmModuleError1"),
    dischargeTemperatureTooHighErrorFor3Times1(61, "DischargeTemperatureTooHighErrorFor3Times1"),
    compressorOilReturnProtection1(62, "CompressorOilReturnProtection1"),
    defrostFailedProtection1(63, "DefrostFailedProtection1"),
    voltageTooHighProtection1(64, "VoltageTooHighProtection1"),
    voltageTooLowProtection1(65, "VoltageTooLowProtection1"),
    currentTooHighProtection1(66, "CurrentTooHighProtection1"),
    currentTooLowProtection1(67, "CurrentTooLowProtection1"),
    compressorOverloadProtection1(68, "CompressorOverloadProtection1"),
    fanMotorOverloadProtection1(69, "FanMotorOverloadProtection1"),
    coilTemperatureTooHighProtection1(70, "CoilTemperatureTooHighProtection1"),
    dischargeTemperatureSensorFailure2(71, "DischargeTemperatureSensorFailure2"),
    suctionTemperatureSensorFailure2(72, "SuctionTemperatureSensorFailure2"),
    coilTemperatureSensorFailure2(73, "CoilTemperatureSensorFailure2"),
    highPressureSensorFailure2(74, "HighPressureSensorFailure2"),
    lowPressureSensorFailure2(75, "LowPressureSensorFailure2"),
    defrostingFailedFor3Times2(76, "DefrostingFailedFor3Times2"),
    antiFrostingInCoolingModeFor3Times2(77, "AntiFrostingInCoolingModeFor3Times2"),
    communicationErrorBetweenMainPcbAndCompressorDrivePcb2(78, "CommunicationErrorBetweenMainPcbAndCompressorDrivePcb2"),
    communicationErrorBetweenMainPcbAndFanMotorPcb2(79, "CommunicationErrorBetweenMainPcbAndFanMotorPcb2"),
    compressorPhaseError2(80, "CompressorPhaseError2"),
    ipmModuleError2(81, "IpmModuleError2"),
    temperatureForIpmModuleError2(82, "TemperatureForIpmModuleError2"),
    dischargeTemperatureTooHighErrorFor3Times2(83, "DischargeTemperatureTooHighErrorFor3Times2"),
    compressorOilReturnProtection2(84, "CompressorOilReturnProtection2"),
    compressorOverloadProtection2(85, "CompressorOverloadProtection2"),
    dischargeTemperatureTooHighProtection2(86, "DischargeTemperatureTooHighProtection2"),
    defrostFailedProtection2(87, "DefrostFailedProtection2"),
    antiFreezingProtection2(88, "AntiFreezingProtection2"),
    highPressureSwitchProtection2(89, "HighPressureSwitchProtection2"),
    lowPressureSwitchProtection2(90, "LowPressureSwitchProtection2"),
    voltageTooHighProtection2(91, "VoltageTooHighProtection2"),
    voltageTooLowProtection2(92, "VoltageTooLowProtection2"),
    currentTooHighProtection2(93, "CurrentTooHighProtection2"),
    currentTooLowProtection2(94, "CurrentTooLowProtection2"),
    fanMotorOverloadProtection2(95, "FanMotorOverloadProtection2"),
    coilTemperatureTooHighProtection2(96, "CoilTemperatureTooHighProtection2"),
    /**
     * The highest code is 97. A new constant needs an unused code: the static block calls put in
     * declaration order, so a duplicate would replace the earlier entry, and fromValue would then
     * return only the later constant.
     */
    modbusCommunicationError(97, "ModbusCommunicationError");


    /**
     * This is filled in a static block rather than in the constructor. Enum constants are built
     * before this field is initialised, so the map would still be null inside the constructor, and
     * Java forbids that access anyway.
     */
    private static Map<Integer, AlarmType> map = new HashMap<>();
    static {
        for (AlarmType alarmType : AlarmType.values()) {
            // The loop reads the value field directly, which is the same number getValue returns.
            map.put(alarmType.value, alarmType);
        }
    }

    private int value;
    /**
     * The label is the constant's name with its first letter capitalised. For example,
     * ipmProtection has the label "IpmProtection".
     */
    private String stringRepresentation;

    /**
     * This runs once per constant while the class initialises, before the static block that
     * indexes the constants.
     */
    AlarmType(int value, String myName) {
        this.value = value;
        this.stringRepresentation = myName;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns the stored label, which differs from name() only in its capitalised first letter.
     */
    public String getStringRepresentation() {
        return this.stringRepresentation;
    }

    /**
     * Returns null for 0, for negative codes and for anything above 97, so callers must handle a
     * missing type. For example, fromValue(97) gives modbusCommunicationError and fromValue(98)
     * gives null.
     */
    public static AlarmType fromValue(int value) {
        return map.get(value);
    }
}
