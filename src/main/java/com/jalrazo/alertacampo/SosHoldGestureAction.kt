/*
 * Runs one press of the SOS hold button. It starts a progress coroutine, suspends until the finger
 * lifts, and then cancels the job and zeroes the ring unless the hold already finished. jobState
 * is shared across presses, so at most one progress job is tracked at a time.
 */
package com.jalrazo.alertacampo

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun sosHoldGestureAction(
    pressScope: PressGestureScope,
    offset: Offset,
    coroutineScope: CoroutineScope,
    jobState: MutableState<Job?>,
    holdSeconds: Int,
    haptic: HapticFeedback,
    onTriggered: () -> Unit,
    progress: MutableFloatState
) {
    // Created fresh for each press, so a completion from an earlier press cannot count for this
    // one.
    val completed = mutableStateOf(false)
    // Stops any earlier hold that is still running before the new job replaces it.
    jobState.value?.cancel()
    jobState.value = coroutineScope.launch {
        sosHoldProgressAction(holdSeconds, completed, haptic, onTriggered, progress)
    }
    // Returns on release or on gesture cancellation, and both paths go through the check below.
    pressScope.tryAwaitRelease()
    // Released before the hold finished: abort and reset the progress ring
    if (!completed.value) {
        jobState.value?.cancel()
        progress.floatValue = 0f
    }
}
