/*
 * Drives the media panic button end to end under Robolectric. It first activates a shift through
 * ODK and starts ActiveShiftService, then calibrates a two-press headset-hook gesture through
 * MainActivity's key callbacks and checks the stored configuration. Finally it checks that the
 * same gesture raises exactly one PANIC event. Calibration takes two captures: the first moves the
 * stage to CAPTURE_CONFIRM and the second confirms it, and only then does the stored config report
 * configured.
 */
package com.jalrazo.alertacampo

import android.os.Looper
import android.view.KeyEvent
import com.jalrazo.alertacampo.device.MediaPanicCalibrationStage
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.service.ActiveShiftService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPanicButtonTest {
    /**
     * Plays one press as a down and an up 40 ms apart, both timed from the given instant. It then
     * drains the main looper so that anything the handlers posted runs before the next press. It
     * returns only whether onKeyDown consumed the down event.
     */
    private fun key(activity: MainActivity, code: Int, at: Long): Boolean {
        val down = activity.onKeyDown(code, KeyEvent(at, at, KeyEvent.ACTION_DOWN, code, 0))
        activity.onKeyUp(code, KeyEvent(at, at + 40, KeyEvent.ACTION_UP, code, 0))
        shadowOf(Looper.getMainLooper()).idle()
        return down
    }

    @Test
    fun calibratedDoublePressRaisesPanicDuringAnActiveShift() {
        TestApp.start()
        TestApp.odk(*TestApp.activation)
        val service = Robolectric.buildService(ActiveShiftService::class.java).create().startCommand(0, 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        val button = AppGraph.mediaPanicButton
        val hook = KeyEvent.KEYCODE_HEADSETHOOK

        button.beginCalibration()
        // Each capture is a pair of presses 300 ms apart; the confirming pair at 2_000 and 2_300
        // repeats the same two keys.
        key(activity, hook, 1_000)
        key(activity, hook, 1_300)
        assertEquals(MediaPanicCalibrationStage.CAPTURE_CONFIRM, button.state.value.calibrationStage)
        key(activity, hook, 2_000)
        key(activity, hook, 2_300)
        // The save runs through the main thread, where the manager also collects the clear and the save.
        TestApp.awaitUntil { runBlocking { AppGraph.preferences.mediaPanicButtonConfig.first() }.configured }
        // Extra idle passes with short sleeps let any main-thread work still queued after the save
        // settle before the config is read back.
        repeat(5) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val saved = runBlocking { AppGraph.preferences.mediaPanicButtonConfig.first() }
        assertEquals(listOf(hook, hook), saved.signature)
        assertTrue(saved.visibleValidated)
        // Calibration presses are not treated as alerts, so the store still holds no events.
        assertTrue(AppGraph.store.snapshot.value.events.isEmpty())

        // Once calibrated, the activity consumes the first press of the gesture, and the second
        // press at 10_300 completes it.
        assertTrue(key(activity, hook, 10_000))
        key(activity, hook, 10_300)
        assertEquals(listOf(AlertType.PANIC), AppGraph.store.snapshot.value.events.map { it.type })
        // A key outside the calibrated signature is left unhandled.
        assertFalse(button.handleKeyEvent(KeyEvent(20_000, 20_000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0)))

        main.pause().stop().destroy()
        service.destroy()
    }
}
