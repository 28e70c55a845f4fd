/*
 * Clears stored tokens, then opens the parcelled logout uri in a Custom Tab, keeping the default
 * result handling.
 */
package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import kotlinx.parcelize.Parcelize

@Parcelize
internal class LogoutAction(
    private val logoutUri: Uri,
) : LinkSagaAction() {
    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        TokenStorage.shared.clearTokens()
        activity.openCustomTab(logoutUri)
    }
}
