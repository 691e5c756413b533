package com.brivemex.zonvik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the physical or contextual presence of a truck's location in relation to a jobsite.
 * This enum helps track if a truck is offsite, nearby, or located directly on the jobsite.
 */
@Serializable
enum class TruckPresence {
    /**
     * The serialized names are camel-case strings, not the constant names, so stored or
     * transmitted data must use "offsite", "nearby" and "onSite".
     */
    @SerialName("offsite")
    OFFSITE,
    @SerialName("nearby")
    NEARBY,
    @SerialName("onSite")
    ON_SITE
}
