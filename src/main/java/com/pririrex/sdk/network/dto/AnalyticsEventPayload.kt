/*
 * Holds one analytics event as a kotlinx-serializable value, tied to a placement key and
 * optionally to a story group and item.
 */
package com.pririrex.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * Only placementKey, eventType and devicePlatform have no default, so both construction and
 * decoding require them.
 */
@Serializable
internal data class AnalyticsEventPayload(
    val placementKey: String,
    val storyGroupId: String? = null,
    val storyItemId: String? = null,
    val eventType: String,
    val devicePlatform: String,
    val userLanguage: String? = null,
    val country: String? = null,
    val deviceId: String? = null,
    val sessionId: String? = null,
)
