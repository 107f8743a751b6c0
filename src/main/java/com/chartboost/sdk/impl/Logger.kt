/*
 * Writes error messages and their throwables to the Android log under one tag.
 */
package com.chartboost.sdk.impl

import android.util.Log

object Logger {
    private const val TAG = "DeviceEnvironment"

    fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
