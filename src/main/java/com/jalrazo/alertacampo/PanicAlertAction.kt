/*
 * Creates and dispatches a PANIC alert through the shared alert engine, suspending until that call
 * returns.
 */
package com.jalrazo.alertacampo

import com.jalrazo.alertacampo.domain.AlertType

internal suspend fun panicAlertAction() {
    AppGraph.alertEngine.createAndDispatch(AlertType.PANIC)
}
