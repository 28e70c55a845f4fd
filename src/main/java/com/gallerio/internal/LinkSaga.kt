/*
 * Lists the seven kinds of flow a link saga can run; AuthCode is deprecated.
 */
package com.gallerio.internal

internal enum class LinkSaga {
    Vault,
    @Deprecated(
        message = "Code Grant without PKCE is not supported anymore. Will be removed in upcoming versions."
    )
    AuthCode,
    AuthMagicLink,
    AuthPkce,
    OpenExternal,
    MyAccount,
    Logout,
}
