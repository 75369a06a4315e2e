/*
 * Checks OdkCommandParser on raw extras maps. Activations are read as ParseResult.Valid wrapping
 * OdkCommand.Activate, and refusals as ParseResult.Invalid with a detail message. Every case
 * starts from base, a valid activation, and adds or overrides keys.
 */
package com.jalrazo.alertacampo.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OdkCommandParserTest {
    private val base = mapOf(
        "estado" to "1", "usuario" to "ana", "organization" to "demo-org",
        "identificador" to "P-7", "talarma" to "15", "tespera" to "5",
    )

    /**
     * Map plus pairs lets a later pair replace a base key. The casts fail the test if parsing does
     * not yield an activation.
     */
    private fun config(vararg changes: Pair<String, Any?>) =
        ((OdkCommandParser.parse(base + changes) as ParseResult.Valid).command as OdkCommand.Activate).config

    private fun invalid(vararg changes: Pair<String, Any?>) =
        (OdkCommandParser.parse(base + changes) as ParseResult.Invalid).detail

    @Test
    fun keysAreNormalisedAndTheFirstNonBlankAliasIsTheShift() {
        // Keys are trimmed and case-folded, and blank values are skipped. Of turno_id, key_minuta
        // and idgeneral, the first non-blank one in that order becomes the shift id.
        assertEquals("M-1", config("turno_id" to " ", " KEY_MINUTA " to "M-1", "idgeneral" to "G-1").shiftId)
        // Without any shift alias, the shift id is generated and starts with the worker and post
        // ids.
        assertTrue(config().shiftId.startsWith("ana_P-7_"))
        // estado also accepts inactivo, and a deactivation needs only the shift id.
        assertEquals(
            ParseResult.Valid(OdkCommand.Deactivate("T-9")),
            OdkCommandParser.parse(mapOf("Estado" to "inactivo", "idgeneral" to "T-9"))
        )
    }

    @Test
    fun numbersMustFallInTheirRanges() {
        with(config("talarma" to "1440", "tespera" to "60")) {
            // Upper bounds are inclusive: 1440 and 60 minutes become 86_400 and 3_600 seconds.
            // tpanico defaults to 3 and is taken in seconds as given.
            assertEquals(listOf(86_400, 3_600, 3), listOf(presenceIntervalSeconds, graceSeconds, panicHoldSeconds))
        }
        assertEquals(10, config("tpanico" to "10").panicHoldSeconds)
        assertEquals("talarma debe estar entre 1 y 1440", invalid("talarma" to "0"))
        assertEquals("tespera debe estar entre 1 y 60", invalid("tespera" to "61"))
        // A null or empty value is reported as not an integer rather than as out of range.
        assertEquals("tespera no es un entero", invalid("tespera" to null))
        assertEquals("tpanico no es un entero", invalid("tpanico" to ""))
        assertEquals("tpanico debe estar entre 2 y 10", invalid("tpanico" to "1"))
        assertEquals("estado debe ser 1 o 0", invalid("estado" to "2"))
        assertEquals("falta identificador", invalid("identificador" to " "))
    }

    @Test
    fun organizationIsACodeOtherThanDefault() {
        // Organization codes are trimmed and lower-cased.
        assertEquals("acme_01", config("organization" to " ACME_01 ").organization)
        // Rejected: the reserved default, codes under 3 or over 40 characters, a leading hyphen,
        // and spaces.
        listOf("default", "ab", "-acme", "acme org", "a".repeat(41)).forEach {
            assertTrue(it, invalid("organization" to it).startsWith("organization ausente o inválida"))
        }
    }
}
