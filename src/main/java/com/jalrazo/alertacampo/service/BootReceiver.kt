/*
 * On device boot, starts the app graph and checks the stored snapshot. If a session is active, it
 * marks the session as needing reactivation and posts a high-importance notification that opens
 * the main activity. With no active session it does nothing after initialization.
 */
package com.jalrazo.alertacampo.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.jalrazo.alertacampo.AppGraph
import com.jalrazo.alertacampo.MainActivity
import com.jalrazo.alertacampo.R

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Returns early for a null intent or any other action.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        // Must run before AppGraph.store is read below.
        AppGraph.initialize(context)
        val snapshot = AppGraph.store.snapshot.value
        // Comparing with true treats a missing session the same as an inactive one.
        if (snapshot.session?.isActive == true) {
            AppGraph.store.markRequiresReactivation()
            val manager = context.getSystemService(NotificationManager::class.java)
            // Registering a channel that already exists is harmless. The channel must exist before
            // notify uses the "alerts" id.
            manager.createNotificationChannel(NotificationChannel("alerts", context.getString(R.string.notification_channel_alerts), NotificationManager.IMPORTANCE_HIGH))
            val contentIntent = PendingIntent.getActivity(context, 10, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // A fixed id means a repeated post replaces this notification. Auto-cancel removes it
            // once tapped.
            manager.notify(4102, NotificationCompat.Builder(context, "alerts")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Verifique su turno")
                .setContentText("El teléfono se reinició. Abra AlertiGuard y reactive el turno desde KontroliD.")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build())
        }
    }
}
