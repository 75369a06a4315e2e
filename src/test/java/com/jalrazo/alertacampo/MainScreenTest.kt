package com.jalrazo.alertacampo

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.domain.ArithmeticOperation
import com.jalrazo.alertacampo.domain.PresenceChallenge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        TestApp.start()
        TestApp.odk(*TestApp.activation)
    }

    private fun launch(presence: Boolean = false) = ActivityScenario.launch<MainActivity>(
        Intent(TestApp.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_PRESENCE, presence)
    )

    private val events get() = AppGraph.store.snapshot.value.events

    @Test
    fun showsTheShiftAndDiagnosticsAndRetriesPendingDeliveries() {
        launch().use { scenario ->
            compose.onNodeWithText("Trabajador: Ana Ruiz").assertExists()
            compose.onNodeWithText("Turno activo").assertExists()
            compose.onNodeWithText("Envíos pendientes: 1").assertExists()
            compose.onNodeWithText("Internet: no validado (WIFI)").assertExists()
            var requested: Array<String>? = null
            compose.waitUntil {
                scenario.onActivity { requested = shadowOf(it).lastRequestedPermission?.requestedPermissions }
                requested != null
            }
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, requested!![0])
            assertTrue(runBlocking { AppGraph.preferences.permissionsPrompted() })

            compose.onNodeWithText("Reintentar envíos pendientes").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals("Quedan envíos pendientes; se reintentará automáticamente", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun holdingSosForPanicHoldSecondsStoresOnePanicAlert() {
        launch().use {
            compose.onNodeWithText("SOS").performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(1_500)
            compose.onNodeWithText("SOS").performTouchInput { up() }
            compose.waitForIdle()
            assertTrue(events.isEmpty())

            compose.onNodeWithText("SOS").performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(3_200)
            compose.onNodeWithText("SOS").performTouchInput { up() }
            compose.waitForIdle()
            assertEquals(listOf(AlertType.PANIC), events.map { it.type })
        }
    }

    @Test
    fun presenceRequestCountsAWrongAnswerThenConfirmsWithTheRightOne() {
        launch(presence = true).use {
            val cycle = AppGraph.store.snapshot.value.session!!.cycleNumber
            compose.onNodeWithText("Respuesta").performTextInput("99")
            compose.onNodeWithText("Verificar").performClick()
            assertTrue(events.isEmpty())

            val prompt = compose.onNode(hasText(" =", substring = true)).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text.split(" ")
            val operation = ArithmeticOperation.entries.first { it.symbol == prompt[1] }
            val challenge = PresenceChallenge(prompt[0].toInt(), prompt[2].toInt(), operation)
            compose.onNodeWithText("Respuesta").performTextInput(challenge.answer.toString())
            compose.onNodeWithText("Verificar").performClick()

            val event = events.single()
            assertEquals(AlertType.PRESENCE, event.type)
            assertEquals(2, event.verificationAttempts)
            assertEquals(operation.verificationMethod, event.verificationMethod)
            assertEquals(cycle + 1, AppGraph.store.snapshot.value.session!!.cycleNumber)
        }
    }
}
