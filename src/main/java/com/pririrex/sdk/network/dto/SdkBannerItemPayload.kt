/*
 * Converts a banner item decoded from network JSON into the SDK's BannerItem model, dropping items
 * without media and normalizing the call-to-action type string into an enum.
 */
package com.pririrex.sdk.network.dto

import com.pririrex.sdk.model.BannerCtaType
import com.pririrex.sdk.model.BannerItem
import kotlinx.serialization.Serializable

@Serializable
internal data class SdkBannerItemPayload(
    val id: Long,
    val mediaAssetId: String? = null,
    val mediaUrl: String,
    val orderIndex: Int = 0,
    val ctaType: String? = null,
    val ctaUrl: String? = null,
) {
    fun toBannerItem(): BannerItem? {
        // A blank or whitespace-only mediaUrl yields null, so there is no item to render.
        if (mediaUrl.isBlank()) return null
        // The numeric id becomes a string, and ctaType matches case-insensitively, so "deep_link"
        // gives DEEP_LINK; null or unknown values fall back to NONE.
        return BannerItem(
            id = id.toString(),
            mediaAssetId = mediaAssetId,
            mediaUrl = mediaUrl,
            orderIndex = orderIndex,
            ctaType = when (ctaType?.uppercase()) {
                "INTERNAL_ROUTE" -> BannerCtaType.INTERNAL_ROUTE
                "DEEP_LINK" -> BannerCtaType.DEEP_LINK
                "EXTERNAL_URL" -> BannerCtaType.EXTERNAL_URL
                "CUSTOM_EVENT" -> BannerCtaType.CUSTOM_EVENT
                else -> BannerCtaType.NONE
            },
            ctaUrl = ctaUrl,
        )
    }
}
