package com.brivemex.zonvik

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Jobsite(
    @Serializable(with = UuidSerializer::class) val id: UUID,
    val code: String = "",
    val name: String = "",
    val address: String = "",
    val center: GeoPoint,
    val boundary: List<GeoPoint> = emptyList(),  // outer jobsite perimeter
    val activationRadiusMeters: Double = 300.0,
    val activationArea: List<GeoPoint>? = null,
    val exitBufferMeters: Double = 100.0,
    val isActive: Boolean = true,
    val zones: List<JobsiteZone> = emptyList(),
    val loadProfiles: List<LoadProfile>? = null
) {
    /** Loading Zones via assigned pickup zones. Dump Areas via assigned drop zones.
     *  Drop zone ids are resolved against the zones of every jobsite in [among], since a dump area may belong to another jobsite.
     *  Returns loading zones first, then dump areas (pool order); caller owns prioritization & dedup. */
    fun checkInZones(among: List<Jobsite>): List<JobsiteZone> {
        // A null profile list and a list with no active profiles both give no profiles. Inactive
        // profiles never contribute a zone id.
        val profiles = loadProfiles?.filter { it.isActive } ?: emptyList()
        val dropIDs = profiles.mapNotNull { it.dropZoneID }.toSet()
        // With no drop ids the scan of every jobsite in among is skipped. A Dump Area is kept only
        // if its id matches exactly, and a duplicate id across jobsites yields each match.
        val dump = if (dropIDs.isEmpty()) emptyList()
        else among.flatMap { it.zones }.filter { it.kind == "Dump Area" && it.id in dropIDs }
        return pickupZones + dump
    }

    private val pickupZones: List<JobsiteZone>
        get() {
            val profiles = loadProfiles?.filter { it.isActive } ?: emptyList()
            val pickupIDs = profiles.mapNotNull { it.pickupZoneID }.toSet()
            // Pickup zones come only from this jobsite's own zones, unlike dump areas.
            return zones.filter { it.kind == "Loading Zone" && it.id in pickupIDs }
        }
}
