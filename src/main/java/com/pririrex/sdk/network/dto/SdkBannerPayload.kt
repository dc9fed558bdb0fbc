/*
 * Converts a flat banner record from the network into the SDK's Banner model. Each layout setting
 * is read from its plain field first and falls back to the banner-prefixed copy. Enum strings are
 * matched case-insensitively, and unknown values fall to a default.
 */
package com.pririrex.sdk.network.dto

import com.pririrex.sdk.model.Banner
import com.pririrex.sdk.model.BannerContentMode
import com.pririrex.sdk.model.BannerLayoutMode
import com.pririrex.sdk.model.BannerType
import kotlinx.serialization.Serializable

/**
 * Поля плоские, без вложенного `banner`; поля с префиксом `banner` используются, если основное поле не задано.
 */
@Serializable
internal data class SdkBannerPayload(
    val id: Long,
    val type: String,
    val placementKey: String,
    val viewOrder: Int = 0,
    val autoplaySeconds: Int = 5,
    val layoutMode: String? = null,
    val aspectRatio: String? = null,
    val fixedHeight: Int? = null,
    val contentMode: String? = null,
    val bannerLayoutMode: String? = null,
    val bannerAspectRatio: String? = null,
    val bannerFixedHeight: Int? = null,
    val bannerContentMode: String? = null,
    val items: List<SdkBannerItemPayload> = emptyList(),
) {
    /**
     * Items that fail to convert are dropped, and if none remain the whole banner is rejected with
     * null, so a Banner is never built with an empty item list.
     */
    fun toBanner(): Banner? {
        val mappedItems = items.mapNotNull { it.toBannerItem() }
        if (mappedItems.isEmpty()) return null

        // Any unrecognised type, such as "grid", becomes STATIC rather than failing.
        val bannerType = when (type.uppercase()) {
            "CAROUSEL" -> BannerType.CAROUSEL
            "STORY" -> BannerType.STORY
            else -> BannerType.STATIC
        }
        // The plain field wins: layoutMode "fixed_height" with bannerLayoutMode "AUTO" gives
        // FIXED_HEIGHT, and when both are null the result is AUTO.
        val resolvedLayoutMode = layoutMode ?: bannerLayoutMode
        val bannerLayoutModeValue = when (resolvedLayoutMode?.uppercase()) {
            "ASPECT_RATIO" -> BannerLayoutMode.ASPECT_RATIO
            "FIXED_HEIGHT" -> BannerLayoutMode.FIXED_HEIGHT
            else -> BannerLayoutMode.AUTO
        }
        // Aspect ratio and fixed height pass through unchecked, and either may stay null.
        val resolvedAspectRatio = aspectRatio ?: bannerAspectRatio
        val resolvedFixedHeight = fixedHeight ?: bannerFixedHeight
        // In the mapping below, only "FIT" selects FIT, so null or any other text gives COVER.
        val resolvedContentMode = contentMode ?: bannerContentMode

        // The numeric id is turned into a string for the model.
        return Banner(
            id = id.toString(),
            type = bannerType,
            placementKey = placementKey,
            viewOrder = viewOrder,
            autoplaySeconds = autoplaySeconds,
            bannerLayoutMode = bannerLayoutModeValue,
            bannerAspectRatio = resolvedAspectRatio,
            bannerFixedHeight = resolvedFixedHeight,
            bannerContentMode = when (resolvedContentMode?.uppercase()) {
                "FIT" -> BannerContentMode.FIT
                else -> BannerContentMode.COVER
            },
            items = mappedItems,
        )
    }
}
