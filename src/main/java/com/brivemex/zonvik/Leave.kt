package com.brivemex.zonvik

private suspend fun leave(current: TruckAssignment) {
    // A failed session update is ignored so the token is still cleared.
    runCatching { cloud.upsertDriverSession(current.copy(active = false)) }
    cloud.clearToken(current.id)
}
