// Stands in for the pool robot (manufacturer type 253, IPX type 2) that BleSweelerRobotManager and
// BluetoothSweelerRobotRequester talk to: its advertisement (service 0xFFF0, a serial number the
// app makes from its MAC address), its GATT services (requests written on 0xFFE9 of service 0xFFE5,
// answers notified on 0xFFE4 of service 0xFFE0) and its answers, one notification a written frame.
// The frames carry the messages of FrameManager's format; the robot keeps the settings written to
// it (SweelerRobotData: cycle duration, program, pool shape) and counts its running time.
package blestub;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RobotDevice extends BleDevice {

    private static final UUID ADVERTISED = uuid(0xF0);
    private static final UUID REQUESTS = uuid(0xE5);
    private static final UUID REQUEST = uuid(0xE9);
    private static final UUID ANSWERS = uuid(0xE0);
    private static final UUID ANSWER = uuid(0xE4);

    /** The settings written to the robot, as the app sends them. */
    JSONObject settings = new JSONObject();
    /** Hours the robot has run. */
    public int lifetimeRunTime = 1;
    /** Frames of the message being written. */
    private final List<byte[]> frames = new ArrayList<>();

    RobotDevice(BleStub stub, String serial, String mac) {
        super(stub, serial, 253, mac);
    }

    private static UUID uuid(int code) {
        return UUID.fromString(String.format("0000FF%X-0000-1000-8000-00805F9B34FB", code));
    }

    /** The serial number the app gives a robot, from its MAC address (BLE_Scanner.notifyScannedDevice). */
    static String serialOf(String mac) {
        return String.format("%02X%04X%02X%02X%s%04X", 253, 2, 1, 0, mac.replace(":", "").toUpperCase(), 1);
    }

    @Override
    void factoryReset() {
        name = "";
        settings = new JSONObject();
        inputs = new org.json.JSONArray();
        outputs = new org.json.JSONArray();
        outputStates = new JSONObject[0];
    }

    public JSONObject settings() {
        return settings;
    }

    @Override
    String advertisedName() {
        return name;
    }

    /** Name, the 16-bit service 0xFFF0, and manufacturer data whose marker tells a robot of the second generation. */
    @Override
    ScanResult scanResult() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] label = advertisedName().getBytes(StandardCharsets.UTF_8);
        record.write(label.length + 1);
        record.write(0x09);
        record.write(label, 0, label.length);
        record.write(3);
        record.write(0x03);
        record.write(0xF0);
        record.write(0xFF);
        byte[] data = new byte[18];
        data[0] = 0x59;
        data[8] = (byte) (batteryVoltage == null ? 0 : batteryVoltage);
        data[16] = 0x31;
        record.write(data.length + 1);
        record.write(0xFF);
        record.write(data, 0, data.length);
        return new ScanResult(remote, ScanRecord.parseFromBytes(record.toByteArray()), BleStub.RSSI, SystemClock.elapsedRealtimeNanos());
    }

    @Override
    String scannedSerial() {
        return serialOf(mac);
    }

    @Override
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(new BluetoothGattService(ADVERTISED, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattService requests = new BluetoothGattService(REQUESTS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        requests.addCharacteristic(new BluetoothGattCharacteristic(REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        services.add(requests);
        BluetoothGattService answers = new BluetoothGattService(ANSWERS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(ANSWER,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        answer.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        answers.addCharacteristic(answer);
        services.add(answers);
        return services;
    }

    @Override
    void connected() {
        frames.clear();
    }

    /**
     * One notification a written frame: while a message is being written, an empty frame with the
     * same number; after its last frame, the whole answer message in one frame.
     */
    @Override
    List<Notification> written(UUID characteristic, byte[] frame) {
        List<Notification> answer = new ArrayList<>();
        if (!characteristic.equals(REQUEST) || frame == null || frame.length < 3) {
            return answer;
        }
        frames.add(frame);
        int number = frames.size() - 1;
        if ((frame[1] & 0x80) == 0) {
            answer.add(new Notification(ANSWER, new byte[]{(byte) ((frame[0] & 0xFF) + 1), (byte) ((number >> 8) & 0x7F), (byte) number}));
            return answer;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] part : frames) {
            data.write(part, 3, part.length - 3);
        }
        frames.clear();
        int code = frame[0] & 0xFF;
        Reply reply = receive(code, data.toByteArray());
        if (Boolean.getBoolean("blestub.log")) {
            System.err.println("blestub " + serial + " " + Integer.toHexString(code) + " " + new String(data.toByteArray(), StandardCharsets.UTF_8)
                    + " -> " + Integer.toHexString(reply.code) + " " + reply.payload);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : BleDevice.frames(reply.code, reply.payload)) {
            out.write(part, 3, part.length - 3);
        }
        byte[] body = out.toByteArray();
        byte[] last = new byte[3 + body.length];
        last[0] = (byte) reply.code;
        last[1] = (byte) (0x80 | ((number >> 8) & 0x7F));
        last[2] = (byte) number;
        System.arraycopy(body, 0, last, 3, body.length);
        answer.add(new Notification(ANSWER, last));
        return answer;
    }

    private Reply receive(int code, byte[] data) {
        try {
            JSONObject payload = data.length <= 1 ? new JSONObject() : new JSONObject(new String(data, 0, data.length - 1, StandardCharsets.UTF_8));
            if (code == 0x53 && payload.optString("parametre").equals("robot")) {
                JSONObject written = payload.optJSONObject("ipxData");
                if (written != null) {
                    settings = written;
                }
                return new Reply(code + 1, new JSONObject());
            }
            if (code == 0x29 && payload.optString("parametre").equals("lifetimeRunTime")) {
                return new Reply(code + 1, new JSONObject().put("lifetimeRunTime", lifetimeRunTime));
            }
            return refuse("instruction " + Integer.toHexString(code));
        } catch (JSONException e) {
            return refuse("trame");
        }
    }
}
