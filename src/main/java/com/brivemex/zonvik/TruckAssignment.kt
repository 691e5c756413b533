package com.brivemex.zonvik

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * TruckAssignment represents the association of a TruckProfile with a jobsite.
 * It encapsulates the details of the jobsite, their relationship to the truck, and includes metadata regarding
 * the assignment's timing, duration, and what happens when the truck needs to move to a new site.
 *
 * @property id The unique identifier associated with the truck assignment.
 * @property jobsiteID The unique identifier of the jobsite involved in this truck assignment.
 * @property truck The truck profile characterizing the truck involved in the assignment.
 * @property joinedAt The timestamp indicating when the truck was assigned to the jobsite.
 * @property validUntil The timestamp indicating when the truck assignment expires.
 * @property isActive Indicates whether this assignment is currently active.
 * @property deviceID Optional identifier for the device associated with this assignment.
 * @property moveToJobsiteID Optional identifier of a subsequent jobsite the truck transfers to after leaving this site.
 */
@Serializable
data class TruckAssignment(
    @Serializable(with = UuidSerializer::class)
    val id: UUID = UUID.randomUUID(),
    @Serializable(with = UuidSerializer::class)
    val jobsiteID: UUID,                     // ID of the assigned jobsite
    val truck: TruckProfile,                 // Truck profile linked to this assignment
    @Serializable(with = InstantSerializer::class)
    val joinedAt: Instant,                   // Timestamp of assignment
    @Serializable(with = InstantSerializer::class)
    val validUntil: Instant,                 // Expiration time
    val isActive: Boolean = true, // Active status of the assignment
    val deviceID: String? = null,            // Optional device identifier
    @Serializable(with = UuidSerializer::class)
    val moveToJobsiteID: UUID? = null        // ID of the new jobsite this truck will move to after leaving this one
) {
    /**
     * Returns true only when the assignment is active, has not yet expired, and was joined on
     * today's calendar date. An assignment joined yesterday but valid until tomorrow still returns
     * false. The date test and the expiry test read the clock separately, so near midnight they
     * can see different moments.
     */
    val isValidToday: Boolean get() {
        val now = Instant.now() // Current time
        // Both calendar dates are computed in the JVM default zone, so the result depends on the
        // host's zone setting. The same joinedAt can be "today" on one machine and "yesterday" on
        // another.
        val zone = ZoneId.systemDefault() // System time zone

        // Checks: active, now < validUntil AND the date of joinedAt equals today's date in the system zone
        return isActive && now < validUntil && LocalDate.ofInstant(joinedAt, zone) == LocalDate.now(zone)
    }
}
