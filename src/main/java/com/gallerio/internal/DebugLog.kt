/*
 * Logs under "GallerioLink" in debug builds only. Because the function is inline, release builds
 * never evaluate the message lambda.
 */
package com.gallerio.internal

import android.util.Log
import com.gallerio.BuildConfig

internal inline fun debugLog(message: () -> String) {
    if (BuildConfig.DEBUG) Log.d("GallerioLink", message())
}
