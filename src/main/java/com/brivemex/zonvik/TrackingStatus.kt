package com.brivemex.zonvik

enum class TrackingStatus { IDLE, MONITORING, DENIED, APPROACHING, SHARING, OFFSITE }
