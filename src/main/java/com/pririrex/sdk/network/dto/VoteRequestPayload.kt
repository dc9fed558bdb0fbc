package com.pririrex.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * Request payload sent to the API when the user votes.
 */
@Serializable
data class VoteRequestPayload(
    val optionId: String,
    val appId: String? = null,
    val bundleId: String? = null,
    val userId: String? = null
)
