package com.brivemex.zonvik

import java.util.Locale

/**
 * Carries only a message; callers branch on its wording, e.g. via looksLikeAuthFailure, rather
 * than a cause or code.
 */
class CloudException(message: String) : Exception(message) {

    // Guesses from the message text whether the failure was about credentials or access rights.
    val looksLikeAuthFailure: Boolean
        get() = (message ?: "").lowercase(Locale.ROOT).let { message ->
            listOf("auth", "token", "jwt", "unauthorized", "permission").any { it in message }
        }
}
