/*
 * Builds AppGraph in onCreate, before any activity or service is created.
 */
package com.jalrazo.alertacampo

import android.app.Application

class AlertaCampoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.initialize(this)
    }
}
