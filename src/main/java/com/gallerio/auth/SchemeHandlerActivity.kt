/*
 * Forwards callback URIs delivered to this activity to continueSaga, both when it is created and
 * when a later intent arrives through onNewIntent. The current intent's URI is saved in the
 * instance state, and on re-creation onCreate skips forwarding when the saved value equals the
 * intent's data string, so one callback is not handled twice.
 */
package com.gallerio.auth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gallerio.internal.LinkSagaContext.Companion.continueSaga
import com.gallerio.internal.debugLog

class SchemeHandlerActivity : AppCompatActivity() {

    companion object {
        const val KEY_CALLBACK_URI = "callbackUri"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = savedInstanceState?.get(KEY_CALLBACK_URI)

        // With no saved state and an intent without data, both sides are null and onCreate also
        // returns here; openLinkWebView would do nothing for a null URI anyway.
        if (uri == intent.dataString) {
            return // Used for removing duplicated opening webview.
        }

        openLinkWebView(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent == null) {
            return
        }

        openLinkWebView(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CALLBACK_URI, intent.dataString)
    }

    fun openLinkWebView(intent: Intent) {
        val callbackUri = intent.dataString

        debugLog { "Gets Callback $callbackUri" }

        // continueSaga reuses the LinkWebActivity in the task (CLEAR_TOP) instead of stacking a
        // new one on each callback.
        callbackUri?.let { continueSaga(it) }
    }
}
