/*
 * Retries pending alert sends, keeping the retrying flag true while the engine works. It then
 * shows a long toast saying whether every send was confirmed or some remain for automatic retry.
 */
package com.jalrazo.alertacampo

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun retryPendingAction(
    context: Context,
    retryingPending: MutableState<Boolean>
) {
    retryingPending.value = true
    val completed = AppGraph.alertEngine.retryPending()
    retryingPending.value = false
    Toast.makeText(
        context,
        if (completed) "Todos los envíos fueron confirmados" else "Quedan envíos pendientes; se reintentará automáticamente",
        Toast.LENGTH_LONG
    ).show()
}
