/*
 * Drives StoryViewerViewModel over StoryPreviewFixtures.groups with no network, moving time only
 * by idling the main looper. It covers progress ticks and moving across items and groups, and how
 * previous behaves. It also covers pause and resume, close, the end of the last group and the
 * bar's viewer flags. The asserted numbers imply items of 5 s and a first group of two items.
 */
package com.pririrex.sdk.viewmodel

import android.os.Looper
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.core.StorySDKEvent
import com.pririrex.sdk.ui.StoryPreviewFixtures
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryViewerViewModelTest {
    private val events = mutableListOf<StorySDKEvent>()
    private val viewer = StoryViewerViewModel(StoryPreviewFixtures.groups, 0)

    @Before
    fun handler() = StorySDK.setEventHandler { events += it }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun assertPosition(group: Int, item: Int, progress: Float) {
        assertEquals(group, viewer.currentGroupIndex)
        assertEquals(item, viewer.currentItemIndex)
        // 50 ms of a 5 s item is 0.01, so the tolerance allows about one such step of tick drift.
        assertEquals(progress, viewer.progress, 0.011f)
    }

    @Test
    fun playsByTicksAndAdvancesIntoTheNextItemAndGroup() {
        viewer.start()
        advance(2_500)
        // 2.5 s into a 5 s item gives progress 0.5.
        assertPosition(0, 0, 0.5f)
        advance(2_500)
        // At 5 s the viewer moves to item 1 with progress reset to 0. The second item then takes 5
        // s more to reach group 1.
        assertPosition(0, 1, 0f)
        advance(5_000)
        assertPosition(1, 0, 0f)
        assertEquals(
            listOf(StorySDKEvent.StoryOpen("preview-group-1"), StorySDKEvent.StoryItemImpression("preview-group-1", "preview-item-1")),
            events.take(2)
        )
        assertTrue(StorySDKEvent.StoryCompleted("preview-group-1") in events)
        assertTrue(StorySDKEvent.StoryOpen("preview-group-2") in events)
    }

    @Test
    fun previousStepsBackAcrossGroupsAndRestartsTheFirstItem() {
        val second = StoryViewerViewModel(StoryPreviewFixtures.groups, 1)
        second.start()
        // previous on the first item of group 1 goes to group 0's last item, index 1.
        second.previous()
        assertEquals(0, second.currentGroupIndex)
        assertEquals(1, second.currentItemIndex)

        viewer.start()
        // Three seconds into the very first item, previous has nowhere to go back to, so it
        // restarts the item at 0. Playback continues, and 50 ms later progress reads 0.01.
        advance(3_000)
        viewer.previous()
        assertPosition(0, 0, 0f)
        advance(50)
        assertPosition(0, 0, 0.01f)
    }

    @Test
    fun pauseStopsProgressUntilResume() {
        // resume before start does not begin playback.
        viewer.resume()
        advance(500)
        assertPosition(0, 0, 0f)
        viewer.start()
        advance(500)
        viewer.pause()
        advance(1_000)
        // 500 ms of a 5 s item is 0.1, and pausing holds it there. After resume, 500 ms more
        // brings it to 0.2.
        assertPosition(0, 0, 0.1f)
        viewer.resume()
        advance(500)
        assertPosition(0, 0, 0.2f)
    }

    @Test
    fun closeDismissesOnce() {
        viewer.start()
        viewer.close()
        // A second close and a later next must not send another StoryClose or restart playback.
        viewer.close()
        viewer.next()
        assertTrue(viewer.shouldDismiss)
        assertEquals(1, events.count { it is StorySDKEvent.StoryClose })
        advance(1_000)
        assertEquals(0f, viewer.progress)
    }

    @Test
    fun lastItemCompletesAndClosesAndAnEmptyViewerDismissesAtStart() {
        val last = StoryViewerViewModel(StoryPreviewFixtures.groups, 2)
        last.start()
        // The last group finishes after one 5 s item, and the viewer then dismisses itself with a
        // StoryClose.
        advance(5_000)
        assertTrue(last.shouldDismiss)
        assertEquals(StorySDKEvent.StoryClose("preview-group-3"), events.last())

        // Index 3 into an empty list dismisses at start instead of failing.
        val empty = StoryViewerViewModel(emptyList(), 3)
        empty.start()
        assertTrue(empty.shouldDismiss)
    }

    @Test
    fun barOpensAndDismissesTheViewerAndKeepsPreviewGroups() {
        val bar = StoryPreviewFixtures.makeBarViewModel()
        bar.load()
        // One idle is enough here for the fixture bar's load to finish.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StoryPreviewFixtures.groups, bar.groups)
        bar.onGroupSelected(1)
        assertTrue(bar.isViewerPresented)
        bar.dismissViewer()
        assertFalse(bar.isViewerPresented)
        // dismissViewer hides the viewer but keeps the selected index.
        assertEquals(1, bar.selectedGroupIndex)
    }
}
