/*
 * A parcelable saga action that opens the vault in a custom tab and then reports
 * LinkEvent.VaultOpened through InternalHandler. It carries an optional path, extra query pairs
 * and the type, group and search filters. perform rebuilds VaultOpenServicesOptions from the
 * filters and lets VaultResource build the URI with the current access token. toOpenVaultAction
 * turns a LinkRequestContext into such an action.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable

import com.gallerio.LinkEvent
import com.gallerio.LinkRequestContext
import com.gallerio.VaultOpenServicesOptions

import kotlin.Pair

internal class OpenVaultAction(
    val path: String? = null,
    val extraParams: List<Pair<String, String>> = emptyList(),
    val type: String? = null,
    val group: String? = null,
    val search: String? = null
) : LinkSagaAction() {
    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        // The access token is null when no token is stored, and it is passed to serviceUrl either
        // way.
        val accessToken = TokenStorage.shared.moneytreeToken?.accessToken

        // Options are built only when at least one filter is set. For example, type set with group
        // and search null still yields options, while all three null passes null.
        val vaultOpenServicesOptions =
            if (type == null && group == null && search == null) null else
                VaultOpenServicesOptions.Builder()
                    .type(type)
                    .group(group)
                    .search(search)
                    .build()

        val vaultUri = VaultResource(
            configuration = sagaContext.configuration,
            path = path,
            openServicesOptions = vaultOpenServicesOptions,
            extraParams = extraParams
        ).serviceUrl(accessToken)

        activity.openCustomTab(vaultUri)
        InternalHandler.actionHandler.onEvent(LinkEvent.VaultOpened)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Extra pairs are written as a count followed by one Serializable per pair, between path and
     * the three filters. createFromParcel reads the same layout in the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(path)
        out.writeInt(extraParams.size)

        for (param in extraParams) {
            out.writeSerializable(param)
        }
        out.writeString(type)
        out.writeString(group)
        out.writeString(search)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OpenVaultAction> =
            object : Parcelable.Creator<OpenVaultAction> {
                override fun createFromParcel(parcel: Parcel): OpenVaultAction {
                    val path = parcel.readString()

                    val extraParamsSize = parcel.readInt()
                    val extraParams = ArrayList<Pair<String, String>>(extraParamsSize)
                    for (it in 0 until extraParamsSize) {
                        // The unchecked cast relies on writeToParcel having put a Pair of Strings
                        // in each slot.
                        extraParams.add(parcel.readSerializable() as Pair<String, String>)
                    }

                    val type = parcel.readString()
                    val group = parcel.readString()
                    val search = parcel.readString()

                    return OpenVaultAction(path, extraParams, type, group, search)
                }

                override fun newArray(size: Int): Array<OpenVaultAction?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Copies the path and filters but no extra params, so the resulting action always has an
         * empty extraParams list.
         */
        fun LinkRequestContext.toOpenVaultAction(): OpenVaultAction {
            return OpenVaultAction(
                path = path,
                type = vaultOpenServicesOptions?.type,
                group = vaultOpenServicesOptions?.group,
                search = vaultOpenServicesOptions?.search
            )
        }
    }
}
