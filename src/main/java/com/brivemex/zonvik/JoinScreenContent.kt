/*
 * Renders the driver's daily login form: a jobsite picker, truck number, carrier, truck type and
 * payload inputs, a join button and any error text. Every value comes from caller-owned state
 * holders, so the caller keeps form input and can see it. Picking a jobsite only writes
 * siteIdState. The button instead checks the separate selected argument.
 */
package com.brivemex.zonvik

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun JoinScreenContent(
  jobsites: List<Jobsite>,
  selected: Jobsite?,
  scope: CoroutineScope,
  loadedState: State<Boolean>,
  siteIdState: MutableState<UUID>,
  numberState: MutableState<String>,
  carrierState: MutableState<String>,
  typeState: MutableState<TruckType>,
  maxPayloadState: MutableState<String>,
  joiningState: MutableState<Boolean>,
  errorState: State<String?>,
) {
  // These delegates read and write straight through the caller's holders, so edits survive
  // recomposition without local state.
  val loaded by loadedState
  var siteId by siteIdState
  var number by numberState
  var carrier by carrierState
  var type by typeState
  var maxPayload by maxPayloadState
  var joining by joiningState
  val error by errorState
  Text("DRIVER DAILY LOGIN", fontSize = 17.sp, fontWeight = FontWeight.Bold)
  // While the list is empty, loaded tells a finished fetch with no sites apart from one still
  // running. The same name · code format is used for the shown text and for each item.
  if (jobsites.isEmpty()) Text(if (loaded) "No jobsites are running today." else "Loading jobsites…", color = ZMuted) else Picker(
    "Jobsite",
    selected?.let { "${it.name} · ${it.code}" }.orEmpty(),
    jobsites,
    { "${it.name} · ${it.code}" }) { siteId = it.id }
  OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth(), label = { Text("Truck Number") }, singleLine = true)
  OutlinedTextField(carrier, { carrier = it }, Modifier.fillMaxWidth(), label = { Text("Carrier") }, singleLine = true)
  Picker("Truck Type", type.label, TruckType.driverChoices, { it.label }) { type = it }
  OutlinedTextField(maxPayload, { maxPayload = it }, Modifier.fillMaxWidth(), label = { Text("Max Payload (tons)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
  // Payload is optional and does not gate the button. joining disables it while a join is in
  // flight, which stops a second tap.
  val canJoin = selected != null && number.isNotBlank() && carrier.isNotBlank() && !joining
  Button({
    // This rechecks selected, which canJoin already requires, and gives the join call a non-null
    // Jobsite.
    selected ?: return@Button
    // Blank or unparsable payload text becomes 0.0. For example, "abc" yields maxPayloadTons =
    // 0.0.
    val profile = TruckProfile(truckNumber = number.trim(), carrier = carrier.trim(), type = type, maxPayloadTons = maxPayload.toDoubleOrNull() ?: 0.0)
    // joining is set before launching so the button disables at once. It is cleared only after
    // DriverStore.join returns.
    joining = true; scope.launch { DriverStore.join(selected, profile); joining = false }
  }, Modifier.fillMaxWidth().height(52.dp), enabled = canJoin) { Text(if (joining) "Securing Session…" else "Start Today's ZONVIK Session", fontWeight = FontWeight.Bold) }
  // Error text appears only when the state holds a non-null message.
  error?.let { Text(it, color = ZRed, fontSize = 13.sp) }
  Text("Login is valid only for the rest of today. Tomorrow, ZONVIK requires the driver to log in again.", color = ZMuted, fontSize = 12.sp)
}
