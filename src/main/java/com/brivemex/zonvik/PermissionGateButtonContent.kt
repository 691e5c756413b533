/*
 * Chooses the permission button's label by checking precise location first, then background
 * location. Once both are granted, the button asks for notifications.
 */
package com.brivemex.zonvik

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.PermissionGateButtonContent(permissions: Permissions) {
  Text(
    when {
      !permissions.precise -> "Allow Location"
      !permissions.background -> "Allow All the Time"
      else -> "Allow Notifications"
    },
    fontWeight = FontWeight.Bold
  )
}
