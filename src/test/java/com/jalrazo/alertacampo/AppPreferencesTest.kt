package com.jalrazo.alertacampo

import androidx.datastore.preferences.core.floatPreferencesKey
import com.jalrazo.alertacampo.data.MediaPanicButtonConfig
import com.jalrazo.alertacampo.data.OverlayPosition
import com.jalrazo.alertacampo.data.alertaPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    @Test
    fun writtenValuesReadBackAndClearingEmptiesTheMediaButton() = runBlocking {
        val preferences = TestApp.start().let { AppGraph.preferences }
        preferences.saveOverlayPosition(40, 90)
        preferences.markPermissionsPrompted()
        preferences.setSosProgress(0.5f)
        preferences.saveMediaPanicButtonSignature(listOf(24, 24), 1_000)
        preferences.markMediaPanicButtonBackgroundValidated(2_000)
        preferences.markMediaPanicButtonLockedValidated(3_000)

        assertEquals(OverlayPosition(40, 90), preferences.overlayPosition())
        assertTrue(preferences.permissionsPrompted())
        assertEquals(0.5f, TestApp.app.alertaPreferences.data.first()[floatPreferencesKey("last_sos_progress")])
        assertEquals(
            MediaPanicButtonConfig(listOf(24, 24), true, true, true, 3_000),
            preferences.mediaPanicButtonConfig.first()
        )

        preferences.clearMediaPanicButton()
        assertEquals(MediaPanicButtonConfig(), preferences.mediaPanicButtonConfig.first())
    }
}
