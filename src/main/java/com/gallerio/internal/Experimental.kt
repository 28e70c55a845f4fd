package com.gallerio.internal

import com.gallerio.WebActionListener

/**
 * One global listener shared by every experimental flow; null means none.
 */
@Deprecated("Do not use experimental work flows they will change without warning")
object Experimental {
    /**
     * Listener used by experimental work flows to handle web actions.
     */
    var webActionListener: WebActionListener? = null
}
