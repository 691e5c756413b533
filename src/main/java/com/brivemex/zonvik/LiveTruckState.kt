/*
 * Holds one serializable snapshot of a truck's reported position and device status for a jobsite
 * assignment; UUID and Instant fields are encoded through the file-level serializers.
 */
@file:UseSerializers(UuidSerializer::class, InstantSerializer::class)

package com.brivemex.zonvik

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * Nullable fields default to null, so encoded input that omits them still decodes.
 */
@Serializable
data class LiveTruckState(
    val assignmentID: UUID,
    val jobsiteID: UUID,
    val truck: TruckProfile,
    val coordinate: GeoPoint,
    val speedMPS: Double,
    val heading: Double,
    val horizontalAccuracy: Double,
    val gpsTimestamp: Instant,
    val transmittedAt: Instant,
    val zoneName: String? = null,
    val isSharing: Boolean,
    val presence: TruckPresence? = null,
    val distanceToSiteMeters: Double? = null,
    val batteryLevel: Double? = null,
    val preciseLocation: Boolean? = null,
    val backgroundLocationAuthorized: Boolean? = null,
    val deviceID: String? = null,
    val queuedUploadCount: Int? = null,
) {
    /**
     * An explicit presence wins; when it is null, a sharing truck counts as ON_SITE, otherwise
     * OFFSITE.
     */
    val effectivePresence: TruckPresence
        get() = presence ?: if (isSharing) TruckPresence.ON_SITE else TruckPresence.OFFSITE
}
