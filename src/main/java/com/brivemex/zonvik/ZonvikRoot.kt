package com.brivemex.zonvik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.UUID

/** The app's root: the join screen while no session runs, else the tracking screen. */
@Composable
fun ZonvikRoot() {
    val context = LocalContext.current
    val assignment by DriverStore.assignment.collectAsState()
    val jobsites by DriverStore.jobsites.collectAsState()
    // Bumped on every resume, so permissions granted elsewhere are read again.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        resumes++
        DriverStore.validateSession()
        DriverStore.ensureTracking()
        PauseOrDisposeResult(this)
    }
    val scope = rememberCoroutineScope()
    val loadedState = DriverStore.jobsitesLoaded.collectAsState()
    val errorState = DriverStore.sessionError.collectAsState()
    val siteIdState = remember { mutableStateOf(UUID(0L, 0L)) }
    val numberState = remember { mutableStateOf("") }
    val carrierState = remember { mutableStateOf("") }
    val typeState = remember { mutableStateOf(TruckType.driverChoices.first()) }
    val maxPayloadState = remember { mutableStateOf("") }
    val joiningState = remember { mutableStateOf(false) }
    MaterialTheme(colorScheme = darkColorScheme(primary = ZAmber, onPrimary = ZBackground, surface = ZBackground)) {
        Surface(Modifier.fillMaxSize(), color = ZBackground, contentColor = ZText) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val current = assignment
                if (current == null) {
                    BrandHeader()
                    JoinScreenContent(
                        jobsites, jobsites.firstOrNull { it.id == siteIdState.value }, scope, loadedState,
                        siteIdState, numberState, carrierState, typeState, maxPayloadState, joiningState, errorState,
                    )
                } else {
                    val permissions = remember(resumes) { Permissions.of(context) }
                    TrackingScreen(current, permissions)
                }
            }
        }
    }
}
