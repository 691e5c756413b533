package com.brivemex.zonvik

private suspend fun handlePacket(packet: LiveTruckState) {
// With nothing queued, no flush running and the network up, send the packet
// live; otherwise queue it behind the earlier packets and flush.
if (!flushing && queue.isEmpty() && networkReachable.value) {
// Goes through the live queue so live sends keep their arrival order.
pendingLive.addLast(packet)
drainLive()
} else {
enqueue(packet)
flush()
}
}
