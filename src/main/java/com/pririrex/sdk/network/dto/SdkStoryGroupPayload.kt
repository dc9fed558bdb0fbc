/*
 * Turns a deserialized story group payload into a StoryGroup by converting each item and keeping
 * the group only if at least one item converts.
 */
package com.pririrex.sdk.network.dto

import com.pririrex.sdk.model.ApiThemeResponse
import com.pririrex.sdk.model.StoryGroup
import com.pririrex.sdk.model.StoryTheme
import kotlinx.serialization.Serializable

/**
 * Payload SDK : groupe de stories.
 */
@Serializable
internal data class SdkStoryGroupPayload(
    val id: String,
    val title: String,
    val priority: Int? = null,
    val startAt: String? = null,
    val endAt: String? = null,
    val theme: ApiThemeResponse? = null,
    val items: List<SdkStoryItemPayload> = emptyList(),
) {
    fun toStoryGroup(): StoryGroup? {
        val mappedItems = items.mapNotNull { it.toStoryItem() }
        // Returns null when items is empty or no item converts to a StoryItem.
        if (mappedItems.isEmpty()) return null
        // Lowercases the id and takes the cover from the first kept item's mediaUrl.
        return StoryGroup(
            id = id.lowercase(),
            title = title,
            theme = StoryTheme.fromApiResponse(theme),
            coverImageUrl = mappedItems.firstOrNull()?.mediaUrl,
            items = mappedItems,
        )
    }
}
