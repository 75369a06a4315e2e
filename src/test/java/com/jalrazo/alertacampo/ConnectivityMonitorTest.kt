package com.jalrazo.alertacampo

import com.jalrazo.alertacampo.device.ConnectivityMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {
    @Test
    fun onlineOnlyWithAValidatedNetwork() {
        val monitor = ConnectivityMonitor(TestApp.app)
        TestApp.setOnline(true)
        assertTrue(monitor.isOnlineNow())
        assertEquals("WIFI", monitor.transport())
        TestApp.setOnline(false)
        assertFalse(monitor.isOnlineNow())
    }
}
