/*
 * Serializable stories data; absent fields decode as a null appId and an empty groups list.
 */
package com.pririrex.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkStoriesPayload(
    val appId: String? = null,
    val groups: List<SdkStoryGroupPayload> = emptyList(),
)
