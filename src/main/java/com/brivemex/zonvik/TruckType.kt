/*
 * Defines the truck kinds, each with a display label equal to its serial name, so encoded values
 * read the same as what the driver sees.
 */
package com.brivemex.zonvik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TruckType(val label: String) {
    /**
     * SerialName fixes each encoded string, so renaming a constant leaves stored data readable,
     * but editing the string does not.
     */
    @SerialName("Super Dump") SUPER_DUMP("Super Dump"),
    @SerialName("End Dump") END_DUMP("End Dump"),
    @SerialName("Belly Dump") BELLY_DUMP("Belly Dump"),
    @SerialName("Tandem") TANDEM("Tandem"),
    @SerialName("Tri-Axle") TRI_AXLE("Tri-Axle"),
    @SerialName("Tractor Trailer") TRACTOR_TRAILER("Tractor Trailer"),
    @SerialName("Quad") QUAD("Quad"),
    @SerialName("Other") OTHER("Other");

    companion object {
        /** Truck types the driver can choose; Tractor Trailer and Other are left out. */
        val driverChoices: List<TruckType> = entries.filter { it != TRACTOR_TRAILER && it != OTHER }
    }
}
