/*
 * Builds the driver's tracking screen from shared DriverStore state. TrackingScreen collects
 * DriverStore's flows as Compose state and turns the tracker status into an accent colour, title
 * and message. It formats the last upload time and hands everything to TrackingBody, which only
 * lays out cards. The one value both share is the confirmEnd flag: the body's end button sets it,
 * and TrackingScreen reads it to show the end dialog. The move-notice dialog reads and clears
 * DriverStore.moveNotice directly.
 */
package com.brivemex.zonvik

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Emits several sibling elements with no container of its own, so their stacking depends on the
 * layout that calls TrackingScreen. The four State parameters are passed on unread to
 * TrackingRequirementsCard.
 */
@Composable
private fun TrackingBody(
    accent: Color,
    title: String,
    message: String,
    tracked: Boolean,
    permissions: Permissions,
    context: Context,
    syncText: String,
    syncGood: Boolean,
    queued: State<Int>,
    network: State<Boolean>,
    cloudReachable: State<Boolean>,
    syncError: State<String?>,
    site: Jobsite?,
    assignment: TruckAssignment,
    confirmEnd: MutableState<Boolean>,
) {
    BrandHeader()
    Column(
        Modifier.fillMaxWidth().background(ZPanel.copy(alpha = .92f), RoundedCornerShape(24.dp)).border(1.dp, accent.copy(alpha = .35f), RoundedCornerShape(24.dp)).padding(horizontal = 18.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The symbol follows tracked (trackingActive) while the colour follows the status accent,
        // so the two can change independently.
        Box(Modifier.size(92.dp).background(accent.copy(alpha = .15f), CircleShape).border(2.dp, accent.copy(alpha = .45f), CircleShape), contentAlignment = Alignment.Center) { Text(if (tracked) "◉" else "⊘", color = accent, fontSize = 40.sp) }
        Text(title, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(message, color = ZMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    Card {
        TrackingRequirementsCard(permissions, context, syncText, syncGood, queued, network, cloudReachable, syncError)
    }
    Card {
        Text("TODAY'S DRIVER INFORMATION", fontWeight = FontWeight.Bold)
        // A null site shows an em dash; otherwise it reads as name and code, e.g. "North Pit ·
        // NP1".
        InfoRow("Jobsite", site?.let { "${it.name} · ${it.code}" } ?: "—")
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        InfoRow("Truck Number", assignment.truck.truckNumber)
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        InfoRow("Carrier", assignment.truck.carrier)
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        InfoRow("Truck Type", assignment.truck.type.label)
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        // Formats with the default locale to one decimal, so 18.0 shows as "18.0 tons", and with a
        // comma decimal separator in locales that use one.
        InfoRow("Max Payload", "%.1f tons".format(assignment.truck.maxPayloadTons))
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        // withZone supplies the device zone so validUntil is shown as local clock time, e.g. "5:30
        // PM".
        InfoRow("Session Expires", DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault()).format(assignment.validUntil))
    }
    Card {
        Text("JOBSITE MAP", fontWeight = FontWeight.Bold)
        Text("Your live location on this jobsite. The geofence is shown as a radius around the center point.", color = ZMuted, fontSize = 12.sp)
    }
    // Does not end the session itself; it only raises confirmEnd, and TrackingScreen then shows
    // the confirmation dialog.
    OutlinedButton(onClick = { confirmEnd.value = true }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Filled.LocalShipping, null); Spacer(Modifier.width(8.dp)); Text("Tracking Active · Stops Automatically") }
    Spacer(Modifier.height(8.dp))
}

/**
 * The tracking screen of today's session: reads DriverStore, shows the end confirmation that the
 * end button asks for, and the admin's move notice until the driver dismisses it.
 */
@Composable
fun TrackingScreen(assignment: TruckAssignment, permissions: Permissions) {
    val context = LocalContext.current
    // Each collectAsState subscribes to a DriverStore flow and recomposes this screen whenever
    // that flow emits.
    val status by DriverStore.trackerStatus.collectAsState()
    val tracked by DriverStore.trackingActive.collectAsState()
    val lastUploadAt by DriverStore.lastUploadAt.collectAsState()
    val jobsites by DriverStore.jobsites.collectAsState()
    val moveNotice by DriverStore.moveNotice.collectAsState()
    // These four are kept as State objects rather than delegated values so that TrackingBody can
    // pass them on as State.
    val queued = DriverStore.queuedCount.collectAsState()
    val network = DriverStore.networkReachable.collectAsState()
    val cloudReachable = DriverStore.cloudReachable.collectAsState()
    val syncError = DriverStore.syncError.collectAsState()
    // remember keeps the dialog flag across recompositions, but not across activity recreation.
    val confirmEnd = remember { mutableStateOf(false) }
    // Prefers the live jobsites list and falls back to DriverStore.site; the result can still be
    // null, which the info card shows as an em dash.
    val site = jobsites.firstOrNull { it.id == assignment.jobsiteID } ?: DriverStore.site(assignment.jobsiteID)
    // Used as an expression, this when must cover every TrackingStatus, so any new status needs
    // its own colour, title and message here.
    val (accent, title, message) = when (status) {
        TrackingStatus.IDLE -> Triple(ZMuted, "STANDING BY", "Tracking starts once location access is allowed.")
        TrackingStatus.MONITORING -> Triple(ZBlue, "MONITORING", "Waiting for your location near the jobsite.")
        TrackingStatus.DENIED -> Triple(ZRed, "LOCATION NEEDED", "Allow precise location so ZONVIK can see you arrive.")
        TrackingStatus.APPROACHING -> Triple(ZAmber, "APPROACHING", "You are near the jobsite. Sharing starts at the gate.")
        TrackingStatus.SHARING -> Triple(ZGreen, "ON SITE · SHARING", "Your live location is shared with the jobsite.")
        TrackingStatus.OFFSITE -> Triple(ZMuted, "OFFSITE", "Sharing starts again when you return to the jobsite.")
    }
    // With no upload yet this reads "No upload yet"; otherwise the time is shown to the second,
    // e.g. "Last upload 3:04:05 PM".
    val syncText = lastUploadAt?.let {
        "Last upload " + DateTimeFormatter.ofPattern("h:mm:ss a").withZone(ZoneId.systemDefault()).format(it)
    } ?: "No upload yet"
    TrackingBody(
        accent, title, message, tracked, permissions, context, syncText,
        syncGood = lastUploadAt != null && cloudReachable.value && syncError.value == null,
        queued, network, cloudReachable, syncError, site, assignment, confirmEnd,
    )
    if (confirmEnd.value) {
        // Dismissing, "Keep Tracking" and "End Session" all close the dialog first; only "End
        // Session" goes on to call DriverStore.leave.
        AlertDialog(
            onDismissRequest = { confirmEnd.value = false },
            title = { Text("End today's session?") },
            text = { Text("ZONVIK stops tracking you and you will need to log in again.") },
            confirmButton = { TextButton({ confirmEnd.value = false; DriverStore.leave() }) { Text("End Session") } },
            dismissButton = { TextButton({ confirmEnd.value = false }) { Text("Keep Tracking") } },
        )
    }
    // Shown whenever the shared moveNotice is non-null, even alongside the end dialog. Dismissing
    // or tapping OK writes null back to the store, which clears the notice for every collector.
    moveNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = { DriverStore.moveNotice.value = null },
            title = { Text("Jobsite changed") },
            text = { Text(notice) },
            confirmButton = { TextButton({ DriverStore.moveNotice.value = null }) { Text("OK") } },
        )
    }
}
