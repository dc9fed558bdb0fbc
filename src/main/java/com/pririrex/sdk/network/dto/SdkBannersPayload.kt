/*
 * Serializable banner list with app and placement keys; absent fields decode to null or an empty
 * list.
 */
package com.pririrex.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkBannersPayload(
    val appId: String? = null,
    val placementKey: String? = null,
    val banners: List<SdkBannerPayload> = emptyList()
)
