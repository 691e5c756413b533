package com.brivemex.zonvik

private suspend fun checkForAdminMove(current: TruckAssignment) {
    // A failed fetch or a null answer ends the check with no move applied.
    val newJobsiteID = runCatching { cloud.fetchDriverMoveRequest(current.id, current.jobsiteID) }.getOrNull() ?: return
    if (newJobsiteID != current.jobsiteID) applyAdminMove(current, newJobsiteID)
}
