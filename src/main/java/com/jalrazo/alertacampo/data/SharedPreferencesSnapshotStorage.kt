/*
 * Keeps the whole snapshot string under one key in private SharedPreferences; read returns null
 * when nothing was saved.
 */
package com.jalrazo.alertacampo.data

import android.content.Context

internal class SharedPreferencesSnapshotStorage(context: Context) : SnapshotStorage {
    private val preferences = context.getSharedPreferences("alerta_campo_state", Context.MODE_PRIVATE)

    override fun read(): String? = preferences.getString(KEY_SNAPSHOT, null)

    override fun write(raw: String): Boolean =
        preferences.edit().putString(KEY_SNAPSHOT, raw).commit()

    private companion object {
        const val KEY_SNAPSHOT = "snapshot_v1"
    }
}
