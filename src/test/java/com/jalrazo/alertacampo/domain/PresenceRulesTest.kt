/*
 * Checks the presence rules: PresenceChallenge arithmetic questions, PresenceReminderPolicy's
 * stages around a deadline, and PresencePolicy's phases. Times are in milliseconds, while interval
 * and grace are in seconds.
 */
package com.jalrazo.alertacampo.domain

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PresenceRulesTest {
    @Test
    fun challengesStayBetweenOneAndTwentyAndReadTrimmedNumbers() {
        // A fixed seed keeps the 3_000 draws repeatable and enough to produce every operation.
        val random = Random(7)
        val operations = mutableSetOf<ArithmeticOperation>()
        repeat(3_000) {
            val challenge = PresenceChallenge.random(random)
            operations += challenge.operation
            assertTrue(challenge.toString(), challenge.answer in 1..20)
            // Answers are compared after trimming. Empty or non-numeric input is simply wrong, not
            // an error.
            assertTrue(challenge.isCorrect(" ${challenge.answer} "))
        }
        assertEquals(ArithmeticOperation.entries.toSet(), operations)
        assertFalse(PresenceChallenge(2, 3).isCorrect(""))
        assertFalse(PresenceChallenge(2, 3).isCorrect("cinco"))
    }

    @Test
    fun reminderStagesFollowTheDeadlineAndGrace() {
        val deadline = 1_000_000L
        fun stage(now: Long, interval: Int = 120) = PresenceReminderPolicy.stage(now, deadline, interval, 60)
        // With a 120 s interval and 60 s grace, WARNING starts a quarter interval (30 s) before
        // the deadline. DUE runs from the deadline until grace ends, and INACTIVE starts at
        // deadline plus 60_000.
        assertEquals(PresenceReminderStage.NONE, stage(deadline - 30_001))
        assertEquals(PresenceReminderStage.WARNING, stage(deadline - 30_000))
        assertEquals(PresenceReminderStage.DUE, stage(deadline))
        assertEquals(PresenceReminderStage.DUE, stage(deadline + 59_999))
        assertEquals(PresenceReminderStage.INACTIVE, stage(deadline + 60_000))
        // The warning window is capped at one minute.
        assertEquals(PresenceReminderStage.NONE, stage(deadline - 60_001, interval = 600))
        // A quarter of 600 s would be 150 s, so here the cap, not the quarter, sets the boundary
        // at 60_000 ms.
        assertEquals(PresenceReminderStage.WARNING, stage(deadline - 60_000, interval = 600))

        // The last argument is a margin in milliseconds. With more than 5_000 ms left the phase is
        // ACTIVE, 1 ms before grace ends it is WARNING, and once grace ends it is OVERDUE even
        // with a 10_000_000 ms margin.
        assertEquals(PresencePhase.ACTIVE, PresencePolicy.phase(deadline - 5_001, deadline, 60, 5_000))
        assertEquals(PresencePhase.WARNING, PresencePolicy.phase(deadline + 59_999, deadline, 60, 5_000))
        assertEquals(PresencePhase.OVERDUE, PresencePolicy.phase(deadline + 60_000, deadline, 60, 10_000_000))
    }
}
