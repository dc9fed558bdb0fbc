/*
 * Decodes hand-written backend JSON into DTOs and checks how those DTOs map to model objects. Ids
 * come out lowercased, blank or unknown values are dropped or replaced by defaults, and theme
 * fields fall back one at a time. The tests also check the singular and plural rule of
 * StoryUIStrings. The Json instance is lenient and ignores unknown keys, so extra fields in the
 * samples do not break decoding.
 */
package com.pririrex.sdk.model

import android.graphics.Color
import com.pririrex.sdk.core.StoryUIStrings
import com.pririrex.sdk.network.dto.SdkBannerPayload
import com.pririrex.sdk.network.dto.SdkStoriesPayload
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MappingTest {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    @Test
    fun storiesPayloadMapsToGroupsAndItems() {
        val payload = json.decodeFromString<SdkStoriesPayload>(
            """{"appId":"a","groups":[
              {"id":"G-1","title":"Main","theme":{"progressStyle":"segmented","primaryColor":"#112233"},"items":[
                {"id":"I-1","title":"t","ctaText":"Go","ctaUrl":"u","durationSeconds":7,
                 "media":{"mediaType":"video","mediaUrl":"m1","durationSeconds":9}},
                {"id":"I-2","media":{"mediaUrl":"m2","durationSeconds":9},"widgetType":" poll ",
                 "widgetOptions":[{"id":"O-1","text":"Yes","voteCount":3},{"id":"o-2","text":" "}],
                 "userVote":{"optionId":"O-1","votedAt":"2026-01-02T03:04:05Z"}},
                {"id":"I-3","widgetType":"stars"}]},
              {"id":"G-2","title":"Empty","items":[]}]}"""
        )
        // G-2 has no items, so toStoryGroup gives null and mapNotNull drops it. The id 'G-1' comes
        // out as 'g-1'.
        val groups = payload.groups.mapNotNull { it.toStoryGroup() }
        assertEquals(listOf("g-1"), groups.map { it.id })
        val group = groups.single()
        // The cover is expected to come from the first item's media URL.
        assertEquals("m1", group.coverImageUrl)
        assertEquals(StoryTheme.ProgressStyle.SEGMENTED, group.theme.progressStyle)
        assertEquals(Color.parseColor("#112233"), group.theme.primaryColor)
        val (video, poll, plain) = group.items
        // The item-level durationSeconds of 7 wins over the media's 9. An item with no widget
        // keeps the constructor defaults.
        assertEquals(StoryItem(id = "i-1", title = "t", mediaUrl = "m1", mediaType = StoryItem.MediaType.VIDEO,
            duration = 7, ctaTitle = "Go", ctaUrl = "u"), video)
        // I-2 has no item duration, so the media's 9 is used. ' poll ' is matched after trimming.
        assertEquals(9, poll.duration)
        assertEquals(WidgetType.POLL, poll.widgetType)
        // The option whose text is only a space is dropped, and 'O-1' is lowercased.
        assertEquals(listOf(WidgetOption(id = "o-1", text = "Yes", voteCount = 3)), poll.widgetOptions)
        // votedAt is parsed into epoch milliseconds. The option id is lowercased so it matches the
        // lowercased option.
        assertEquals(WidgetUserVote("o-1", 1767323045000L), poll.userVote)
        // I-3 has no duration at either level, so 5 is used. The unknown widget 'stars' maps to
        // NONE.
        assertEquals(5, plain.duration)
        assertEquals(WidgetType.NONE, plain.widgetType)
    }

    @Test
    fun bannerPayloadUsesBannerPrefixedFallbacks() {
        val banner = json.decodeFromString<SdkBannerPayload>(
            """{"id":7,"type":"hero","placementKey":"home","layoutMode":"fixed_height","bannerLayoutMode":"ASPECT_RATIO",
              "bannerAspectRatio":"16:9","bannerFixedHeight":120,"bannerContentMode":"fit",
              "items":[{"id":1,"mediaUrl":"b1","ctaType":"deep_link","ctaUrl":"app://x"},{"id":2,"mediaUrl":" "}]}"""
        ).toBanner()!!
        // The plain layoutMode 'fixed_height' wins over bannerLayoutMode 'ASPECT_RATIO'. The
        // unknown type 'hero' becomes STATIC, and the numeric ids become strings. The item with a
        // blank mediaUrl is dropped.
        assertEquals(
            Banner(id = "7", type = BannerType.STATIC, placementKey = "home", bannerLayoutMode = BannerLayoutMode.FIXED_HEIGHT,
                bannerAspectRatio = "16:9", bannerFixedHeight = 120, bannerContentMode = BannerContentMode.FIT,
                items = listOf(BannerItem(id = "1", mediaUrl = "b1", ctaType = BannerCtaType.DEEP_LINK, ctaUrl = "app://x"))),
            banner
        )
        // A banner with no items maps to null.
        assertNull(json.decodeFromString<SdkBannerPayload>("""{"id":8,"type":"carousel","placementKey":"p"}""").toBanner())
    }

    @Test
    fun themeFallsBackFieldByField() {
        assertSame(StoryTheme.DEFAULT_THEME, StoryTheme.fromApiResponse(null))
        // 'wavy' is unknown and the font is blank, so both keep their defaults. ' square ' is
        // trimmed. ' #F90' is trimmed and expanded to #FF9900. 'GG0000' is not a valid color, so
        // the default secondary color stays. The expected StoryTheme therefore sets only those
        // three fields.
        val theme = StoryTheme.fromApiResponse(
            ApiThemeResponse(progressStyle = "wavy", bubbleStyle = " square ", fontFamily = " ",
                primaryColor = " #F90", secondaryColor = "GG0000", ctaStyle = "outlined")
        )
        assertEquals(
            StoryTheme(bubbleStyle = StoryTheme.BubbleStyle.SQUARE, primaryColor = Color.parseColor("#FF9900"),
                ctaStyle = StoryTheme.CtaStyle.OUTLINED),
            theme
        )
        // An eight-digit value is expected to fall back to the default primary color.
        assertEquals(StoryTheme.DEFAULT_THEME.primaryColor,
            StoryTheme.fromApiResponse(ApiThemeResponse(primaryColor = "#FF00FF00")).primaryColor)
    }

    @Test
    fun uiStringsCountSingularOnlyForOne() {
        // Only the plural word is replaced, so 1 still reads 'vote'. A count of 0 takes the
        // plural.
        val strings = StoryUIStrings.DEFAULT.copy(votePlural = "Stimmen")
        assertEquals("1 vote", strings.voteCountText(1))
        assertEquals("0 Stimmen", strings.voteCountText(0))
        assertEquals("1 answer", strings.answerCountText(1))
        assertEquals("2 answers", strings.answerCountText(2))
    }
}
