/*
 * Scans for Bluetooth LE advertisements whose manufacturer data starts with a fixed three-byte
 * header, keeps the strongest candidate from each scan window, and exchanges its venue id and
 * token with a server for a presence session token and expiry. Scanning loops on a main-looper
 * Handler: startScan posts stopScanAndProcess after the window, and that posts the next startScan
 * after a pause. Once a session exists, a repeating runnable renews the expiry while the beacon
 * stays fresh. The launch button opens a web URL carrying the session, and it is enabled only
 * while a session exists, the beacon was seen recently and the signal percentage reaches a
 * threshold. Session fields are written on worker threads and read on the main thread.
 */
package com.cytazo.helper

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.OffsetDateTime

class MainActivity : AppCompatActivity() {
  companion object {
    private const val TAG = "CytaZo"
    private const val PREFS = "cytazo_helper"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_LOCALE = "locale"
    private const val DEFAULT_LOCALE = "en"

    private const val REQUEST_BLE_PERMS = 10
    /**
     * Each scan runs for the window and then waits for the pause, so one full cycle takes about 9
     * seconds.
     */
    private const val SCAN_WINDOW_MS = 5000L
    private const val SCAN_PAUSE_MS = 4000L
    private const val REFRESH_INTERVAL_MS = 30_000L
    /**
     * A beacon counts as fresh for 20 seconds after its last result, which covers a little more
     * than two scan cycles.
     */
    private const val BEACON_STALE_MS = 20_000L
    /**
     * Compared against rssiToPercent output: 60 percent equals an rssi of -64 dBm, since (-64 +
     * 100) / 60 * 100 = 60.
     */
    private const val SIGNAL_READY_THRESHOLD = 60

    /**
     * The scan filter and parseCandidate both use this key for the manufacturer-specific data, so
     * the two must stay in step.
     */
    private const val COMPANY_ID = 0xFFFF
    private const val VERSION = 0x01
    private const val MAGIC_0: Byte = 'Q'.code.toByte()
    private const val MAGIC_1: Byte = 'P'.code.toByte()
    /**
     * 2 + 1 + 6 + 12 = 21, so every index that parseCandidate reads (0 to 20) is in range once
     * this length passes.
     */
    private const val MIN_MANUFACTURER_DATA_LEN = 21
  }

  /**
   * tokenHex holds 24 lowercase hex characters, built from the 12 token bytes.
   */
  data class BeaconCandidate(val venueId: String, val tokenHex: String, val rssi: Int)

  private val handler = Handler(Looper.getMainLooper())
  private lateinit var statusText: TextView
  private lateinit var scanProgress: ProgressBar
  private lateinit var retryButton: Button
  private lateinit var launchButton: Button
  private lateinit var launchFlame: ImageView
  private lateinit var nicknameInput: EditText
  private lateinit var signalBar: ProgressBar
  private lateinit var signalLabel: TextView
  private lateinit var connectivityBanner: View
  private lateinit var connectivityText: TextView
  private lateinit var connectivityIcon: ImageView
  private lateinit var signalPulse: View
  private lateinit var signalIcon: ImageView
  private lateinit var languageSpinner: Spinner
  private var launchAnimator: ObjectAnimator? = null
  private var flameAnimator: ObjectAnimator? = null
  private var pulseAnimator: ObjectAnimator? = null

  /**
   * Resolved once, on first use; it is null on devices without Bluetooth, and every caller goes
   * through ?. or != true.
   */
  private val bluetoothAdapter: BluetoothAdapter? by lazy {
    val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    manager.adapter
  }
  /**
   * Read again on each access because the adapter returns no scanner while Bluetooth is off.
   */
  private val scanner: BluetoothLeScanner?
    get() = bluetoothAdapter?.bluetoothLeScanner

