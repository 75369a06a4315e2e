/*
 * Keeps small app settings in a Preferences DataStore: the overlay position, the SOS progress,
 * whether permissions were prompted, and the media panic button's key signature with its per-state
 * validation flags. One-off reads take the current values with first(), while
 * mediaPanicButtonConfig is a flow that emits again whenever the store changes. Each write runs as
 * one edit transaction, so keys changed together are saved together.
 */
package com.jalrazo.alertacampo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate gives the process one DataStore for this file name, shared by every
 * AppPreferences instance.
 */
internal val Context.alertaPreferences: DataStore<Preferences> by preferencesDataStore(name = "alerta_campo_preferences")

class AppPreferences(private val context: Context) {

    val mediaPanicButtonConfig: Flow<MediaPanicButtonConfig> = context.alertaPreferences.data.map { values ->
        mediaPanicButtonConfigFrom(values)
    }

    suspend fun overlayPosition(): OverlayPosition {
        val values = context.alertaPreferences.data.first()
        // Each coordinate falls back on its own, so an empty store yields (24, 280).
        return OverlayPosition(values[OVERLAY_X] ?: 24, values[OVERLAY_Y] ?: 280)
    }

    suspend fun saveOverlayPosition(x: Int, y: Int) {
        context.alertaPreferences.edit {
            it[OVERLAY_X] = x
            it[OVERLAY_Y] = y
        }
    }

    suspend fun setSosProgress(progress: Float) {
        context.alertaPreferences.edit { it[SOS_PROGRESS] = progress }
    }

    // A missing key reads as false.
    suspend fun permissionsPrompted(): Boolean = context.alertaPreferences.data.first()[PERMISSIONS_PROMPTED] == true

    suspend fun markPermissionsPrompted() {
        context.alertaPreferences.edit { it[PERMISSIONS_PROMPTED] = true }
    }

    suspend fun saveMediaPanicButtonSignature(signature: List<Int>, testedAtUtc: Long) {
        // An empty signature throws IllegalArgumentException; it would join to an empty string and
        // read back as unconfigured.
        require(signature.isNotEmpty())
        context.alertaPreferences.edit {
            // Codes are stored comma-joined, e.g. [24, 25] becomes "24,25"; saving marks only the
            // visible test as passed and resets background and locked, so a new signature must
            // pass those again.
            it[MEDIA_PANIC_SIGNATURE] = signature.joinToString(separator = ",")
            it[MEDIA_PANIC_VISIBLE_VALIDATED] = true
            it[MEDIA_PANIC_BACKGROUND_VALIDATED] = false
            it[MEDIA_PANIC_LOCKED_VALIDATED] = false
            it[MEDIA_PANIC_LAST_TEST_AT] = testedAtUtc
        }
    }

    suspend fun markMediaPanicButtonBackgroundValidated(testedAtUtc: Long) {
        context.alertaPreferences.edit {
            // Without a stored signature nothing is written, so this flag cannot be set for an
            // unconfigured button.
            if (!it[MEDIA_PANIC_SIGNATURE].isNullOrBlank()) {
                it[MEDIA_PANIC_BACKGROUND_VALIDATED] = true
                it[MEDIA_PANIC_LAST_TEST_AT] = testedAtUtc
            }
        }
    }

    suspend fun markMediaPanicButtonLockedValidated(testedAtUtc: Long) {
        context.alertaPreferences.edit {
            // Same guard as the background flag: no signature, no change.
            if (!it[MEDIA_PANIC_SIGNATURE].isNullOrBlank()) {
                it[MEDIA_PANIC_LOCKED_VALIDATED] = true
                it[MEDIA_PANIC_LAST_TEST_AT] = testedAtUtc
            }
        }
    }

    suspend fun clearMediaPanicButton() {
        context.alertaPreferences.edit {
            // Removing all five keys makes the flow emit the default, unconfigured config.
            it.remove(MEDIA_PANIC_SIGNATURE)
            it.remove(MEDIA_PANIC_VISIBLE_VALIDATED)
            it.remove(MEDIA_PANIC_BACKGROUND_VALIDATED)
            it.remove(MEDIA_PANIC_LOCKED_VALIDATED)
            it.remove(MEDIA_PANIC_LAST_TEST_AT)
        }
    }

    // An absent signature becomes an empty string, which splits into one blank piece that
    // toIntOrNull drops, giving an empty list; other non-numeric pieces are dropped the same way.
    private fun mediaPanicButtonConfigFrom(values: Preferences): MediaPanicButtonConfig = MediaPanicButtonConfig(
        signature = values[MEDIA_PANIC_SIGNATURE].orEmpty()
            .split(',')
            .mapNotNull { it.toIntOrNull() },
        visibleValidated = values[MEDIA_PANIC_VISIBLE_VALIDATED] == true,
        backgroundValidated = values[MEDIA_PANIC_BACKGROUND_VALIDATED] == true,
        lockedValidated = values[MEDIA_PANIC_LOCKED_VALIDATED] == true,
        lastTestAtUtc = values[MEDIA_PANIC_LAST_TEST_AT],
    )

    private companion object {
        private val OVERLAY_X = intPreferencesKey("overlay_x")
        private val OVERLAY_Y = intPreferencesKey("overlay_y")
        private val SOS_PROGRESS = floatPreferencesKey("last_sos_progress")
        private val PERMISSIONS_PROMPTED = booleanPreferencesKey("permissions_prompted")
        private val MEDIA_PANIC_SIGNATURE = stringPreferencesKey("media_panic_signature")
        private val MEDIA_PANIC_VISIBLE_VALIDATED = booleanPreferencesKey("media_panic_visible_validated")
        private val MEDIA_PANIC_BACKGROUND_VALIDATED = booleanPreferencesKey("media_panic_background_validated")
        private val MEDIA_PANIC_LOCKED_VALIDATED = booleanPreferencesKey("media_panic_locked_validated")
        private val MEDIA_PANIC_LAST_TEST_AT = longPreferencesKey("media_panic_last_test_at")
    }

}
