// Stands in for the Wi-Fi gateway of a heat pump as it waits to be given a network: it advertises
// its Bluetooth name (the module's gatewayBluetoothName in the cloud) and the BLE service of the Wi-Fi
// provisioning library, and accepts a GATT connection that offers that service. It speaks none of the
// app's frames: what the provisioning library then asks of the device is played by its stand-in
// (stubs/libs, com.espressif.provisioning).
package blestub;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ProvisioningGateway extends BleDevice {

    /** The provisioning library's BLE service. */
    static final UUID SERVICE = UUID.fromString("021a9004-0382-4aea-bff4-6b3f1c5adfb4");

    public ProvisioningGateway(BleStub stub, String bluetoothName, String mac) {
        super(stub, "", 0, mac);
        name = bluetoothName;
    }

    @Override
    String advertisedName() {
        return name;
    }

    @Override
    UUID serviceUuid() {
        return SERVICE;
    }

    /** Its advertisement: flags, complete name and the 128-bit service UUID. */
    @Override
    ScanResult scanResult() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        record.write(label.length + 1);
        record.write(0x09);
        record.write(label, 0, label.length);
        record.write(17);
        record.write(0x07);
        for (int shift = 0; shift < 64; shift += 8) {
            record.write((int) (SERVICE.getLeastSignificantBits() >>> shift) & 0xFF);
        }
        for (int shift = 0; shift < 64; shift += 8) {
            record.write((int) (SERVICE.getMostSignificantBits() >>> shift) & 0xFF);
        }
        return new ScanResult(remote, ScanRecord.parseFromBytes(record.toByteArray()), BleStub.RSSI, SystemClock.elapsedRealtimeNanos());
    }

    @Override
    List<BluetoothGattService> services() {
        return Collections.singletonList(new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
    }
}
