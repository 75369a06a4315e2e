/*
 * Hosts the Compose screen and connects the activity lifecycle and hardware keys to the shared
 * AppGraph, which is initialized in onCreate before the screen is composed. Two Compose-observed
 * counters tell the screen about events. permissionVersion rises on every resume.
 * presenceRequestVersion rises whenever the launching intent or a later one carries the
 * open-presence extra. While the activity is started, key events go to the media panic button
 * first. Each resume restarts the shift service if the stored session is active.
 */
package com.jalrazo.alertacampo

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.example.alertivapp.ui.theme.AlertiGuardTheme
import com.jalrazo.alertacampo.service.ActiveShiftService

class MainActivity : ComponentActivity() {
    /**
     * A counter, not a flag: each increment gives the screen a new value even when nothing else
     * changed, so repeated events still recompose.
     */
    private var permissionVersion by mutableIntStateOf(0)
    private var presenceRequestVersion by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppGraph.initialize(this)
        if (intent.getBooleanExtra(EXTRA_OPEN_PRESENCE, false)) {
            presenceRequestVersion += 1
        }
        enableEdgeToEdge()
        setContent {
            AlertiGuardTheme(dynamicColor = false) {
                AlertaCampoScreen(
                    permissionVersion = permissionVersion,
                    presenceRequestVersion = presenceRequestVersion
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // original launch intent.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_PRESENCE, false)) {
            presenceRequestVersion += 1
        }
    }

    override fun onStart() {
        super.onStart()
        AppGraph.mediaPanicButton.refreshAccessibilityState()
        AppGraph.mediaPanicButton.setActivityVisible(true)
    }

    override fun onStop() {
        // Visibility is cleared before super.onStop(), mirroring onStart, which sets it after
        // super.
        AppGraph.mediaPanicButton.setActivityVisible(false)
        super.onStop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The panic button gets first refusal, and a true return consumes the key. Otherwise
        // default handling runs.
        return AppGraph.mediaPanicButton.handleKeyEvent(event) || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return AppGraph.mediaPanicButton.handleKeyEvent(event) || super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        AppGraph.mediaPanicButton.refreshAccessibilityState()
        permissionVersion += 1
        // A null session or an inactive one skips the restart, so the service is started only for
        // an active shift.
        if (AppGraph.store.snapshot.value.session?.isActive == true) {
            ActiveShiftService.start(this)
        }
    }

    companion object {
        const val EXTRA_OPEN_PRESENCE = "alertiguard.open_presence"
    }
}
