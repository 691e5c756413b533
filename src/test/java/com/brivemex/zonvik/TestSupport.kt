package com.brivemex.zonvik

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.brivemex.zonvik.stubs.CloudStub
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

/** A Robolectric test of the app, with the cloud stand-in running on the app's default address before the app starts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var cloud: CloudStub
        /**
         * The app's calls need the server up before the app is created; the fixed port 8787 allows
         * only one server at a time, so each class stops its own.
         */
        @BeforeClass @JvmStatic fun startCloud() { cloud = CloudStub() }
        @AfterClass @JvmStatic fun stopCloud() = cloud.close()
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()
}

/** Runs the main looper, letting the app's calls to the cloud stand-in finish, until [condition] holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // 600 rounds of 25 ms sleep give about 15 s; idle() runs posted main-thread work, and the
    // sleep gives the HTTP server and background threads time to answer.
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Every text under [node], in screen order. */
fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotEmpty)) } +
        node.children.flatMap(::texts)

fun screenshot(view: View, name: String): File {
    // Needs a laid-out view: a zero width or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // The path is relative to the working directory; mkdirs creates the folder on first use.
    return File("target/screenshots/$name.png").apply {
        parentFile.mkdirs()
        // PNG is lossless, so the quality argument 100 has no effect.
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The phone's network comes up or goes away, told to the app's callbacks as the system would. */
fun network(context: Context, up: Boolean) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // With no active network, a made-up one stands in so the callbacks still get a Network.
    val network = manager.activeNetwork ?: ShadowNetwork.newInstance(1)
    shadowOf(manager).networkCallbacks.forEach { if (up) it.onAvailable(network) else it.onLost(network) }
}

/** A GPS fix [after] the last one; the app smooths over the last 12 s of fixes. */
fun fix(context: Context, latitude: Double, longitude: Double, after: Duration = Duration.ofSeconds(15)) {
    // Advances the clock first; the default 15 s is longer than the 12 s smoothing window, so each
    // fix stands alone, while 1 s steps keep earlier fixes in the window.
    shadowOf(Looper.getMainLooper()).idleFor(after)
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
    // Delivers the simulated fix to the app's listeners before returning.
    shadowOf(Looper.getMainLooper()).idle()
}


val truck = TruckProfile(truckNumber = "T-7", carrier = "Acme Hauling", type = TruckType.TANDEM, maxPayloadTons = 12.5)

/** The tracking service that the app last asked to start, created and started as the system would. */
fun startedService(app: Application): ServiceController<TrackingService> {
    // The intent is taken off the shadow's list, so a second call sees the next start; this fails
    // when the app asked for none.
    val intent = shadowOf(app).nextStartedService
    assertEquals(TrackingService::class.java.name, intent.component!!.className)
    // Flags 0 and start id 1, as for a first start.
    return Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
}

/** Logs in at [siteName] with precise location allowed and the network up, and runs the tracking service. */
fun joinAndTrack(app: Application, siteName: String): ServiceController<TrackingService> {
    // Only precise location is granted: not background location, not notifications.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    waitUntil("the jobsites") { DriverStore.jobsitesLoaded.value }
    // Network up before joining, so the join reaches the cloud.
    network(app, up = true)
    // Throws when no loaded jobsite has this name; join must return true.
    assertTrue(runBlocking { DriverStore.join(DriverStore.jobsites.value.first { it.name == siteName }, truck) })
    return startedService(app)
}

fun notificationTitles(context: Context) = shadowOf(context.getSystemService(NotificationManager::class.java))
    .allNotifications.map { it.extras.getString("android.title") }

/**
 * The key uses the upper-case UUID, the same form seedSession writes.
 */
fun savedToken(context: Context, id: UUID): String? = context.getSharedPreferences("zonvik", Context.MODE_PRIVATE)
    .getString("zonvik.cloud.token." + id.toString().uppercase(), null)

/** ZonvikApp, started on a phone where an earlier run left what [seed] writes. */
class SeededApp : ZonvikApp() {
    companion object {
        var seed: (Context) -> Unit = {}
    }

    override fun onCreate() {
        // Before super.onCreate, so ZonvikApp finds the seeded prefs and queue file when it
        // starts.
        seed(this)
        super.onCreate()
    }
}

/** What an earlier run leaves: the saved session, its jobsite and token, and the offline queue file. */
fun seedSession(context: Context, saved: TruckAssignment, site: Jobsite, rows: List<LiveTruckState>) {
    // commit() writes synchronously, so the values are on disk before the app reads them.
    context.getSharedPreferences("zonvik", Context.MODE_PRIVATE).edit()
        .putString("zonvik.driver.session", zonvikJson.encodeToString(saved))
        .putString("zonvik.driver.jobsite", zonvikJson.encodeToString(site))
        .putString("zonvik.cloud.token." + saved.id.toString().uppercase(), "earlier-token")
        .commit()
    File(context.filesDir, "offline-queue.json").writeText(zonvikJson.encodeToString(rows))
}

/**
 * Every row sits at the same point, with both timestamps set to [at], and is not sharing.
 */
fun row(saved: TruckAssignment, presence: TruckPresence, at: Instant) = LiveTruckState(
    saved.id, saved.jobsiteID, saved.truck, GeoPoint(29.7, -95.4), 0.0, 0.0, 5.0, at, at,
    isSharing = false, presence = presence,
)
