/*
 * Turns a double press of a media or Volume+ key into a panic request, and runs the calibration
 * and test flow that defines and checks that gesture. Each key event enters through
 * handleKeyEvent, from callers or from the MediaSession callback. The current calibrationStage
 * then decides whether the key feeds the sample recorder, the confirmation matcher or the runtime
 * matcher. All of these write to one MutableStateFlow. The saved config arrives from
 * AppPreferences, and every confirmed or validated step is written back there. refreshMediaSession
 * must run after each state change that affects the stage, the shift or the config, because it
 * creates or releases the session.
 */
package com.jalrazo.alertacampo.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.app.KeyguardManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.accessibility.AccessibilityManager

import com.jalrazo.alertacampo.data.AppPreferences
import com.jalrazo.alertacampo.data.MediaPanicButtonConfig
import com.jalrazo.alertacampo.data.MediaPanicOperatingContext
import com.jalrazo.alertacampo.domain.MediaGestureMatcher
import com.jalrazo.alertacampo.domain.MediaGestureSampleRecorder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Coordina el botón de pánico externo por calibración explícita.
 *
 * La captura visible siempre usa [MediaSession].
 */
class MediaPanicButtonManager(
    context: Context,
    private val preferences: AppPreferences,
    private val panicAction: suspend () -> Boolean,
    private val utcNow: () -> Long = System::currentTimeMillis,
) {
    /**
     * The application context is used so that the session, the vibrator and the system services
     * never hold on to the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * Work runs on the main thread, and immediate dispatch skips a re-post when the caller is
     * already on it. SupervisorJob keeps one failed launch, such as a failing panicAction, from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val keyguard = appContext.getSystemService(KeyguardManager::class.java)
    private val powerManager = appContext.getSystemService(PowerManager::class.java)
    private val accessibilityManager =
        appContext.getSystemService(AccessibilityManager::class.java)
    /**
     * runtimeMatcher uses its default cooldown and handles both operational gestures and the
     * background and locked tests. confirmationMatcher is built with cooldownMillis of 0 and is
     * only configured during CAPTURE_CONFIRM.
     */
    private val runtimeMatcher = MediaGestureMatcher()
    private val confirmationMatcher = MediaGestureMatcher(cooldownMillis = 0L)
    /**
     * accept returns null until the recorder has a candidate signature, and then returns it as a
     * list of key codes. The four skip and seek codes are passed in at construction.
     */
    private val sampleRecorder = MediaGestureSampleRecorder(directDoubleGestureCodes)

    /**
     * Every public method changes this single state, so the UI sees stage, message, config and
     * capture flags together.
     */
    private val mutableState = MutableStateFlow(MediaPanicButtonState(globalVolumeCaptureAvailable = true))
    val state: StateFlow<MediaPanicButtonState> = mutableState.asStateFlow()

    private var mediaSession: MediaSession? = null
    private var activityVisible = false
    private var accessibilityServiceConnected = false
    /**
     * Holds the candidate signature between the first capture and its confirmation. It is cleared
     * whenever calibration restarts, is cancelled or is wiped.
     */
    private var expectedConfirmation: List<Int> = emptyList()
    private var validationTimeoutJob: Job? = null
    /**
     * The last event's eventTime, keyCode and result are cached so the same event handled twice
     * gives the same answer without feeding a matcher twice. MIN_VALUE means the first real event
     * never hits the cache.
     */
    private var lastInputEventTime = Long.MIN_VALUE
    private var lastInputKeyCode: Int = KeyEvent.KEYCODE_UNKNOWN
    private var lastInputHandled = false

    /**
     * Each saved config emission reloads the runtime matcher, replaces the config in state and
     * rechecks the session. clearMediaPanicButton therefore also comes back here as the empty
     * default config.
     */
    init {
        if (externalPanicButtonEnabled) {
            refreshAccessibilityState()
            scope.launch {
                preferences.mediaPanicButtonConfig.collect { config ->
                    runtimeMatcher.configure(config.signature)
                    mutableState.update { it.copy(config = config) }
                    refreshMediaSession()
                }
            }
        }
    }

    /**
     * Visibility decides whether a capture stage keeps the session alive and which operating
     * context applies. Becoming visible also re-reads the accessibility settings, which may have
     * been changed elsewhere.
     */
    fun setActivityVisible(visible: Boolean) {
        if (!externalPanicButtonEnabled) return
        activityVisible = visible
        if (visible) refreshAccessibilityState()
        refreshMediaSession()
    }

    /**
     * A service that reports itself connected counts as enabled at once. When it disconnects, the
     * result falls back to whether the system still lists it as enabled.
     */
    fun setAccessibilityServiceConnected(connected: Boolean) {
        if (!externalPanicButtonEnabled) return
        accessibilityServiceConnected = connected
        mutableState.update {
            it.copy(
                globalVolumeCaptureEnabled = supportsGlobalVolumeCapture &&
                    (connected || isAccessibilityServiceEnabled())
            )
        }
    }

    fun refreshAccessibilityState() {
        if (!externalPanicButtonEnabled) return
        mutableState.update {
            it.copy(
                globalVolumeCaptureEnabled = supportsGlobalVolumeCapture &&
                    (accessibilityServiceConnected || isAccessibilityServiceEnabled())
            )
        }
    }

    fun setShiftActive(active: Boolean) {
        if (!externalPanicButtonEnabled) return
        // Ending the shift while a background or locked test is pending cancels the timeout first,
        // so no job is left to reset the stage later.
        if (!active && mutableState.value.calibrationStage in backgroundStages) {
            cancelValidationTimeout()
        }
        // The check is repeated on the state inside update because update may retry with a newer
        // value.
        mutableState.update {
            val cancelsBackgroundValidation = !active && it.calibrationStage in backgroundStages
            it.copy(
                shiftActive = active,
                calibrationStage = if (cancelsBackgroundValidation) {
                    MediaPanicCalibrationStage.IDLE
                } else {
                    it.calibrationStage
                },
                message = if (cancelsBackgroundValidation) {
                    "La prueba se canceló al finalizar el turno."
                } else {
                    it.message
                }
            )
        }
        // With the shift over and no capture running while visible, this releases the session.
        refreshMediaSession()
    }

    /**
     * Restarting calibration wipes the config in memory and on disk. It also loads an empty
     * signature into runtimeMatcher, so no operational gesture can match until a new one is
     * confirmed.
     */
    fun beginCalibration() {
        if (!externalPanicButtonEnabled) return
        // The timeout is cancelled first so a test started earlier cannot reset the new capture
        // stage to IDLE.
        cancelValidationTimeout()
        sampleRecorder.reset()
        expectedConfirmation = emptyList()
        confirmationMatcher.reset()
        runtimeMatcher.configure(emptyList())
        mutableState.update {
            it.copy(
                config = MediaPanicButtonConfig(),
                calibrationStage = MediaPanicCalibrationStage.CAPTURE_FIRST,
                message = "Haga ahora el doble toque que usará para pedir ayuda.",
                keyCode = null
            )
        }
        scope.launch { preferences.clearMediaPanicButton() }
        refreshMediaSession()
    }

    /**
     * The config in state is not restored here. After beginCalibration that config is the empty
     * default, so statusMessage returns the prompt to configure a gesture.
     */
    fun cancelCalibration() {
        if (!externalPanicButtonEnabled) return
        cancelValidationTimeout()
        sampleRecorder.reset()
        expectedConfirmation = emptyList()
        confirmationMatcher.reset()
        mutableState.update {
            it.copy(
                calibrationStage = MediaPanicCalibrationStage.IDLE,
                message = statusMessage(it.config)
            )
        }
        refreshMediaSession()
    }

    /**
     * Returns whether the test started. The shift must be active and the button configured because
     * refreshMediaSession keeps the session alive in the waiting stages only through
     * shiftNeedsSession.
     */
    fun beginBackgroundValidation(): Boolean {
        if (!externalPanicButtonEnabled) return false
        val current = mutableState.value
        if (!current.shiftActive || !current.config.configured) {
            mutableState.update {
                it.copy(message = "Inicie un turno para probar el botón con la app minimizada.")
            }
            return false
        }
        if (!canValidateOutsideVisible(current, "con la app minimizada")) return false
        startValidation(
            stage = MediaPanicCalibrationStage.WAITING_BACKGROUND,
            message = "Minimice AlertiGuard y haga el doble toque. " +
                "La prueba dura 30 segundos y no enviará un pánico."
        )
        return true
    }

    /**
     * This has the same preconditions as the background test. Only the stage, the prompts and the
     * later check in validateLockedReception differ.
     */
    fun beginLockedValidation(): Boolean {
        if (!externalPanicButtonEnabled) return false
        val current = mutableState.value
        if (!current.shiftActive || !current.config.configured) {
            mutableState.update {
                it.copy(
                    message = "Inicie un turno para probar el botón con la pantalla bloqueada o apagada."
                )
            }
            return false
        }
        if (!canValidateOutsideVisible(current, "con la pantalla bloqueada o apagada")) return false
        startValidation(
            stage = MediaPanicCalibrationStage.WAITING_LOCKED,
            message = "Bloquee o apague la pantalla y haga el doble toque. " +
                "La prueba dura 30 segundos y no enviará un pánico."
        )
        return true
    }

    /**
     * A new state is built so every field except the shift and capture flags takes its default
     * value.
     */
    fun clearConfiguration() {
        if (!externalPanicButtonEnabled) return
        cancelValidationTimeout()
        sampleRecorder.reset()
        expectedConfirmation = emptyList()
        runtimeMatcher.configure(emptyList())
        mutableState.update {
            MediaPanicButtonState(
                message = "Configuración del botón eliminada.",
                shiftActive = it.shiftActive,
                globalVolumeCaptureAvailable = it.globalVolumeCaptureAvailable,
                globalVolumeCaptureEnabled = it.globalVolumeCaptureEnabled
            )
        }
        scope.launch { preferences.clearMediaPanicButton() }
        refreshMediaSession()
    }

    /**
     * The return value means the key was consumed. Keys outside allowedMediaKeyCodes are never
     * consumed.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!externalPanicButtonEnabled) return false
        if (event.keyCode !in allowedMediaKeyCodes) return false
        // Example: a down event for KEYCODE_MEDIA_NEXT at eventTime 5000 that arrives a second
        // time returns the first result and does not advance any matcher.
        if (event.eventTime == lastInputEventTime && event.keyCode == lastInputKeyCode) {
            return lastInputHandled
        }

        // Key-up and auto-repeat events never reach a matcher. They are only consumed when the
        // matching down would have been, so a key is not taken on down and passed through on up.
        val consumed = if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
            shouldConsumeMediaKey(event.keyCode)
        } else {
            handleKeyDown(event.keyCode, event.eventTime)
        }

        lastInputEventTime = event.eventTime
        lastInputKeyCode = event.keyCode
        lastInputHandled = consumed
        return consumed
    }

    /**
     * The stage comes from a snapshot taken before keyCode is recorded, which is fine because that
     * update does not change the stage. The last key code is stored in every stage so the UI can
     * show what arrived.
     */
    private fun handleKeyDown(keyCode: Int, eventTime: Long): Boolean {
        val current = mutableState.value
        mutableState.update { it.copy(keyCode = keyCode) }
        return when (current.calibrationStage) {
            MediaPanicCalibrationStage.CAPTURE_FIRST -> {
                captureFirstSample(keyCode, eventTime)
                true
            }

            // Every key is consumed during capture. The signature is only saved once the
            // confirmation matcher sees the candidate gesture again.
            MediaPanicCalibrationStage.CAPTURE_CONFIRM -> {
                if (confirmationMatcher.accept(keyCode, eventTime)) confirmCapturedSignature()
                true
            }

            // Keys outside the signature are not consumed, so they keep their normal system
            // function during the test. A completed gesture only validates here and never calls
            // panicAction.
            MediaPanicCalibrationStage.WAITING_BACKGROUND -> {
                if (keyCode !in current.config.signature) return false
                val matched = runtimeMatcher.accept(keyCode, eventTime)
                if (matched) validateBackgroundReception()
                true
            }

            MediaPanicCalibrationStage.WAITING_LOCKED -> {
                if (keyCode !in current.config.signature) return false
                val matched = runtimeMatcher.accept(keyCode, eventTime)
                if (matched) validateLockedReception()
                true
            }

            MediaPanicCalibrationStage.IDLE -> handleOperationalGesture(keyCode, eventTime)
        }
    }

    /**
     * A null candidate means the recorder is still waiting for more presses, and the user is told
     * to finish the double press.
     */
    private fun captureFirstSample(keyCode: Int, eventTime: Long) {
        val candidate = sampleRecorder.accept(keyCode, eventTime)
        if (candidate == null) {
            mutableState.update { it.copy(message = "Primera pulsación recibida. Complete el doble toque.") }
            return
        }
        prepareConfirmation(candidate)
    }

    /**
     * The recorder is reset because its job ends once a candidate exists. From here on, only
     * confirmationMatcher judges the repeat.
     */
    private fun prepareConfirmation(signature: List<Int>) {
        expectedConfirmation = signature
        confirmationMatcher.configure(signature)
        sampleRecorder.reset()
        mutableState.update {
            it.copy(
                calibrationStage = MediaPanicCalibrationStage.CAPTURE_CONFIRM,
                message = "Gesto reconocido. Repita el mismo doble toque para confirmarlo."
            )
        }
    }

    /**
     * The config is built fresh, so only visibleValidated is true and any earlier background or
     * locked results are dropped. lastTestAtUtc has just been set, so the non-null assertion when
     * saving holds.
     */
    private fun confirmCapturedSignature() {
        val config = MediaPanicButtonConfig(
            signature = expectedConfirmation,
            visibleValidated = true,
            lastTestAtUtc = utcNow()
        )
        runtimeMatcher.configure(config.signature)
        mutableState.update {
            it.copy(
                config = config,
                calibrationStage = MediaPanicCalibrationStage.IDLE,
                message = "Prueba visible superada. Las demás pruebas son independientes."
            )
        }
        scope.launch { preferences.saveMediaPanicButtonSignature(config.signature, config.lastTestAtUtc!!) }
        refreshMediaSession()
    }

    /**
     * A gesture made while the app is visible or the phone is locked only updates the message. The
     * stage stays WAITING_BACKGROUND and the timeout keeps running, so the user can retry within
     * the 30 seconds.
     */
    private fun validateBackgroundReception() {
        val current = mutableState.value
        if (activityVisible || isLockedOrScreenOff()) {
            mutableState.update {
                it.copy(
                    message = "La prueba debe hacerse con la app minimizada y el teléfono desbloqueado."
                )
            }
            return
        }
        cancelValidationTimeout()
        val config = current.config.copy(
            backgroundValidated = true,
            lastTestAtUtc = utcNow()
        )
        mutableState.update {
            it.copy(
                config = config,
                calibrationStage = MediaPanicCalibrationStage.IDLE,
                message = "Prueba con la app minimizada superada. Las demás pruebas son independientes."
            )
        }
        vibrateConfirmation()
        scope.launch {
            preferences.markMediaPanicButtonBackgroundValidated(config.lastTestAtUtc!!)
        }
    }

    /**
     * This mirrors the background check. Here the device has to be locked or have its screen off
     * when the gesture completes, otherwise the test stays pending.
     */
    private fun validateLockedReception() {
        val current = mutableState.value
        if (!isLockedOrScreenOff()) {
            mutableState.update { it.copy(message = "Bloquee o apague la pantalla antes de hacer el doble toque.") }
            return
        }
        cancelValidationTimeout()
        val config = current.config.copy(
            lockedValidated = true,
            lastTestAtUtc = utcNow()
        )
        mutableState.update {
            it.copy(
                config = config,
                calibrationStage = MediaPanicCalibrationStage.IDLE,
                message = "Prueba con pantalla bloqueada o apagada superada."
            )
        }
        vibrateConfirmation()
        scope.launch {
            preferences.markMediaPanicButtonLockedValidated(config.lastTestAtUtc!!)
        }
    }

    /**
     * Keys are consumed only when the shift is active, the config is operational in the current
     * context and the key is part of the signature. Inside those conditions every press is
     * consumed, even one that does not complete the gesture. panicAction runs in the scope and its
     * result is ignored.
     */
    private fun handleOperationalGesture(keyCode: Int, eventTime: Long): Boolean {
        val current = mutableState.value
        if (!current.shiftActive ||
            !current.config.isOperationalIn(currentOperatingContext()) ||
            keyCode !in current.config.signature
        ) {
            return false
        }
        if (runtimeMatcher.accept(keyCode, eventTime)) {
            vibrateConfirmation()
            scope.launch { panicAction() }
        }
        return true
    }

    /**
     * Follows the same rules as handleKeyDown for each stage, so a down event and its later up or
     * repeat events get the same consume decision.
     */
    private fun shouldConsumeMediaKey(keyCode: Int): Boolean {
        val current = mutableState.value
        return when (current.calibrationStage) {
            MediaPanicCalibrationStage.CAPTURE_FIRST,
            MediaPanicCalibrationStage.CAPTURE_CONFIRM -> true

            MediaPanicCalibrationStage.WAITING_BACKGROUND,
            MediaPanicCalibrationStage.WAITING_LOCKED -> keyCode in current.config.signature

            MediaPanicCalibrationStage.IDLE -> {
                current.shiftActive &&
                    current.config.isOperationalIn(currentOperatingContext()) &&
                    keyCode in current.config.signature
            }
        }
    }

    /**
     * Can be called at any time. It creates the session only when one is needed and none exists,
     * and releases it when it is no longer needed.
     */
    internal fun refreshMediaSession() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Nunca se crea ni se libera una MediaSession desde un hilo de trabajo.
            scope.launch { refreshMediaSession() }
            return
        }

        if (!externalPanicButtonEnabled) {
            mediaSession?.isActive = false
            mediaSession?.release()
            mediaSession = null
            return
        }

        // A session is needed while capturing with the activity visible, or while a shift runs
        // with a configured button. The waiting stages are not capture stages, so they rely on the
        // shift condition.
        val current = mutableState.value
        val captureVisible = current.calibrationStage in captureStages && activityVisible
        val shiftNeedsSession = current.shiftActive && current.config.configured
        val shouldExist = captureVisible || shiftNeedsSession
        if (!shouldExist) {
            mediaSession?.isActive = false
            mediaSession?.release()
            mediaSession = null
            return
        }
        if (mediaSession != null) return

        // The callback pulls the KeyEvent out of the media-button intent and sends it through
        // handleKeyEvent. An intent without one falls back to the default handling.
        mediaSession = MediaSession(appContext, MEDIA_SESSION_TAG).apply {
            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    val event = if (Build.VERSION.SDK_INT >= 33) {
                        mediaButtonIntent.getParcelableExtra(
                            Intent.EXTRA_KEY_EVENT,
                            KeyEvent::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    }
                    return event?.let(::handleKeyEvent) ?: super.onMediaButtonEvent(mediaButtonIntent)
                }
            })
            // The session reports a paused state and offers the transport actions, so the system
            // treats it as a media session that accepts these buttons.
            setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_STOP or
                            PlaybackState.ACTION_SKIP_TO_NEXT or
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    )
                    .setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                    .build()
            )
            isActive = true
        }
    }

    /**
     * Waveform timings in milliseconds: start at once, vibrate 90, pause 80, vibrate 180. A repeat
     * index of -1 plays it a single time.
     */
    private fun vibrateConfirmation() {
        val effect = VibrationEffect.createWaveform(longArrayOf(0, 90, 80, 180), -1)
        if (Build.VERSION.SDK_INT >= 31) {
            appContext.getSystemService(VibratorManager::class.java).defaultVibrator.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Vibrator::class.java).vibrate(effect)
        }
    }

    /**
     * The strongest validation wins: locked, then background, then visible.
     */
    private fun statusMessage(config: MediaPanicButtonConfig) =
        when {
            config.lockedValidated -> "Botón operativo en pantalla bloqueada o apagada."
            config.backgroundValidated -> "Botón operativo con AlertiGuard minimizada."
            config.visibleValidated -> "Botón operativo con AlertiGuard visible."
            else -> "Configure una doble pulsación de Volumen + o del botón multimedia."
        }

    /**
     * The service counts as enabled only when the system's list of enabled services, across all
     * feedback types, contains this app's package together with the configured service class name.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        if (!supportsGlobalVolumeCapture) return false
        val targetService = ComponentName(appContext, ACCESSIBILITY_SERVICE_CLASS_NAME)
        return accessibilityManager
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { service ->
                val info = service.resolveInfo.serviceInfo
                ComponentName(info.packageName, info.name) == targetService
            }
    }

    /**
     * Only a signature that uses Volume+ needs global capture outside the visible app. Media-key
     * signatures pass straight away. The destination text is inserted into the error messages.
     */
    private fun canValidateOutsideVisible(
        current: MediaPanicButtonState,
        destination: String
    ): Boolean {
        if (!current.config.usesVolumeUp) return true
        if (!supportsGlobalVolumeCapture) {
            mutableState.update {
                it.copy(
                    message = "Volumen + $destination no está disponible en la APK estándar."
                )
            }
            return false
        }
        if (!current.globalVolumeCaptureEnabled) {
            mutableState.update {
                it.copy(
                    message = "Active el botón global en Accesibilidad antes de probar Volumen + $destination."
                )
            }
            return false
        }
        return true
    }

    /**
     * The stored signature is loaded into runtimeMatcher before the stage changes, so the next
     * press is matched against the saved gesture.
     */
    private fun startValidation(stage: MediaPanicCalibrationStage, message: String) {
        cancelValidationTimeout()
        runtimeMatcher.configure(mutableState.value.config.signature)
        mutableState.update { it.copy(calibrationStage = stage, message = message) }
        // After 30 000 ms the job returns to IDLE only if the stage is still the one it started.
        // Flags that were already validated stay untouched.
        validationTimeoutJob = scope.launch {
            delay(VALIDATION_TIMEOUT_MILLIS)
            if (mutableState.value.calibrationStage == stage) {
                mutableState.update {
                    it.copy(
                        calibrationStage = MediaPanicCalibrationStage.IDLE,
                        message = "No se recibió el gesto en 30 segundos. Las pruebas superadas se conservaron."
                    )
                }
                refreshMediaSession()
            }
        }
        refreshMediaSession()
    }

    private fun cancelValidationTimeout() {
        validationTimeoutJob?.cancel()
        validationTimeoutJob = null
    }

    /**
     * Visibility takes precedence over the lock. For example, the app visible while the keyguard
     * is up counts as VISIBLE.
     */
    private fun currentOperatingContext(): MediaPanicOperatingContext =
        when {
            activityVisible -> MediaPanicOperatingContext.VISIBLE
            isLockedOrScreenOff() -> MediaPanicOperatingContext.LOCKED_OR_SCREEN_OFF
            else -> MediaPanicOperatingContext.BACKGROUND
        }

    /**
     * The device counts as locked when the keyguard is active or the screen is not interactive, so
     * a dark but unlocked screen also qualifies.
     */
    private fun isLockedOrScreenOff() =
        keyguard.isDeviceLocked || !powerManager.isInteractive

    companion object {
        private const val VALIDATION_TIMEOUT_MILLIS = 30_000L
        private const val MEDIA_SESSION_TAG = "AlertiGuardPanicButton"

        /**
         * Every public entry point and the session setup check this flag before doing anything.
         */
        private val externalPanicButtonEnabled = true
        private val supportsGlobalVolumeCapture = externalPanicButtonEnabled

        private val captureStages = setOf(
            MediaPanicCalibrationStage.CAPTURE_FIRST,
            MediaPanicCalibrationStage.CAPTURE_CONFIRM
        )
        private val backgroundStages = setOf(
            MediaPanicCalibrationStage.WAITING_BACKGROUND,
            MediaPanicCalibrationStage.WAITING_LOCKED
        )
        private val directDoubleGestureCodes = setOf(
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_REWIND
        )
        /**
         * The full set of keys the manager will look at. Any other key is ignored and passed on
         * unconsumed.
         */
        private val allowedMediaKeyCodes = setOf(
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_REWIND
        )
        private const val ACCESSIBILITY_SERVICE_CLASS_NAME =
            "com.jalrazo.alertacampo.device.VolumePanicAccessibilityService"
    }
}
