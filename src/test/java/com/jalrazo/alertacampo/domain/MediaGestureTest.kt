/*
 * Checks the two timing-based key helpers. MediaGestureMatcher reports true when its configured
 * key sequence arrives within a time window, then ignores keys during a cooldown.
 * MediaGestureSampleRecorder pairs keys while calibrating but returns codes in its direct set on
 * their own.
 */
package com.jalrazo.alertacampo.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaGestureTest {
    @Test
    fun matcherChainsKeysWithinTheWindowThenCoolsDown() {
        val matcher = MediaGestureMatcher()
        matcher.configure(listOf(24, 24))
        // 0 and 1_501 are 1_501 ms apart, too far to chain, so 1_501 starts a new attempt. 3_000
        // is 1_499 ms later and completes it.
        assertFalse(matcher.accept(24, 0))
        assertFalse(matcher.accept(24, 1_501))
        assertTrue(matcher.accept(24, 3_000))
        // After the match at 3_000, presses at 3_100 and 7_999 are ignored. 8_000 starts a fresh
        // attempt that 8_100 completes.
        assertFalse(matcher.accept(24, 3_100))
        assertFalse(matcher.accept(24, 7_999))
        assertFalse(matcher.accept(24, 8_000))
        assertTrue(matcher.accept(24, 8_100))

        // A wrong key equal to the first one starts a new attempt.
        matcher.configure(listOf(24, 79))
        assertFalse(matcher.accept(24, 0))
        assertFalse(matcher.accept(24, 100))
        assertTrue(matcher.accept(79, 200))
        // An empty signature never matches.
        matcher.configure(emptyList())
        assertFalse(matcher.accept(24, 10_000))
    }

    @Test
    fun recorderPairsKeysWithinTheWindowAndPassesDirectCodesAlone() {
        val recorder = MediaGestureSampleRecorder(setOf(87))
        // As with the matcher, 1_000 and 2_501 are 1_501 ms apart, so 1_000 is dropped and 2_501
        // pairs with 4_000.
        assertNull(recorder.accept(79, 1_000))
        assertNull(recorder.accept(79, 2_501))
        assertEquals(listOf(79, 24), recorder.accept(24, 4_000))
        assertNull(recorder.accept(79, 5_000))
        // 87 is in the direct set and comes back alone at once. The pending 79 from 5_000 is
        // discarded, so 24 at 5_200 starts a new pair.
        assertEquals(listOf(87), recorder.accept(87, 5_100))
        assertNull(recorder.accept(24, 5_200))
    }
}
