/*
 * Drives MainActivity's Compose screens by their visible text and checks DriverStore and the cloud
 * after each step. Permission prompts are played out by granting through Robolectric's shadows and
 * handing the result back to the activity. The order matters: login, then the three permission
 * buttons, then a cancelled end followed by a confirmed end.
 */
package com.brivemex.zonvik

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Daily login, the tracking screen, its permission gate and end confirmation, through MainActivity. */
class ScreensTest : AppTest() {
    /**
     * An empty rule attaches to whatever activity the test builds itself, instead of launching
     * one.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun loginShowsTheTrackingScreenAndEndingReturnsToLogin() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Jobsites load asynchronously; until they arrive the jobsite picker has nothing to
        // choose.
        waitUntil("the jobsites") { DriverStore.jobsitesLoaded.value }
        val start = compose.onNodeWithText("Start Today's ZONVIK Session")

        // The button waits for a jobsite, a truck number and a carrier.
        start.assertIsNotEnabled()
        compose.onNodeWithText("Jobsite").performClick()
        // Entries are labelled as the jobsite name, a middle dot and its code.
        compose.onNodeWithText("North Ridge Quarry · NRQ-01").performClick()
        compose.onNodeWithText("Truck Number").performTextInput("T-42")
        // A truck number without a carrier still leaves the button disabled.
        start.assertIsNotEnabled()
        compose.onNodeWithText("Carrier").performTextInput("Acme Hauling")
        compose.onNodeWithText("Truck Type").performClick()
        compose.onNodeWithText("Tri-Axle").performClick()
        compose.onNodeWithText("Max Payload (tons)").performTextInput("14.5")
        // Scrolls before clicking because the button may lie below the visible part of the form.
        start.assertIsEnabled().performScrollTo().performClick()

        waitUntil("the session") { DriverStore.assignment.value != null }
        compose.onNodeWithText("TODAY'S DRIVER INFORMATION").assertExists()
        // The payload is shown with a " tons" suffix.
        for (text in listOf("North Ridge Quarry · NRQ-01", "T-42", "Acme Hauling", "Tri-Axle", "14.5 tons")) {
            compose.onNodeWithText(text).assertExists()
        }
        val id = DriverStore.assignment.value!!.id
        // The cloud holds the same truck number, so the join really reached it.
        assertEquals("T-42", cloud.session(id)!!.truck.truckNumber)

        // The permission gate asks in turn; once location is allowed, tracking starts.
        assertNull(shadowOf(app).nextStartedService)
        // Each button must ask for exactly one permission, and in this order.
        for ((label, permission) in listOf(
            "Allow Location" to Manifest.permission.ACCESS_FINE_LOCATION,
            "Allow All the Time" to Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            "Allow Notifications" to Manifest.permission.POST_NOTIFICATIONS,
        )) {
            compose.onNodeWithText(label).performScrollTo().performClick()
            val request = shadowOf(controller.get()).lastRequestedPermission
            assertEquals(listOf(permission), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(permission)
            // The system dialog's answer is given to the activity by hand, with the request code
            // the activity used.
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // The tracking service is requested only once fine location is granted; startedService
            // takes that intent and checks that it names TrackingService.
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) startedService(app)
            // Back from the system's permission screen.
            controller.pause().resume()
        }
        // With every permission granted, the gate's buttons and its "Needed" markers are gone.
        compose.onNodeWithText("Allow Notifications").assertDoesNotExist()
        compose.onNodeWithText("Needed").assertDoesNotExist()

        // The end button asks first; keeping the session changes nothing.
        val end = compose.onNodeWithText("Tracking Active · Stops Automatically")
        end.performScrollTo().performClick()
        compose.onNodeWithText("Keep Tracking").performClick()
        // Choosing to keep tracking closes the confirmation dialog.
        compose.onNodeWithText("End today's session?").assertDoesNotExist()
        assertEquals(id, DriverStore.assignment.value?.id)

        end.performScrollTo().performClick()
        compose.onNodeWithText("End Session").performClick()
        compose.onNodeWithText("DRIVER DAILY LOGIN").assertExists()
        // Ending reaches the cloud asynchronously, so the test waits for the session to be marked
        // inactive there.
        waitUntil("the session's end") { !cloud.session(id)!!.isActive }
        assertFalse(cloud.session(id)!!.isActive)
    }
}
