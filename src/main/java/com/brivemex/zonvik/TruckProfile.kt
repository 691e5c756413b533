package com.brivemex.zonvik

import java.util.UUID
import kotlinx.serialization.Serializable

/** Equipment registered to the driver. */
@Serializable
data class TruckProfile(
    @Serializable(with = UuidSerializer::class) val id: UUID = UUID.randomUUID(),
    val truckNumber: String,
    val carrier: String,
    val type: TruckType,
    val maxPayloadTons: Double,
)
