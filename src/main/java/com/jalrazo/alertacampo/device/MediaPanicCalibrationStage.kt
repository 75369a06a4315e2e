package com.jalrazo.alertacampo.device

/**
 * Capture and confirmation of a new gesture, then the background and locked tests; IDLE is normal
 * operation.
 */
enum class MediaPanicCalibrationStage {
    IDLE,
    CAPTURE_FIRST,
    CAPTURE_CONFIRM,
    WAITING_BACKGROUND,
    WAITING_LOCKED,
}
