/*
 * Defines the closed set of event values the SDK can report: story group and item activity, polls,
 * quizzes, swipes, CTA clicks, banner activity and separate billing variants. Each case is an
 * immutable data class, so events with equal fields compare equal, and a `when` over the sealed
 * type can cover every case without an else branch.
 */
package com.pririrex.sdk.core

/**
 * События SDK: показы, открытия и взаимодействия с историями и баннерами.
 */
sealed class StorySDKEvent {
    data class StoryGroupImpression(val groupId: String) : StorySDKEvent()

    data class StoryOpen(val groupId: String) : StorySDKEvent()

    /**
     * Item-level events carry both the group id and the item id, so an item is identified within
     * its group.
     */
    data class StoryItemImpression(val groupId: String, val itemId: String) : StorySDKEvent()

    data class StoryClose(val groupId: String) : StorySDKEvent()

    data class StoryCompleted(val groupId: String) : StorySDKEvent()

    data class PollViewed(val groupId: String, val itemId: String) : StorySDKEvent()

    data class PollVoted(val groupId: String, val itemId: String) : StorySDKEvent()

    data class QuizViewed(val groupId: String, val itemId: String) : StorySDKEvent()

    data class QuizAnswered(val groupId: String, val itemId: String) : StorySDKEvent()

    data class SwipeUp(val groupId: String, val itemId: String) : StorySDKEvent()

    data class CtaClicked(val groupId: String, val itemId: String, val url: String) : StorySDKEvent()

    /**
     * Banner events are keyed by placementKey instead of groupId, and bannerItemId may be null.
     */
    data class BannerImpression(val bannerId: String, val bannerItemId: String?, val placementKey: String) : StorySDKEvent()

    /**
     * The click url is nullable here, unlike CtaClicked, whose url is always a non-null String.
     */
    data class BannerClick(val bannerId: String, val bannerItemId: String?, val placementKey: String, val url: String?) : StorySDKEvent()

    // Билинговые события
    data class BillingStoryOpen(val groupId: String) : StorySDKEvent()

    data class BillingStoryItemView(val groupId: String, val itemId: String) : StorySDKEvent()

    data class BillingStoryComplete(val groupId: String) : StorySDKEvent()
}
