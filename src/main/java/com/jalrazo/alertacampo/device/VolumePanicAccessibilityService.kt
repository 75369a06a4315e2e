/*
 * An accessibility service that hands volume-up key presses to AppGraph.mediaPanicButton and tells
 * it when the service connects or unbinds. Each callback that uses mediaPanicButton first calls
 * AppGraph.initialize(this).
 */
package com.jalrazo.alertacampo.device

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.jalrazo.alertacampo.AppGraph

class VolumePanicAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        AppGraph.initialize(this)
        AppGraph.mediaPanicButton.setAccessibilityServiceConnected(true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
        // Nada a interromper neste serviço auxiliar.
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Any other key returns false, so the system handles it as usual.
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP) return false
        AppGraph.initialize(this)
        // Returning true tells the system the key press was consumed, so it does not reach other
        // handlers.
        return AppGraph.mediaPanicButton.handleKeyEvent(event)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        AppGraph.initialize(this)
        AppGraph.mediaPanicButton.setAccessibilityServiceConnected(false)
        return super.onUnbind(intent)
    }
}
