// Stand-in for Google Play services' fused location provider, which is a device service that
// Robolectric lacks. Only the members that LocationTracker calls; they pass on to
// android.location.LocationManager's GPS provider, so ShadowLocationManager.simulateLocation feeds
// real fixes.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

/** The GPS provider takes no priority: a request keeps what LocationManager uses. */
class LocationRequest private constructor(val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {
    /**
     * Priority is dropped here; Play services picks location sources by it.
     */
    class Builder(priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }

        /** The GPS provider has no such wait; accepted and ignored. */
        fun setWaitForAccurateLocation(wait: Boolean) = apply { }

        fun build() = LocationRequest(minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * Only the GPS provider's last fix, unlike the real fused client.
     */
    val lastLocation: Task<Location?>
        get() = Task(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Unit> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper
        )
        return Task(Unit)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Unit> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Task(Unit)
    }
}
