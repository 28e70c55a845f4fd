/*
 * Hosts the link saga. It builds or restores the context from the intent and saved state, lets the
 * context consume each incoming intent, resumes the context on every onResume and saves it with
 * the instance state. When the context handles an intent, the activity finishes. If the activity
 * is already finishing, the intent is relaunched with FLAG_ACTIVITY_FORWARD_RESULT.
 */
package com.gallerio.internal

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

internal class LinkWebActivity : AppCompatActivity() {

    private var sagaContext: LinkSagaContext? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sagaContext = LinkSagaContext.createOrRestore(intent, savedInstanceState)
        if (LinkSagaContext.handleIntent(this, intent, sagaContext)) {
            finish()
            return
        }

        if (intent != null && isFinishing) {
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            startActivity(intent)
            return
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(getIntent())
        if (LinkSagaContext.handleIntent(this, intent, sagaContext)) {
            finish()
        } else if (intent != null && isFinishing) {
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            startActivity(intent)
        }
        setIntent(intent)

        // NOTE: Override the transition animation not to be animated
        overridePendingTransition(0, 0)
    }

    override fun onResume() {
        super.onResume()
        sagaContext?.resume(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        sagaContext?.saveState(outState)
    }

    /**
     * Overridden so that every finish path, including those above, skips the exit animation.
     */
    override fun finish() {
        super.finish()

        // NOTE: Override the transition animation not to be animated
        overridePendingTransition(0, 0)
    }
}
