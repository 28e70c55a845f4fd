/*
 * Opens a URI by starting StartWebViewActivity with the URI string in the "EXTRA_URI" extra. The
 * launcher is picked in this order: the request context's fragment, then its activity, then the
 * activity given to the constructor. The activity is started for a result only when requestCode is
 * positive. Afterwards the window transition is switched off on the hosting activity.
 */
package com.gallerio.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.gallerio.LinkRequestContext

internal class CoreOAuthFlowRouter @JvmOverloads constructor(
    private val activity: Activity? = null,
    private val requestCode: Int = 0,
    private val requestContext: LinkRequestContext? = null,
) : OAuthFlowRouter {

    override fun openWebView(uri: Uri) {
        // Passed on as given, so percent-encoded separators in query values stay encoded.
        val openUri: Uri = uri

        val fragment = requestContext?.fragment
        val activity = (requestContext?.activity ?: this.activity)

        // The fragment wins when present, and requireContext throws if it is not attached.
        val context = fragment?.requireContext() ?: activity

        // one is guaranteed to be set
        checkNotNull(context) { "No activity or fragment was provided to the requestContext" }

        Intent().apply {
            setClass(context, StartWebViewActivity::class.java)
            putExtra("EXTRA_URI", openUri.toString())
        }.let {
            // With the default requestCode of 0, or any negative value, no result is requested and
            // a plain start is used.
            if (requestCode > 0) {
                fragment?.startActivityForResult(it, requestCode)
                    ?: activity!!.startActivityForResult(it, requestCode)
            } else {
                fragment?.startActivity(it) ?: activity!!.startActivity(it)
            }
        }

        (fragment?.requireActivity() ?: activity)!!.overridePendingTransition(0, 0)
    }

    companion object {
        fun create(
            requestCode: Int = 0,
            requestContext: LinkRequestContext,
        ) = CoreOAuthFlowRouter(requestCode = requestCode, requestContext = requestContext)
    }
}
