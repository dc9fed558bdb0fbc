/*
 * Titled group of story items with an optional cover image; its theme defaults to
 * StoryTheme.DEFAULT_THEME.
 */
package com.pririrex.sdk.model

data class StoryGroup(
    val id: String,
    val title: String,
    val theme: StoryTheme = StoryTheme.DEFAULT_THEME,
    val coverImageUrl: String? = null,
    val items: List<StoryItem> = emptyList()
)
