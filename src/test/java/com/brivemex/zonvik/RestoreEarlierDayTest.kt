/*
 * Writes a saved session, jobsite, token and one queued row into storage before ZonvikApp starts.
 * It then checks that startup cleared each of them: the store, the saved preferences and the queue
 * file on disk.
 */
package com.brivemex.zonvik

import android.os.Looper
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A session joined on an earlier day is dropped at start, with its token and queued rows. */
@Config(application = SeededApp::class)
class RestoreEarlierDayTest : AppTest() {
    /**
     * Seeding is set up at class level because the lambda must be in place before Robolectric
     * creates the application, whose onCreate runs it ahead of ZonvikApp's own start.
     */
    companion object {
        /**
         * Filled in only when the seed lambda runs during app creation, so the test can read it
         * afterwards.
         */
        lateinit var saved: TruckAssignment

        @BeforeClass @JvmStatic fun seed() {
            // The superclass's @BeforeClass has already started the cloud, so the jobsite lookup
            // works here.
            val quarry = cloud.jobsite("North Ridge Quarry")
            SeededApp.seed = {
                val now = Instant.now()
                // Still before its validUntil, but joined yesterday.
                saved = TruckAssignment(jobsiteID = quarry.id, truck = truck, joinedAt = now.minus(Duration.ofDays(1)), validUntil = now.plusSeconds(3600))
                seedSession(it, saved, quarry, listOf(row(saved, TruckPresence.OFFSITE, now)))
            }
        }
    }

    @Test fun yesterdaysSessionIsDroppedWithItsTokenAndRows() {
        assertNull(DriverStore.assignment.value)
        assertNull(savedToken(app, saved.id))
        assertEquals(0, DriverStore.queuedCount.value)
        // Lets pending main-looper work run, so the queue file checked below has been rewritten on
        // disk and not just cleared in memory.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val file = File(app.filesDir, "offline-queue.json").readText()
        // The file is decoded, not compared as text, so only its contents matter.
        assertEquals(emptyList<LiveTruckState>(), zonvikJson.decodeFromString<List<LiveTruckState>>(file))
    }
}
