package com.brivemex.zonvik

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: README's start command runs this, printing the first screen and saving its screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStartTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsTheJoinScreenWithTheCloudsJobsites() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the jobsites") { DriverStore.jobsitesLoaded.value }
        compose.onNodeWithText("DRIVER DAILY LOGIN").assertIsDisplayed()
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels.size)
        println("ZONVIK screen:\n  " + texts(compose.onRoot().fetchSemanticsNode()).joinToString("\n  "))
        println("Screenshot: " + screenshot(activity.window.decorView, "join-screen").absolutePath)

        compose.onNodeWithText("Jobsite").performClick()
        println("Jobsites served by the cloud stand-in at ${cloud.url}:")
        for (site in cloud.jobsites.filter { it.isActive }) {
            compose.onNodeWithText("${site.name} · ${site.code}").assertIsDisplayed()
            println("  ${site.name} · ${site.code}")
        }
        compose.onNodeWithText("Old Mill Yard", substring = true).assertDoesNotExist()
    }
}
