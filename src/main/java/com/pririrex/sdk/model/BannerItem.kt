/*
 * One media entry of a banner, with an optional asset id and an optional call-to-action URL.
 */
package com.pririrex.sdk.model

data class BannerItem(
    val id: String,
    val mediaAssetId: String? = null,
    val mediaUrl: String,
    val orderIndex: Int = 0,
    val ctaType: BannerCtaType = BannerCtaType.NONE,
    val ctaUrl: String? = null
)
