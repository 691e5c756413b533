package com.brivemex.zonvik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

val ZBackground = Color(0xFF0E1116)
val ZPanel = Color(0xFF1A1F27)
val ZText = Color(0xFFF2F4F7)
val ZMuted = Color(0xFF9AA4B2)
val ZRed = Color(0xFFFF6B6B)
val ZGreen = Color(0xFF3DDC84)
val ZAmber = Color(0xFFFFB020)
val ZBlue = Color(0xFF5AA9FF)

@Composable
fun BrandHeader() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Filled.LocalShipping, null, tint = ZAmber)
        Text("ZONVIK", color = ZText, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
        Text("Truck Ops", color = ZMuted, fontSize = 14.sp)
    }
}

@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(ZPanel, RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = ZMuted, fontSize = 14.sp)
        Text(value, color = ZText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A read-only field that opens a menu of [items]. */
@Composable
fun <T> Picker(label: String, selectedText: String, items: List<T>, itemLabel: (T) -> String, onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            selectedText, {}, Modifier.fillMaxWidth(), readOnly = true, label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, null) }, singleLine = true
        )
        Box(Modifier.matchParentSize().clickable { open = true })
        DropdownMenu(open, { open = false }) {
            items.forEach { DropdownMenuItem(text = { Text(itemLabel(it)) }, onClick = { onSelect(it); open = false }) }
        }
    }
}

data class Permissions(val precise: Boolean, val background: Boolean, val notifications: Boolean) {
    val all get() = precise && background && notifications

    companion object {
        fun of(context: Context): Permissions {
            fun granted(permission: String) =
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            return Permissions(
                precise = granted(Manifest.permission.ACCESS_FINE_LOCATION),
                background = granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                // Below Android 13 notifications need no permission.
                notifications = Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS),
            )
        }
    }
}

/** Permissions and sync state; the gate button asks for the next missing permission. */
@Composable
fun TrackingRequirementsCard(
    permissions: Permissions,
    context: Context,
    syncText: String,
    syncGood: Boolean,
    queued: State<Int>,
    network: State<Boolean>,
    cloudReachable: State<Boolean>,
    syncError: State<String?>,
) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Once location is granted, tracking can start.
        if (Permissions.of(context).precise) DriverStore.ensureTracking()
    }
    fun allowed(ok: Boolean) = if (ok) "Allowed" else "Needed"
    Text("TRACKING REQUIREMENTS", color = ZText, fontWeight = FontWeight.Bold)
    InfoRow("Precise Location", allowed(permissions.precise))
    InfoRow("Background Location", allowed(permissions.background))
    InfoRow("Notifications", allowed(permissions.notifications))
    InfoRow("Network", if (network.value) "Online" else "Offline")
    InfoRow("Cloud", if (cloudReachable.value) "Reachable" else "Not confirmed")
    InfoRow("Queued Uploads", queued.value.toString())
    Text(syncText, color = if (syncGood) ZGreen else ZAmber, fontSize = 13.sp)
    syncError.value?.let { Text(it, color = ZRed, fontSize = 13.sp) }
    if (!permissions.all) {
        Button(
            onClick = {
                launcher.launch(
                    when {
                        !permissions.precise -> Manifest.permission.ACCESS_FINE_LOCATION
                        !permissions.background -> Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        else -> Manifest.permission.POST_NOTIFICATIONS
                    }
                )
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ZAmber, contentColor = ZBackground)
        ) { PermissionGateButtonContent(permissions) }
    }
}
