// Stands in for the firmware update side of a Bluetooth LE device: the Nordic Secure DFU service
// (FE59: control point 8EC90001, which notifies, and packet 8EC90002) that the DFU library's
// service (no.nordicsemi.android.dfu, started by the app's BLDFU) finds on the device's address and
// talks to. It keeps the objects it is sent (the init packet, then the firmware in data objects),
// answers each request of the control point from them (PRN, select, create, checksum, execute),
// and once the firmware the init packet announces is whole and executed it drops the link and
// comes back running the version the init packet carries. Its notifications are posted, as a
// radio's come after the write, never from inside the write's callback.
package blestub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import fr.welmevio.connectedpool.com.ble.BleUUID;

final class DfuTarget {

    static final UUID SERVICE = BleUUID.UUID_SECURED_DFU;
    static final UUID CONTROL_POINT = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    static final UUID PACKET = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");

    private static final int COMMAND = 1;
    private static final int DATA = 2;
    /** Largest object of each type, as a bootloader tells on select. */
    private static final int[] MAX_SIZE = {0, 256, 4096};
    private static final int RESPONSE = 0x60;
    private static final int SUCCESS = 0x01;
    private static final int NOT_SUPPORTED = 0x02;
    private static final int INVALID_PARAMETER = 0x03;
    private static final int INVALID_OBJECT = 0x05;
    /** Milliseconds from the last Execute's response to the reset, the new firmware being activated. */
    private static final long ACTIVATION = 300;

