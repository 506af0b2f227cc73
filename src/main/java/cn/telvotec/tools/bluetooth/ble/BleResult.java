/*
 * Bundles one BLE scan hit: the base result's device and rssi, plus the raw scan record bytes.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

import cn.telvotec.tools.bluetooth.BRResult;

public class BleResult extends BRResult {
  public byte[] scanRecord;

  public BleResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    super(device, rssi);
    this.scanRecord = scanRecord;
  }
}
