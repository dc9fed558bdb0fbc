/*
 * Checks banner fetching and the billing of banner and app events against the local backend.
 * fetchBanners runs the main looper until the callback has fired. Billing checks go through
 * awaitBilled, which waits for the expected count and then 200 ms more. That extra wait lets a
 * wrongly sent duplicate still show up in the list.
 */
package com.pririrex.sdk.network

import com.pririrex.sdk.StandInTest
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.core.StorySDK.BillingEventType
import com.pririrex.sdk.core.resetStorySDK
import com.pririrex.sdk.model.Banner
import com.pririrex.sdk.model.BannerContentMode
import com.pririrex.sdk.model.BannerLayoutMode
import com.pririrex.sdk.model.BannerType
import com.pririrex.sdk.stubs.StoriesBackendStandIn.Companion.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BannerAndBillingTest : StandInTest() {

    private fun fetchBanners(placementKey: String): Result<List<Banner>> {
        var result: Result<List<Banner>>? = null
        StoryApi().fetchBanners(placementKey) { result = it }
        runMainLooperUntil { result != null }
        return result!!
    }

    @Test
    fun bannersAreMappedAndTheLastGoodListOutlivesAFailure() {
        val banners = fetchBanners("home").getOrThrow()
        // The 'home' placement holds a carousel and then a static banner, in that order.
        assertEquals(listOf(BannerType.CAROUSEL, BannerType.STATIC), banners.map { it.type })
        val (carousel, static) = banners
        assertEquals(listOf("1001", "1002"), carousel.items.map { it.id })
        assertEquals(BannerLayoutMode.ASPECT_RATIO to "16:9", carousel.bannerLayoutMode to carousel.bannerAspectRatio)
        assertEquals(BannerLayoutMode.FIXED_HEIGHT to 96, static.bannerLayoutMode to static.bannerFixedHeight)
        assertEquals(BannerContentMode.FIT, static.bannerContentMode)

        // Once the server is stopped, 'home' still returns the last good list. 'shop' was never
        // fetched, so it has nothing to fall back on and fails.
        backend.close()
        assertEquals(banners, fetchBanners("home").getOrThrow())
        assertTrue(fetchBanners("shop").isFailure)
    }

    @Test
    fun bannerImpressionIsBilledOncePerSessionAndEveryClick() {
        // Two rounds in one session: the impression is expected to be billed once, and the click
        // twice.
        repeat(2) {
            StorySDK.trackBannerBillingEvent(BillingEventType.BANNER_IMPRESSION, "home", "101", "1001")
            StorySDK.trackBannerBillingEvent(BillingEventType.BANNER_CLICK, "home", "101", "1001")
        }
        // A new user id starts a new session, so the same impression is billed again, under
        // another session id.
        StorySDK.updateSession(userId = "signed-in")
        StorySDK.trackBannerBillingEvent(BillingEventType.BANNER_IMPRESSION, "home", "101", "1001")

        val impressions = awaitBilled("BANNER_IMPRESSION", 2)
        assertEquals(listOf("101" to "1001", "101" to "1001"), impressions.map { it.bannerId to it.bannerItemId })
        assertNotEquals(impressions[0].sessionId, impressions[1].sessionId)
        assertEquals(2, awaitBilled("BANNER_CLICK", 2).size)
    }

    @Test
    fun appBillingIsDeduplicatedPerSessionAndDroppedBeforeConfigure() {
        // Two identical STORY_OPEN calls in one session are expected to give one billed event.
        repeat(2) { StorySDK.trackBillingEvent(BillingEventType.STORY_OPEN, "home", "welcome") }
        val open = awaitBilled("STORY_OPEN", 1).single()
        assertEquals("demo-app" to "home", open.appKey to open.placementKey)

        // Billing before configure is dropped rather than queued. Waiting for the later QUIZ_VIEW
        // gives a queued CTA_CLICK time to arrive, which the last check rules out.
        resetStorySDK()
        StorySDK.trackBillingEvent(BillingEventType.CTA_CLICK, "home", "welcome", "welcome-offer")
        configure()
        StorySDK.trackBillingEvent(BillingEventType.QUIZ_VIEW, "home", "play", "play-quiz")
        awaitBilled("QUIZ_VIEW", 1)
        assertEquals(0, billed("CTA_CLICK").size)
    }
}
