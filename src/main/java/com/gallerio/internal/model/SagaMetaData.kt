/*
 * Serializable pair of optional LinkSaga values, last and current, which both default to null when
 * absent from decoded input.
 */
package com.gallerio.internal.model

import com.gallerio.internal.LinkSaga
import kotlinx.serialization.Serializable

@Serializable
internal data class SagaMetaData(
    val lastSaga: LinkSaga? = null,
    val currentSaga: LinkSaga? = null
)
