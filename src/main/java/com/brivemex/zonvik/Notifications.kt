package com.brivemex.zonvik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** The tracking service's ongoing notification and the alerts posted to the driver. */
object Notifications {
    private const val TRACKING_CHANNEL = "zonvik.tracking"
    private const val ALERTS_CHANNEL = "zonvik.alerts"
    const val ONGOING_ID = 1
    private const val TRACKING_ID = 2
    private const val SESSION_ID = 3

    fun createChannels(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(TRACKING_CHANNEL, "Live tracking", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(ALERTS_CHANNEL, "Jobsite alerts", NotificationManager.IMPORTANCE_HIGH),
            )
        )
    }

    /** Shown while TrackingService runs in the foreground. */
    fun ongoing(context: Context, siteName: String): Notification =
        build(context, TRACKING_CHANNEL, "ZONVIK is monitoring $siteName", "Your location is shared only on the jobsite.")
            .setOngoing(true)
            .build()

    fun trackingStarted(context: Context, siteName: String) =
        post(context, TRACKING_ID, "Tracking started", "You arrived at $siteName. Your live location is shared.")

    fun trackingEnded(context: Context, siteName: String) =
        post(context, TRACKING_ID, "Tracking ended", "You left $siteName. Sharing has stopped.")

    fun dailySessionExpired(context: Context) =
        post(context, SESSION_ID, "Session expired", "Today's ZONVIK session has ended. Log in again tomorrow.")

    fun driverMovedJobsite(context: Context, siteName: String) =
        post(context, SESSION_ID, "Moved to $siteName", "Admin moved you to $siteName. ZONVIK is now tracking you there.")

    private fun post(context: Context, id: Int, title: String, text: String) {
        context.getSystemService(NotificationManager::class.java)
            .notify(id, build(context, ALERTS_CHANNEL, title, text).setAutoCancel(true).build())
    }

    private fun build(context: Context, channel: String, title: String, text: String): Notification.Builder {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
    }
}
