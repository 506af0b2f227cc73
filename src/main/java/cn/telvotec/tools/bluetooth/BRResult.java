package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Device found by a Bluetooth scan, with its signal strength.
 */
public class BRResult {
  public BluetoothDevice device;
  public int rssi;

  public BRResult(BluetoothDevice device, int rssi) {
    this.device = device;
    this.rssi = rssi;
  }
}
