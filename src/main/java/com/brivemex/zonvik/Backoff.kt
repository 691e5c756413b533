package com.brivemex.zonvik

import kotlinx.coroutines.delay

/**
 * Waits retryDelaySeconds before flushing again; delay takes milliseconds, so 5 seconds becomes
 * 5000.
 */
private suspend fun backoff() {
    delay(retryDelaySeconds * 1000)
    flush()
}
