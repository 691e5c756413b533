package com.brivemex.zonvik

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Foreground service that runs one LocationTracker for DriverStore's current session. */
class TrackingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tracker: LocationTracker? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val current = DriverStore.assignment.value
        val site = current?.let { DriverStore.site(it.jobsiteID) }
        if (current == null || site == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(
            this, Notifications.ONGOING_ID, Notifications.ongoing(this, site.name),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
        val active = tracker ?: LocationTracker(this, scope).also { created ->
            tracker = created
            DriverStore.attach(created)
            scope.launch { created.status.collect { DriverStore.trackerStatus.value = it } }
        }
        // Started again (a new session, or an admin move): configured for the current session.
        active.configure(site, current)
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        tracker?.let {
            it.stopEverything()
            DriverStore.detach(it)
        }
        tracker = null
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, TrackingService::class.java))
        }
    }
}