    private final BleDevice device;
    /** The radio: notifications and the reset go out after the write that caused them. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BLE stand-in DFU target");
        thread.setDaemon(true);
        return thread;
    });

    /** All bytes received of each object type, and how many of them were executed. */
    private final ByteArrayOutputStream[] received = {null, new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private final int[] executed = new int[3];
    /** The object type selected or created last, and the size of the object created. */
    private int current = COMMAND;
    private int objectSize;
    /** Packet Receipt Notification: a checksum every prn packets (0: none). */
    private int prn;
    private int packets;
    /** What the executed init packet announces: the firmware's size and version. */
    private int firmwareSize = -1;
    private String firmwareVersion;

    DfuTarget(BleDevice device) {
        this.device = device;
    }

    static boolean handles(UUID characteristic) {
        return CONTROL_POINT.equals(characteristic) || PACKET.equals(characteristic);
    }

    /** The Secure DFU service the device offers. */
    BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(BleDevice.CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** A new link: nothing received yet (the library starts afresh, resume being off). */
    synchronized void connected() {
        for (int type = COMMAND; type <= DATA; type++) {
            received[type].reset();
            executed[type] = 0;
        }
        current = COMMAND;
        objectSize = 0;
        prn = 0;
        packets = 0;
        firmwareSize = -1;
        firmwareVersion = null;
    }

    /** What the library writes on the control point or the packet characteristic. */
    synchronized void written(BluetoothGatt gatt, BluetoothGattCallback app, UUID characteristic, byte[] value) {
        if (value == null) {
            return;
        }
        if (PACKET.equals(characteristic)) {
            received[current].write(value, 0, value.length);
            packets++;
            if (prn > 0 && packets % prn == 0) {
                notify(gatt, app, checksum(0x03));
            }
            return;
        }
        if (value.length == 0) {
            return;
        }
        int opCode = value[0] & 0xFF;
        switch (opCode) {
            case 0x02: // Packet Receipt Notification request
                prn = value.length > 2 ? (value[1] & 0xFF) | (value[2] & 0xFF) << 8 : 0;
                packets = 0;
                notify(gatt, app, response(opCode, SUCCESS));
                break;
            case 0x06: { // select: largest size, offset and CRC32 of what is stored
                int type = value.length > 1 ? value[1] & 0xFF : 0;
                if (type != COMMAND && type != DATA) {
                    notify(gatt, app, response(opCode, INVALID_PARAMETER));
                    break;
                }
                current = type;
                byte[] answer = new byte[15];
                System.arraycopy(response(opCode, SUCCESS), 0, answer, 0, 3);
                putInt(answer, 3, MAX_SIZE[type]);
                System.arraycopy(checksum(opCode), 3, answer, 7, 8);
                notify(gatt, app, answer);
                break;
            }
            case 0x01: { // create: the object starts after what was executed of that type
                int type = value.length > 5 ? value[1] & 0xFF : 0;
                int size = type == 0 ? 0 : getInt(value, 2);
                if ((type != COMMAND && type != DATA) || size <= 0 || size > MAX_SIZE[type]) {
                    notify(gatt, app, response(opCode, INVALID_PARAMETER));
                    break;
                }
                byte[] kept = received[type].toByteArray();
                received[type].reset();
                received[type].write(kept, 0, executed[type]);
                current = type;
                objectSize = size;
                packets = 0;
                notify(gatt, app, response(opCode, SUCCESS));
                break;
            }
            case 0x03: // calculate checksum
                notify(gatt, app, checksum(opCode));
                break;
            case 0x04: // execute the object received
                if (received[current].size() - executed[current] != objectSize) {
                    notify(gatt, app, response(opCode, INVALID_OBJECT));
                    break;
                }
                executed[current] = received[current].size();
                if (current == COMMAND && !readInitPacket(received[COMMAND].toByteArray())) {
                    notify(gatt, app, response(opCode, INVALID_OBJECT));
                    break;
                }
                notify(gatt, app, response(opCode, SUCCESS));
                if (current == DATA && executed[DATA] >= firmwareSize && firmwareSize >= 0) {
                    restart(gatt);
                }
                break;
            default:
                notify(gatt, app, response(opCode, NOT_SUPPORTED));
        }
    }

    /**
     * The new firmware is whole: once it is activated the device resets, which drops the link, and
     * comes back in its application running the new version.
     */
    private void restart(BluetoothGatt gatt) {
        String version = firmwareVersion;
        radio.schedule(() -> {
            device.software = version;
            device.mode = "normal";
            shadowOf(gatt).notifyDisconnection(device.mac);
            if (Boolean.getBoolean("blestub.log")) {
                System.err.println("blestub " + device.serial + " DFU done, running " + version);
            }
        }, ACTIVATION, TimeUnit.MILLISECONDS);
    }

    /**
     * The init packet (a Nordic init command: Packet.command.init) gives the firmware's size
     * (app_size, field 8) and version (fw_version, field 1: major << 16 | minor << 8 | build).
     */
    private boolean readInitPacket(byte[] packet) {
        byte[] command = field(packet, 1);
        byte[] init = command == null ? null : field(command, 2);
        if (init == null) {
            return false;
        }
        long version = varint(init, 1);
        long size = varint(init, 8);
        if (version < 0 || size < 0) {
            return false;
        }
        firmwareSize = (int) size;
        firmwareVersion = (version >> 16) + "." + ((version >> 8) & 0xFF) + "." + (version & 0xFF);
        return true;
    }

    /** The bytes of a length-delimited protobuf field, or null. */
    private static byte[] field(byte[] message, int number) {
        int[] at = {0};
        while (at[0] < message.length) {
            long key = readVarint(message, at);
            int wire = (int) (key & 7);
            if (wire == 2) {
                int length = (int) readVarint(message, at);
                if ((key >> 3) == number) {
                    byte[] value = new byte[length];
                    System.arraycopy(message, at[0], value, 0, Math.min(length, message.length - at[0]));
                    return value;
                }
                at[0] += length;
            } else if (wire == 0) {
                readVarint(message, at);
            } else {
                return null;
            }
        }
        return null;
    }

    /** The value of a varint protobuf field, or -1. */
    private static long varint(byte[] message, int number) {
        int[] at = {0};
        while (at[0] < message.length) {
            long key = readVarint(message, at);
            int wire = (int) (key & 7);
            if (wire == 0) {
                long value = readVarint(message, at);
                if ((key >> 3) == number) {
                    return value;
                }
            } else if (wire == 2) {
                at[0] += (int) readVarint(message, at);
            } else {
                return -1;
            }
        }
        return -1;
    }

    private static long readVarint(byte[] message, int[] at) {
        long value = 0;
        for (int shift = 0; at[0] < message.length; shift += 7) {
            int b = message[at[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }

    /** The response to opCode: offset and CRC32 of all the current type's bytes received. */
    private byte[] checksum(int opCode) {
        byte[] bytes = received[current].toByteArray();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        byte[] answer = new byte[11];
        System.arraycopy(response(opCode, SUCCESS), 0, answer, 0, 3);
        putInt(answer, 3, bytes.length);
        putInt(answer, 7, (int) crc.getValue());
        return answer;
    }

    private static byte[] response(int opCode, int status) {
        return new byte[] {(byte) RESPONSE, (byte) opCode, (byte) status};
    }

    private static void putInt(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++) {
            to[at + i] = (byte) (value >>> (8 * i));
        }
    }

    private static int getInt(byte[] from, int at) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (from[at + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /** Posts a notification of the control point to the library. */
    private void notify(BluetoothGatt gatt, BluetoothGattCallback app, byte[] value) {
        radio.execute(() -> {
            BluetoothGattService service = gatt.getService(SERVICE);
            BluetoothGattCharacteristic controlPoint = service == null ? null : service.getCharacteristic(CONTROL_POINT);
            if (controlPoint != null && device.inRange) {
                controlPoint.setValue(value);
                app.onCharacteristicChanged(gatt, controlPoint, value);
            }
        });
    }
}
