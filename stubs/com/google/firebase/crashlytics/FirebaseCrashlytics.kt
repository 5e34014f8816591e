// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics, not served): records in memory, sends nothing.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    var recordedUserId: String? = null
        private set
    val recordedLogs = mutableListOf<String>()
    val recordedExceptions = mutableListOf<Throwable>()

    fun setUserId(identifier: String) {
        recordedUserId = identifier
    }

    fun log(message: String) {
        recordedLogs.add(message)
        Log.d("FirebaseCrashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable)
        Log.w("FirebaseCrashlytics", "non-fatal for user $recordedUserId", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        /**
         * Unlike the real getInstance, this never throws when no FirebaseApp has been initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
