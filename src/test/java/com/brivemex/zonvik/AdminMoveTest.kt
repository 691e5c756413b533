package com.brivemex.zonvik

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** An admin moves the driver's session to another jobsite on the cloud. */
class AdminMoveTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aMoveClosesTheOldSessionAndTracksTheNewJobsite() {
        val service = joinAndTrack(app, "North Ridge Quarry")
        val old = DriverStore.assignment.value!!

        // A move to a jobsite the app can't find, even after fetching the list again, is not applied.
        cloud.moveSession(old.id, UUID.randomUUID())
        fix(app, 29.70, -95.40)
        waitUntil("the jobsites fetched again") { cloud.requests().count { it == "GET /jobsites" } == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(old, DriverStore.assignment.value)
        assertTrue(cloud.session(old.id)!!.isActive)

        // The app asks again at most every 30 s, after an upload: then the move is applied.
        val bayou = cloud.jobsite("Bayou Fill Site")
        cloud.moveSession(old.id, bayou.id)
        Thread.sleep(30_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("the new session") { DriverStore.assignment.value?.jobsiteID == bayou.id }
        val moved = DriverStore.assignment.value!!
        assertFalse(cloud.session(old.id)!!.isActive)
        assertTrue(cloud.session(moved.id)!!.isActive)
        assertEquals(old.truck, moved.truck)
        assertEquals("Admin moved you to Bayou Fill Site. ZONVIK is now tracking you for Bayou Fill Site.", DriverStore.moveNotice.value)
        assertTrue("Moved to Bayou Fill Site" in notificationTitles(app))

        // The driver sees the notice until dismissing it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(DriverStore.moveNotice.value!!).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Jobsite changed").assertDoesNotExist()
        assertNull(DriverStore.moveNotice.value)

        // The service, started again by the app, tracks the new session at the new jobsite.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        fix(app, 29.72, -95.38)
        waitUntil("ON_SITE at the new jobsite") {
            cloud.packets().any { it.assignmentID == moved.id && it.presence == TruckPresence.ON_SITE }
        }
        assertTrue(cloud.packets().filter { it.assignmentID == moved.id }.all { it.jobsiteID == bayou.id })
    }
}
