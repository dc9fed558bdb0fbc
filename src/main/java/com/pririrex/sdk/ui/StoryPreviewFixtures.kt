/*
 * Supplies fixed story groups and a view model filled with them for previews. The groups list
 * holds three StoryGroup values, each with its own theme and items. makeBarViewModel builds a
 * StoryBarViewModel and pushes that list into it through setPreviewGroups, which also marks it as
 * loaded.
 */
package com.pririrex.sdk.ui

import android.graphics.Color
import com.pririrex.sdk.model.StoryGroup
import com.pririrex.sdk.model.StoryItem
import com.pririrex.sdk.model.StoryTheme
import com.pririrex.sdk.viewmodel.StoryBarViewModel

/**
 * The groups list is built once, when the object is first used, and is shared by every view model
 * this object creates.
 */
object StoryPreviewFixtures {
    /**
     * Each group uses a different progress, bubble and CTA style, so one preview shows several
     * theme variants side by side. Only the second item has a CTA title and URL. The last group
     * has a single item whose mediaUrl is null, and its body text marks it as the text-only case.
     */
    val groups: List<StoryGroup> = listOf(
        StoryGroup(
            id = "preview-group-1",
            title = "Featured",
            theme = StoryTheme(
                StoryTheme.ProgressStyle.SEGMENTED,
                StoryTheme.BubbleStyle.ROUNDED,
                null,
                Color.parseColor("#007AFF"),
                Color.parseColor("#000000"),
                StoryTheme.CtaStyle.FILLED
            ),
            coverImageUrl = "https://picsum.photos/seed/101/200/200",
            items = listOf(
                StoryItem(
                    id = "preview-item-1",
                    title = "Featured Story",
                    bodyText = "Nimbus preview content",
                    mediaUrl = "https://picsum.photos/seed/101/400/700",
                    duration = 5
                ),
                StoryItem(
                    id = "preview-item-2",
                    title = "Offer",
                    bodyText = "CTA preview",
                    mediaUrl = "https://picsum.photos/seed/102/400/700",
                    mediaType = StoryItem.MediaType.IMAGE,
                    duration = 5,
                    ctaTitle = "Open Offer",
                    ctaUrl = "https://example.com/offer"
                )
            )
        ),
        StoryGroup(
            id = "preview-group-2",
            title = "Summer",
            theme = StoryTheme(
                StoryTheme.ProgressStyle.BAR,
                StoryTheme.BubbleStyle.CIRCLE,
                null,
                Color.parseColor("#FF9500"),
                Color.parseColor("#FF2D55"),
                StoryTheme.CtaStyle.OUTLINED
            ),
            coverImageUrl = "https://picsum.photos/seed/103/200/200",
            items = listOf(
                StoryItem(
                    id = "preview-item-3",
                    title = "Summer Drop",
                    mediaUrl = "https://picsum.photos/seed/103/400/700",
                    duration = 6
                ),
                StoryItem(
                    id = "preview-item-4",
                    title = "Second Frame",
                    mediaUrl = "https://picsum.photos/seed/104/400/700",
                    duration = 4
                )
            )
        ),
        StoryGroup(
            id = "preview-group-3",
            title = "Shop",
            theme = StoryTheme(
                StoryTheme.ProgressStyle.NONE,
                StoryTheme.BubbleStyle.SQUARE,
                null,
                Color.parseColor("#34C759"),
                Color.parseColor("#5AC8FA"),
                StoryTheme.CtaStyle.TEXT
            ),
            coverImageUrl = "https://picsum.photos/seed/105/200/200",
            items = listOf(
                StoryItem(
                    id = "preview-item-5",
                    title = "Text Story",
                    bodyText = "This group previews the text-only state and hidden progress.",
                    mediaUrl = null,
                    duration = 5
                )
            )
        )
    )

    /**
     * Each call returns a new view model under the placement key "preview". Because
     * setPreviewGroups sets hasLoaded, a later load() on it returns at once and keeps these
     * groups, while reload() still starts a fetch for "preview".
     */
    fun makeBarViewModel(): StoryBarViewModel =
        StoryBarViewModel("preview").apply {
            // The label is needed because inside apply, a plain groups would resolve to the view
            // model's own groups property, the empty list, and not to this object's fixtures.
            setPreviewGroups(this@StoryPreviewFixtures.groups)
        }
}
