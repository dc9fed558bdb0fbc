/*
 * Holds one story item's text, media, call-to-action, widget question, options and the user's vote
 * as an immutable value, defaulting to image media, duration 5 and no widget.
 */
package com.pririrex.sdk.model

data class StoryItem(
    val id: String,
    val title: String? = null,
    val bodyText: String? = null,
    val mediaUrl: String? = null,
    val mediaType: MediaType = MediaType.IMAGE,
    val duration: Int = 5,
    val ctaTitle: String? = null,
    val ctaUrl: String? = null,
    val widgetType: WidgetType = WidgetType.NONE,
    val widgetQuestion: String? = null,
    val swipeCallbackUrl: String? = null,
    val widgetOptions: List<WidgetOption> = emptyList(),
    val userVote: WidgetUserVote? = null
) {
    /**
     * These are the two kinds of media an item can show.
     */
    enum class MediaType {
        IMAGE, VIDEO
    }
}
