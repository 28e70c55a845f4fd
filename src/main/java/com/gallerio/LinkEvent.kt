package com.gallerio

/**
 * Events reported through [LinkResult.Event] while the user moves through the Link pages.
 */
enum class LinkEvent {
    /**
     * Reaches host listeners through LinkResult.Event; host code matches on these names.
     */
    VaultOpened,
    LinkWebSessionStarted,
    LinkWebSessionFinished,
    VaultClosed,
    ExternalOAuthAdded,
    WebAppLogout,
    LoggedOut,
    RequestCancelled,
}
