package com.brivemex.zonvik

/**
 * Sorts jobsites by name, ignoring case (names are lowercased with the root locale).
 */
fun Collection<Jobsite>.sortedByName(): List<Jobsite> =
    sortedWith(compareBy { it.name.lowercase() })
