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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Stateless layout for the tracking screen. Every value is passed in, and the only write is to
 * confirmEnd when the button is tapped.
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
        // The glyph switches on tracked, while the colour comes from accent, so both active and
        // stopped states share one badge layout.
        Box(Modifier.size(92.dp).background(accent.copy(alpha = .15f), CircleShape).border(2.dp, accent.copy(alpha = .45f), CircleShape), contentAlignment = Alignment.Center) { Text(if (tracked) "◉" else "⊘", color = accent, fontSize = 40.sp) }
        Text(title, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(message, color = ZMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    Card {
        // The State objects are passed through rather than read here, so their reads happen inside
        // the card.
        TrackingRequirementsCard(permissions, context, syncText, syncGood, queued, network, cloudReachable, syncError)
    }
    Card {
        Text("TODAY'S DRIVER INFORMATION", fontWeight = FontWeight.Bold)
        // With no jobsite the row shows a dash instead of being dropped, which keeps the row order
        // fixed.
        InfoRow("Jobsite", site?.let { "${it.name} · ${it.code}" } ?: "—")
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        InfoRow("Truck Number", assignment.truck.truckNumber)
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        InfoRow("Carrier", assignment.truck.carrier)
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        InfoRow("Truck Type", assignment.truck.type.label)
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        // Always one decimal place in the default locale, e.g. 12.0 tons or 14.5 tons.
        InfoRow("Max Payload", "%.1f tons".format(assignment.truck.maxPayloadTons))
        HorizontalDivider(color = Color.White.copy(alpha = .08f))
        // The session expiry instant is shown in the device time zone as a 12-hour clock time,
        // e.g. 3:45 PM. The date is not shown.
        InfoRow("Session Expires", DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault()).format(assignment.validUntil))
    }
    Card {
        Text("JOBSITE MAP", fontWeight = FontWeight.Bold)
        Text("Your live location on this jobsite. The geofence is shown as a radius around the center point.", color = ZMuted, fontSize = 12.sp)
    }
    // This button does not end tracking itself. It only sets confirmEnd to true, and the
    // confirmation happens elsewhere.
    OutlinedButton(onClick = { confirmEnd.value = true }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Filled.LocalShipping, null); Spacer(Modifier.width(8.dp)); Text("Tracking Active · Stops Automatically") }
    Spacer(Modifier.height(8.dp))
}
