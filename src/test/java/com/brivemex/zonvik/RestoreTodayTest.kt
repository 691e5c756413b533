package com.brivemex.zonvik

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.brivemex.zonvik.stubs.CloudStub
import java.time.Duration
import java.time.Instant
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A session saved today comes back at start, and ends once its time is up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SeededApp::class)
class RestoreTodayTest {
    companion object {
        lateinit var cloud: CloudStub
        lateinit var saved: TruckAssignment

        @BeforeClass @JvmStatic fun seed() {
            cloud = CloudStub()
            val quarry = cloud.jobsite("North Ridge Quarry")
            SeededApp.seed = {
                val now = Instant.now()
                saved = TruckAssignment(jobsiteID = quarry.id, truck = truck, joinedAt = now, validUntil = now.plusSeconds(8), deviceID = "device-1")
                val rows = listOf(
                    row(saved, TruckPresence.OFFSITE, now.minus(Duration.ofDays(1))),
                    row(saved, TruckPresence.OFFSITE, now),
                    row(saved, TruckPresence.NEARBY, now.plusSeconds(1)),
                )
                seedSession(it, saved, quarry, rows)
            }
        }

        @AfterClass @JvmStatic fun stopCloud() = cloud.close()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun todaysSessionAndRowsComeBackUntilTheSessionExpires() {
        // Today's session and rows are restored; the row of an earlier day is not.
        assertEquals(saved, DriverStore.assignment.value)
        assertEquals(2, DriverStore.queuedCount.value)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("TODAY'S DRIVER INFORMATION").assertExists()
        compose.onNodeWithText("North Ridge Quarry · NRQ-01").assertExists()

        // Once its time is up, the session ends when the app comes back to the front.
        Thread.sleep(Duration.between(Instant.now(), saved.validUntil).toMillis() + 200)
        activity.pause().resume()
        assertNull(DriverStore.assignment.value)
        assertEquals(0, DriverStore.queuedCount.value)
        assertNull(savedToken(app, saved.id))
        assertTrue("Session expired" in notificationTitles(app))
        compose.onNodeWithText("DRIVER DAILY LOGIN").assertExists()
    }
}
