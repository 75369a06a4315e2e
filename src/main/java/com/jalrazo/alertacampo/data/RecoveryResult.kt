/*
 * Pairs the repaired snapshot with how many events recover requeued.
 */
package com.jalrazo.alertacampo.data

import com.jalrazo.alertacampo.domain.AppSnapshot

data class RecoveryResult(val snapshot: AppSnapshot, val recoveredCount: Int)
