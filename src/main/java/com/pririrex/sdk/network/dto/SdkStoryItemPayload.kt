package com.pririrex.sdk.network.dto

import com.pririrex.sdk.model.StoryItem
import com.pririrex.sdk.model.WidgetType
import kotlinx.serialization.Serializable

/** Story item as received from the network; maps to a [StoryItem]. */
@Serializable
internal data class SdkStoryItemPayload(
  val id: String,
  val type: String? = null,
  val title: String? = null,
  val bodyText: String? = null,
  val ctaText: String? = null,
  val ctaUrl: String? = null,
  val durationSeconds: Int? = null,
  val media: SdkMediaAssetPayload? = null,
  /** Widget fields — null means no widget (plain content slide). */
  val widgetType: String? = null,
  val widgetQuestion: String? = null,
  val swipeCallbackUrl: String? = null,
  val widgetOptions: List<SdkWidgetOptionPayload>? = null,
  val userVote: SdkWidgetUserVotePayload? = null,
) {
  fun toStoryItem(): StoryItem {
    val mediaUrl = media?.mediaUrl
    // Uppercasing lets "video" match as well.
    val mediaType = when (media?.mediaType?.uppercase()) {
      "VIDEO" -> StoryItem.MediaType.VIDEO
      // "IMAGE" and every unknown value is treated as an image.
      else -> StoryItem.MediaType.IMAGE
    }

    // Per-story duration wins, then media duration, then default 5 s.
    val durationSeconds = durationSeconds ?: media?.durationSeconds ?: 5

    val widgetType = widgetTypeFromString(widgetType)

    // The id is lowercased, so ids differing only in case map to the same item. Options whose
    // mapping returns null are dropped, and a missing list becomes empty.
    return StoryItem(
      id = id.lowercase(),
      title = title,
      bodyText = bodyText,
      mediaUrl = mediaUrl,
      mediaType = mediaType,
      duration = durationSeconds,
      ctaTitle = ctaText,
      ctaUrl = ctaUrl,
      widgetType = widgetType,
      widgetQuestion = widgetQuestion,
      swipeCallbackUrl = swipeCallbackUrl,
      widgetOptions = widgetOptions?.mapNotNull { it.toWidgetOption() } ?: emptyList(),
      userVote = userVote?.toWidgetUserVote(),
    )
  }

  /**
   * Whitespace and case are ignored, so " poll " gives POLL. Null, blank or unrecognised values
   * give NONE, which marks a plain content slide.
   */
  private fun widgetTypeFromString(value: String?): WidgetType =
    when (value?.trim()?.uppercase()) {
      "POLL"  -> WidgetType.POLL
      "QUIZ"  -> WidgetType.QUIZ
      "SWIPE" -> WidgetType.SWIPE
      else    -> WidgetType.NONE
    }
}
