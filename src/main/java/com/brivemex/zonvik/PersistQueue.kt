package com.brivemex.zonvik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

private suspend fun persistQueue() {
// Waits one second so packets queued close together are written in one pass.
delay(1_000)
queueWriteScheduled = false
// Copies the queue before the IO switch so the write sees one consistent list.
val snapshot = queue.toList()
withContext(Dispatchers.IO) {
// Write errors are dropped; the next scheduled write tries again.
runCatching {
queueFile.writeText(
zonvikJson.encodeToString(ListSerializer(LiveTruckState.serializer()), snapshot),
)
}
}
}
