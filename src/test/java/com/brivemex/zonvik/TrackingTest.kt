package com.brivemex.zonvik

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.brivemex.zonvik.stubs.CloudStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live tracking: from DriverStore.join through the service that the app asks to start. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    companion object {
        lateinit var cloud: CloudStub
        @BeforeClass @JvmStatic fun startCloud() { cloud = CloudStub() }
        @AfterClass @JvmStatic fun stopCloud() = cloud.close()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A GPS fix [after] the last one; the app smooths over the last 12 s of fixes. */
    private fun fix(latitude: Double, longitude: Double, after: Duration = Duration.ofSeconds(15)) {
        shadowOf(Looper.getMainLooper()).idleFor(after)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test fun fixesMoveThePresenceAndReachTheCloud() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        waitUntil("the jobsites") { DriverStore.jobsitesLoaded.value }
        val quarry = DriverStore.jobsites.value.first { it.name == "North Ridge Quarry" }
        assertTrue(runBlocking { DriverStore.join(quarry, TruckProfile(truckNumber = "T-7", carrier = "Acme", type = TruckType.TANDEM, maxPayloadTons = 12.0)) })
        val started = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component!!.className)
        Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1)
        network(app, up = true)

        // Beyond the activation radius and in no zone: OFFSITE, and no pickup ping.
        fix(29.69, -95.40)
        waitUntil("an OFFSITE packet") { cloud.packets().any { it.presence == TruckPresence.OFFSITE } }
        assertEquals(TrackingStatus.OFFSITE, DriverStore.trackerStatus.value)
        assertTrue(cloud.pings().isEmpty())

        // Inside the activation radius, outside the boundary: NEARBY.
        fix(29.7025, -95.40)
        waitUntil("a NEARBY packet") { cloud.packets().any { it.presence == TruckPresence.NEARBY } }
        assertEquals(TrackingStatus.APPROACHING, DriverStore.trackerStatus.value)

        // Inside the boundary, in the loading zone: sharing, ON_SITE packets naming the zone.
        fix(29.70, -95.40)
        waitUntil("an ON_SITE packet") { cloud.packets().any { it.presence == TruckPresence.ON_SITE } }
        val onSite = cloud.packets().first { it.presence == TruckPresence.ON_SITE }
        assertEquals("Pit 1 Loading", onSite.zoneName)
        assertTrue(onSite.isSharing)
        assertEquals(TrackingStatus.SHARING, DriverStore.trackerStatus.value)
        assertTrue(DriverStore.trackingActive.value)
        assertTrue("Tracking started" in notificationTitles())

        // Three fixes beyond the exit threshold end sharing.
        fix(29.690, -95.40)
        fix(29.6901, -95.40, Duration.ofSeconds(1))
        assertTrue(DriverStore.trackingActive.value)
        fix(29.6902, -95.40, Duration.ofSeconds(1))
        assertEquals(TrackingStatus.OFFSITE, DriverStore.trackerStatus.value)
        assertTrue(!DriverStore.trackingActive.value)
        assertTrue("Tracking ended" in notificationTitles())
        waitUntil("the OFFSITE packet after sharing") { cloud.packets().last().presence == TruckPresence.OFFSITE }

        // Offsite, inside the Dump Area that the quarry's load profile names: a pickup ping.
        val dumpArea = cloud.jobsite("Bayou Fill Site").zones.single()
        fix(29.72, -95.38)
        waitUntil("a pickup ping") { cloud.pings().isNotEmpty() }
        assertEquals(dumpArea.id.toString().uppercase(), cloud.pings().single()["zoneID"].toString().trim('"'))
    }
}
