package com.jalrazo.alertacampo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Single DataStore per process; the name must stay fixed or stored preferences are no longer
 * found.
 */
internal val Context.alertaPreferences: DataStore<Preferences> by preferencesDataStore(name = "alerta_campo_preferences")
