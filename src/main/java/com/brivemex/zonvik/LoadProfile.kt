/*
 * Serializable load profile that points to pickup and drop zones by UUID. Every field has a
 * default, so missing keys decode as active and null.
 */
package com.brivemex.zonvik

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class LoadProfile(
    @Serializable(with = UuidSerializer::class)
    val id: UUID? = null,
    val isActive: Boolean = true,

    @Serializable(with = UuidSerializer::class)
    val pickupZoneID: UUID? = null,

    @Serializable(with = UuidSerializer::class)
    val dropZoneID: UUID? = null
)
