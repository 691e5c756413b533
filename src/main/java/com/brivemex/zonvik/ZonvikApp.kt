/*
 * At process start, creates notification channels first, then initialises the driver store.
 */
package com.brivemex.zonvik

import android.app.Application

open class ZonvikApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
        DriverStore.init(this)
    }
}
