/*
 * Runs one whole host-app session against the local backend as a single Robolectric test, and
 * prints each step. It configures the SDK, loads the 'home' story bar and plays its first group in
 * a viewer. It then clicks a CTA, votes in a poll, swipes up and closes the viewer. Finally it
 * fetches the banners and bills them, and prints every request the backend received. Each
 * asynchronous SDK call is followed by runMainLooperUntil or by idleFor on the main looper,
 * because the answers are delivered there. The viewer is built from the bar's loaded groups and
 * its selected index, so load and onGroupSelected must come first.
 */
package com.pririrex.sdk.example

import android.os.Looper
import com.pririrex.sdk.core.StoryConfiguration
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.model.Banner
import com.pririrex.sdk.model.WidgetType
import com.pririrex.sdk.network.StoryApi
import com.pririrex.sdk.stubs.StoriesBackendStandIn
import com.pririrex.sdk.stubs.StoriesBackendStandIn.Companion.runMainLooperUntil
import com.pririrex.sdk.viewmodel.StoryBarViewModel
import com.pririrex.sdk.viewmodel.StoryViewerViewModel
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A host app that embeds the SDK, run under Robolectric against the stand-in backend:
 * `mvn -B -q test -Dtest=ExampleHostApp`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {

    /**
     * use closes the backend when run returns or throws, so the HTTP server does not outlive the
     * test.
     */
    @Test
    fun run() = StoriesBackendStandIn(File("stubs/stories.json")).use { backend ->
        StorySDK.setEventHandler { println("  event: $it") }
        val configuration = StoryConfiguration(sdkKey = "sdk-demo-key", appKey = "demo-app")
        StorySDK.configure(configuration, RuntimeEnvironment.getApplication())
        // updateSession only has an effect after configure; StorySDKTest checks that a call made
        // earlier does nothing.
        StorySDK.updateSession(userId = "demo-user")

        val bar = StoryBarViewModel("home")
        bar.load()
        // load returns before the groups arrive, so the test waits here until isLoading clears.
        runMainLooperUntil { !bar.isLoading }
        println("Story bar 'home':")
        bar.groups.forEach { group ->
            println("  ${group.id} '${group.title}' ${group.theme.progressStyle}: ${group.items.map { "${it.id} (${it.mediaType}, ${it.duration} s, ${it.widgetType})" }}")
        }
        // Reporting each group as visible produces group impression events, which the handler
        // above prints.
        bar.groups.forEach(bar::onGroupVisible)

        bar.onGroupSelected(0)
        // selectedGroupIndex is filled in by onGroupSelected, so the !! depends on the call just
        // before it.
        val viewer = StoryViewerViewModel(bar.groups, bar.selectedGroupIndex!!)
        viewer.start()
        fun position() = "group ${viewer.currentGroupIndex} item ${viewer.currentItemIndex} (${viewer.currentItem?.id}), progress ${"%.2f".format(viewer.progress)}"
        // The loop moves the main looper's virtual clock by 1.5 s, 1.5 s and then 2 s. The
        // viewer's progress ticks run on that looper, so without idleFor the position would never
        // change.
        listOf(1_500L, 1_500L, 2_000L).forEach {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(it))
            println("After $it ms more: ${position()}")
        }

        viewer.previous()
        viewer.currentItem?.ctaUrl?.let { url ->
            println("CTA '${viewer.currentItem?.ctaTitle}' clicked: $url")
            viewer.onCtaClicked(url)
        }

        // The loop skips forward one item at a time until it reaches a poll. It relies on the data
        // holding a POLL item after the current one.
        while (viewer.currentItem?.widgetType != WidgetType.POLL) viewer.next()
        val poll = viewer.currentItem!!
        viewer.submitVote(poll.widgetOptions.first().id)
        // The test waits both for the vote to finish and for viewer.groups to become a new list.
        // ViewerNetworkTest uses the new list as the sign that the backend's counts have been
        // applied.
        runMainLooperUntil { !viewer.isVotingInProgress && viewer.groups !== bar.groups }
        println("Voted '${viewer.currentVotedOptionId()}' on '${poll.widgetQuestion}', ${viewer.currentTotalVotes()} in all:")
        viewer.currentItem!!.widgetOptions.forEach {
            // voteCountText uses the singular only for a count of exactly 1.
            println("  ${it.text}: ${configuration.uiStrings.voteCountText(viewer.effectiveVoteCount(it))}")
        }

        while (viewer.currentItem?.widgetType != WidgetType.SWIPE) viewer.next()
        // On a swipe item, onSwipeUp either hands the item's URL to the callback and stays on the
        // item, or moves on by itself when there is no URL. ViewerNetworkTest checks both cases.
        // So next() is called only when a URL exists, to leave that item.
        while (viewer.currentItem?.widgetType == WidgetType.SWIPE) {
            val before = position()
            viewer.onSwipeUp { url -> println("Swipe up on $before, callback URL: $url") }
            println("  now at ${position()}")
            if (viewer.currentItem?.swipeCallbackUrl != null) viewer.next()
        }
        viewer.close()
        bar.dismissViewer()
        println("Viewer dismissed: ${viewer.shouldDismiss}, presented: ${bar.isViewerPresented}")

        var banners: Result<List<Banner>>? = null
        StoryApi().fetchBanners("home") { banners = it }
        // fetchBanners answers through the callback, so the result stays null until the main
        // looper runs it.
        runMainLooperUntil { banners != null }
        println("Banners 'home':")
        banners!!.getOrThrow().forEach { banner ->
            println("  ${banner.id} ${banner.type} ${banner.bannerLayoutMode} ${banner.bannerContentMode}: ${banner.items.map { "${it.id} ${it.ctaType} ${it.ctaUrl}" }}")
            val item = banner.items.first()
            // One impression and one click are billed for each banner, always using its first
            // item.
            StorySDK.trackBannerBillingEvent(StorySDK.BillingEventType.BANNER_IMPRESSION, "home", banner.id, item.id)
            StorySDK.trackBannerBillingEvent(StorySDK.BillingEventType.BANNER_CLICK, "home", banner.id, item.id)
        }

        // 'home' holds two banners, as BannerAndBillingTest shows, so four BANNER_ billing bodies
        // must arrive before the log is printed.
        runMainLooperUntil { backend.received.count { "\"BANNER_" in it.body } == 4 }
        println("The stand-in received:")
        backend.received.forEach { println("  ${it.method} ${it.uri.substringBefore('?')} ${it.body}") }
    }
}
