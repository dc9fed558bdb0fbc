/*
 * Checks what StoryViewerViewModel sends to the local backend. It covers billing of opens, item
 * views, completions, CTA clicks, votes, quiz answers and swipes, plus the analytics dismissal. It
 * also follows the poll flow: the optimistic count, rollback on refusal, and the restore for each
 * user. bar is loaded on first use, and viewerAt starts a viewer on group 0. viewerAt then calls
 * next until the wanted item, crossing into group 1 when needed.
 */
package com.pririrex.sdk.viewmodel

import com.pririrex.sdk.StandInTest
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.model.WidgetOption
import com.pririrex.sdk.network.dto.VoteResponse
import com.pririrex.sdk.stubs.StoriesBackendStandIn.Companion.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewerNetworkTest : StandInTest() {
    private val bar by lazy { loadBar() }

    /** A started viewer on the bar's groups, moved on to the item with [itemId]. */
    private fun viewerAt(itemId: String) = StoryViewerViewModel(bar.groups, 0).apply {
        start()
        while (currentItem?.id != itemId) next()
    }

    private fun StoryViewerViewModel.vote(optionId: String) {
        submitVote(optionId)
        // submitVote answers asynchronously, so the main looper runs until the vote has finished.
        runMainLooperUntil { !isVotingInProgress }
    }

    private fun votesSent() = requests("/sdk/v1/apps/demo-app/story-items/welcome-poll/vote")

    @Test
    fun viewerReportsOpenItemViewsAfterOneSecondCompletionAndClose() {
        // The first item gets only 900 ms, under a second, so no item view is billed.
        // welcome-video gets 1 s and is billed. The third next leaves welcome's last item, which
        // completes welcome and opens play. close is then reported to analytics as STORY_DISMISSED
        // for play.
        val viewer = StoryViewerViewModel(bar.groups, 0)
        viewer.start()
        advance(900)
        viewer.next()
        advance(1_000)
        viewer.next()
        viewer.next()
        viewer.close()

        assertEquals(listOf("play", "welcome"), awaitBilled("STORY_OPEN", 2).map { it.storyGroupId }.sortedBy { it })
        assertEquals(listOf("welcome-video"), awaitBilled("STORY_ITEM_VIEW", 1).map { it.storyItemId })
        assertEquals(listOf("welcome"), awaitBilled("STORY_COMPLETE", 1).map { it.storyGroupId })
        runMainLooperUntil { analytics("STORY_DISMISSED").size == 1 }
        assertEquals("play", analytics("STORY_DISMISSED").single().storyGroupId)
    }

    @Test
    fun everyCtaClickIsBilled() {
        val viewer = viewerAt("welcome-offer")
        // Unlike STORY_OPEN, CTA clicks are not deduplicated within a session.
        repeat(2) { viewer.onCtaClicked("https://shop.example/offer") }
        assertEquals(listOf("welcome-offer", "welcome-offer"), awaitBilled("CTA_CLICK", 2).map { it.storyItemId })
    }

    @Test
    fun pollVoteIsCountedSavedRestoredAndBilledOnce() {
        val viewer = viewerAt("welcome-poll")
        viewer.vote("poll-green")
        // The test waits until the viewer has replaced its groups with the backend's counts.
        runMainLooperUntil { viewer.groups !== bar.groups }
        // The backend data holds 12, 7 and 3 votes, and this vote makes green 8. The total is 12 +
        // 8 + 3 = 23.
        assertEquals(listOf(12, 8, 3), viewer.currentItem!!.widgetOptions.map(viewer::effectiveVoteCount))
        assertEquals(23, viewer.currentTotalVotes())
        assertEquals("poll-green", viewer.currentVotedOptionId())

        // A second vote on the same poll is not sent, and the first choice stays.
        viewer.vote("poll-red")
        assertEquals(1, votesSent().size)
        assertEquals("poll-green", viewer.currentVotedOptionId())
        assertEquals(listOf("welcome-poll"), awaitBilled("POLL_VOTE", 1).map { it.storyItemId })

        // A new viewer over the bar's original groups, which carry no userVote, still shows the
        // vote and its results. So the choice is kept outside that groups list.
        val restored = viewerAt("welcome-poll")
        assertEquals("poll-green", restored.currentVotedOptionId())
        assertTrue(restored.showResults)

        // The new user has no vote yet. That user's vote adds a second voter to green's 7 in the
        // backend data, giving 9.
        StorySDK.updateSession(userId = "second-user")
        val second = viewerAt("welcome-poll")
        assertNull(second.currentVotedOptionId())
        second.vote("poll-green")
        runMainLooperUntil { second.groups !== bar.groups }
        assertEquals(9, second.effectiveVoteCount(second.currentItem!!.widgetOptions[1]))
    }

    @Test
    fun aRefusedVoteIsRolledBack() {
        // The ghost option is added to every item but does not exist in the backend data, so the
        // vote is refused.
        val ghost = WidgetOption(id = "poll-ghost", text = "Ghost", voteCount = 4)
        val groups = bar.groups.map { group ->
            group.copy(items = group.items.map { it.copy(widgetOptions = it.widgetOptions + ghost) })
        }
        // Two next calls reach welcome's third item, the poll.
        val viewer = StoryViewerViewModel(groups, 0).apply { start(); next(); next() }
        viewer.submitVote("poll-ghost")
        // The count rises from 4 to 5 before the backend answers. After the refusal it drops back
        // to 4, with no vote recorded and no results shown.
        assertEquals(5, viewer.effectiveVoteCount(ghost))
        runMainLooperUntil { !viewer.isVotingInProgress }

        assertEquals(1, votesSent().size)
        assertEquals(4, viewer.effectiveVoteCount(ghost))
        assertNull(viewer.currentVotedOptionId())
        assertFalse(viewer.showResults)
    }

    @Test
    fun quizAnswerIsBilledAsQuizAnswer() {
        viewerAt("play-quiz").vote("quiz-366")
        assertEquals(listOf("play-quiz"), awaitBilled("QUIZ_ANSWER", 1).map { it.storyItemId })
        assertEquals(1, analytics("QUIZ_ANSWERED").size)
    }

    @Test
    fun previewModeAnswersVotesWithoutTheNetwork() {
        // In preview mode recordVote answers locally with a count of 1 and sends nothing.
        configure(previewMode = true)
        var result: Result<VoteResponse>? = null
        StorySDK.recordVote("welcome-poll", "poll-red") { result = it }
        runMainLooperUntil { result != null }
        assertEquals(VoteResponse(voted = true, optionId = "poll-red", voteCount = 1), result!!.getOrThrow())
        assertEquals(0, votesSent().size)
    }

    @Test
    fun swipeUpHandsOnTheUrlAndMovesOnOnlyWithoutOne() {
        val urls = mutableListOf<String?>()
        val viewer = viewerAt("welcome-offer")
        // welcome-offer is not a swipe item, so onSwipeUp neither calls back nor moves on.
        viewer.onSwipeUp { urls += it }
        assertEquals("welcome-offer", viewer.currentItem!!.id)

        while (viewer.currentItem?.id != "play-swipe-link") viewer.next()
        // play-swipe-link hands its URL to the callback and stays. play-swipe-next has no URL, so
        // the callback gets null and the viewer moves on to play-end.
        viewer.onSwipeUp { urls += it }
        assertEquals("play-swipe-link", viewer.currentItem!!.id)
        viewer.next()
        viewer.onSwipeUp { urls += it }
        assertEquals("play-end", viewer.currentItem!!.id)

        assertEquals(listOf("https://shop.example/catalogue", null), urls)
        // SWIPE_UP is billed only for the two swipe items.
        assertEquals(listOf("play-swipe-link", "play-swipe-next"), awaitBilled("SWIPE_UP", 2).map { it.storyItemId }.sortedBy { it })
    }
}
