/*
 * Checks StoryBarViewModel against the local backend. It covers how the 'home' placement maps to
 * groups, and that load fetches once while reload fetches again. It checks that an unknown
 * placement or an unconfigured SDK leaves an empty bar with no error. It also checks what group
 * visibility and a viewer start send to billing, to analytics and to the event handler. requests
 * filters by this test's random SDK key, so traffic from other tests is not counted.
 */
package com.pririrex.sdk.viewmodel

import android.graphics.Color
import com.pririrex.sdk.StandInTest
import com.pririrex.sdk.core.StorySDKEvent
import com.pririrex.sdk.core.resetStorySDK
import com.pririrex.sdk.model.StoryGroup
import com.pririrex.sdk.model.StoryTheme
import com.pririrex.sdk.model.WidgetType
import com.pririrex.sdk.stubs.StoriesBackendStandIn.Companion.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoryBarNetworkTest : StandInTest() {

    @Test
    fun loadMapsThePlacementsGroupsOnceAndReloadFetchesAgain() {
        val bar = loadBar()
        assertEquals(listOf("welcome", "play"), bar.groups.map { it.id })
        val welcome = bar.groups.first()
        assertEquals(StoryTheme.ProgressStyle.SEGMENTED, welcome.theme.progressStyle)
        assertEquals(Color.parseColor("#0A84FF"), welcome.theme.primaryColor)
        assertEquals("https://cdn.example/welcome-offer.jpg", welcome.coverImageUrl)
        assertEquals(listOf(12, 7, 3), welcome.items[2].widgetOptions.map { it.voteCount })
        assertEquals(WidgetType.SWIPE, bar.groups[1].items[1].widgetType)

        // A second load on a bar that is already loaded sends no new request; only reload fetches
        // again.
        bar.load()
        val request = requests("/sdk/v1/apps/demo-app/placements/home/stories").single()
        assertTrue(request.uri.contains("environment=STAGING"))
        bar.reload()
        runMainLooperUntil { !bar.isLoading }
        assertEquals(2, requests("/sdk/v1/apps/demo-app/placements/home/stories").size)
    }

    @Test
    fun anUnknownPlacementOrNoConfigurationLeavesTheBarEmpty() {
        val unknown = loadBar("nowhere")
        assertEquals(emptyList<StoryGroup>(), unknown.groups)
        // The backend answers 404 for 'nowhere', yet the bar is expected to show no error message.
        assertNull(unknown.errorMessage)

        resetStorySDK()
        val unconfigured = loadBar()
        assertEquals(emptyList<StoryGroup>(), unconfigured.groups)
        assertNull(unconfigured.errorMessage)
    }

    @Test
    fun placementViewIsSentOncePerPlacementAndBilledOncePerGroup() {
        val bar = loadBar()
        // The test reports a group that was never fetched, then every fetched group, then the same
        // groups on a second bar for the same placement.
        bar.onGroupVisible(StoryGroup(id = "never-fetched", title = "Ghost"))
        bar.groups.forEach(bar::onGroupVisible)
        StoryBarViewModel("home").let { again -> bar.groups.forEach(again::onGroupVisible) }

        // PLACEMENT_VIEWED is billed once per fetched group across both bars, and not for the
        // ghost group. It goes to analytics only once per placement, with no group id.
        assertEquals(listOf("play", "welcome"), awaitBilled("PLACEMENT_VIEWED", 2).map { it.storyGroupId }.sortedBy { it })
        assertEquals(listOf(null), analytics("PLACEMENT_VIEWED").map { it.storyGroupId })
    }

    @Test
    fun eventHandlerReceivesEachTrackedEvent() {
        val bar = loadBar()
        bar.onGroupVisible(bar.groups[1])
        // Starting a viewer on group 1 adds the open, the first item's impression and, because
        // that item is a quiz, a quiz view, in that order.
        StoryViewerViewModel(bar.groups, 1).start()
        assertEquals(
            listOf(
                StorySDKEvent.StoryGroupImpression("play"),
                StorySDKEvent.StoryOpen("play"),
                StorySDKEvent.StoryItemImpression("play", "play-quiz"),
                StorySDKEvent.QuizViewed("play", "play-quiz")
            ),
            events
        )
    }
}
