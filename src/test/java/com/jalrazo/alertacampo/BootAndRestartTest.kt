package com.jalrazo.alertacampo

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import com.jalrazo.alertacampo.domain.AppSnapshot
import com.jalrazo.alertacampo.domain.DeliveryState
import com.jalrazo.alertacampo.domain.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootAndRestartTest {
    private fun boot() {
        TestApp.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootDuringAShiftAsksToReactivateIt() {
        TestApp.start()
        val notifications = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java))
        boot()
        assertNull(notifications.getNotification(4102))

        TestApp.odk(*TestApp.activation)
        boot()
        val session = AppGraph.store.snapshot.value.session!!
        assertEquals(SessionState.INACTIVE, session.state)
        assertTrue(session.requiresReactivation)
        assertEquals("alerts", notifications.getNotification(4102).channelId)
    }

    @Test
    fun stateSurvivesARestartAndInterruptedSendsAreRetried() {
        TestApp.start()
        TestApp.odk(*TestApp.activation)
        val before = AppGraph.store.snapshot.value
        AppGraph.store.updateShiftDelivery(before.shiftLifecycleEvents.single().eventId, DeliveryState.SENDING)

        TestApp.start()
        val after = AppGraph.store.snapshot.value
        assertEquals(before.session, after.session)
        assertEquals(DeliveryState.RETRY_SCHEDULED, after.shiftLifecycleEvents.single().deliveryState)
        assertEquals(1, WorkManager.getInstance(TestApp.app).getWorkInfosForUniqueWork("alertiguard-delivery").get().size)

        TestApp.app.getSharedPreferences("alerta_campo_state", Context.MODE_PRIVATE).edit().putString("snapshot_v1", "{\"session\":").commit()
        TestApp.start()
        assertEquals(AppSnapshot(null, emptyList()), AppGraph.store.snapshot.value)
    }
}
