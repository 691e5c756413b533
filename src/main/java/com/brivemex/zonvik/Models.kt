/*
 * Shared lenient JSON configuration.
 */
package com.brivemex.zonvik

import kotlinx.serialization.json.Json

val zonvikJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    // A null sent for a non-nullable property decodes to its default.
    coerceInputValues = true
}
