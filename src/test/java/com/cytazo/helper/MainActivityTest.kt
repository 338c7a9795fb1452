package com.cytazo.helper

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

  @Test
  fun startsScanningWithTheSavedNickname() {
    Device.ready()
    RuntimeEnvironment.getApplication().getSharedPreferences("cytazo_helper", 0).edit().putString("nickname", "Ana").commit()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(activity.getString(R.string.status_scanning), text(activity, R.id.statusText))
    assertEquals(activity.getString(R.string.signal_searching), text(activity, R.id.signalLabel))
    assertFalse(activity.findViewById<TextView>(R.id.launchButton).isEnabled)
    assertEquals("Ana", text(activity, R.id.nicknameInput))
  }
}
