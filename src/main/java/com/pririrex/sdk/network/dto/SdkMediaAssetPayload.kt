/*
 * Serializable media asset; each field defaults to null when its key is absent.
 */
package com.pririrex.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkMediaAssetPayload(
    val mediaType: String? = null,
    val mediaUrl: String? = null,
    val durationSeconds: Int? = null
)
