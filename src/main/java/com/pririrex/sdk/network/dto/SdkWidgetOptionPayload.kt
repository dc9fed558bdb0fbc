/*
 * Decodes a widget option from network data and maps it to the WidgetOption model.
 */
package com.pririrex.sdk.network.dto

import com.pririrex.sdk.model.WidgetOption
import kotlinx.serialization.Serializable

@Serializable
internal data class SdkWidgetOptionPayload(
    val id: String,
    val text: String,
    val emojiPrefix: String? = null,
    val orderIndex: Int = 0,
    val isCorrect: Boolean? = null,
    val voteCount: Int? = null
) {
    fun toWidgetOption(): WidgetOption? {
        // Text that is empty or only whitespace, such as "  ", yields null, so callers must drop
        // nulls.
        if (text.isBlank()) return null
        // An id "AbC" becomes "abc", and a missing voteCount becomes 0.
        return WidgetOption(
            id = id.lowercase(),
            text = text,
            emojiPrefix = emojiPrefix,
            orderIndex = orderIndex,
            isCorrect = isCorrect,
            voteCount = voteCount ?: 0
        )
    }
}
