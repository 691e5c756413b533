/*
 * Tests the pure geometry in GeoMath (point in polygon, great-circle and boundary distance, feet
 * and metre conversion, activation by radius or polygon, zone lookup) and how Jobsite.checkInZones
 * gathers zones from load profiles. No app, network or looper is involved, so each assertion rests
 * only on the numbers shown.
 */
package com.brivemex.zonvik

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The geometry and zone rules that presence and pickup pings rest on. */
class GeofenceRulesTest {
    /**
     * Corners are listed in order around the box, so consecutive points form its edges; each side
     * is 2 × half degrees and the first point is not repeated.
     */
    private fun square(lat: Double, lon: Double, half: Double) = listOf(
        GeoPoint(lat - half, lon - half), GeoPoint(lat - half, lon + half),
        GeoPoint(lat + half, lon + half), GeoPoint(lat + half, lon - half),
    )

    /**
     * Each call gets a fresh random UUID, so two zones with the same name are still distinct; the
     * default shape is the 0.002° square centred on 0,0.
     */
    private fun zone(kind: String, name: String, points: List<GeoPoint> = square(0.0, 0.0, 0.001)) =
        JobsiteZone(UUID.randomUUID(), name, kind, points)

    @Test fun geometry() {
        val box = square(29.7, -95.4, 0.001)
        assertTrue(GeoMath.contains(29.7, -95.4, box))
        // 29.71 is 0.01° north of the centre, ten times the half-width, so the point is outside.
        assertFalse(GeoMath.contains(29.71, -95.4, box))
        // With only two vertices the shape has no area, and the point at its corner is not counted
        // as inside.
        assertFalse(GeoMath.contains(29.7, -95.4, box.take(2)))
        // One degree is about 111.2 km on the equator; the box's edges are 0.001° (111 m) from its centre.
        assertEquals(111_195.0, GeoMath.distance(0.0, 0.0, 1.0, 0.0), 5.0)
        val equator = square(0.0, 0.0, 0.001)
        // From the centre the nearest edge is 0.001° away: 111,195 m × 0.001 ≈ 111.2 m.
        assertEquals(111.2, GeoMath.distanceToPolygonBoundary(0.0, 0.0, equator), 0.5)
        // This point is outside the box, 0.001° north of its top edge and within that edge's
        // longitude span, so it also measures 111.2 m.
        assertEquals(111.2, GeoMath.distanceToPolygonBoundary(0.002, 0.0005, equator), 0.5)
        assertEquals(100.0, GeoMath.meters(GeoMath.feet(100.0)), 1e-9)

        val site = Jobsite(id = UUID.randomUUID(), center = GeoPoint(29.7, -95.4), activationRadiusMeters = 300.0)
        // 0.002° north ≈ 222 m, inside the 300 m radius.
        assertTrue(GeoMath.isInActivationArea(29.702, -95.4, site))
        // 0.01° north ≈ 1.1 km, well beyond 300 m.
        assertFalse(GeoMath.isInActivationArea(29.71, -95.4, site))
        // An activation polygon replaces the radius.
        assertFalse(GeoMath.isInActivationArea(29.702, -95.4, site.copy(activationArea = box)))

        val first = zone("Loading Zone", "Pit 1")
        // "Later" also covers the origin but comes after "Pit 1" in the list, so the first
        // containing zone in list order is the one named.
        assertEquals("Pit 1", GeoMath.zoneName(0.0, 0.0, listOf(zone("Dump Area", "Far", square(5.0, 5.0, 0.001)), first, zone("Dump Area", "Later"))))
        assertNull(GeoMath.zoneName(1.0, 1.0, listOf(first)))
    }

    @Test fun checkInZonesComeFromActiveProfiles() {
        val pickup = zone("Loading Zone", "Pit 1")
        val unused = zone("Loading Zone", "Pit 2")
        val dump = zone("Dump Area", "Cell 3")
        // The drop zone lives on a second jobsite, so it can only be found when that jobsite is
        // passed in.
        val other = Jobsite(id = UUID.randomUUID(), center = GeoPoint(0.0, 0.0), zones = listOf(dump))
        val site = Jobsite(
            id = UUID.randomUUID(), center = GeoPoint(0.0, 0.0), zones = listOf(pickup, unused),
            loadProfiles = listOf(
                LoadProfile(pickupZoneID = pickup.id, dropZoneID = dump.id),
                LoadProfile(isActive = false, pickupZoneID = unused.id),
            ),
        )
        // Loading zones first, then Dump Areas found on any jobsite; inactive profiles add nothing.
        assertEquals(listOf(pickup, dump), site.checkInZones(listOf(site, other)))
        // Without the other jobsite, the profile's drop zone is left out rather than causing a
        // failure.
        assertEquals(listOf(pickup), site.checkInZones(listOf(site)))
    }
}
