/*
 * Receives scan progress: each BleResult found, a failure code, then completion.
 */
package cn.telvotec.tools.bluetooth.ble;

public interface IScanListener {
  void onScanFound(BleResult result);
  void onScanFailed(int error);
  void onScanFinished();
}
