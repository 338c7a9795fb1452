// Stand-in for a venue BLE beacon (a device): builds the advertisement that the app's parseCandidate reads
// (company id 0xFFFF; 'Q' 'P', version 1, 6-byte ASCII venue id, 12-byte token) into a ScanResult and hands it
// to the scan callbacks that the app registered with Robolectric's Bluetooth LE scanner.
package stubs

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Beacon {
  fun advertise(venueId: String, tokenHex: String, rssi: Int) {
    val token = tokenHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    send(byteArrayOf('Q'.code.toByte(), 'P'.code.toByte(), 1) + venueId.padEnd(6).toByteArray(Charsets.US_ASCII) + token, rssi)
  }

  /** Advertises [data] as the manufacturer data of company 0xFFFF. */
  fun send(data: ByteArray, rssi: Int) {
    val advertisement = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + data
    val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    val result = ScanResult(
      adapter.getRemoteDevice("00:11:22:33:44:55"),
      ScanRecord.parseFromBytes(advertisement),
      rssi,
      SystemClock.elapsedRealtimeNanos()
    )
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
      it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }
  }
}
