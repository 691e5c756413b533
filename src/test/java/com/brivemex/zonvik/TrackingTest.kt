package com.brivemex.zonvik

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Live tracking: from DriverStore.join through the service that the app asks to start. */
class TrackingTest : AppTest() {
    @Test fun fixesMoveThePresenceAndReachTheCloud() {
        joinAndTrack(app, "North Ridge Quarry")

        // Beyond the activation radius and in no zone: OFFSITE, and no pickup ping.
        fix(app, 29.69, -95.40)
        waitUntil("an OFFSITE packet") { cloud.packets().any { it.presence == TruckPresence.OFFSITE } }
        assertEquals(TrackingStatus.OFFSITE, DriverStore.trackerStatus.value)
        // Offsite and in no zone, so nothing is pinged.
        assertTrue(cloud.pings().isEmpty())

        // Inside the activation radius, outside the boundary: NEARBY.
        fix(app, 29.7025, -95.40)
        waitUntil("a NEARBY packet") { cloud.packets().any { it.presence == TruckPresence.NEARBY } }
        // A NEARBY packet shows as APPROACHING on the status.
        assertEquals(TrackingStatus.APPROACHING, DriverStore.trackerStatus.value)

        // Inside the boundary, in the loading zone: sharing, ON_SITE packets naming the zone.
        fix(app, 29.70, -95.40)
        waitUntil("an ON_SITE packet") { cloud.packets().any { it.presence == TruckPresence.ON_SITE } }
        val onSite = cloud.packets().first { it.presence == TruckPresence.ON_SITE }
        assertEquals("Pit 1 Loading", onSite.zoneName)
        assertTrue(onSite.isSharing)
        assertEquals(TrackingStatus.SHARING, DriverStore.trackerStatus.value)
        assertTrue(DriverStore.trackingActive.value)
        assertTrue("Tracking started" in notificationTitles(app))

        // Three fixes beyond the exit threshold end sharing.
        fix(app, 29.690, -95.40)
        // One second apart, so these fixes share the 12 s window with the first.
        fix(app, 29.6901, -95.40, Duration.ofSeconds(1))
        // Two fixes beyond the threshold are not yet enough to end sharing.
        assertTrue(DriverStore.trackingActive.value)
        fix(app, 29.6902, -95.40, Duration.ofSeconds(1))
        assertEquals(TrackingStatus.OFFSITE, DriverStore.trackerStatus.value)
        assertTrue(!DriverStore.trackingActive.value)
        assertTrue("Tracking ended" in notificationTitles(app))
        // The packet after sharing goes up asynchronously, so wait on the last one sent.
        waitUntil("the OFFSITE packet after sharing") { cloud.packets().last().presence == TruckPresence.OFFSITE }

        // Offsite, inside the Dump Area that the quarry's load profile names: a pickup ping.
        val dumpArea = cloud.jobsite("Bayou Fill Site").zones.single()
        // Outside the quarry but inside another jobsite's Dump Area, the drop zone of the quarry's
        // load profile.
        fix(app, 29.72, -95.38)
        waitUntil("a pickup ping") { cloud.pings().isNotEmpty() }
        // The ping carries the zone id as an upper-case UUID; the JSON element's string keeps its
        // quotes, so they are trimmed.
        assertEquals(dumpArea.id.toString().uppercase(), cloud.pings().single()["zoneID"].toString().trim('"'))
    }
}
