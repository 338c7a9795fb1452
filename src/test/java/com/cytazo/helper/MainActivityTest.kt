package com.cytazo.helper

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Beacon
import stubs.PresenceServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Beacon turns these 24 hex digits into the 12 token bytes; wrongToken differs from what the
   * server holds for CAFE01, so a verify with it gets 401.
   */
  private val token = "00112233445566778899aabb"
  private val wrongToken = "ffffffffffffffffffffffff"
  /**
   * A var so aRejectedOrExpiredSessionIsVerifiedAnew can swap in a fresh server; stopServer stops
   * whichever is current, freeing port 3000 for the next test.
   */
  private var server = PresenceServer(3000, mapOf("CAFE01" to token))
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("cytazo_helper", 0)

  @After
  fun stopServer() = server.stop()

  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

  private fun MainActivity.launchEnabled() = findViewById<View>(R.id.launchButton).isEnabled

  /** Ends the scan window and waits for the presence check. */
  private fun MainActivity.verify() {
    Device.idle(5000)
    // The check goes over real HTTP on worker threads, so passing device time cannot finish it.
    // until polls up to 100 times, 50 ms apart, and returns silently on timeout, which leaves the
    // next assertion to fail.
    Device.until { text(R.id.statusText) != getString(R.string.status_verifying) }
  }

  /** Starts the app by a beacon of CAFE01 that advertises [beaconToken] at a strong signal, through the presence check. */
  private fun startAtVenue(beaconToken: String = token): MainActivity {
    Device.ready()
    return start().apply {
      Beacon.advertise("CAFE01", beaconToken, -45)
      verify()
    }
  }

  private fun MainActivity.launch(): Uri? {
    findViewById<View>(R.id.launchButton).performClick()
    // nextStartedActivity removes the intent it returns, so each call sees only what this click
    // opened and gives null when nothing was started.
    return shadowOf(app).nextStartedActivity?.data
  }

  @Test
  fun startsScanningWithTheSavedNickname() {
    Device.ready()
    prefs.edit().putString("nickname", "Ana").commit()
    val activity = start()
    assertEquals(activity.getString(R.string.status_scanning), activity.text(R.id.statusText))
    assertEquals(activity.getString(R.string.signal_searching), activity.text(R.id.signalLabel))
    assertFalse(activity.launchEnabled())
    assertEquals("Ana", activity.text(R.id.nicknameInput))
  }

  @Test
  fun startChecksNetworkBluetoothAndPermission() {
    Device.ready(network = false)
    val offline = start()
    assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.connectivityBanner).visibility)
    assertEquals(offline.getString(R.string.connectivity_off), offline.text(R.id.connectivityText))

    Device.ready(bluetooth = false)
    val bluetoothOff = start()
    assertEquals(bluetoothOff.getString(R.string.status_no_ble), bluetoothOff.text(R.id.statusText))
    assertEquals(bluetoothOff.getString(R.string.bluetooth_off_help), bluetoothOff.text(R.id.connectivityText))
    Device.ready()
    bluetoothOff.findViewById<View>(R.id.retryButton).performClick()
    assertEquals(bluetoothOff.getString(R.string.status_scanning), bluetoothOff.text(R.id.statusText))
    assertEquals(View.GONE, bluetoothOff.findViewById<View>(R.id.connectivityBanner).visibility)

    Device.ready(permission = false)
    val denied = start()
    val request = shadowOf(denied).lastRequestedPermission
    assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions.single())
    // Robolectric only records the permission request, so the test delivers the denial itself,
    // using the recorded code.
    denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(denied.getString(R.string.status_no_venue), denied.text(R.id.statusText))
  }

  @Test
  fun scanShowsTheBestCandidateAndFollowsTheSignal() {
    Device.ready()
    val activity = start()
    // This has only 4 bytes after the company id, where advertise builds 21 (3 header, 6 venue, 12
    // token), so the app is expected to report bad data.
    Beacon.send(byteArrayOf('Q'.code.toByte(), 'P'.code.toByte(), 1, 'C'.code.toByte()), -50)
    assertEquals(activity.getString(R.string.status_bad_data), activity.text(R.id.statusText))
    Device.idle(5000)
    assertEquals(activity.getString(R.string.status_no_signal), activity.text(R.id.statusText))
    assertEquals(activity.getString(R.string.signal_none), activity.text(R.id.signalLabel))

    Device.idle(4000)
    Beacon.advertise("CAFE01", token, -70)
    Device.idle(300)
    assertEquals(activity.getString(R.string.status_candidate, "CAFE01", -70), activity.text(R.id.statusText))
    assertEquals(activity.getString(R.string.signal_ok), activity.text(R.id.signalLabel))
    assertEquals(50, activity.findViewById<ProgressBar>(R.id.signalBar).progress)
    Beacon.advertise("CAFE01", token, -45)
    assertEquals(activity.getString(R.string.signal_strong), activity.text(R.id.signalLabel))
    // The candidate keeps its best reading of -45, while the signal label follows the latest
    // reading, -90, and shows it as weak.
    Beacon.advertise("CAFE01", token, -90)
    assertEquals(activity.getString(R.string.status_candidate, "CAFE01", -45), activity.text(R.id.statusText))
    assertEquals(activity.getString(R.string.signal_weak), activity.text(R.id.signalLabel))
  }

  @Test
  fun verifySendsTheStrongestCandidate() {
    val refused = startAtVenue(wrongToken)
    assertEquals(refused.getString(R.string.status_no_venue), refused.text(R.id.statusText))
    assertFalse(refused.launchEnabled())

    // Both readings come from one address and one venue id, and only the -42 one carries the right
    // token. Verified therefore shows the stronger reading was sent, since sending -44 would get a
    // 401.
    val activity = start()
    Beacon.advertise("CAFE01", token, -42)
    Beacon.advertise("CAFE01", wrongToken, -44)
    activity.verify()
    assertEquals(activity.getString(R.string.status_verified), activity.text(R.id.statusText))
    assertTrue(activity.launchEnabled())
  }

  @Test
  fun launchOpensTheVenuePageWithTheSessionAndNickname() {
    val activity = startAtVenue()
    // The nickname is expected to be trimmed and cut to 12 characters, giving "Ivo Čačić Ho", then
    // form-encoded: spaces as + and Č, č, ć as the UTF-8 bytes %C4%8C, %C4%8D, %C4%87. The session
    // is 32 hex digits, the server's 16 random bytes.
    activity.findViewById<TextView>(R.id.nicknameInput).text = "  Ivo Čačić Horvat "
    val url = activity.launch().toString()
    assertTrue(url, Regex("""http://127\.0\.0\.1:3001/v/CAFE01\?session=[0-9a-f]{32}&exp=[^&]+&nick=Ivo\+%C4%8Ca%C4%8Di%C4%87\+Ho""").matches(url))
    assertEquals("Ivo Čačić Ho", prefs.getString("nickname", null))

    Device.idle(4000)
    Beacon.advertise("CAFE01", token, -85)
    assertNull(activity.launch())
    assertEquals(activity.getString(R.string.status_no_signal), activity.text(R.id.statusText))
  }

  /** Verifies, lets the 30 s refresh come, with the beacon last seen [seenAt] s after the start, and gives the
   * expiry of the first launch URL and of one launched after the refresh. */
  private fun expiriesAroundRefresh(seenAt: Long): Pair<String?, String?> {
    val activity = startAtVenue()
    val first = activity.launch()?.getQueryParameter("exp")
    // verify has already used 5 s, so the reading lands at seenAt s, and the next idle always ends
    // at 36.5 s. For example, 19 gives 14 s then 17.5 s, and 10 gives 5 s then 26.5 s.
    Device.idle(seenAt * 1000 - 5000)
    Beacon.advertise("CAFE01", token, -45)
    Device.idle(36_500 - seenAt * 1000)
    Beacon.advertise("CAFE01", token, -45)
    var after: String? = null
    // In the stale case no new exp comes, so until gives up after 100 rounds and this returns the
    // first exp again.
    Device.until { after = activity.launch()?.getQueryParameter("exp"); after != first }
    return first to after
  }

  @Test
  fun refreshExtendsTheSessionOnlyWhileTheBeaconIsFresh() {
    val (first, refreshed) = expiriesAroundRefresh(seenAt = 19)
    assertNotEquals(first, refreshed)
    val (before, stale) = expiriesAroundRefresh(seenAt = 10)
    assertEquals(before, stale)
  }

  /** Stays by the beacon, launching, until a launch gives a session other than [old], or for about 25 s; gives the last. */
  private fun MainActivity.sessionAfter(old: String?): String? {
    var session: String? = null
    Device.until {
      // Each round re-advertises and passes 200 ms, so the app has a fresh, strong beacon when it
      // launches. If 100 rounds bring no new session, the last one seen is returned, possibly
      // null.
      Beacon.advertise("CAFE01", token, -45)
      Device.idle(200)
      session = launch()?.getQueryParameter("session")
      session != null && session != old
    }
    return session
  }

  @Test
  fun aRejectedOrExpiredSessionIsVerifiedAnew() {
    val activity = startAtVenue()
    val first = activity.launch()?.getQueryParameter("session")
    // The new server has the same tokens but no sessions, so a refresh with the session the app
    // holds gets 401, while a new verify still succeeds.
    server.stop()
    server = PresenceServer(3000, mapOf("CAFE01" to token))
    // Together with verify's 5 s, this brings device time to 30 s from the start.
    Device.idle(25_000)
    val renewed = activity.sessionAfter(first)
    assertNotNull(renewed)
    assertNotEquals(first, renewed)

    // Away from the beacon until the session has expired, then back.
    Device.idle(360_000)
    val again = activity.sessionAfter(renewed)
    assertNotNull(again)
    assertNotEquals(renewed, again)
  }

  @Test
  fun languageSwitchesToCroatian() {
    Device.ready()
    start().findViewById<Spinner>(R.id.languageSpinner).setSelection(1)
    Device.idle(100)
    assertEquals("hr", prefs.getString("locale", null))
    assertEquals("hr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    // Strings are read under the hr qualifier only for an activity started after this call. The
    // expected text is the scanning status that the first test checks.
    RuntimeEnvironment.setQualifiers("hr")
    assertEquals("Traženje beacona prostora…", start().text(R.id.statusText))
  }
}
