/*
 * Describes one answer choice of a widget, with an optional correctness flag and a vote tally.
 */
package com.pririrex.sdk.model

data class WidgetOption(
    val id: String,
    val text: String,
    val emojiPrefix: String? = null,
    val orderIndex: Int = 0,
    val isCorrect: Boolean? = null,
    val voteCount: Int = 0
)
