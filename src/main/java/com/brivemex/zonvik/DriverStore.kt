/*
 * Keeps the driver's daily truck assignment, sends live location packets from an attached
 * LocationTracker to ZonvikCloud, and holds packets that could not be sent in a queue saved to a
 * JSON file. init must run before anything else: it loads preferences, restores the queue and then
 * the session, watches the network, and fetches jobsites. Tracker packets go through handlePacket
 * into pendingLive, and drainLive sends them one at a time. When the network is down, a replay is
 * running or older rows wait, drainLive moves packets into queue instead, and flush sends that
 * queue oldest first with backoff. Each upload that succeeds for the current assignment can
 * trigger a throttled check for an admin move, which ends the old session and joins the new
 * jobsite.
 */
package com.brivemex.zonvik

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Driver shift, live tracking runtime, direct upload, and disk-backed replay queue. */
object DriverStore {
    /**
     * Preference keys for the install's device id, the encoded current TruckAssignment, and the
     * encoded Jobsite of that assignment.
     */
    private const val DEVICE_KEY = "zonvik.installation.device-id"
    private const val SESSION_KEY = "zonvik.driver.session"
    private const val JOBSITE_KEY = "zonvik.driver.jobsite"

    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences
    lateinit var cloud: ZonvikCloud; private set
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs
     * this scope's coroutines on the main thread, so the plain flags and lists below are never
     * changed by two of them at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set by attach and cleared by detach; while it is null, the calls made through it are
     * skipped.
     */
    private var tracker: LocationTracker? = null

    val assignment = MutableStateFlow<TruckAssignment?>(null)
    val jobsites = MutableStateFlow<List<Jobsite>>(emptyList())
    val jobsitesLoaded = MutableStateFlow(false)  // set once a jobsite list has loaded
    val sessionError = MutableStateFlow<String?>(null)
    val trackingActive = MutableStateFlow(false)
    val trackerStatus = MutableStateFlow(TrackingStatus.IDLE)
    val lastUploadAt = MutableStateFlow<Instant?>(null)
    val cloudReachable = MutableStateFlow(false)
    val syncError = MutableStateFlow<String?>(null)
    /**
     * Kept equal to queue.size after each change to the queue.
     */
    val queuedCount = MutableStateFlow(0)
    /**
     * Starts true and is corrected by watchNetwork during init.
     */
    val networkReachable = MutableStateFlow(true)

    /** Set when an admin moves this driver to another jobsite. */
    val moveNotice = MutableStateFlow<String?>(null)

    fun init(context: Context) {
        // Later calls are ignored, so only the first Context's application context is used.
        if (::app.isInitialized) return
        app = context.applicationContext
        prefs = app.getSharedPreferences("zonvik", Context.MODE_PRIVATE)
        cloud = ZonvikCloud(prefs)
        // The queue is loaded before the session so that restoreSession can drop rows belonging to
        // other assignments.
        restoreQueue()
        restoreSession()
        watchNetwork()
        // The legacy migration finishes before the first jobsite fetch, because both run in the
        // same coroutine.
        scope.launch {
            cloud.migrateLegacyDriverSessions()
            refreshJobsites()
        }
    }

    /** Stable identifier generated once per install. */
    private fun deviceID(): String {
        val existingID = prefs.getString(DEVICE_KEY, null)
        // An empty stored value is treated like a missing one and replaced with a new id.
        if (!existingID.isNullOrEmpty()) return existingID
        val created = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        prefs.edit().putString(DEVICE_KEY, created).apply()
        return created
    }

    suspend fun refreshJobsites() {
        // If the fetch fails, the existing list and the loaded flag stay unchanged.
        val list = runCatching { cloud.fetchJobsites() }.getOrNull() ?: return
        jobsites.value = list.sortedByName()
        jobsitesLoaded.value = true
        tracker?.refreshPickupZones(list)
        // Keep the cached copy of the joined jobsite current.
        val current = assignment.value
        if (current != null) {
            list.firstOrNull { it.id == current.jobsiteID }?.let { persistJobsite(it) }
        }
    }

