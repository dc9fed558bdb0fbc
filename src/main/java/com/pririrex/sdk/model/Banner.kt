/*
 * Holds one banner's display settings and its media items; by default it uses AUTO layout, COVER
 * content, a five-second autoplay value and no items.
 */
package com.pririrex.sdk.model

data class Banner(
    val id: String,
    val type: BannerType,
    val placementKey: String,
    val viewOrder: Int = 0,
    val autoplaySeconds: Int = 5,
    val bannerLayoutMode: BannerLayoutMode = BannerLayoutMode.AUTO,
    val bannerAspectRatio: String? = null,
    val bannerFixedHeight: Int? = null,
    val bannerContentMode: BannerContentMode = BannerContentMode.COVER,
    val items: List<BannerItem> = emptyList()
)
