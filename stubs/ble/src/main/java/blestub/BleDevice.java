// Stands in for one Bluetooth LE controller, sensor or relay of the app (the devices that
// BleManager, FrameManager and BluetoothRequester talk to): its advertisement, its GATT service
// (the BleUUID service, write and notify characteristics of its type) and the answers to the
// frames it is written, from its own state. A frame carries an instruction code, a frame number and
// part of a JSON payload plus a checksum (FrameManager's format); each request message gets one
// answer message, code + 1 or 0xF0 (refusal) with the reason. Written from what the app sends and
// what it reads back (BluetoothRequester.manageBleAnswer / manageStatusAnswer): what is written
// (configuration, programs, inputs, network, security code, names, parent relay, IPX modules, outputs under
// test, install and production modes) is kept, and the reads return it. The factory state of a
// type is what the app's product class of that type describes; the seed's module sets it up as
// installed (name, security code, software version, battery).
package blestub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import fr.welmevio.connectedpool.com.ble.BleUUID;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.products.Product;

public class BleDevice {

    /** The client code the app builds its UUIDs with (App.getClientID). */
    static final int CLIENT = 12;
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** Frame header (code, two bytes of frame number) and the largest frame. */
    private static final int HEADER = 3;
    private static final int FRAME = 20;
    private static final int NACK = 0xF0;
    /** Seconds a probe is fed before its reading settles. */
    static final int PRE_FEED_DELAY = 30;
    /** The floating analyser's type, whose probes are part of it. */
    private static final int FLOATING_ANALYSER = 148;

    final BleStub stub;
    public final String serial;
    public final int type;
    public final String mac;
    BluetoothDevice remote;
    /** Out of range: it neither advertises nor accepts a connection. */
    public volatile boolean inRange = true;

    // the state the frames read and write
    String name;
    String software;
    String hardware = "1.0.0";
    int key;
    /** "normal", "install", "production" or "dfu". */
    public String mode = "normal";
    public String parentSN;
    Integer batteryVoltage;
    String date = "";
    String time = "";
    int webSrv = 1;
    String webURL = "";
    JSONObject network;
    JSONObject wifi = new JSONObject();
    JSONArray inputs;
    JSONArray outputs;
    /** Per output: "on", "manualType" (0 none, 1 forced off, 2 forced on, 3 boost), "manualDuration" (s), "pause" (days). */
    JSONObject[] outputStates;
    /** The output switched on by the output test, from 1; 0 for none. */
    public int testedOutput;
    JSONObject poolProgramming;
    /** Other parts of the configuration, as written (programs, lines, master valve...). */
    JSONObject configuration = new JSONObject();
    /** Parameters written by name (log levels, power source...). */
    JSONObject parameters = new JSONObject();
    JSONObject calibration = new JSONObject();
    JSONObject loRaWAN = new JSONObject();
    /** Serial numbers of the devices a relay serves. */
    final List<String> inventory = new ArrayList<>();
    /** An IPX treatment device's IPX type (seed "ipxType"); a controller's IPX modules (name, macAddress, type). */
    int ipxType;
    JSONArray ipxModules = new JSONArray();
    /** The inputs whose probe is being fed before a reading. */
    public final Set<Integer> fed = new TreeSet<>();

    /** Its firmware update side (Secure DFU), in its application and in its bootloader. */
    final DfuTarget dfu = new DfuTarget(this);

    /** Frames of the message being written. */
    private final List<byte[]> received = new ArrayList<>();
    /** A relay: the device its next frames are for (YRADIO select), or null. */
    private BleDevice selected;

    BleDevice(BleStub stub, String serial, int type, String mac) {
        this.stub = stub;
        this.serial = serial;
        this.type = type;
        this.mac = mac;
    }

