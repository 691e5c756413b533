/*
 * Serializable jobsite zone: a required UUID id, with name, kind and points defaulting to empty.
 */
package com.brivemex.zonvik

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class JobsiteZone(
    @Serializable(with = UuidSerializer::class)
    val id: UUID,
    val name: String = "",
    val kind: String = "",
    val points: List<GeoPoint> = emptyList()
)
