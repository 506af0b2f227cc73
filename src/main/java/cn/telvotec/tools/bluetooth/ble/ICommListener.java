/*
 * Callback contract for a GATT session. Connection changes, service discovery, characteristic
 * reads and characteristic changes each arrive with the BluetoothGatt involved. Failures come
 * through onError with an ErrorCode value and a reason text.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface ICommListener {
  void onConnected(BluetoothGatt gatt);
  void onDisconnected(BluetoothGatt gatt);
  void onError(int error, String reason);

  void onServicesDiscovered(BluetoothGatt gatt);

  void onCharacteristicRead(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic);

  void onCharacteristicChanged(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic);

  class ErrorCode {
    public static final int ERR_BT_NOT_ENABLED = 0;
    public static final int ERR_BT_MAC_NOT_VALID = 1;
    public static final int ERR_BT_CONNECT_FAILED = 2;
    public static final int ERR_BT_SERVICES_DISCOVER_FAILED = 3;
    public static final int ERR_BT_CHARACTERISTIC_READ_FAILED = 4;
  }
}
