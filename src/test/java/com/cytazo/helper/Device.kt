package com.cytazo.helper

import android.Manifest
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.time.Instant

// The device's part, for the tests and AppRun: the time of day, network, Bluetooth and the scan permission, through
// Robolectric's shadows.
object Device {
  fun ready(network: Boolean = true, bluetooth: Boolean = true, permission: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
    val manager = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (network) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Without the INTERNET capability on the active network, the app treats the device as offline.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(bluetooth)
    // Denies the permission as well as granting it, so a second call in the same test undoes an
    // earlier grant.
    if (permission) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
  }

  /** Lets [ms] of the device's time pass on the main thread. */
  fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Waits for the app's worker threads until [done], running what they post to the main thread. */
  fun until(done: () -> Boolean) {
    // At most 100 rounds of 50 ms, about 5 s of real time, then returns without failing; callers
    // assert afterwards.
    repeat(100) {
      // Runs queued main-thread work without moving device time; the sleep gives worker threads
      // real time.
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return
      Thread.sleep(50)
    }
  }
}
