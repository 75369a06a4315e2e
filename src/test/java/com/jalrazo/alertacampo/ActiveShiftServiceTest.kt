package com.jalrazo.alertacampo

import android.app.NotificationManager
import android.os.Looper
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.service.ActiveShiftService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActiveShiftServiceTest {
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun remindsThenRaisesOneInactiveAlertAndStopsWithTheShift() {
        TestApp.start()
        // 120 s interval (30 s warning window) and 60 s grace.
        TestApp.odk(*TestApp.activation)
        val service = Robolectric.buildService(ActiveShiftService::class.java).create().startCommand(0, 1)
        assertTrue(AppGraph.mediaPanicButton.state.value.shiftActive)
        val notifications = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java))
        idle(60)
        assertNull(notifications.getNotification(4101))

        idle(35)
        val reminder = notifications.getNotification(4101)
        assertEquals("alerts", reminder.channelId)
        assertTrue(shadowOf(reminder.contentIntent).savedIntent.getBooleanExtra(MainActivity.EXTRA_OPEN_PRESENCE, false))
        assertTrue(AppGraph.store.snapshot.value.events.isEmpty())

        idle(90)
        idle(600)
        assertEquals(listOf(AlertType.INACTIVE), AppGraph.store.snapshot.value.events.map { it.type })

        assertEquals("OK|INACTIVE|T-100", TestApp.odk("estado" to "0"))
        assertEquals(ActiveShiftService::class.java.name, shadowOf(TestApp.app).nextStoppedService.component!!.className)
        idle(10)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(AppGraph.mediaPanicButton.state.value.shiftActive)
    }
}
