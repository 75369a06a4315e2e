/*
 * Turns a loosely keyed map of form values into an activation or deactivation command, or into an
 * Invalid result with a message. Keys are trimmed and lowercased and values stringified and
 * trimmed before any lookup. The estado field picks the branch. Activation then requires user,
 * organization and identifier, and checks three numeric fields in order, stopping at the first
 * failure.
 */
package com.jalrazo.alertacampo.domain

import java.util.UUID

object OdkCommandParser {
    private val ORGANIZATION_PATTERN = Regex("^[a-z0-9][a-z0-9_-]{2,39}$")

    fun parse(raw: Map<String, *>): ParseResult {
        // Keys that differ only in case or spacing collide here, and associate keeps the last one;
        // null values become empty strings.
        val values = raw.entries.associate { (key, value) ->
            key.trim().lowercase() to (value?.toString()?.trim().orEmpty())
        }
        // The first non-blank value among these aliases, in listed order, becomes the request id;
        // it is null when all are missing or blank.
        val requestId = firstNonBlank(
            values,
            "turno_id", "key_minuta", "keyminuta", "minuta_key", "minuta_id", "id_minuta", "idgeneral",
        )

        // The match is case-insensitive, so "TRUE" activates; a missing or unrecognized estado
        // rejects the whole request.
        val activate = when (values["estado"]?.lowercase()) {
            "1", "true", "active", "activo" -> true
            "0", "false", "inactive", "inactivo" -> false
            else -> return ParseResult.Invalid("estado debe ser 1 o 0")
        }
        // Deactivation needs only estado, and every other field is ignored.
        if (!activate) return ParseResult.Valid(OdkCommand.Deactivate(requestId))

        val username = required(values, "usuario") ?: return ParseResult.Invalid("falta usuario")
        // Lowercasing comes before the check, so "ABC" passes as "abc"; the word default is
        // refused, and the pattern allows 3 to 40 characters starting with a letter or digit.
        val organization = required(values, "organization")
            ?.lowercase()
            ?.takeIf { it != "default" && it.matches(ORGANIZATION_PATTERN) }
            ?: return ParseResult.Invalid("organization ausente o inválida; use un código de 3 a 40 caracteres")
        val identifier = required(values, "identificador") ?: return ParseResult.Invalid("falta identificador")
        // Given in minutes and multiplied by 60 below, so talarma 15 becomes
        // presenceIntervalSeconds 900.
        val talarma = positiveInt(values["talarma"], "talarma", 1, 1_440)
            .let { result -> if (result is NumberResult.Error) return ParseResult.Invalid(result.message) else (result as NumberResult.Value).value }
        val tespera = positiveInt(values["tespera"], "tespera", 1, 60)
            .let { result -> if (result is NumberResult.Error) return ParseResult.Invalid(result.message) else (result as NumberResult.Value).value }
        // Only tpanico falls back to 3 when absent; a present but empty value still fails as a
        // non-integer.
        val tpanico = positiveInt(values["tpanico"] ?: "3", "tpanico", 2, 10)
            .let { result -> if (result is NumberResult.Error) return ParseResult.Invalid(result.message) else (result as NumberResult.Value).value }
        // Without a request id, a random suffix makes each activation of the same worker and post
        // get a distinct shift id.
        val shiftId = requestId ?: "${username}_${identifier}_${UUID.randomUUID()}"
        return ParseResult.Valid(
            OdkCommand.Activate(
                SessionConfig(
                    workerId = username,
                    organization = organization,
                    postId = identifier,
                    presenceIntervalSeconds = talarma * 60,
                    graceSeconds = tespera * 60,
                    panicHoldSeconds = tpanico,
                    shiftId = shiftId,
                    workerName = values["nombre_trabajador"].orEmpty(),
                    postName = values["puesto"].orEmpty(),
                    clientId = values["cliente_id"].orEmpty(),
                    clientName = values["cliente"].orEmpty(),
                ),
            ),
        )
    }

    private fun firstNonBlank(values: Map<String, String>, vararg names: String): String? =
        names.firstNotNullOfOrNull { name -> values[name]?.takeIf(String::isNotBlank) }

    private fun required(values: Map<String, String>, name: String): String? =
        values[name]?.takeIf { it.isNotBlank() }

    /**
     * Both bounds are inclusive; null or non-numeric input gives an error before the range is
     * checked.
     */
    private fun positiveInt(raw: String?, name: String, min: Int, max: Int): NumberResult {
        val parsed = raw?.trim()?.toIntOrNull()
            ?: return NumberResult.Error("$name no es un entero")
        return if (parsed in min..max) NumberResult.Value(parsed)
        else NumberResult.Error("$name debe estar entre $min y $max")
    }

    private sealed interface NumberResult {
        data class Value(val value: Int) : NumberResult
        data class Error(val message: String) : NumberResult
    }
}
