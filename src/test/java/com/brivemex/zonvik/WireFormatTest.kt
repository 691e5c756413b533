/*
 * Encodes models with zonvikJson and checks the exact field names and value spellings the cloud
 * expects, then decodes them back. A second test feeds in null, unknown and out-of-range values to
 * show what decoding falls back to.
 */
package com.brivemex.zonvik

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The JSON that the app writes to the cloud and the queue file, through zonvikJson. */
class WireFormatTest {
    /**
     * Written in lowercase so the checks below show that UUIDs are encoded in uppercase.
     */
    private val id = UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d")
    /**
     * A fixed instant with no fractional seconds, so its ISO text is known exactly.
     */
    private val at = Instant.parse("2026-12-12T15:04:05Z")

    @Test fun modelsKeepTheCloudsNamesAndRoundTrip() {
        val assignment = TruckAssignment(id = id, jobsiteID = id, truck = truck.copy(id = id, type = TruckType.TRI_AXLE), joinedAt = at, validUntil = at)
        val json = zonvikJson.encodeToString(assignment)
        assertTrue(json, "\"id\":\"0A1B2C3D-4E5F-4A6B-8C7D-9E0F1A2B3C4D\"" in json)
        // The enum is written by its display spelling, not its constant name.
        assertTrue(json, "\"type\":\"Tri-Axle\"" in json)
        // Instants are written as ISO-8601 UTC text ending in Z.
        assertTrue(json, "\"validUntil\":\"2026-12-12T15:04:05Z\"" in json)
        assertEquals(assignment, zonvikJson.decodeFromString<TruckAssignment>(json))

        val packet = row(assignment, TruckPresence.ON_SITE, at)
        val packetJson = zonvikJson.encodeToString(packet)
        // Presence is written in camel case.
        assertTrue(packetJson, "\"presence\":\"onSite\"" in packetJson)
        assertEquals(packet, zonvikJson.decodeFromString<LiveTruckState>(packetJson))
    }

    @Test fun absentFieldsTakeTheirDefaultsAndInvalidValuesAreCoerced() {
        val site = zonvikJson.decodeFromString<Jobsite>(
            """{"id":"$id","center":{"latitude":1.0,"longitude":2.0},"isActive":null,"unknown":1}"""
        )
        // Equals a Jobsite built from defaults, so the null isActive took its default and the
        // unknown key was ignored.
        assertEquals(Jobsite(id = id, center = GeoPoint(1.0, 2.0)), site)

        // The encoded NEARBY packet has its presence swapped for "parked", which is not a
        // TruckPresence value.
        val packet = zonvikJson.decodeFromString<LiveTruckState>(
            zonvikJson.encodeToString(row(TruckAssignment(jobsiteID = id, truck = truck, joinedAt = at, validUntil = at), TruckPresence.NEARBY, at))
                .replace("\"nearby\"", "\"parked\"")
        )
        assertNull(packet.presence)
        // An unknown presence decodes as null, and effectivePresence then treats it as OFFSITE.
        assertEquals(TruckPresence.OFFSITE, packet.effectivePresence)
        // row leaves queuedUploadCount unset, and it decodes as null.
        assertNull(packet.queuedUploadCount)
    }
}
