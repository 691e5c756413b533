/*
 * Tracks a truck's position against one configured jobsite with fused location updates and
 * classifies it as on site, nearby or offsite. It publishes each state as a LiveTruckState through
 * onPacket. configure must be called first: it resets state, requests high-rate updates and checks
 * the last known location once. Each fix then goes from the callback into evaluate, which filters
 * it by age and accuracy, records it for smoothing and moves between approaching, sharing and
 * offsite. While sharing, a coroutine forces an on-site packet every 3 seconds; otherwise a
 * heartbeat republishes the current presence, and offsite fixes inside a pickup zone start a
 * 15-second onPickupPing loop. All the counters and jobs are plain fields shared by the location
 * callback and the coroutines launched in scope, and stopEverything cancels both.
 */
package com.brivemex.zonvik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.brivemex.zonvik.GeoMath.FEET_PER_METER
import com.brivemex.zonvik.GeoMath.contains
import com.brivemex.zonvik.GeoMath.distance
import com.brivemex.zonvik.GeoMath.distanceToPolygonBoundary
import com.brivemex.zonvik.GeoMath.feet
import com.brivemex.zonvik.GeoMath.meters
import com.brivemex.zonvik.GeoMath.zoneName
import java.time.Instant
import java.util.UUID
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LocationTracker(private val context: Context, private val scope: CoroutineScope) {
    /**
     * Receives every packet built by publishPresence, called synchronously after currentPresence
     * and lastPresencePacketAt have been updated.
     */
    var onPacket: ((LiveTruckState) -> Unit)? = null
    /**
     * Invoked with true when startSharing begins sharing and with false when stopSharing ends it.
     */
    var onTrackingChanged: ((Boolean) -> Unit)? = null

    /** Fired when a fix lands inside one of the jobsite's pickup zones. */
    var onPickupPing: ((assignmentId: UUID, jobsiteId: UUID, zoneId: UUID, lat: Double, lon: Double) -> Unit)? =
        null

    private val _status = MutableStateFlow(TrackingStatus.IDLE)
    val status: StateFlow<TrackingStatus> = _status

    private val client = LocationServices.getFusedLocationProviderClient(context)
    private var assignment: TruckAssignment? = null
    private var jobsite: Jobsite? = null
    /**
     * Last list passed to refreshPickupZones; configure hands it to checkInZones, falling back to
     * a list holding only the configured site when it is empty.
     */
    private var knownSites: List<Jobsite> = emptyList()
    private var pickupZones: List<JobsiteZone> = emptyList()
    /**
     * Non-null while the pickup-ping loop runs, so startCheckIns never launches a second loop.
     */
    private var checkInJob: Job? = null

    /**
     * Stores the list, and if the configured jobsite appears in it by id, swaps in the updated
     * copy and recomputes its zones; if it is absent, the old site and zones stay.
     */
    fun refreshPickupZones(sites: List<Jobsite>) {
        knownSites = sites
        // If the main jobsite was updated in the list, pick up its new zones.
        jobsite?.let { current ->
            val updated = sites.firstOrNull { it.id == current.id } ?: return
            this.jobsite = updated
            val newZones = updated.checkInZones(sites)
            if (newZones != pickupZones) pickupZones = newZones
        }
    }

    /**
     * Current request mode; null means no updates are registered, so the next startUpdates call
     * always registers one.
     */
    private var mode: Mode? = null
    /**
     * Consecutive fixes beyond the exit threshold while sharing; three of them end sharing.
     */
    private var outsideFixCount = 0
    /**
     * Consecutive fixes just outside the boundary but within the entry threshold; the second one
     * starts sharing.
     */
    private var entryCandidateFixCount = 0
    /**
     * Up to seven recent fixes that passed the jump filter, used as samples by smoothed.
     */
    private var recentGoodLocations = mutableListOf<Fix>()
    private var lastAcceptedLocation: Fix? = null
    private var currentPresence: TruckPresence = TruckPresence.OFFSITE
    private var isSharing = false
    /**
     * Wall-clock millis of the last packet; 0 means none has been sent, which disables the
     * throttle.
     */
    private var lastPresencePacketAt = 0L
    private var heartbeatJob: Job? = null
    /**
     * Presence the running heartbeat was started for; null while the sharing loop owns
     * heartbeatJob.
     */
    private var heartbeatPresence: TruckPresence? = null
    private var latestLocation: Fix? = null

    private val preferredAccuracyFeet = 30.0
    private val maximumUsableAccuracyFeet = 100.0
    private val maximumFixAgeSeconds = 12.0

    /**
     * HIGH asks for updates every second after 5 m of movement; FAR every 10 seconds after 100 m.
     */
    private enum class Mode { HIGH, FAR }

    data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracy: Double,
        val speed: Double,
        val bearing: Double,
        val time: Instant,
        val elapsedNanos: Long
    ) {
        /**
         * Measured on the elapsed-realtime clock, so wall-clock changes do not affect it.
         */
        val ageSeconds get() = (SystemClock.elapsedRealtimeNanos() - elapsedNanos) / 1e9

        fun distanceTo(other: Fix) = GeoMath.distance(lat, lon, other.lat, other.lon)
    }

    /**
     * A missing accuracy becomes -1 so evaluate rejects the fix; missing speed and bearing become
     * 0.
     */
    private fun Location.toFix() = Fix(
        latitude, longitude, if (hasAccuracy()) accuracy.toDouble() else -1.0,
        if (hasSpeed()) speed.toDouble() else 0.0, if (hasBearing()) bearing.toDouble() else 0.0,
        Instant.ofEpochMilli(time), elapsedRealtimeNanos
    )

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    val preciseLocationEnabled get() = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    val backgroundLocationAuthorized get() = granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Among fixes with an accuracy, any no older than 12 s is ranked before all older
            // ones, then the smallest accuracy wins; an older fix is chosen only when no fresh one
            // exists, and evaluate still discards it.
            val location = result.locations.filter { it.hasAccuracy() }
                .minWithOrNull(compareBy({ if (it.fixAge() <= maximumFixAgeSeconds) 0 else 1 }, { it.accuracy })) ?: return
            evaluate(location.toFix())
        }
    }

    fun configure(site: Jobsite, assignment: TruckAssignment) {
        // Cancels jobs and updates without clearing the configuration or publishing an offsite
        // packet; the fields are overwritten just below.
        stopEverything(clearConfiguration = false, publishOffsite = false)
        this.jobsite = site
        this.pickupZones = site.checkInZones(knownSites.ifEmpty { listOf(site) })
        this.assignment = assignment
        outsideFixCount = 0
        entryCandidateFixCount = 0
        recentGoodLocations.clear()
        lastAcceptedLocation = null
        currentPresence = TruckPresence.OFFSITE
        lastPresencePacketAt = 0L
        _status.value = TrackingStatus.MONITORING
        // Without fine location permission no updates are requested and the status stays DENIED.
        if (!preciseLocationEnabled) { _status.value = TrackingStatus.DENIED; return }
        startUpdates(Mode.HIGH)
        assessCurrentPositionImmediately()
    }

    fun stopEverything(clearConfiguration: Boolean = true, publishOffsite: Boolean = true) {
        // The offsite packet is forced out before sharing stops, because stopSharing with a null
        // nextPresence publishes nothing itself.
        if (publishOffsite && assignment != null && jobsite != null) publishPresence(TruckPresence.OFFSITE, latestLocation, sharingActive = false, force = true)
        stopSharing(notify = false, nextPresence = null)
        heartbeatJob?.cancel()
        heartbeatJob = null
        checkInJob?.cancel()
        checkInJob = null
        client.removeLocationUpdates(callback)
        mode = null
        outsideFixCount = 0
        entryCandidateFixCount = 0
        currentPresence = TruckPresence.OFFSITE
        _status.value = TrackingStatus.IDLE
        if (clearConfiguration) { assignment = null; jobsite = null; latestLocation = null }
    }

    @Suppress("MissingPermission")
    private fun assessCurrentPositionImmediately() {
        if (!preciseLocationEnabled) return
        // A cached fix under 30 s old is stored as latestLocation, but evaluate still ignores it
        // when it is over 12 s old.
        client.lastLocation.addOnSuccessListener { location ->
            if (location != null && location.fixAge() < 30) {
                latestLocation = location.toFix()
                evaluate(location.toFix())
            }
        }
    }

    @Suppress("MissingPermission")
    private fun startUpdates(next: Mode) {
        // Returning on an unchanged mode lets evaluate call this on every fix without
        // re-registering.
        if (mode == next || !preciseLocationEnabled) return
        mode = next
        val request = when (next) {
            Mode.HIGH -> LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
                .setMinUpdateIntervalMillis(500L)
                .setMinUpdateDistanceMeters(meters(5.0).toFloat())
                .setWaitForAccurateLocation(false).build()
            Mode.FAR -> LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L)
                .setMinUpdateIntervalMillis(5_000L)
                .setMinUpdateDistanceMeters(meters(100.0).toFloat()).build()
        }
        // Removing first makes the new request replace the old one.
        client.removeLocationUpdates(callback)
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    private fun startPresenceHeartbeat() {
        val expected = currentPresence
        // A heartbeat already running for the same presence is kept, so repeated calls from
        // evaluate do not reset its timer.
        if (heartbeatJob != null && heartbeatPresence == expected) return

        heartbeatJob?.cancel()
        heartbeatPresence = expected
        heartbeatJob = scope.launch {
            while (isActive) {
                // The interval follows the presence at launch, 3 s for NEARBY and 60 s otherwise,
                // while each tick publishes whatever currentPresence is then.
                delay(if (expected == TruckPresence.NEARBY) 3_000L else 60_000L)
                // The sharing loop takes over once sharing starts, so this heartbeat stops itself.
                if (isSharing) break
                publishPresence(currentPresence, latestLocation, sharingActive = false, force = true)
            }
        }
    }

    private fun startSharing() {
        val site = jobsite ?: return
        if (isSharing) return

        isSharing = true
        outsideFixCount = 0
        entryCandidateFixCount = 0
        currentPresence = TruckPresence.ON_SITE
        _status.value = TrackingStatus.SHARING
        startUpdates(Mode.HIGH)
        Notifications.trackingStarted(context, site.name)
        onTrackingChanged?.invoke(true)

        // Clearing heartbeatPresence makes the next startPresenceHeartbeat after sharing launch a
        // fresh heartbeat.
        heartbeatJob?.cancel()
        heartbeatPresence = null
        heartbeatJob = scope.launch {
            while (isActive && isSharing) {
                // force bypasses the throttle, so a packet goes out every 3 s even when nothing
                // changed.
                publishPresence(TruckPresence.ON_SITE, latestLocation, sharingActive = true, force = true)
                delay(3_000L)
            }
        }
    }

    private fun stopSharing(notify: Boolean, nextPresence: TruckPresence?) {
        if (!isSharing) return

        isSharing = false
        outsideFixCount = 0
        heartbeatJob?.cancel()
        heartbeatJob = null
        heartbeatPresence = null
        onTrackingChanged?.invoke(false)
        if (nextPresence != null) {
            // publishPresence sets currentPresence to nextPresence before startPresenceHeartbeat
            // reads it, so the heartbeat interval matches the new presence.
            publishPresence(nextPresence, latestLocation, sharingActive = false, force = true)
            startPresenceHeartbeat()
        }
        jobsite?.let { if (notify) Notifications.trackingEnded(context, it.name) }
    }

    /**
     * Fire a pickup ping for the first pickup zone the given fix is inside and
     * report whether one was sent. Called on the check-in tick and whenever an
     * offsite packet is published.
     */
    private fun pingCheckInZone(fix: Fix?): Boolean {
        val assignment = this.assignment ?: return false
        val site = jobsite ?: return false
        // Fixes older than 1800 s, half an hour, never ping.
        if (fix == null || fix.ageSeconds >= 1800) return false
        // Zones are checked in list order, and only the first match is pinged.
        return pickupZones.firstOrNull { contains(fix.lat, fix.lon, it.points) }?.let {
            onPickupPing?.invoke(assignment.id, site.id, it.id, fix.lat, fix.lon)
            true
        } ?: false
    }

    /** While offsite, repeat the pickup ping every 15 seconds until no zone matches. */
    private fun startCheckIns() {
        if (checkInJob != null) return
        checkInJob = scope.launch {
            if (!isActive) { checkInJob = null; return@launch }
            while (true) {
                delay(15_000)
                // The loop ends once presence leaves OFFSITE, sharing starts, or the latest fix is
                // in no pickup zone.
                if (currentPresence != TruckPresence.OFFSITE || isSharing) break
                if (!pingCheckInZone(latestLocation) || !isActive) break
            }
            checkInJob = null
        }
    }

    internal fun publishPresence(
        presence: TruckPresence,
        location: Fix?,
        sharingActive: Boolean,
        force: Boolean = false
    ) {
        val assignment = this.assignment ?: return
        val site = jobsite ?: return
        val now = System.currentTimeMillis()

        // Pickup-zone ping first, independent of the packet throttle. While an
        // offsite fix is inside a pickup zone, keep pinging on a timer.
        if (presence == TruckPresence.OFFSITE && pingCheckInZone(location ?: latestLocation)) {
            startCheckIns()
        }

        val changed = presence != currentPresence
        // Unforced packets with unchanged presence are dropped inside the throttle window; for
        // NEARBY, a packet 1.5 s after the last is skipped and one 2.1 s after is sent.
        if (!force && !changed && lastPresencePacketAt > 0 && now - lastPresencePacketAt < throttleMillis(presence)) return

        val fix = when (presence) {
            TruckPresence.ON_SITE -> smoothed(location ?: latestLocation)
            TruckPresence.NEARBY, TruckPresence.OFFSITE -> location ?: latestLocation
        }
        // Offsite packets report the jobsite center rather than the truck's position.
        val reported = if (presence != TruckPresence.OFFSITE) fix else null
        val lat = reported?.lat ?: site.center.latitude
        val lon = reported?.lon ?: site.center.longitude
        val packet = LiveTruckState(
            assignmentID = assignment.id,
            jobsiteID = site.id,
            truck = assignment.truck,
            coordinate = GeoPoint(latitude = lat, longitude = lon),
            speedMPS = reported?.speed?.coerceAtLeast(0.0) ?: 0.0,
            heading = reported?.bearing ?: 0.0,
            horizontalAccuracy = reported?.accuracy?.coerceAtLeast(0.0) ?: 0.0,
            gpsTimestamp = fix?.time ?: Instant.ofEpochMilli(now),
            transmittedAt = Instant.ofEpochMilli(now),
            zoneName = if (presence == TruckPresence.ON_SITE) zoneName(lat, lon, site.zones) else null,
            isSharing = sharingActive && presence == TruckPresence.ON_SITE,
            presence = presence,
            distanceToSiteMeters = reported?.let { distance(it.lat, it.lon, site.center.latitude, site.center.longitude) },
            batteryLevel = batteryLevel,
            preciseLocation = preciseLocationEnabled,
            backgroundLocationAuthorized = backgroundLocationAuthorized,
            deviceID = assignment.deviceID
        )
        currentPresence = presence
        lastPresencePacketAt = now
        onPacket?.invoke(packet)
    }

    private fun throttleMillis(presence: TruckPresence): Long = when (presence) {
        TruckPresence.ON_SITE -> 750L
        TruckPresence.NEARBY -> 2_000L
        TruckPresence.OFFSITE -> 60_000L
    }

    private fun evaluate(fix: Fix) {
        val site = jobsite ?: return
        if (fix.accuracy < 0 || fix.ageSeconds.absoluteValue > maximumFixAgeSeconds) return
        val accuracy = feet(fix.accuracy)
        if (accuracy > maximumUsableAccuracyFeet) {
            if (isSharing) publishPresence(TruckPresence.ON_SITE, latestLocation, sharingActive = true, force = true)
            return
        }

        latestLocation = fix
        rememberGoodLocation(fix)
        val inside = contains(fix.lat, fix.lon, site.boundary)
        val outsideFeet = feet(
            distanceToPolygonBoundary(
                fix.lat,
                fix.lon,
                site.boundary
            )
        )
        val nearby = GeoMath.isInActivationArea(fix.lat, fix.lon, site)
        // The entry threshold is 35% of the accuracy, clamped to 8–25 ft: 40 ft accuracy gives 14
        // ft, 10 ft gives 8 ft and 100 ft gives 25 ft.
        val entryThreshold = min(25.0, max(8.0, accuracy * 0.35))

        // A fix counts as entering when it is inside the boundary, or within the entry threshold
        // of it with accuracy no worse than 65 ft.
        if (inside || (!inside && outsideFeet <= entryThreshold && accuracy <= 65.0)) {
            outsideFixCount = 0
            entryCandidateFixCount = if (inside) 0 else entryCandidateFixCount + 1

            // An inside fix starts sharing at once; a near-boundary fix must repeat once more, so
            // the first only marks the truck as approaching.
            if (!inside && entryCandidateFixCount < 2) {
                _status.value = TrackingStatus.APPROACHING
                startUpdates(Mode.HIGH)
                return
            }

            if (!isSharing) startSharing() else {
                _status.value = TrackingStatus.SHARING
                // Unforced, so with unchanged ON_SITE presence the 750 ms throttle limits these
                // packets.
                publishPresence(TruckPresence.ON_SITE, fix, sharingActive = true)
            }
            return
        }

        entryCandidateFixCount = 0

        if (isSharing) {
            // The exit buffer in feet is clamped to 20–75, then raised to 40% of accuracy clamped
            // to 10–40. A 10 m buffer is about 32.8 ft; 90 ft accuracy gives 36 ft, so the
            // threshold is 36, while 50 ft accuracy gives 20 and the threshold stays about 32.8.
            val exitThreshold = max(
                20.0,
                min(75.0, feet(site.exitBufferMeters))
            ).let { threshold ->
                maxOf(threshold, min(40.0, maxOf(10.0, accuracy * 0.4)))
            }
            if (outsideFeet <= exitThreshold) {
                outsideFixCount = 0
                _status.value = TrackingStatus.SHARING
                publishPresence(TruckPresence.ON_SITE, latestLocation, sharingActive = true)
                return
            }
            outsideFixCount += 1
            // Sharing ends only after three consecutive fixes beyond the threshold; a fix within
            // it resets the count to 0.
            if (outsideFixCount >= 3) {
                stopSharing(notify = true, nextPresence = if (nearby) TruckPresence.NEARBY else TruckPresence.OFFSITE)
                if (nearby) { _status.value = TrackingStatus.APPROACHING; startUpdates(Mode.HIGH) }
                else { _status.value = TrackingStatus.OFFSITE; startUpdates(Mode.FAR) }
            }
        } else {
            outsideFixCount = 0
            if (nearby) {
                _status.value = TrackingStatus.APPROACHING
                startUpdates(Mode.HIGH)
                publishPresence(TruckPresence.NEARBY, fix, sharingActive = false)
            } else {
                _status.value = TrackingStatus.OFFSITE
                publishPresence(TruckPresence.OFFSITE, fix, sharingActive = false)
                startUpdates(Mode.FAR)
            }
            // The heartbeat restarts only when the presence differs from the one it was started
            // for.
            startPresenceHeartbeat()
        }
    }

    private fun rememberGoodLocation(fix: Fix) {
        val accuracyFeet = feet(fix.accuracy)
        if (accuracyFeet > maximumUsableAccuracyFeet) return
        val previous = lastAcceptedLocation
        if (previous != null) {
            // The elapsed time is floored at 0.25 s, so close or out-of-order timestamps still
            // allow some movement.
            val dt = max(0.25, (fix.elapsedNanos - previous.elapsedNanos) / 1e9)
            val jumpFeet = feet(fix.distanceTo(previous))
            val previousAccuracyFeet = feet(previous.accuracy)
            // A fix is dropped only when it jumped more than the larger of 35 ft and the reachable
            // distance plus 25 ft, and is also less accurate than the larger of 18 ft and 1.35
            // times the previous accuracy. With both speeds 0 and previous accuracy 20 ft, a 50 ft
            // jump at 30 ft accuracy is dropped, but at 25 ft accuracy it is kept.
            if (jumpFeet > max(35.0, max(fix.speed, previous.speed).coerceAtLeast(0.0) * FEET_PER_METER * dt + 25) && accuracyFeet > max(18.0, previousAccuracyFeet * 1.35)) return
        }
        lastAcceptedLocation = fix
        recentGoodLocations += fix
        while (recentGoodLocations.size > 7) recentGoodLocations.removeAt(0)
    }

    private fun smoothed(candidate: Fix?): Fix? {
        if (candidate == null) return null
        val candidateAccuracyFeet = feet(candidate.accuracy)
        // A fix better than 10 ft is returned unchanged, with no averaging.
        if (candidateAccuracyFeet > 0.0 && candidateAccuracyFeet < 10.0) return candidate
        // Below 1 m/s up to seven samples are averaged; faster movement keeps only the last four,
        // so the result lags less.
        val maximumSamples = if (max(candidate.speed, 0.0) < 1.0) 7 else 4
        val usable = (recentGoodLocations + candidate)
            .filter { it.ageSeconds.absoluteValue <= maximumFixAgeSeconds }
            .takeLast(maximumSamples)
        if (usable.isEmpty()) return candidate

        // The anchor is the per-axis median, the upper one for an even count.
        val anchor = usable.map { it.lat }.sorted()[usable.size / 2] to
            usable.map { it.lon }.sorted()[usable.size / 2]
        val candidateSamples = usable
            .sortedBy { distance(it.lat, it.lon, anchor.first, anchor.second) }
            .let { if (it.size >= 5) it.dropLast(1) else it }

        var latSum = 0.0
        var lonSum = 0.0
        var weightSum = 0.0
        var best: Fix = candidate
        for (sample in candidateSamples) {
            val accuracy = max(feet(sample.accuracy), 1.0)
            // The accuracy factor 30/accuracy is capped at 6, and the freshness factor falls from
            // 1 and is floored at 0.25. A sample at 15 ft and 6 s old weighs 2 × 0.5 = 1.
            val weight = min(6.0, preferredAccuracyFeet / accuracy) *
                max(0.25, 1.0 - sample.ageSeconds.absoluteValue / maximumFixAgeSeconds)
            latSum += sample.lat * weight
            lonSum += sample.lon * weight
            weightSum += weight
            // The reported accuracy is the best among the samples, or the candidate's if none is
            // better.
            if (sample.accuracy < best.accuracy) best = sample
        }

        if (weightSum <= 0) return candidate
        // Only the position and accuracy are replaced; time, speed and bearing stay the
        // candidate's.
        return candidate.copy(lat = latSum / weightSum, lon = lonSum / weightSum, accuracy = best.accuracy)
    }

    private val batteryLevel: Double? get() {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // The capacity is a percentage, so 85 becomes 0.85, and values outside 0–100 give null.
        return level.takeIf { it in 0..100 }?.div(100.0)
    }

    private fun Location.fixAge(): Double = (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1e9
}
