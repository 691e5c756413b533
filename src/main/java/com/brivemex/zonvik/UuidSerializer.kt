/*
 * Lets kotlinx.serialization write a UUID, such as TruckProfile.id, as a single string primitive
 * and read it back.
 */
package com.brivemex.zonvik

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Encodes a UUID as an UPPERCASE string. */
object UuidSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)

    /**
     * Locale.ROOT keeps uppercasing of the hex letters independent of the device locale.
     */
    override fun serialize(encoder: Encoder, value: UUID) =
        encoder.encodeString(value.toString().uppercase(Locale.ROOT))

    /**
     * UUID.fromString parses hex in either case, so this output and lowercase input both decode;
     * malformed text throws IllegalArgumentException.
     */
    override fun deserialize(decoder: Decoder): UUID =
        UUID.fromString(decoder.decodeString())
}
