// Stand-in for play-services-tasks' Task (the served one needs play-services-basement and fragment):
// a task that is already complete with its result, which is all the location stand-in hands out.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    /**
     * Calls the listener at once, unlike Play services' main-thread dispatch.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
