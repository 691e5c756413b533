package com.brivemex.zonvik

private suspend fun coordinatorStartup() {
    // Startup only refreshes the jobsite list.
    refreshJobsites()
}
