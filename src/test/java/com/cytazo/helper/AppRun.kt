package com.cytazo.helper

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Beacon

// The start, not a test (left out of `mvn test`): runs the app in its host, Robolectric, as a person would use it,
// against the presence API stand-in started beforehand (java stubs/PresenceServer.java VENUE=TOKENHEX):
//   mvn -q test -Dtest=AppRun -Dvenue=VENUE -Dtoken=TOKENHEX -Drssi=-50 -Dnick=Ana
@RunWith(RobolectricTestRunner::class)
class AppRun {
  @Test
  fun run() {
    // Starts with network, Bluetooth and the scan permission all on, so the run goes straight to
    // scanning.
    Device.ready()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val status = activity.findViewById<TextView>(R.id.statusText)
    val signal = activity.findViewById<TextView>(R.id.signalLabel)
    val launch = activity.findViewById<Button>(R.id.launchButton)
    var shown = ""
    // Prints only when the screen differs from the last print, so repeated polls add no lines.
    val show = {
      val screen = "status: ${status.text} | signal: ${signal.text} | launch ${if (launch.isEnabled) "enabled" else "disabled"}"
      if (screen != shown) println(screen)
      shown = screen
    }
    show()
    // Five advertisements a second apart cover the 5 s scan window.
    repeat(5) {
      // The properties venue, token and rssi are required; a missing rssi throws at toInt. Only
      // nick has a default.
      Beacon.advertise(System.getProperty("venue"), System.getProperty("token"), System.getProperty("rssi").toInt())
      show()
      Device.idle(1000)
    }
    // Gives up after about 5 s of real time, so the status can still read verifying here.
    Device.until { show(); status.text != activity.getString(R.string.status_verifying) }
    activity.findViewById<EditText>(R.id.nicknameInput).setText(System.getProperty("nick", ""))
    // The button is disabled unless the venue was verified; then nothing opens and the status is
    // printed instead.
    if (launch.isEnabled) launch.performClick()
    val opened = shadowOf(activity.application).nextStartedActivity
    println(if (opened != null) "opened: ${opened.data}" else "nothing opened; status: ${status.text}")
  }
}
