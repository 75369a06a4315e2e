/*
 * Answers a session intent from ODK by checking its action, parsing the extras into an activate or
 * deactivate command, driving the alert engine and the shift service, and reporting back. Every
 * path ends in respond, which sets the result and finishes the activity.
 */
package com.jalrazo.alertacampo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.jalrazo.alertacampo.domain.OdkCommand
import com.jalrazo.alertacampo.domain.OdkCommandParser
import com.jalrazo.alertacampo.domain.ParseResult
import com.jalrazo.alertacampo.domain.ShiftClosureResult
import com.jalrazo.alertacampo.domain.ShiftEventSource
import com.jalrazo.alertacampo.service.ActiveShiftService

class OdkEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppGraph is initialized first because the store and alert engine used below come from
        // it.
        AppGraph.initialize(this)
        if (intent.action != ACTION_SESSION) {
            respond("ERROR|INVALID_ACTION|accion no permitida")
            return
        }
        val bundle = intent.extras
        // Every extra is copied with its original type; with no extras the parser gets an empty
        // map.
        val extras = bundle?.keySet()?.associateWith { key ->
            bundle.rawValue(key)
        }.orEmpty()
        when (val parsed = OdkCommandParser.parse(extras)) {
            is ParseResult.Invalid -> {
                // Only details mentioning organization are also recorded; the reply keeps at most
                // 80 characters of the detail.
                if (parsed.detail.contains("organization")) AppGraph.store.recordInvalidOrganization(parsed.detail)
                respond("ERROR|INVALID_CONFIG|${parsed.detail.take(80)}")
            }
            is ParseResult.Valid -> when (val command = parsed.command) {
                is OdkCommand.Activate -> {
                    val session = AppGraph.alertEngine.activateShift(command.config, ShiftEventSource.ODK, "ODK_ACTIVATION").session
                    ActiveShiftService.start(this)
                    respond("OK|ACTIVE|${session.config.shiftId}")
                }
                is OdkCommand.Deactivate -> when (val result = AppGraph.alertEngine.closeShift(command.shiftId, ShiftEventSource.ODK, "ODK_DEACTIVATION")) {
                    is ShiftClosureResult.Closed, is ShiftClosureResult.AlreadyClosed -> {
                        // A fresh close and an already closed shift both stop the service and
                        // report INACTIVE with the session's shift id.
                        stopService(Intent(this, ActiveShiftService::class.java))
                        val shiftId = when (result) {
                            is ShiftClosureResult.Closed -> result.session.config.shiftId
                            is ShiftClosureResult.AlreadyClosed -> result.session.config.shiftId
                            else -> error("Resultado de cierre inesperado")
                        }
                        respond("OK|INACTIVE|$shiftId")
                    }
                    is ShiftClosureResult.ShiftMismatch -> respond("ERROR|SHIFT_MISMATCH|turno solicitado no coincide con el activo")
                    // With no active shift, deactivation still succeeds, echoing the requested id
                    // or an empty id.
                    ShiftClosureResult.NoActiveShift -> respond("OK|INACTIVE|${command.shiftId.orEmpty()}")
                }
            }
        }
    }

    private fun Bundle.rawValue(key: String): Any? = get(key)

    /**
     * The result code is always RESULT_OK, so callers read the OK or ERROR prefix; the toast drops
     * the last segment, e.g. OK|ACTIVE|T1 shows OK|ACTIVE.
     */
    private fun respond(value: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("value", value))
        Toast.makeText(this, value.substringBeforeLast('|'), Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        const val ACTION_SESSION = "com.jalrazo.alertacampo.SESSION"
    }
}
