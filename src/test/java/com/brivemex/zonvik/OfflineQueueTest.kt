package com.brivemex.zonvik

import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Offline: packets are queued, compacted and written to disk, then replayed in order. */
class OfflineQueueTest : AppTest() {
    @Test fun offlinePacketsAreQueuedPersistedAndReplayedInOrder() {
        joinAndTrack(app, "North Ridge Quarry")
        network(app, up = false)
        val order = listOf(TruckPresence.OFFSITE, TruckPresence.NEARBY, TruckPresence.ON_SITE)

        // OFFSITE, then NEARBY with its 3 s heartbeat, then ON_SITE every 3 s while sharing: one row each.
        fix(app, 29.69, -95.40)
        fix(app, 29.7025, -95.40)
        fix(app, 29.70, -95.40)
        // Two seconds stays under the 3 s heartbeat, so no second ON_SITE row joins the three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(cloud.packets().isEmpty())
        assertEquals(3, DriverStore.queuedCount.value)
        // Read straight from disk, so this checks what survives a restart, not just the in-memory
        // count.
        val saved = zonvikJson.decodeFromString<List<LiveTruckState>>(File(app.filesDir, "offline-queue.json").readText())
        assertEquals(order, saved.map { it.presence })

        // Back online: the rows reach the cloud in order, each telling how many still wait behind it.
        network(app, up = true)
        // Heartbeats keep adding packets after the replay, so wait for at least three and check
        // only the first three.
        waitUntil("the replayed rows") { cloud.packets().size >= 3 }
        val replayed = cloud.packets().take(3)
        assertEquals(order, replayed.map { it.presence })
        // Three queued rows: two, then one, then none wait behind each.
        assertEquals(listOf(2, 1, 0), replayed.map { it.queuedUploadCount })
        waitUntil("an empty queue") { DriverStore.queuedCount.value == 0 }
    }
}
