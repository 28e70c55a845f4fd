package com.gallerio.internal

import com.gallerio.listener.Action
import okhttp3.ResponseBody
import retrofit2.Callback

/**
 * Tells the listener of an unregistration the same way MagicLinkCallback tells of a magic link.
 */
internal class UnregisterDeviceTokenCallback(listener: Action.OnCompletionListener?) :
    Callback<ResponseBody> by MagicLinkCallback(listener)
