package com.brivemex.zonvik

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sessions, tokens and leaving, between DriverStore and the cloud stand-in. */
class CloudTest : AppTest() {
    private fun token(assignment: TruckAssignment) = savedToken(app, assignment.id)

    @Test fun loginReauthAndLeave() {
        // Daily login: an active session with the truck's details, whose token the app keeps.
        joinAndTrack(app, "North Ridge Quarry")
        val first = DriverStore.assignment.value!!
        val session = cloud.session(first.id)!!
        assertTrue(session.isActive)
        assertEquals(truck, session.truck)
        assertEquals(cloud.jobsite("North Ridge Quarry").id, session.jobsiteID)
        assertEquals(cloud.token(first.id), token(first))

        // A refused login leaves no session there, keeps today's, and shows the server's message.
        val closed = cloud.jobsite("Old Mill Yard")
        assertFalse(runBlocking { DriverStore.join(closed, truck) })
        assertEquals("Old Mill Yard is not running today.", DriverStore.sessionError.value)
        assertTrue(cloud.sessions().none { it.jobsiteID == closed.id })
        assertEquals(first, DriverStore.assignment.value)

        // A packet refused for a revoked token reaches the cloud after one new session begin.
        fix(app, 29.70, -95.40)
        waitUntil("ON_SITE packets") { cloud.packets().isNotEmpty() }
        val oldToken = token(first)
        cloud.revokeTokens(first.id)
        val sent = cloud.packets().size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("the packet after re-authentication") { cloud.packets().size > sent }
        assertNotEquals(oldToken, token(first))
        assertEquals(cloud.token(first.id), token(first))
        assertNull(DriverStore.syncError.value)

        // Ending refused by the cloud: the fallback ends the live truck and the driver is told.
        assertEquals(first.deviceID, cloud.liveTruck(first.id)!!.deviceID)
        cloud.revokeTokens(first.id)
        DriverStore.leave()
        waitUntil("the fallback") { DriverStore.sessionError.value != null }
        assertEquals(
            "Left locally, but could not notify the cloud. The server will expire it at end of day.",
            DriverStore.sessionError.value
        )
        assertNull(cloud.liveTruck(first.id))
        assertNull(DriverStore.assignment.value)

        // Leaving ends the session on the cloud and revokes its token.
        assertTrue(runBlocking { DriverStore.join(cloud.jobsite("Bayou Fill Site"), truck) })
        val second = DriverStore.assignment.value!!
        DriverStore.leave()
        waitUntil("the session's end") { !cloud.session(second.id)!!.isActive }
        assertNull(cloud.token(second.id))
        assertNull(DriverStore.sessionError.value)
    }
}
