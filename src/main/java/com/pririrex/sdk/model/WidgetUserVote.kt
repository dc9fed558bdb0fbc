/*
 * Records which option a user voted for and the Long time of that vote.
 */
package com.pririrex.sdk.model

data class WidgetUserVote(
    val optionId: String,
    val votedAt: Long
)
