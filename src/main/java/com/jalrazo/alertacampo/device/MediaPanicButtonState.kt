package com.jalrazo.alertacampo.device

import com.jalrazo.alertacampo.data.MediaPanicButtonConfig

/**
 * What the screen shows of the media panic button; keyCode is the last media key received.
 */
data class MediaPanicButtonState(
    val config: MediaPanicButtonConfig = MediaPanicButtonConfig(),
    val calibrationStage: MediaPanicCalibrationStage = MediaPanicCalibrationStage.IDLE,
    val message: String = "",
    val keyCode: Int? = null,
    val shiftActive: Boolean = false,
    val globalVolumeCaptureAvailable: Boolean = false,
    val globalVolumeCaptureEnabled: Boolean = false,
)
