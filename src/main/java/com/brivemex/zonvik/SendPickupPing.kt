package com.brivemex.zonvik

private suspend fun sendPickupPing(
    assignmentID: java.util.UUID,
    jobsiteID: java.util.UUID,
    pickupZoneID: java.util.UUID,
    lat: Double,
    lng: Double,
) {
    runCatching { cloud.recordPickupPing(assignmentID, jobsiteID, pickupZoneID, lat, lng) }
    // Cleared even when the ping fails, so later pings are not blocked.
    pickupPingInFlight = false
}
