/*
 * Internal serializable form of a vote result; the null defaults let input omit option id and
 * count.
 */
package com.pririrex.sdk.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class VoteResponsePayload(
    val voted: Boolean,
    val optionId: String? = null,
    val voteCount: Int? = null,
)
