/*
 * Public vote result: whether the vote counted, plus an option id and count that default to null.
 */
package com.pririrex.sdk.network.dto

data class VoteResponse(
    val voted: Boolean,
    val optionId: String? = null,
    val voteCount: Int? = null,
)
