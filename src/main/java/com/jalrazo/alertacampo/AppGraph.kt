/*
 * Holds the process-wide services and wires them together once, from the Application's onCreate.
 * initialize builds them in dependency order: store, connectivity, telemetry on top of
 * connectivity, preferences, and then the alert engine with a Supabase dispatcher. The media panic
 * button comes last and raises PANIC alerts through that engine. Each property is lateinit, so
 * reading one before initialize throws.
 */
package com.jalrazo.alertacampo

import android.content.Context
import com.jalrazo.alertacampo.data.AppPreferences
import com.jalrazo.alertacampo.data.LocalStore
import com.jalrazo.alertacampo.device.ConnectivityMonitor
import com.jalrazo.alertacampo.device.MediaPanicButtonManager
import com.jalrazo.alertacampo.device.TelemetryCollector
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.integration.AlertDispatcher
import com.jalrazo.alertacampo.integration.AlertEngine
import com.jalrazo.alertacampo.integration.SupabaseAlertDispatcher

object AppGraph {
    lateinit var store: LocalStore
        private set
    lateinit var connectivity: ConnectivityMonitor
        private set
    lateinit var telemetry: TelemetryCollector
        private set
    lateinit var preferences: AppPreferences
        private set
    lateinit var alertEngine: AlertEngine
        private set
    lateinit var mediaPanicButton: MediaPanicButtonManager
        private set

    fun initialize(context: Context) {
        // store is assigned first, so once it is set a repeated call returns without rebuilding
        // anything.
        if (::store.isInitialized) return
        val appContext = context.applicationContext
        store = LocalStore(appContext)
        connectivity = ConnectivityMonitor(appContext)
        telemetry = TelemetryCollector(appContext, connectivity)
        preferences = AppPreferences(appContext)
        val dispatcher: AlertDispatcher = SupabaseAlertDispatcher(
            "https://project-ref.supabase.example",
            "SUPABASE_PUBLISHABLE_KEY"
        )
        alertEngine = AlertEngine(appContext, store, connectivity, telemetry, dispatcher)
        // The media button raises a panic alert; reports whether one was created
        mediaPanicButton = MediaPanicButtonManager(appContext, preferences, {
            alertEngine.createAndDispatch(AlertType.PANIC) != null
        })
        // Called only after every property has been assigned, including mediaPanicButton.
        alertEngine.scheduleRecoveredPending()
    }
}
