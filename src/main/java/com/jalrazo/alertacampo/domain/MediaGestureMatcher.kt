/*
 * Detects a configured sequence of key codes whose keys arrive within a time window of each other,
 * then rejects all keys for a cooldown period. configure sets the sequence and clears progress and
 * cooldown, and accept is called once per key event. accept returns true only on the key that
 * completes the sequence.
 */
package com.jalrazo.alertacampo.domain

class MediaGestureMatcher(
    private val matchWindowMillis: Long = DEFAULT_MATCH_WINDOW_MILLIS,
    private val cooldownMillis: Long = DEFAULT_COOLDOWN_MILLIS,
) {
    private var signature: List<Int> = emptyList()
    private var matchedCount = 0
    private var lastMatchedAt = 0L
    /**
     * Zero means no cooldown is active, so accept is open right after construction, configure or
     * reset.
     */
    private var cooldownUntil = 0L

    fun configure(signature: List<Int>) {
        this.signature = signature.toList()
        resetProgress()
        cooldownUntil = 0L
    }

    fun reset() {
        resetProgress()
        cooldownUntil = 0L
    }

    fun accept(keyCode: Int, eventTimeMillis: Long): Boolean {
        if (signature.isEmpty() || eventTimeMillis < cooldownUntil) return false
        // If more than matchWindowMillis passes after the last matched key, matching starts over:
        // with the 1,500 ms default, a key arriving 1,600 ms later is compared with the first code
        // again.
        if (matchedCount > 0 && eventTimeMillis - lastMatchedAt > matchWindowMillis) {
            resetProgress()
        }

        return if (keyCode == signature[matchedCount]) {
            matchedCount += 1
            lastMatchedAt = eventTimeMillis
            if (matchedCount == signature.size) {
                resetProgress()
                // Later keys are rejected until this time: 5,000 ms after the match by default.
                cooldownUntil = eventTimeMillis + cooldownMillis
                true
            } else {
                false
            }
        } else {
            // A mismatched key that equals the first code starts a new one-key match; any other
            // key drops progress to zero.
            matchedCount = if (keyCode == signature.first()) 1 else 0
            lastMatchedAt = if (matchedCount == 1) eventTimeMillis else 0L
            false
        }
    }

    private fun resetProgress() {
        matchedCount = 0
        lastMatchedAt = 0L
    }

    companion object {
        const val DEFAULT_MATCH_WINDOW_MILLIS = 1_500L
        const val DEFAULT_COOLDOWN_MILLIS = 5_000L
    }
}
