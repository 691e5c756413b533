package com.brivemex.zonvik

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivemex.zonvik.stubs.CloudStub
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.decodeFromString
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A session joined on an earlier day is dropped at start, with its token and queued rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SeededApp::class)
class RestoreEarlierDayTest {
    companion object {
        lateinit var cloud: CloudStub
        lateinit var saved: TruckAssignment

        @BeforeClass @JvmStatic fun seed() {
            cloud = CloudStub()
            val quarry = cloud.jobsite("North Ridge Quarry")
            SeededApp.seed = {
                val now = Instant.now()
                // Still before its validUntil, but joined yesterday.
                saved = TruckAssignment(jobsiteID = quarry.id, truck = truck, joinedAt = now.minus(Duration.ofDays(1)), validUntil = now.plusSeconds(3600))
                seedSession(it, saved, quarry, listOf(row(saved, TruckPresence.OFFSITE, now)))
            }
        }

        @AfterClass @JvmStatic fun stopCloud() = cloud.close()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun yesterdaysSessionIsDroppedWithItsTokenAndRows() {
        assertNull(DriverStore.assignment.value)
        assertNull(savedToken(app, saved.id))
        assertEquals(0, DriverStore.queuedCount.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val file = File(app.filesDir, "offline-queue.json").readText()
        assertEquals(emptyList<LiveTruckState>(), zonvikJson.decodeFromString<List<LiveTruckState>>(file))
    }
}
