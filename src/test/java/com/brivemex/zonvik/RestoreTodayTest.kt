package com.brivemex.zonvik

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** A session saved today comes back at start, and ends once its time is up. */
@Config(application = SeededApp::class)
class RestoreTodayTest : AppTest() {
    companion object {
        lateinit var saved: TruckAssignment

        @BeforeClass @JvmStatic fun seed() {
            val quarry = cloud.jobsite("North Ridge Quarry")
            SeededApp.seed = {
                val now = Instant.now()
                saved = TruckAssignment(jobsiteID = quarry.id, truck = truck, joinedAt = now, validUntil = now.plusSeconds(12), deviceID = "device-1")
                val rows = listOf(
                    row(saved, TruckPresence.OFFSITE, now.minus(Duration.ofDays(1))),
                    row(saved, TruckPresence.OFFSITE, now),
                    row(saved, TruckPresence.NEARBY, now.plusSeconds(1)),
                )
                seedSession(it, saved, quarry, rows)
            }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Test fun todaysSessionAndRowsComeBackUntilTheSessionExpires() {
        // Today's session and rows are restored; the row of an earlier day is not.
        assertEquals(saved, DriverStore.assignment.value)
        // The two rows dated today.
        assertEquals(2, DriverStore.queuedCount.value)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("TODAY'S DRIVER INFORMATION").assertExists()
        compose.onNodeWithText("North Ridge Quarry · NRQ-01").assertExists()

        // Once its time is up, the session ends when the app comes back to the front.
        Thread.sleep(Duration.between(Instant.now(), saved.validUntil).toMillis() + 200)
        // Pause then resume acts as the return to the front that runs the expiry check.
        activity.pause().resume()
        assertNull(DriverStore.assignment.value)
        assertEquals(0, DriverStore.queuedCount.value)
        assertNull(savedToken(app, saved.id))
        assertTrue("Session expired" in notificationTitles(app))
        compose.onNodeWithText("DRIVER DAILY LOGIN").assertExists()
    }
}
