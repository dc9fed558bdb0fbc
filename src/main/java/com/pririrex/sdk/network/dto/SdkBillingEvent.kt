package com.pririrex.sdk.network.dto

import com.pririrex.sdk.core.StorySDK
import kotlinx.serialization.Serializable

/**
 * Serializable billing event reported by the SDK.
 */
@Serializable
internal data class SdkBillingEvent(
    val appKey: String,
    val placementKey: String,
    val eventType: String,
    val storyGroupId: String?,
    val storyItemId: String?,
    val bannerId: String? = null,
    val bannerItemId: String? = null,
    val anonymousUserId: String?,
    val sessionId: String,
    val platform: String,
    val locale: String?,
    val sdkVersion: String = StorySDK.SDK_VERSION,
    val occurredAt: String,
    val eventId: String
)