    /** The device of a seed module, or null when the app has no Bluetooth service for its type. */
    static BleDevice from(BleStub stub, JSONObject module) throws JSONException {
        String mac = module.optString("macAddress", "");
        int type = Integer.parseInt(module.optString("manufacturerType", "0"), 16);
        if (!mac.isEmpty() && type == 253 && module.optString("ipxType", "0").equals("2")) {
            RobotDevice robot = new RobotDevice(stub, module.getString("serialNumber"), mac.toUpperCase(Locale.ROOT));
            robot.factoryReset();
            robot.install(module);
            return robot;
        }
        if (mac.isEmpty() || new BleUUID(CLIENT).getUUIDWelmevioPatternForType(type).isEmpty()) {
            return null;
        }
        BleDevice device = new BleDevice(stub, module.getString("serialNumber"), type, mac.toUpperCase(Locale.ROOT));
        device.factoryReset();
        device.install(module);
        return device;
    }

    /** As installed: the module's name, security code, firmware, battery, relay, output names and input ids. */
    void install(JSONObject module) throws JSONException {
        name = module.optString("name", name);
        software = module.optString("softwareVersion", "1.0.0");
        key = module.optInt("securityKey", 0);
        parentSN = module.optString("parentSN", "");
        ipxType = Integer.parseInt(module.optString("ipxType", "0"), 16);
        if (module.has("batteryVoltage") && !module.isNull("batteryVoltage")) {
            batteryVoltage = module.getInt("batteryVoltage");
        }
        JSONArray moduleOutputs = module.optJSONArray("outputs");
        for (int i = 0; moduleOutputs != null && i < moduleOutputs.length(); i++) {
            JSONObject output = moduleOutputs.getJSONObject(i);
            int index = output.optInt("index", i);
            if (index < outputs.length()) {
                outputs.getJSONObject(index).put("Name", output.optString("name"));
            }
        }
        // the ids of its inputs in the cloud, which the app wrote to it at its installation (a module's input index counts from 1)
        JSONArray moduleInputs = module.optJSONArray("inputs");
        for (int i = 0; moduleInputs != null && i < moduleInputs.length(); i++) {
            JSONObject input = moduleInputs.getJSONObject(i);
            int index = input.optInt("index", i + 1) - 1;
            if (index >= 0 && index < inputs.length() && !input.optString("id").isEmpty()) {
                inputs.getJSONObject(index).put("Id", input.getString("id"));
            }
        }
        JSONArray devices = module.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            inventory.add(devices.getString(i));
        }
    }

    /** Back to the factory state of its type: what the app's product class of the type holds. */
    void factoryReset() throws JSONException {
        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
        name = product.getDefaultName();
        key = 0;
        if (parentSN != null) {
            pairWith("");
        }
        parentSN = "";
        inventory.clear();
        ipxModules = new JSONArray();
        testedOutput = 0;
        fed.clear();
        webSrv = 1;
        webURL = "";
        wifi = new JSONObject();
        configuration = new JSONObject();
        parameters = new JSONObject();
        calibration = new JSONObject();
        loRaWAN = new JSONObject();
        network = new JSONObject().put("isIPAutomatic", true).put("ipAddress", "").put("subnetMask", "")
                .put("routerAddress", "").put("isDNSAutomatic", true).put("dnsServer1", "").put("dnsServer2", "");
        JSONArray measures = inputs;
        inputs = new JSONArray();
        int inputCount = product.inputsData == null ? 0 : Math.min(product.inputsData.mInputs.length, product.manufacturerData.getNbIn());
        for (int i = 0; i < inputCount; i++) {
            JSONObject input = product.inputsData.mInputs[i].jsonEncode();
            // out of its box it holds no cloud id of its inputs
            input.remove("Id");
            // what the probe measures does not change with the configuration
            input.put("CurrentRawValue", measures != null && i < measures.length() ? measures.getJSONObject(i).optInt("CurrentRawValue") : 0);
            inputs.put(input);
        }
        if (type == FLOATING_ANALYSER && inputs.length() >= 3) {
            // its probes are built in: temperature, pH and redox, as the app's product class of the type describes them
            inputs.getJSONObject(0).put("Type", Input.SensorType.thermometer_PT100.getIntValue()).put("Unit", Input.SensorUnit.degreeCelsius.getIntValue());
            inputs.getJSONObject(1).put("Type", Input.SensorType.pHSensor.getIntValue()).put("Unit", Input.SensorUnit.pH.getIntValue());
            inputs.getJSONObject(2).put("Type", Input.SensorType.redoxSensor.getIntValue()).put("Unit", Input.SensorUnit.redox.getIntValue());
        }
        outputs = new JSONArray();
        for (Output output : product.outputs) {
            outputs.put(output.jsonEncode());
        }
        int count = Math.max(outputs.length(), product.poolProgramming == null ? 0 : product.poolProgramming.mPrograms.length);
        outputStates = new JSONObject[count];
        for (int i = 0; i < count; i++) {
            outputStates[i] = new JSONObject().put("on", false).put("manualType", 0).put("manualDuration", 0).put("pause", 0);
        }
        poolProgramming = new JSONObject();
        if (product.poolProgramming != null) {
            product.poolProgramming.jsonEncode(poolProgramming);
        }
    }

    //region Radio

    /**
     * The name it advertises: the app cuts the last letter, "I" telling the install mode; in its
     * bootloader, the bootloader's name (the app reads the type from the manufacturer data).
     */
    String advertisedName() {
        if (mode.equals("dfu")) {
            return "DFU-BLE";
        }
        return name + (mode.equals("install") ? "I" : "N");
    }

    /** Its advertisement: name, service UUID and manufacturer data (company, serial number). */
    ScanResult scanResult() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        byte[] label = advertisedName().getBytes(StandardCharsets.UTF_8);
        record.write(label.length + 1);
        record.write(0x09);
        record.write(label, 0, label.length);
        if (ipxType == 1) {
            // a treatment device of IPX type 1 tells it by its short name
            byte[] shortName = ("GEN_V" + software.charAt(0)).getBytes(StandardCharsets.UTF_8);
            record.write(shortName.length + 1);
            record.write(0x08);
            record.write(shortName, 0, shortName.length);
        }
        UUID service = mode.equals("dfu") ? DfuTarget.SERVICE : serviceUuid();
        record.write(17);
        record.write(0x07);
        for (int shift = 0; shift < 64; shift += 8) {
            record.write((int) (service.getLeastSignificantBits() >>> shift) & 0xFF);
        }
        for (int shift = 0; shift < 64; shift += 8) {
            record.write((int) (service.getMostSignificantBits() >>> shift) & 0xFF);
        }
        byte[] data = manufacturerData();
        record.write(data.length + 1);
        record.write(0xFF);
        record.write(data, 0, data.length);
        return new ScanResult(remote, ScanRecord.parseFromBytes(record.toByteArray()), BleStub.RSSI, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Company identifier, the 7 bytes of the serial number after its type (the digits of a shorter
     * serial number are followed by zeros), the state byte and the product index.
     */
    byte[] manufacturerData() {
        byte[] data = new byte[11];
        data[0] = (byte) 0x59;
        data[1] = 0x00;
        String digits = (serial.length() > 2 ? serial.substring(2) : "") + "00000000000000";
        for (int i = 0; i < 7; i++) {
            data[2 + i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        data[10] = (byte) type;
        return data;
    }

    /** Its serial number as the app reads it from the advertisement: the type, then the 7 bytes. */
    String scannedSerial() {
        StringBuilder sn = new StringBuilder(String.format("%02X", type));
        byte[] data = manufacturerData();
        for (int i = 2; i < 9; i++) {
            sn.append(String.format("%02X", data[i] & 0xFF));
        }
        return sn.toString();
    }

    UUID serviceUuid() {
        return new BleUUID(CLIENT).getServiceUUIDs(type, -1).get(0);
    }

    /** Its GATT service: the app writes on characteristic 3 and is notified on characteristic 2. */
    List<BluetoothGattService> services() {
        BleUUID uuids = new BleUUID(CLIENT);
        BluetoothGattService service = new BluetoothGattService(serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuids.getWriteCharacteristicUUID(type),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuids.getReadCharacteristicUUID(type),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service);
        return services;
    }

    /** A new link starts with no message half written and no device selected. */
    void connected() {
        received.clear();
        selected = null;
    }

    /** An answer to send back: the characteristic it is notified on, and the bytes. */
    static final class Notification {
        final UUID characteristic;
        final byte[] value;

        Notification(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /** A frame written by the app; once its message is whole, the frames of the answer. */
    List<Notification> written(UUID characteristic, byte[] frame) {
        List<Notification> answer = new ArrayList<>();
        if (frame == null || frame.length < HEADER) {
            return answer;
        }
        received.add(frame);
        if ((frame[1] & 0x80) == 0) {
            return answer;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean broken = false;
        for (int n = 0; n < received.size(); n++) {
            byte[] part = received.get(n);
            broken |= (((part[1] & 0x7F) << 8) | (part[2] & 0xFF)) != n || part[0] != frame[0];
            data.write(part, HEADER, part.length - HEADER);
        }
        received.clear();
        int code = frame[0] & 0xFF;
        JSONObject payload = broken ? null : payload(code, data.toByteArray());
        Reply reply;
        if (payload == null) {
            reply = refuse("trame");
        } else {
            try {
                reply = receive(code, payload);
            } catch (JSONException e) {
                reply = refuse("trame");
            }
        }
        if (Boolean.getBoolean("blestub.log")) {
            System.err.println("blestub " + serial + " " + Integer.toHexString(code) + " " + payload + " -> " + Integer.toHexString(reply.code) + " " + reply.payload);
        }
        UUID notify = new BleUUID(CLIENT).getReadCharacteristicUUID(type);
        for (byte[] out : frames(reply.code, reply.payload)) {
            answer.add(new Notification(notify, out));
        }
        return answer;
    }

    /** The JSON of a message's data: payload bytes then the checksum (XOR of code and payload). */
    private static JSONObject payload(int code, byte[] data) {
        if (data.length == 0) {
            return null;
        }
        int checksum = code;
        for (int i = 0; i < data.length - 1; i++) {
            checksum ^= data[i] & 0xFF;
        }
        if ((checksum & 0xFF) != (data[data.length - 1] & 0xFF)) {
            return null;
        }
        try {
            return data.length == 1 ? new JSONObject() : new JSONObject(new String(data, 0, data.length - 1, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    static List<byte[]> frames(int code, JSONObject payload) {
        byte[] json = payload.length() == 0 ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[json.length + 1];
        int checksum = code;
        for (int i = 0; i < json.length; i++) {
            data[i] = json[i];
            checksum ^= json[i] & 0xFF;
        }
        data[json.length] = (byte) checksum;
        List<byte[]> frames = new ArrayList<>();
        int size = FRAME - HEADER;
        int count = (data.length + size - 1) / size;
        for (int n = 0; n < count; n++) {
            int length = Math.min(size, data.length - n * size);
            byte[] frame = new byte[HEADER + length];
            frame[0] = (byte) code;
            frame[1] = (byte) (((n >> 8) & 0x7F) | (n == count - 1 ? 0x80 : 0));
            frame[2] = (byte) n;
            System.arraycopy(data, n * size, frame, HEADER, length);
            frames.add(frame);
        }
        return frames;
    }

    //endregion

    //region Instructions

    static final class Reply {
        final int code;
        final JSONObject payload;

        Reply(int code, JSONObject payload) {
            this.code = code;
            this.payload = payload;
        }
    }

    static Reply refuse(String reason) {
        try {
            return new Reply(NACK, new JSONObject().put("erreur", reason));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply ok(int code, JSONObject payload) {
        return new Reply(code + 1, payload);
    }

    private static Reply ok(int code) {
        return new Reply(code + 1, new JSONObject());
    }

    private static JSONObject informations(JSONObject informations) throws JSONException {
        return new JSONObject().put("informations", informations);
    }

    /** A relay passes the frames for its selected device on to it; any other device answers itself. */
    Reply receive(int code, JSONObject payload) throws JSONException {
        if (selected != null && !(code == 0x2F && payload.optString("action").equals("radio"))) {
            return selected.answer(code, payload);
        }
        return answer(code, payload);
    }

    /** Its answer to one request, from and to its state. */
    Reply answer(int code, JSONObject payload) throws JSONException {
        switch (code) {
            case 0x01: // identification, with the status block
                return ok(code, informations(identity(payload.optBoolean("network"))).put("statut", status().get("statut")));
            case 0x03: // time
                date = payload.optString("date", date);
                time = payload.optString("heure", time);
                return ok(code);
            case 0x05: // manual command
                return manualCommand(code, payload);
            case 0x07: // configuration write
            case 0x11:
            case 0x15:
                writeConfiguration(payload);
                return ok(code);
            case 0x09: // configuration read
            case 0x13:
            case 0x17:
                return ok(code, configuration());
            case 0x0B: // name
            case 0xF3:
                if (payload.has("output") && payload.getInt("output") < outputs.length()) {
                    outputs.getJSONObject(payload.getInt("output")).put("Name", payload.optString("nom"));
                } else {
                    name = payload.optString("nom", name);
                }
                return ok(code);
            case 0x0D: // status
            case 0x1B:
                return ok(code, status());
            case 0x1D: // lighting command
                configuration.put("lightingCommand", payload);
                return ok(code);
            case 0x29: // parameter read
                return ok(code, readParameter(payload.optString("parametre")));
            case 0x53: // parameter write, answered with the status block
                writeParameter(payload);
                return ok(code, new JSONObject().put("statut", status().get("statut")));
            case 0x2B: // security code
                key = payload.optInt("bluetoothkey", key);
                return ok(code);
            case 0x2D: // reboot
                if (!mode.equals("production")) {
                    return refuse("production mode needed");
                }
                mode = "normal";
                testedOutput = 0;
                return ok(code);
            case 0x2F:
                return radio(code, payload);
            case 0x31:
                return networking(code, payload);
            case 0x33:
                return loRa(code, payload);
            case 0x59: // factory reset
                if (!mode.equals("production")) {
                    return refuse("production mode needed");
                }
                factoryReset();
                return ok(code);
            case 0x61: // probes
                return probe(code, payload);
            case 0x63: // output test
                if (!mode.equals("production")) {
                    return refuse("production mode needed");
                }
                testedOutput = payload.optInt("output");
                return ok(code);
            case 0x6B: // measures
                return ok(code, new JSONObject().put("inputs", inputs));
            case 0x57: // production parameters
                return ok(code, informations(new JSONObject().put("numeroserie", serial).put("hardware", hardware)));
            case 0xF5: // install mode
                if (mode.equals("normal")) {
                    mode = "install";
                }
                return ok(code);
            case 0xF7: // security code read
                return ok(code, informations(new JSONObject().put("bluetoothkey", key)));
            case 0xF9: // end of install
                key = payload.optInt("bluetoothkey", key);
                mode = "normal";
                return ok(code);
            case 0xFB: // production mode
                if (!mode.equals("install") && !mode.equals("production")) {
                    return refuse("install mode needed");
                }
                mode = "production";
                return ok(code);
            case 0x71: // end of production
                if (mode.equals("production")) {
                    mode = "install";
                }
                return ok(code);
            case 0xF1: // bootloader
                mode = "dfu";
                return ok(code);
            default:
                return refuse("instruction " + Integer.toHexString(code));
        }
    }

    JSONObject identity(boolean withNetwork) throws JSONException {
        JSONObject identity = new JSONObject().put("numeroserie", serial).put("nom", name).put("software", software)
                .put("hardware", hardware).put("adressemac", mac).put("parentSN", parentSN)
                .put("webSrv", String.valueOf(webSrv)).put("webURL", webURL);
        if (withNetwork) {
            merge(identity, network);
            identity.put("wifiSSID", wifi.optString("ssid"));
        }
        return identity;
    }

    /** Status: battery, outputs (state, manual command, pause), pool status and the inputs' measures. */
    JSONObject status() throws JSONException {
        JSONObject status = new JSONObject().put("powerState", 0);
        if (batteryVoltage != null) {
            status.put("batteryVoltage", batteryVoltage);
        }
        JSONArray outputsStatus = new JSONArray();
        for (int i = 0; i < outputStates.length; i++) {
            JSONObject state = outputStates[i];
            boolean on = state.getBoolean("on") || testedOutput == i + 1;
            outputsStatus.put(new JSONObject().put("outputIndex", i).put("outputState", on ? 1 : 0)
                    .put("outputActive", on ? 1 : 0).put("outputMode", state.getInt("manualType") == 0 ? 0 : 1)
                    .put("outputPause", state.getInt("pause")).put("programDuration", 0)
                    .put("manualDuration", state.getInt("manualDuration")).put("manualType", state.getInt("manualType")));
        }
        status.put("poolOutputsStatus", outputsStatus);
        status.put("poolStatus", new JSONObject().put("maxDailyTemperature", 127).put("frostFree", false));
        return new JSONObject().put("statut", status).put("inputs", inputs)
                .put("informations", new JSONObject().put("alarme", date.isEmpty() ? "heure" : ""));
    }

    private JSONObject configuration() throws JSONException {
        JSONObject answer = new JSONObject(configuration.toString()).put("outputs", outputs).put("nom", name);
        answer.remove("lightingCommand");
        return answer;
    }

    private void writeConfiguration(JSONObject payload) throws JSONException {
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String k = keys.next();
            if (k.equals("outputs")) {
                JSONArray written = payload.getJSONArray(k);
                for (int i = 0; i < written.length() && i < outputs.length(); i++) {
                    merge(outputs.getJSONObject(i), written.getJSONObject(i));
                }
            } else if (k.equals("nom")) {
                name = payload.getString(k);
            } else {
                configuration.put(k, payload.get(k));
            }
        }
    }

    /** Pool manual commands: forced on or off for a time, boost, pause for days, back to programs. */
    private Reply manualCommand(int code, JSONObject payload) throws JSONException {
        JSONObject command = payload.has("pool") ? payload.getJSONObject("pool") : payload.optJSONObject("command");
        if (command == null) {
            return refuse("command");
        }
        int index = command.optInt("outputIndex", 0);
        if (index < 0 || index >= outputStates.length) {
            return refuse("output " + index);
        }
        JSONObject state = outputStates[index];
        switch (command.optString("command")) {
            case "manualOn":
                state.put("on", true).put("manualType", 2).put("manualDuration", command.optInt("duration")).put("pause", 0);
                break;
            case "manualOff":
                state.put("on", false).put("manualType", 1).put("manualDuration", command.optInt("duration")).put("pause", 0);
                break;
            case "boost":
                state.put("on", true).put("manualType", 3).put("manualDuration", command.optInt("boostDuration")).put("pause", 0);
                break;
            case "pause":
                state.put("on", false).put("manualType", 0).put("manualDuration", 0).put("pause", command.optInt("pauseDurationInDays"));
                break;
            case "stopManualCommand":
                state.put("on", false).put("manualType", 0).put("manualDuration", 0).put("pause", 0);
                break;
            default:
                configuration.put("manualCommand", command);
        }
        return ok(code);
    }

    private JSONObject readParameter(String parameter) throws JSONException {
        switch (parameter) {
            case "inputsConfiguration":
            case "inputsThresholds":
            case "inputsActions":
            case "inputsAlerts":
                return new JSONObject().put("inputs", inputs);
            case "sensorCalibration":
                return informations(calibration);
            default:
                return informations(parameters.optJSONObject(parameter) == null ? new JSONObject() : parameters.getJSONObject(parameter));
        }
    }

    private void writeParameter(JSONObject payload) throws JSONException {
        String parameter = payload.optString("parametre");
        if (payload.has("poolProgramming")) {
            poolProgramming = payload.getJSONObject("poolProgramming");
        }
        JSONArray written = payload.optJSONArray("inputs");
        for (int i = 0; written != null && i < written.length(); i++) {
            JSONObject input = written.getJSONObject(i);
            int index = input.optInt("index", i);
            if (index < inputs.length()) {
                JSONObject kept = inputs.getJSONObject(index);
                int measure = kept.optInt("CurrentRawValue");
                merge(kept, input);
                kept.remove("index");
                // an empty id written is no id held
                if (kept.optString("Id").isEmpty()) {
                    kept.remove("Id");
                }
                // the measure is the probe's, not the configuration's
                kept.put("CurrentRawValue", measure);
            }
        }
        if (!payload.has("poolProgramming") && written == null) {
            JSONObject values = new JSONObject(payload.toString());
            values.remove("parametre");
            parameters.put(parameter, values);
        }
    }

    /** Probes: feeding one before a reading, calibration, clearing the collected data. */
    private Reply probe(int code, JSONObject payload) throws JSONException {
        switch (payload.optString("action")) {
            case "preFeed": {
                int input = payload.optInt("input");
                boolean on = payload.optBoolean("on");
                if (on) {
                    fed.add(input);
                } else {
                    fed.remove(input);
                }
                return ok(code, informations(new JSONObject().put("sensorPreFeedStarted", on)
                        .put("sensorPreFeedDelay", on ? PRE_FEED_DELAY : 0).put("inputIndex", input)));
            }
            case "calibrate":
            case "externalCalibration": {
                JSONObject given = payload.optJSONObject("calibration");
                if (given != null) {
                    merge(calibration, given);
                }
                // the probe's offset: the reference it is dipped in less what it reads, both in its input's raw unit
                // (hundredths of pH: 700 is pH 7.00); a bus probe's reference (referenceValue) is a code of its own, left at 0
                JSONObject probe = given == null || !given.has("value") ? null : inputs.optJSONObject(given.optInt("inputIndex"));
                int offset = probe == null ? 0 : given.getInt("value") - probe.optInt("CurrentRawValue");
                return ok(code, informations(new JSONObject().put("calibrationResultOffset", offset)));
            }
            case "eraseCalibration":
                calibration = new JSONObject();
                return ok(code);
            case "reset":
                return ok(code);
            default:
                return refuse("action");
        }
    }

    /** Network configuration, internet parameters and Wi-Fi of a relay. */
    private Reply networking(int code, JSONObject payload) throws JSONException {
        switch (payload.optString("action")) {
            case "read":
                return ok(code, informations(new JSONObject(network.toString())));
            case "write":
                merge(network, payload.optJSONObject("network"));
                return ok(code);
            case "internet":
                webSrv = payload.optInt("webSrv", webSrv);
                webURL = payload.optString("webURL", webURL);
                return ok(code);
            case "wifi":
                wifi = new JSONObject().put("ssid", payload.optString("ssid")).put("securite", payload.optString("securite"))
                        .put("pwd", payload.optString("pwd"));
                name = payload.optString("nom", name);
                return ok(code);
            case "hotspots":
                return ok(code, new JSONObject().put("hotspots", stub.hotspots));
            case "scan":
                return ok(code);
            case "wifiStatus":
                return ok(code, status());
            default:
                return refuse("action");
        }
    }

    /** The radio link to the relay: its test, pairing and unpairing, LoRaWAN keys. */
    private Reply loRa(int code, JSONObject payload) throws JSONException {
        switch (payload.optString("action")) {
            case "status":
                return ok(code, informations(new JSONObject().put("parentSN", parentSN).put("paired", !parentSN.isEmpty())));
            case "test":
                return ok(code, informations(new JSONObject().put("ping", relayAnswers(payload.optString("parentSN")))));
            case "pairing": {
                String relay = payload.optString("numeroserie");
                boolean paired = relayAnswers(relay);
                if (paired) {
                    pairWith(relay);
                }
                return ok(code, informations(new JSONObject().put("paired", paired)));
            }
            case "unpairing": {
                boolean unpaired = payload.optBoolean("forced") || relayAnswers(parentSN);
                if (unpaired) {
                    pairWith("");
                }
                return ok(code, informations(new JSONObject().put("unpaired", unpaired)));
            }
            case "readLoRaWAN":
                return ok(code, informations(loRaWAN));
            case "writeLoRaWAN":
                merge(loRaWAN, payload.optJSONObject("loRaWAN"));
                return ok(code);
            case "activateLoRaWAN":
                loRaWAN.put("active", true);
                return ok(code);
            default:
                return refuse("action");
        }
    }

    /** A relay with this serial number is within radio range. */
    private boolean relayAnswers(String serialNumber) {
        BleDevice relay = stub.device(serialNumber);
        return relay != null && relay != this && relay.inRange && relay.isRelay();
    }

    boolean isRelay() {
        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
        return product != null && product.isRelayProduct();
    }

    /** Paired with this relay ("" for none): both ends know it. */
    public void pairWith(String relay) {
        BleDevice old = stub.device(parentSN);
        if (old != null) {
            old.inventory.remove(serial);
        }
        parentSN = relay;
        BleDevice parent = stub.device(relay);
        if (parent != null && !parent.inventory.contains(serial)) {
            parent.inventory.add(serial);
        }
    }

    /** A relay's devices: inventory, association, and the device its next frames go to. */
    private Reply radio(int code, JSONObject payload) throws JSONException {
        switch (payload.optString("action")) {
            case "select": {
                String sn = payload.optString("numeroserie");
                if (sn.equals(serial) || sn.equals(scannedSerial())) {
                    // itself
                    selected = null;
                    return ok(code);
                }
                BleDevice device = stub.device(sn);
                if (device == null || !inventory.contains(device.serial)) {
                    return refuse("unknown device");
                }
                selected = device;
                return ok(code);
            }
            case "radio":
                selected = null;
                return ok(code, informations(new JSONObject().put("dialogTime", now())));
            case "inventory":
                return ok(code, new JSONObject().put("devices", inventoryList()));
            case "associate":
            case "dissociate": {
                boolean associate = payload.optString("action").equals("associate");
                JSONArray devices = payload.optJSONArray("devices");
                JSONArray done = new JSONArray();
                boolean paired = true;
                for (int i = 0; devices != null && i < devices.length(); i++) {
                    String sn = devices.getString(i);
                    BleDevice device = stub.device(sn);
                    if (device != null) {
                        device.pairWith(associate ? serial : "");
                    } else if (associate) {
                        inventory.add(sn);
                    } else {
                        inventory.remove(sn);
                    }
                    done.put(new JSONObject().put("numeroserie", sn));
                    paired &= inventory.contains(sn);
                }
                // the relay's own answer: whether it now serves them all
                return ok(code, informations(new JSONObject().put("paired", associate && done.length() > 0 && paired))
                        .put(associate ? "associes" : "dissocies", done));
            }
            case "ipxAssociate": {
                // the treatment device of this name within reach; until then, no address
                String address = "000000000000";
                for (BleDevice device : stub.devices()) {
                    if (device.inRange && device.ipxType == payload.optInt("ipxType") && device.name.equals(payload.optString("nom"))) {
                        address = device.mac.replace(":", "");
                    }
                }
                ipxModules.put(new JSONObject().put("name", payload.optString("nom")).put("macAddress", address).put("type", payload.optInt("ipxType")));
                return ok(code);
            }
            case "ipxInventory":
                return ok(code, new JSONObject().put("ipxInventory", ipxModules));
            case "ipxDissociate":
                ipxModules.remove(payload.optInt("index"));
                return ok(code);
            case "busScan":
                return ok(code, informations(new JSONObject().put("success", true)));
            default:
                return refuse("action");
        }
    }

    private JSONArray inventoryList() throws JSONException {
        JSONArray devices = new JSONArray();
        for (String sn : inventory) {
            BleDevice device = stub.device(sn);
            JSONObject entry = new JSONObject().put("numeroserie", sn).put("nom", device == null ? "" : device.name)
                    .put("dialogTime", now());
            if (device != null && device.batteryVoltage != null) {
                entry.put("batteryVoltage", device.batteryVoltage);
            }
            devices.put(entry);
        }
        return devices;
    }

    //endregion

    //region Helpers for the tests and the start runner

    public String name() {
        return name;
    }

    public String software() {
        return software;
    }

    public int securityCode() {
        return key;
    }

    public String date() {
        return date;
    }

    public JSONObject network() {
        return network;
    }

    public JSONObject wifi() {
        return wifi;
    }

    public JSONObject poolProgramming() {
        return poolProgramming;
    }

    public JSONObject calibration() {
        return calibration;
    }

    public int inputCount() {
        return inputs.length();
    }

    public JSONObject input(int index) {
        return inputs.optJSONObject(index);
    }

    public JSONObject outputState(int index) {
        return outputStates[index];
    }

    public List<String> inventory() {
        return inventory;
    }

    public JSONArray ipxModules() {
        return ipxModules;
    }

    /** What the probe of an input measures, in the raw unit the device sends. */
    public void measure(int index, int raw) {
        try {
            inputs.getJSONObject(index).put("CurrentRawValue", raw);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    //endregion

    static void merge(JSONObject into, JSONObject from) throws JSONException {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String k = keys.next();
            into.put(k, from.get(k));
        }
    }

    static String now() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date());
    }
}
