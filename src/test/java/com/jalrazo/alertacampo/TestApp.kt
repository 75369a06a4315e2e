/*
 * Shared Robolectric fixture for the app tests. start() resets WorkManager, the network, the
 * preferences and AppGraph, in that order, before running onCreate again. odk() plays an ODK
 * intent and returns its answer, and awaitUntil() polls while draining the main looper. activation
 * holds the extras of a valid activation; tests append pairs after it, and bundleOf lets a later
 * pair replace the earlier value for the same key.
 */
package com.jalrazo.alertacampo

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalrazo.alertacampo.data.alertaPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric gives each test a new application, but AppGraph and the DataStore are JVM-wide and
 * built once: start() empties the preferences and lets AlertaCampoApp build AppGraph again.
 */
object TestApp {
    /**
     * Looked up on every access, so it always refers to the application Robolectric built for the
     * current test.
     */
    val app: AlertaCampoApp get() = ApplicationProvider.getApplicationContext()

    fun start(online: Boolean = false): AlertaCampoApp {
        // The synchronous executor runs enqueued work on the calling thread, and test
        // initialisation lets the test driver release constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        setOnline(online)
        runBlocking { app.alertaPreferences.edit { it.clear() } }
        // Nulling the static store field by reflection is what lets the onCreate call below build
        // the graph again instead of reusing the previous one.
        AppGraph::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        // onCreate runs by hand after the preferences are cleared, so the rebuilt graph reads the
        // empty preferences.
        app.onCreate()
        return app
    }

    /**
     * Gives the active network Wi-Fi and internet capability, adding validated only when asked.
     * The tests treat a validated network as online and an unvalidated one as offline.
     */
    fun setOnline(validated: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Sends ODK Collect's intent to OdkEntryActivity and returns the "value" it answers.
     */
    fun odk(vararg extras: Pair<String, Any?>, action: String = OdkEntryActivity.ACTION_SESSION): String {
        val controller = Robolectric.buildActivity(OdkEntryActivity::class.java, Intent(action).putExtras(bundleOf(*extras))).create()
        val shadow = shadowOf(controller.get())
        // The activity answers RESULT_OK even for refused commands; the outcome travels in the
        // value string.
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        controller.destroy()
        return shadow.resultIntent.getStringExtra("value")!!
    }

    /**
     * Waits for work the engine hands to its delivery scope or to WorkManager.
     */
    fun awaitUntil(condition: () -> Boolean) {
        // Fails after 10 s. Each pass idles the main looper so posted callbacks run, then sleeps
        // 20 ms to let background threads progress.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * talarma and tespera are minutes, so 2 and 1 become 120 and 60 seconds in the session config.
     */
    val activation = arrayOf(
        "estado" to "1", "usuario" to "ana", "organization" to "demo-org", "identificador" to "P-7",
        "talarma" to "2", "tespera" to "1", "turno_id" to "T-100", "nombre_trabajador" to "Ana Ruiz",
    )
}