  /**
   * Touched only on the main thread; it keeps a scheduled startScan from registering the callback
   * twice.
   */
  private var isScanning = false
  /**
   * Volatile because verifyPresence and refreshSession write these fields on worker threads while
   * UI code reads them.
   */
  @Volatile private var isVerifying = false
  @Volatile private var sessionToken: String? = null
  @Volatile private var sessionExpiresAt: String? = null
  @Volatile private var sessionVenueId: String? = null
  /**
   * Zero means no beacon has been seen yet, so every freshness check fails until the first result
   * arrives.
   */
  private var lastBeaconSeenAt: Long = 0
  /**
   * Serves as the start value of the bar animation and lets updateSignalUI skip a call when the
   * value is unchanged.
   */
  private var lastSignalValue = 0
  private var bestCandidate: BeaconCandidate? = null
  /**
   * Mirrors the button state so that setLaunchEnabled starts or stops the animations only when the
   * state changes.
   */
  private var isLaunchReady = false

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      val candidate = parseCandidate(result)
      // The filter already enforces the header and version, so a null here comes from a missing
      // scan record or data shorter than 21 bytes.
      if (candidate == null) {
        statusText.setText(R.string.status_bad_data)
        return
      }
      lastBeaconSeenAt = System.currentTimeMillis()
      Log.d(TAG, "Beacon candidate venue=${candidate.venueId} token=${candidate.tokenHex.take(8)} rssi=${candidate.rssi}")
      // The bar follows each advertisement's own rssi, not the best candidate's, so it tracks the
      // latest reading.
      val signal = rssiToPercent(candidate.rssi)
      updateSignalUI(signal)
      signalLabel.text = getSignalLabel(signal)
      // Only the strongest result is kept for the window, because startScan clears bestCandidate;
      // the status text changes only while no session exists, so a verified status is not
      // overwritten.
      if (bestCandidate == null || candidate.rssi > bestCandidate!!.rssi) {
        bestCandidate = candidate
        if (sessionToken == null) {
          statusText.text = getString(R.string.status_candidate, candidate.venueId, candidate.rssi)
        }
      }
    }
  }

  /**
   * The saved locale is applied before super.onCreate and before inflation; applyLocale returns
   * early when that locale is already set, which avoids a change that may recreate the activity on
   * every launch.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    applySavedLocale()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    statusText = findViewById(R.id.statusText)
    scanProgress = findViewById(R.id.scanProgress)
    retryButton = findViewById(R.id.retryButton)
    launchButton = findViewById(R.id.launchButton)
    launchFlame = findViewById(R.id.launchFlame)
    nicknameInput = findViewById(R.id.nicknameInput)
    signalBar = findViewById(R.id.signalBar)
    signalLabel = findViewById(R.id.signalLabel)
    connectivityBanner = findViewById(R.id.connectivityBanner)
    connectivityText = findViewById(R.id.connectivityText)
    connectivityIcon = findViewById(R.id.connectivityIcon)
    signalPulse = findViewById(R.id.signalPulse)
    signalIcon = findViewById(R.id.signalIcon)
    languageSpinner = findViewById(R.id.languageSpinner)
    setupLanguageSwitcher()

    nicknameInput.setText(loadNickname())
    retryButton.setOnClickListener { startFlow() }
    launchButton.setOnClickListener { openVenueIfReady() }

    startFlow()
  }

  override fun onPause() {
    super.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    stopPulse()
    stopLaunchPulse()
    stopFlamePulse()
    handler.removeCallbacksAndMessages(null)
    stopScan()
  }

  /**
   * Checks run in this order: network, then Bluetooth on, then permission. The first two failures
   * leave the scan UI idle and launch disabled, while the permission path waits for
   * onRequestPermissionsResult to start the scan.
   */
  private fun startFlow() {
    if (!isNetworkAvailable()) {
      showConnectivityMessage(getString(R.string.connectivity_off))
      setScanningUi(false)
      setLaunchEnabled(false)
      return
    }
    if (bluetoothAdapter?.isEnabled != true) {
      statusText.setText(R.string.status_no_ble)
      showConnectivityMessage(getString(R.string.bluetooth_off_help))
      setScanningUi(false)
      setLaunchEnabled(false)
      return
    }
    hideConnectivityMessage()
    if (!hasRequiredPermissions()) {
      requestRequiredPermissions()
      return
    }
    startScan()
  }

  /**
   * On Android 12 and later BLE scanning needs BLUETOOTH_SCAN; earlier versions need fine location
   * to get scan results.
   */
  private fun hasRequiredPermissions(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    } else {
      checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
  }

  private fun requestRequiredPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN), REQUEST_BLE_PERMS)
    } else {
      requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_BLE_PERMS)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // all returns true on an empty array, so an empty grantResults array for this request code
    // also reaches startScan.
    if (requestCode == REQUEST_BLE_PERMS && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      startScan()
    } else {
      statusText.setText(R.string.status_no_venue)
    }
  }

  /**
   * The early return keeps the overlapping retry button and scheduled restarts from starting a
   * second scan.
   */
  private fun startScan() {
    if (isScanning) return
    bestCandidate = null
    if (sessionToken == null) {
      statusText.setText(R.string.status_scanning)
      setScanningUi(true)
    }
    // When the bar was above zero, resetting it goes through updateLaunchAvailability, so launch
    // turns off at the start of every window until a result raises the signal again.
    updateSignalUI(0)
    signalLabel.setText(R.string.signal_searching)

    // The all-ones mask requires an exact match on the two magic bytes and the version; the venue
    // id and token bytes are not constrained.
    val filter = ScanFilter.Builder()
      .setManufacturerData(
        COMPANY_ID,
        byteArrayOf(MAGIC_0, MAGIC_1, VERSION.toByte()),
        byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
      )
      .build()

    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .build()

    // When scanner is null nothing starts, but isScanning is still set and the stop is still
    // posted, so the cycle keeps retrying.
    scanner?.startScan(listOf(filter), settings, scanCallback)
    isScanning = true

    handler.postDelayed({ stopScanAndProcess() }, SCAN_WINDOW_MS)
  }

  private fun stopScan() {
    if (!isScanning) return
    scanner?.stopScan(scanCallback)
    isScanning = false
  }

  /**
   * Runs at the end of each window. Both branches call scheduleNextScan, so the scan loop runs
   * until onDestroy clears the handler.
   */
  private fun stopScanAndProcess() {
    stopScan()
    if (sessionToken == null) {
      setScanningUi(false)
    }

    val candidate = bestCandidate ?: run {
      statusText.setText(R.string.status_no_signal)
      updateSignalUI(0)
      signalLabel.setText(R.string.signal_none)
      setLaunchEnabled(false)
      scheduleNextScan()
      return
    }
    // A window starts a verification only when no session exists and none is in flight; once a
    // session exists, windows only keep the signal and freshness current.
    if (sessionToken == null && !isVerifying) {
      verifyPresence(candidate)
    }
    scheduleNextScan()
  }

  /**
   * isVerifying is set on the main thread before the thread starts, so the next window cannot
   * start a second request; the finally block clears it on every path, including the early network
   * return.
   */
  private fun verifyPresence(candidate: BeaconCandidate) {
    isVerifying = true
    statusText.setText(R.string.status_verifying)

    Thread {
      try {
        if (!isNetworkAvailable()) {
          runOnUiThread {
            showConnectivityMessage(getString(R.string.connectivity_off))
          }
          return@Thread
        }
        val payload = JSONObject()
          .put("venueId", candidate.venueId)
          .put("token", candidate.tokenHex)

        val response = postJson("${getString(R.string.api_base_url)}/api/v1/presence/verify", payload)
        // A missing key makes getString throw JSONException, which lands in the catch branch just
        // like an HTTP failure.
        val presenceToken = response.getString("presenceSessionToken")
        val expiresAt = response.getString("expiresAt")

        sessionToken = presenceToken
        sessionExpiresAt = expiresAt
        sessionVenueId = candidate.venueId
        Log.d(TAG, "Presence verified expiresAt=$expiresAt")

        runOnUiThread {
          // Cleared here as well as in finally, because this block may run before finally does,
          // and updateLaunchAvailability requires isVerifying to be false.
          isVerifying = false
          statusText.setText(R.string.status_verified)
          scheduleRefresh()
          updateLaunchAvailability()
        }
      } catch (ex: Exception) {
        Log.e(TAG, "Presence verify failed", ex)
        runOnUiThread {
          if (!isNetworkAvailable()) {
            showConnectivityMessage(getString(R.string.connectivity_off))
          }
          statusText.setText(R.string.status_no_venue)
          setLaunchEnabled(false)
        }
      } finally {
        isVerifying = false
      }
    }.start()
  }

  /**
   * Checks the same conditions again at click time, because freshness depends on elapsed time
   * while the button state changes only on events. The volatile fields are copied once into
   * locals.
   */
  private fun openVenueIfReady() {
    val token = sessionToken
    val venueId = sessionVenueId
    val expiresAt = sessionExpiresAt
    val beaconFresh = (System.currentTimeMillis() - lastBeaconSeenAt) <= BEACON_STALE_MS
    if (token == null || venueId.isNullOrBlank() || expiresAt.isNullOrBlank()) {
      statusText.setText(R.string.status_no_venue)
      setLaunchEnabled(false)
      return
    }
    if (!beaconFresh || lastSignalValue < SIGNAL_READY_THRESHOLD) {
      statusText.setText(R.string.status_no_signal)
      setLaunchEnabled(false)
      return
    }
    openVenue(venueId, token, expiresAt)
  }

  private fun openVenue(venueId: String, token: String, expiresAt: String) {
    // For example, "  abcdefghijklmnop " becomes "abcdefghijkl". A blank field is not saved, so
    // the stored nickname stays as it was.
    val nickname = nicknameInput.text.toString().trim().take(12)
    if (nickname.isNotBlank()) {
      saveNickname(nickname)
    }

    val nickParam = if (nickname.isNotBlank()) {
      "&nick=${URLEncoder.encode(nickname, "UTF-8")}"
    } else {
      ""
    }
    val expParam = "&exp=${URLEncoder.encode(expiresAt, "UTF-8")}"
    // Produces web_base_url/v/<venueId>?session=<token>&exp=<expiry>, followed by &nick=<name>
    // when a nickname exists; only exp and nick are URL-encoded.
    val url = "${getString(R.string.web_base_url)}/v/$venueId?session=$token$expParam$nickParam"

    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }

  /**
   * Wrapped in runOnUiThread so it can be called from any thread.
   */
  private fun setScanningUi(active: Boolean) {
    runOnUiThread {
      scanProgress.visibility = if (active) View.VISIBLE else View.INVISIBLE
      retryButton.isEnabled = !active
    }
  }

  private fun parseCandidate(result: ScanResult): BeaconCandidate? {
    val record = result.scanRecord ?: return null
    val data = record.getManufacturerSpecificData(COMPANY_ID) ?: return null
    if (data.size < MIN_MANUFACTURER_DATA_LEN) return null

    // Layout: 2 magic bytes, version byte, 6-byte ASCII venue id, 12-byte token.
    if (data[0] != MAGIC_0 || data[1] != MAGIC_1) return null
    // The mask turns the signed byte into 0..255 before it is compared with VERSION.
    val version = data[2].toInt() and 0xFF
    if (version != VERSION) return null

    // Bytes 3 to 8 make the venue id; trim drops whitespace padding around it.
    val venueId = String(data.copyOfRange(3, 9), Charsets.US_ASCII).trim()
    val tokenBytes = data.copyOfRange(9, 21)
    // Formatting a negative byte with %02x gives its unsigned value, so -85 becomes "ab".
    val tokenHex = tokenBytes.joinToString(separator = "") { "%02x".format(it) }

    return BeaconCandidate(venueId, tokenHex, result.rssi)
  }

  private fun loadNickname(): String {
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    // A missing key gives "", so the field starts empty on first run.
    return prefs.getString(KEY_NICKNAME, "") ?: ""
  }

  private fun saveNickname(name: String) {
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    prefs.edit().putString(KEY_NICKNAME, name).apply()
  }

  private fun setupLanguageSwitcher() {
    val current = loadLocale()
    // The selection is set without animation before the listener is attached. If the spinner still
    // reports it, the equality check below ignores it.
    languageSpinner.setSelection(localeToSpinnerPosition(current), false)
    languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selected = spinnerPositionToLocale(position)
        if (selected == loadLocale()) return
        saveLocale(selected)
        applyLocale(selected)
      }

      override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
  }

  private fun applySavedLocale() {
    applyLocale(loadLocale())
  }

  /**
   * The tags are compared first, so the locale is set only when it differs; setApplicationLocales
   * may recreate running activities.
   */
  private fun applyLocale(localeTag: String) {
    val normalized = normalizeLocale(localeTag)
    val target = LocaleListCompat.forLanguageTags(normalized)
    if (AppCompatDelegate.getApplicationLocales().toLanguageTags() == target.toLanguageTags()) return
    AppCompatDelegate.setApplicationLocales(target)
  }

  private fun loadLocale(): String {
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    val stored = prefs.getString(KEY_LOCALE, DEFAULT_LOCALE)
    return normalizeLocale(stored)
  }

  private fun saveLocale(localeTag: String) {
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    prefs.edit().putString(KEY_LOCALE, normalizeLocale(localeTag)).apply()
  }

  private fun normalizeLocale(value: String?): String {
    // Only "hr" and "en" are supported; null or any other value becomes "en".
    return if (value == "hr") "hr" else "en"
  }

  private fun localeToSpinnerPosition(localeTag: String): Int {
    // Position 0 is "en" and position 1 is "hr"; this must match the order of the spinner's
    // entries, and spinnerPositionToLocale must stay its inverse.
    return if (localeTag == "hr") 1 else 0
  }

  private fun spinnerPositionToLocale(position: Int): String {
    return if (position == 1) "hr" else "en"
  }

  private fun scheduleNextScan() {
    handler.postDelayed({ startScan() }, SCAN_PAUSE_MS)
  }

  /**
   * The pending run is removed first, so repeated verifications leave a single refresh scheduled.
   */
  private fun scheduleRefresh() {
    handler.removeCallbacks(refreshRunnable)
    handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS)
  }

  /**
   * Returns without posting again when no token exists, which ends the loop until the next
   * verification calls scheduleRefresh. When the beacon is stale and the stored expiry has passed,
   * it clears the token so the next window verifies again.
   */
  private val refreshRunnable = object : Runnable {
    override fun run() {
      val token = sessionToken ?: return
      val beaconFresh = (System.currentTimeMillis() - lastBeaconSeenAt) <= BEACON_STALE_MS
      // Only refresh while the beacon has been seen recently; once the session has expired, verify anew.
      if (beaconFresh) {
        refreshSession(token)
      } else if (OffsetDateTime.parse(sessionExpiresAt).toInstant().toEpochMilli() <= System.currentTimeMillis()) {
        sessionToken = null
      }
      handler.postDelayed(this, REFRESH_INTERVAL_MS)
    }
  }

  /**
   * Sends the venue id in the body and a header, and the token in a header; only the expiry is
   * replaced. On failure the token is cleared on the main thread, which disables launch, lets the
   * next window verify again and stops the refresh loop on its next run.
   */
  private fun refreshSession(token: String) {
    Thread {
      try {
        if (!isNetworkAvailable()) {
          return@Thread
        }
        val venueId = sessionVenueId
        if (venueId.isNullOrBlank()) return@Thread
        val payload = JSONObject().put("venueId", venueId)
        val response = postJson(
          "${getString(R.string.api_base_url)}/api/v1/presence/refresh",
          payload
        ) {
          setRequestProperty("X-Venue-Id", venueId)
          setRequestProperty("X-Presence-Token", token)
        }
        sessionExpiresAt = response.getString("expiresAt")
        runOnUiThread {
          updateLaunchAvailability()
        }
      } catch (ex: Exception) {
        Log.e(TAG, "Presence refresh failed", ex)
        runOnUiThread {
          sessionToken = null
          statusText.setText(R.string.status_no_venue)
          updateLaunchAvailability()
        }
      }
    }.start()
  }

  /**
   * Blocking network I/O, so callers run it on worker threads. configure runs after the defaults,
   * so it can add headers or override them. A 2xx response returns the parsed body; any other
   * status throws with the status and body, and a missing error stream gives an empty body.
   */
  private fun postJson(
    url: String,
    payload: JSONObject,
    configure: (HttpURLConnection.() -> Unit)? = null
  ): JSONObject {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      setRequestProperty("Content-Type", "application/json")
      connectTimeout = 10_000
      readTimeout = 10_000
      doOutput = true
      configure?.invoke(this)
    }
    connection.outputStream.use { stream ->
      stream.write(payload.toString().toByteArray(Charsets.UTF_8))
    }
    val status = connection.responseCode
    val body = if (status in 200..299) {
      connection.inputStream
    } else {
      connection.errorStream
    }?.use { it.bufferedReader().readText() } ?: ""
    if (status !in 200..299) {
      throw IllegalStateException("Request failed: $status $body")
    }
    return JSONObject(body)
  }

  /**
   * True only when an active network exists and it has the INTERNET capability.
   */
  private fun isNetworkAvailable(): Boolean {
    val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  private fun showConnectivityMessage(message: String) {
    connectivityText.text = message
    connectivityBanner.visibility = View.VISIBLE
    connectivityIcon.setImageResource(android.R.drawable.ic_dialog_alert)
  }

  private fun hideConnectivityMessage() {
    connectivityBanner.visibility = View.GONE
  }

  /**
   * Maps -100..-40 dBm onto 0..100: -70 gives 50, -65 gives 58.33 and then 58 after truncation,
   * and -30 is clamped to 100.
   */
  private fun rssiToPercent(rssi: Int): Int {
    val clamped = rssi.coerceIn(-100, -40)
    val percent = ((clamped + 100) / 60.0f) * 100.0f
    return percent.toInt().coerceIn(0, 100)
  }

  /**
   * Animates from the previous value over 300 ms. An unchanged value returns early, which skips
   * the indicator refresh and the launch check.
   */
  private fun updateSignalUI(value: Int) {
    val safeValue = value.coerceIn(0, 100)
    if (safeValue == lastSignalValue) {
      return
    }
    val animator = ObjectAnimator.ofInt(signalBar, "progress", lastSignalValue, safeValue)
    animator.duration = 300
    animator.start()
    lastSignalValue = safeValue
    updateSignalIndicator(safeValue)
    updateLaunchAvailability()
  }

  /**
   * Bands: 0-5 none, 6-35 weak, 36-70 ok, above 70 strong; the 60 percent launch threshold falls
   * inside the ok band.
   */
  private fun getSignalLabel(value: Int): String {
    return when {
      value <= 5 -> getString(R.string.signal_none)
      value <= 35 -> getString(R.string.signal_weak)
      value <= 70 -> getString(R.string.signal_ok)
      else -> getString(R.string.signal_strong)
    }
  }

  private fun updateSignalIndicator(value: Int) {
    signalLabel.text = getSignalLabel(value)
    // A stronger signal gives a shorter pulse period, so the ring pulses faster. The none band
    // stops the pulse instead.
    val (color, duration) = when {
      value <= 5 -> Pair(getColorCompat(R.color.signal_none), 1200L)
      value <= 35 -> Pair(getColorCompat(R.color.signal_weak), 1000L)
      value <= 70 -> Pair(getColorCompat(R.color.signal_ok), 850L)
      else -> Pair(getColorCompat(R.color.signal_strong), 700L)
    }
    signalIcon.setColorFilter(color)
    signalPulse.backgroundTintList = ColorStateList.valueOf(color)
    if (value <= 5) {
      stopPulse()
    } else {
      startPulse(duration)
    }
  }

  private fun updateLaunchAvailability() {
    val token = sessionToken
    val venueId = sessionVenueId
    val beaconFresh = (System.currentTimeMillis() - lastBeaconSeenAt) <= BEACON_STALE_MS
    // Launch is ready only when a session exists, the venue id is set, the beacon is fresh, the
    // signal is at least 60 and no verification is running.
    val ready = token != null &&
      !venueId.isNullOrBlank() &&
      beaconFresh &&
      lastSignalValue >= SIGNAL_READY_THRESHOLD &&
      !isVerifying
    setLaunchEnabled(ready)
    if (ready) {
      statusText.setText(R.string.status_verified)
    }
  }

  private fun setLaunchEnabled(enabled: Boolean) {
    // isLaunchReady starts false, so early calls with false do nothing, and the button keeps its
    // layout state until it is first enabled.
    if (enabled == isLaunchReady) return
    isLaunchReady = enabled
    launchButton.isEnabled = enabled
    launchButton.alpha = if (enabled) 1.0f else 0.6f
    if (enabled) {
      startLaunchPulse()
      startFlamePulse()
    } else {
      stopLaunchPulse()
      stopFlamePulse()
    }
  }

  /**
   * Grows the button by 5 percent and back, every 900 ms, until it is cancelled; a running
   * animation is left alone.
   */
  private fun startLaunchPulse() {
    if (launchAnimator?.isRunning == true) return
    val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.05f)
    val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.05f)
    val animator = ObjectAnimator.ofPropertyValuesHolder(launchButton, scaleX, scaleY).apply {
      duration = 900
      repeatCount = ObjectAnimator.INFINITE
      repeatMode = ObjectAnimator.REVERSE
    }
    animator.start()
    launchAnimator = animator
  }

  /**
   * cancel leaves the scale wherever the animation stopped, so it is reset to 1.
   */
  private fun stopLaunchPulse() {
    launchAnimator?.cancel()
    launchAnimator = null
    launchButton.scaleX = 1.0f
    launchButton.scaleY = 1.0f
  }

  /**
   * The view is reset to its base state before the animation starts, which undoes the hidden,
   * transparent state left by stopFlamePulse.
   */
  private fun startFlamePulse() {
    if (flameAnimator?.isRunning == true) return
    launchFlame.alpha = 1.0f
    launchFlame.scaleX = 1.0f
    launchFlame.scaleY = 1.0f
    launchFlame.visibility = View.VISIBLE
    val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1.2f)
    val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1.3f)
    val alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0.6f, 1.0f)
    val animator = ObjectAnimator.ofPropertyValuesHolder(launchFlame, scaleX, scaleY, alpha).apply {
      duration = 500
      repeatCount = ObjectAnimator.INFINITE
      repeatMode = ObjectAnimator.REVERSE
    }
    animator.start()
    flameAnimator = animator
  }

  private fun stopFlamePulse() {
    flameAnimator?.cancel()
    flameAnimator = null
    launchFlame.visibility = View.INVISIBLE
    launchFlame.alpha = 0.0f
    launchFlame.scaleX = 1.0f
    launchFlame.scaleY = 1.0f
  }

  /**
   * A running pulse with the same period keeps going, so repeated signal updates in one band don't
   * restart it; a new period cancels it and builds a replacement. RESTART makes each cycle grow
   * and fade, then jump back.
   */
  private fun startPulse(duration: Long) {
    if (pulseAnimator?.isRunning == true) {
      if (pulseAnimator?.duration == duration) return
      pulseAnimator?.cancel()
    }
    signalPulse.alpha = 0.35f
    signalPulse.scaleX = 0.7f
    signalPulse.scaleY = 0.7f
    signalPulse.visibility = View.VISIBLE
    val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.7f, 1.4f)
    val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.7f, 1.4f)
    val alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0.35f, 0.0f)
    val animator = ObjectAnimator.ofPropertyValuesHolder(signalPulse, scaleX, scaleY, alpha).apply {
      this.duration = duration
      repeatCount = ObjectAnimator.INFINITE
      repeatMode = ObjectAnimator.RESTART
    }
    animator.start()
    pulseAnimator = animator
  }

  private fun stopPulse() {
    pulseAnimator?.cancel()
    pulseAnimator = null
    // The pulse view is hidden after cancel, because cancel leaves it at its last scale and alpha.
    signalPulse.visibility = View.INVISIBLE
  }

  /**
   * Context.getColor resolves the color for the current theme and needs API 23 or later.
   */
  private fun getColorCompat(colorRes: Int): Int {
    return getColor(colorRes)
  }
}
