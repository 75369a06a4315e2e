/*
 * Fills the hold ring from 0 to 1 over holdSeconds. It then marks completion, fires the trigger,
 * and clears the ring after 700 ms.
 */
package com.jalrazo.alertacampo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay

internal suspend fun sosHoldProgressAction(
    holdSeconds: Int,
    completed: MutableState<Boolean>,
    haptic: HapticFeedback,
    onTriggered: () -> Unit,
    progress: MutableFloatState
) {
    // 20 ticks of 50 ms per second; a haptic pulse marks each full second
    val steps = holdSeconds * 20
    repeat(steps) { step ->
        delay(50)
        // Using step + 1 makes the last tick exactly 1. With holdSeconds = 3, steps = 60 and step
        // 29 gives 0.5.
        progress.floatValue = (step + 1f) / steps
        // Fires at steps 0, 20, 40 and so on, that is, just after the first tick of each second.
        if (step % 20 == 0) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // Set before onTriggered, so a release from here on no longer cancels the job or resets the
    // ring.
    completed.value = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onTriggered()
    delay(700)
    progress.floatValue = 0f
}