    /**
     * Falls back to the cached jobsite, so a restored session can still find its site before a
     * list loads or when fetching fails.
     */
    fun site(id: UUID): Jobsite? =
        jobsites.value.firstOrNull { it.id == id } ?: cachedJobsite()?.takeIf { it.id == id }

    /** Starts today's session at [site]; returns false when the cloud refuses it. */
    suspend fun join(site: Jobsite, truck: TruckProfile): Boolean {
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        // validUntil is 23:59:59 today in the system zone, so a session joined at 08:00 ends that
        // night.
        val endOfDay = LocalDate.now(zone)
            .atTime(LocalTime.of(23, 59, 59))
            .atZone(zone)
            .toInstant()
        val next = TruckAssignment(
            jobsiteID = site.id,
            truck = truck,
            joinedAt = now,
            validUntil = endOfDay,
            deviceID = deviceID(),
        )

        sessionError.value = null
        try {
            cloud.beginDriverSession(next)
        } catch (error: Exception) {
            // On failure nothing local changes, and any previous assignment stays in place.
            sessionError.value = error.message ?: "Could not start today's session."
            return false
        }

        // Never let one driver's unsent rows drain under the next JWT.
        discardQueued(exceptAssignment = next.id)

        assignment.value = next
        lastUploadAt.value = null
        cloudReachable.value = false
        syncError.value = null
        // Saved so that restoreSession can bring the session back after the process restarts.
        prefs.edit().putString(SESSION_KEY, zonvikJson.encodeToString(next)).apply()
        persistJobsite(site)
        // Tracking starts only if location permission is already granted.
        ensureTracking()
        return true
    }

    fun leave() {
        // Does nothing when no session is active.
        val current = assignment.value ?: return
        tracker?.stopEverything()
        TrackingService.stop(app)
        assignment.value = null
        sessionError.value = null
        trackingActive.value = false
        lastUploadAt.value = null
        // Local state is cleared before the cloud is told, so leaving works even when offline.
        clearPersistedSession()

        // Ending the session drops its unsent packets.
        discardQueued(forAssignment = current.id)

        scope.launch {
            // If ending the session fails, endActiveTruck is tried as a fallback and its result is
            // ignored; the error message is set either way.
            runCatching { cloud.endDriverSession(current.id, deviceID(), current.truck.truckNumber) }
                .onFailure {
                    runCatching { cloud.endActiveTruck(current.id, deviceID()) }
                    sessionError.value =
                        "Left locally, but could not notify the cloud. The server will expire it at end of day."
                }
        }
    }

    /** Ends a session that is no longer valid today. */
    fun validateSession() {
        val current = assignment.value ?: return
        // A session that is still valid today is left alone.
        if (current.isValidToday) return

        tracker?.stopEverything()
        TrackingService.stop(app)
        assignment.value = null
        trackingActive.value = false
        clearPersistedSession()
        discardQueued(forAssignment = current.id)
        // Unlike leave, no cloud call is made here; only the stored token for this assignment is
        // cleared.
        cloud.clearToken(current.id)
        Notifications.dailySessionExpired(app)
    }

