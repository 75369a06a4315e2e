/*
 * Persists one serialized snapshot; write reports whether saving succeeded.
 */
package com.jalrazo.alertacampo.data

interface SnapshotStorage {
    fun read(): String?
    fun write(raw: String): Boolean
}