    fun hasForegroundLocation(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Starts the foreground tracking service when today's session is allowed to track. */
    fun ensureTracking() {
        val current = assignment.value ?: return
        // Only fine location permission is checked.
        if (!current.isValidToday || !hasForegroundLocation()) return
        TrackingService.start(app)
    }

    private fun restoreSession() {
        val raw = prefs.getString(SESSION_KEY, null) ?: return
        // Corrupt JSON decodes to null and takes the clearing path below.
        val restored = runCatching { zonvikJson.decodeFromString<TruckAssignment>(raw) }.getOrNull()
        if (restored != null && restored.isValidToday) {
            assignment.value = restored
            // Keeps only this assignment's queued packets.
            discardQueued(exceptAssignment = restored.id)
            val cachedJobsite = cachedJobsite()
            // The cached site is added only when it is missing, so the restored session's jobsite
            // shows before refreshJobsites finishes.
            if (cachedJobsite != null && jobsites.value.none { it.id == cachedJobsite.id }) {
                jobsites.value = jobsites.value + cachedJobsite
            }
            return
        }
        // Reached when nothing decodes and when the stored session has expired; an expired session
        // also loses its queued rows and its token.
        clearPersistedSession()
        restored?.let {
            discardQueued(forAssignment = it.id)
            cloud.clearToken(it.id)
        }
    }

    private fun persistJobsite(site: Jobsite) {
        prefs.edit().putString(JOBSITE_KEY, zonvikJson.encodeToString(site)).apply()
    }

    private fun cachedJobsite(): Jobsite? =
        prefs.getString(JOBSITE_KEY, null)?.let {
            runCatching { zonvikJson.decodeFromString<Jobsite>(it) }.getOrNull()
        }

    private fun clearPersistedSession() {
        // The session and its jobsite are always removed together.
        prefs.edit().remove(SESSION_KEY).remove(JOBSITE_KEY).apply()
    }

    fun attach(tracker: LocationTracker) {
        this.tracker = tracker
        // A newly attached tracker gets the pickup zones already known, and each attach replaces
        // the callbacks.
        tracker.refreshPickupZones(jobsites.value)
        tracker.onPacket = { handlePacket(it) }
        tracker.onTrackingChanged = { trackingActive.value = it }
        tracker.onPickupPing = { assignmentID, jobsiteID, zoneID, latitude, longitude ->
            sendPickupPing(assignmentID, jobsiteID, zoneID, latitude, longitude)
        }
    }

    fun detach(tracker: LocationTracker) {
        // The reference is cleared only for the same tracker, so a late detach from an old tracker
        // keeps a newer one; the status flags reset in every case.
        if (this.tracker === tracker) this.tracker = null
        trackingActive.value = false
        trackerStatus.value = TrackingStatus.IDLE
    }

    // At most one pickup ping in flight, and at most one every 10 seconds.
    private var lastPickupPingAt: Instant? = null
    private var pickupPingInFlight = false

    private fun sendPickupPing(
        assignmentID: UUID,
        jobsiteID: UUID,
        zoneID: UUID,
        latitude: Double,
        longitude: Double,
    ) {
        if (pickupPingInFlight) return
        val now = Instant.now()
        val last = lastPickupPingAt
        // The gap uses whole epoch seconds: a ping 3 s after the last one gives 3 < 10 and is
        // dropped.
        if (last != null && now.epochSecond - last.epochSecond < 10L) return
        // The time is stamped before the call, so a ping that fails still starts the 10-second
        // window.
        lastPickupPingAt = now
        pickupPingInFlight = true
        scope.launch {
            try {
                cloud.recordPickupPing(
                    assignmentID = assignmentID,
                    jobsiteID = jobsiteID,
                    zoneID = zoneID,
                    latitude = latitude,
                    longitude = longitude,
                )
            } catch (_: Exception) {
            } finally {
                // Failures are swallowed and never retried, and the in-flight flag is always
                // released.
                pickupPingInFlight = false
            }
        }
    }

    // Live packets wait here so they are sent one at a time and in order.
    private val pendingLive = ArrayDeque<LiveTruckState>()
    private var sendingLive = false

    private fun handlePacket(packet: LiveTruckState) {
        scope.launch {
            // The packet is appended inside the coroutine, so packets join the list in launch
            // order.
            pendingLive.addLast(packet)
            drainLive()
        }
    }

    private suspend fun drainLive() {
        // A call made while a drain is running returns at once, and the running loop picks up the
        // packet that was just added.
        if (sendingLive) return
        sendingLive = true
        try {
            while (pendingLive.isNotEmpty()) {
                // Sending directly while offline, while a replay runs, or while older rows wait
                // would let this packet overtake them.
                if (!networkReachable.value || flushing || queue.isNotEmpty()) {
                    // Preserve FIFO ordering behind any older backlog by moving the
                    // pending packets into the replay queue.
                    val fresh = pendingLive.toList()
                    pendingLive.clear()
                    fresh.forEach(::enqueue)
                    flush()
                    return
                }
                val live = pendingLive.removeFirst()
                // Direct sends report zero rows waiting behind them.
                val current = live.copy(queuedUploadCount = 0)
                try {
                    sendWithRecovery(current)
                    uploadSucceeded(current)
                } catch (error: Exception) {
                    // On failure this packet and every one after it move to the queue, which is
                    // compacted and retried after a backoff.
                    uploadFailed(error)
                    enqueue(current)
                    // Keep every unsent packet in FIFO order for the replay queue.
                    val fresh = pendingLive.toList()
                    pendingLive.clear()
                    fresh.forEach(::enqueue)
                    compactQueue()
                    backoff()
                    return
                }
            }
        } finally {
            sendingLive = false
        }
    }

    /**
     * The replay queue, oldest first, is capped at 1500 rows by compactQueue, persistQueue and
     * restoreQueue.
     */
    private val queue = ArrayList<LiveTruckState>()
    /**
     * Prevents two admin moves from overlapping.
     */
    private var applyingMove = false
    /**
     * Limits admin-move checks to one every 30 seconds.
     */
    private var lastMoveCheckAt: Instant? = null
    /**
     * Limits re-authentication attempts to one every 20 seconds.
     */
    private var lastReauthAt: Instant? = null
    /**
     * Lazy, so the file path is built only after init has set app.
     */
    private val queueFile: File by lazy { File(app.filesDir, "offline-queue.json") }
    /**
     * Coalesces queue writes into one delayed write.
     */
    private var queueWriteScheduled = false
    private var flushing = false
    /**
     * retryDelaySeconds and retryNotBefore hold the backoff state; flush and discardQueued reset
     * it.
     */
    private var retryDelaySeconds = 0L
    private var retryNotBefore: Instant? = null

    private suspend fun flush(force: Boolean = false) {
        if (!networkReachable.value || queue.isEmpty() || flushing) return
        // force skips the backoff window and is used when the network comes back.
        if (!force) retryNotBefore?.let { if (Instant.now() < it) return }
        flushing = true
        try {
            compactQueue()
            while (queue.isNotEmpty() && networkReachable.value) {
                // queuedUploadCount tells the server how many rows are still waiting behind this one.
                // For example, with 4 rows queued the first is sent with 3.
                val sent = queue[0].copy(queuedUploadCount = queue.size - 1)
                try {
                    sendWithRecovery(sent)
                    // The sent row is matched by assignment and timestamp rather than removed at
                    // index 0, because enqueue or discardQueued can change the queue while the
                    // send is suspended.
                    queue.indexOfFirst {
                        it.assignmentID == sent.assignmentID && it.transmittedAt == sent.transmittedAt
                    }.takeIf { it >= 0 }?.let(queue::removeAt)
                    queuedCount.value = queue.size
                    retryDelaySeconds = 0
                    retryNotBefore = null
                    uploadSucceeded(sent)
                } catch (error: Exception) {
                    uploadFailed(error)
                    backoff()
                    break
                }
            }
        } finally {
            flushing = false
            // The queue is saved even when the loop stops on an error.
            persistQueue()
        }
    }

    private fun backoff() {
        // Doubling from 0 is clamped up to 1, so delays run 1, 2, 4, 8, 16, 32, then stay at 60
        // seconds.
        retryDelaySeconds = (retryDelaySeconds * 2).coerceIn(1, 60)
        retryNotBefore = Instant.now().plusSeconds(retryDelaySeconds)
        scope.launch {
            // The delayed flush is not forced; by the time it runs, retryNotBefore has passed.
            delay(retryDelaySeconds * 1000L)
            flush()
        }
    }

    private suspend fun sendWithRecovery(packet: LiveTruckState) {
        try {
            cloud.recordDriverPacket(packet)
        } catch (error: CloudException) {
            val current = assignment.value
            // Re-authentication is tried only while online, for a packet of the current valid
            // assignment, after an error that looks like an auth failure; otherwise the error is
            // rethrown.
            if (!networkReachable.value ||
                current == null ||
                current.id != packet.assignmentID ||
                !current.isValidToday ||
                !error.looksLikeAuthFailure
            ) throw error

            val now = Instant.now()
            val last = lastReauthAt
            // Inside the 20-second window the original error goes to the caller.
            if (last != null && now.epochSecond - last.epochSecond < 20L) throw error
            lastReauthAt = now

            // If the new session or the repeated send fails, that error goes to the caller.
            cloud.beginDriverSession(current)
            cloud.recordDriverPacket(packet)
        }
    }

    private fun uploadFailed(error: Exception) {
        cloudReachable.value = false
        syncError.value = error.message
    }

    private fun uploadSucceeded(packet: LiveTruckState) {
        cloudReachable.value = true
        syncError.value = null
        // Rows from another assignment still mark the cloud reachable, but they neither update
        // lastUploadAt nor trigger a move check.
        if (assignment.value?.id == packet.assignmentID) {
            lastUploadAt.value = Instant.now()
            checkForAdminMove()
        }
    }

    private fun enqueue(packet: LiveTruckState) {
        val tail = queue.lastOrNull()
        if (tail != null && tail.assignmentID == packet.assignmentID) {
            // A row with the same timestamp as the tail is dropped.
            if (tail.transmittedAt == packet.transmittedAt) return
            // Replace the last row while presence and sharing are unchanged; on-site
            // rows are only replaced within 5 seconds of the stored one.
            val stationary = tail.presence == packet.presence &&
                tail.isSharing == packet.isSharing
            val secondsSinceStored = packet.transmittedAt.epochSecond - tail.transmittedAt.epochSecond
            // For example, two on-site rows 3 s apart replace each other, while rows 6 s apart are
            // both kept; rows that are not on site replace the tail at any gap, and a negative gap
            // always appends.
            if (stationary && (packet.effectivePresence != TruckPresence.ON_SITE || secondsSinceStored in 0..4)) {
                queue[queue.size - 1] = packet
                persistQueue()
                return
            }
        }
        queue.add(packet)
        persistQueue()
    }

    /**
     * Collapses consecutive rows of the same state; on-site rows keep one per 5-second
     * bucket, or per 15-second bucket once the queue holds more than 300 rows.
     */
    private fun compactQueue() {
        if (queue.isEmpty()) return
        // For example, a queue of 301 rows uses 15-second buckets.
        val interval = if (queue.size > 300) 15L else 5L
        val compacted = ArrayList<LiveTruckState>(queue.size)
        for (packet in queue) {
            val tail = compacted.lastOrNull()
            val sameStationarySession = tail != null &&
                tail.assignmentID == packet.assignmentID &&
                tail.effectivePresence == packet.effectivePresence &&
                tail.isSharing == packet.isSharing
            if (sameStationarySession) {
                if (
                    packet.effectivePresence == TruckPresence.ON_SITE &&
                    packet.transmittedAt.epochSecond - tail.transmittedAt.epochSecond >= interval
                ) {
                    compacted.add(packet)
                } else {
                    // Keep only the newest row of the bucket.
                    compacted[compacted.size - 1] = packet
                }
            } else {
                compacted.add(packet)
            }
        }
        queue.clear()
        // If more than 1500 rows remain, only the newest 1500 are kept.
        queue.addAll(compacted.takeLast(1500))
        queuedCount.value = queue.size
    }

    /**
     * exceptAssignment keeps one assignment's rows, and forAssignment drops one assignment's rows
     * and resets backoff; both can be passed together.
     */
    private fun discardQueued(exceptAssignment: UUID? = null, forAssignment: UUID? = null) {
        exceptAssignment?.let { keep ->
            queue.removeAll { it.assignmentID != keep }
            pendingLive.removeAll { it.assignmentID != keep }
        }
        forAssignment?.let { target ->
            queue.removeAll { it.assignmentID == target }
            pendingLive.removeAll { it.assignmentID == target }
            retryDelaySeconds = 0
            retryNotBefore = null
        }
        persistQueue()
    }

    private fun persistQueue() {
        // The oldest rows are trimmed first.
        while (queue.size > 1500) queue.removeAt(0)
        queuedCount.value = queue.size
        // Changes within 500 ms share one write, which saves the queue as it is when the write
        // runs; write errors are ignored.
        if (queueWriteScheduled) return
        queueWriteScheduled = true
        scope.launch {
            delay(500)
            queueWriteScheduled = false
            runCatching {
                queueFile.writeText(zonvikJson.encodeToString(queue.toList()))
            }
        }
    }

    private fun restoreQueue() {
        val packets = runCatching {
            // A missing or unreadable file leaves the queue empty.
            zonvikJson.decodeFromString<List<LiveTruckState>>(queueFile.readText())
        }.getOrNull() ?: return
        val today = LocalDate.now(ZoneId.systemDefault())
        queue.addAll(
            packets
                .filter { LocalDate.ofInstant(it.transmittedAt, ZoneId.systemDefault()) == today }
                .takeLast(1500)
        )
        compactQueue()
    }

    private fun watchNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // True only when the active network reports internet capability.
        networkReachable.value = manager.activeNetwork
            ?.let { manager.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkReachable.value = true
                // On reconnect, waiting live packets are drained first and then the queue is
                // flushed without waiting out the backoff.
                scope.launch {
                    drainLive()
                    flush(force = true)
                }
            }
            override fun onLost(network: Network) {
                // Sends already running are not cancelled; the flush loop stops at its next
                // network check.
                networkReachable.value = false
            }
        })
    }

    private fun checkForAdminMove() {
        val current = assignment.value ?: return
        // Skipped while a move is being applied and for sessions that have expired.
        if (applyingMove || !current.isValidToday) return
        val now = Instant.now()
        lastMoveCheckAt?.let {
            if (now.epochSecond - it.epochSecond < 30) return
        }
        lastMoveCheckAt = now
        scope.launch {
            // Errors and null results are ignored.
            val latest = runCatching { cloud.currentAssignment(current.id) }.getOrNull() ?: return@launch
            if (latest.jobsiteID != current.jobsiteID) {
                applyAdminMove(current, latest.jobsiteID)
            }
        }
    }

    private suspend fun applyAdminMove(old: TruckAssignment, jobsiteID: UUID) {
        // Checked again because the assignment may have changed while the lookup was running.
        if (assignment.value?.id != old.id || applyingMove) return
        applyingMove = true
        try {
            // The list is fetched only when the target is unknown; if it is still unknown
            // afterwards, the move is dropped and the flag is reset in finally.
            if (jobsites.value.none { it.id == jobsiteID }) refreshJobsites()
            val site = jobsites.value.firstOrNull { it.id == jobsiteID } ?: return

            // Close the old session before joining the new jobsite.
            tracker?.stopEverything()
            runCatching {
                // A failure to mark the old session inactive is ignored, and its token is cleared
                // anyway.
                cloud.upsertDriverSession(old.copy(isActive = false))
            }
            cloud.clearToken(old.id)

            // Unsent packets of the old session must not upload under the new one.
            discardQueued(forAssignment = old.id)

            // join keeps the same truck and, on success, replaces the assignment, persists it and
            // restarts tracking.
            if (join(site, old.truck)) {
                moveNotice.value =
                    "Admin moved you to ${site.name}. ZONVIK is now tracking you for ${site.name}."
                Notifications.driverMovedJobsite(app, site.name)
            } else {
                // Joining failed: stop tracking and ask the driver to log in again.
                val message = sessionError.value ?: "unknown error"
                // A failed join leaves the old assignment in place, so it is cleared here and
                // tracking stops.
                TrackingService.stop(app)
                assignment.value = null
                trackingActive.value = false
                lastUploadAt.value = null
                clearPersistedSession()
                sessionError.value =
                    "Admin moved you to ${site.name}, but logging in there failed " +
                    "($message). Log in again and choose ${site.name}."
            }
        } finally {
            applyingMove = false
        }
    }
}
