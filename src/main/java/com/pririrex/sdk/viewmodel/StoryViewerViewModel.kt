/*
 * Drives a story viewer for Compose: it steps through story groups and their items, moves each
 * item's progress forward on a 50 ms timer, and reports analytics and billing events through
 * StorySDK. start launches the tick loop, and handleTick calls next once progress reaches 1. next
 * and previous move between items and groups, and each move lands in activateCurrentPosition,
 * which resets progress, fires open and impression events, restores saved votes and schedules a
 * delayed view event. Poll and quiz votes are first applied to local state maps, then sent with
 * recordVote, and then either rolled back or matched against a fresh fetch of the stories. close
 * and onCleared cancel both coroutines, and close raises shouldDismiss for the UI.
 */
package com.pririrex.sdk.viewmodel

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.core.StorySDKEvent
import com.pririrex.sdk.model.StoryGroup
import com.pririrex.sdk.model.StoryItem
import com.pririrex.sdk.model.WidgetOption
import com.pririrex.sdk.model.WidgetType
import com.pririrex.sdk.network.StoryApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StoryViewerViewModel(
    initialGroups: List<StoryGroup>,
    startIndex: Int
) : ViewModel() {

    var groups: List<StoryGroup> by mutableStateOf(initialGroups)
        private set

    /**
     * startIndex is clamped to a valid group, so 5 with three groups becomes 2, and an empty list
     * gives 0.
     */
    var currentGroupIndex by mutableIntStateOf(
        if (initialGroups.isEmpty()) 0 else startIndex.coerceIn(0, initialGroups.lastIndex)
    )
        private set

    var currentItemIndex by mutableIntStateOf(0)
        private set

    var progress by mutableFloatStateOf(0f)
        private set

    var shouldDismiss by mutableStateOf(false)
        private set

    val currentGroup: StoryGroup?
        get() = groups.getOrNull(currentGroupIndex)

    val currentItem: StoryItem?
        get() = currentGroup?.items?.getOrNull(currentItemIndex)

    /** The placement key for the group currently being viewed. */
    val placementKey: String?
        get() = currentGroup?.let { StorySDK.placementKeyForGroup(it.id) }

    private val tickIntervalMs = 50L
    /**
     * Milliseconds counted on the current item so far; activateCurrentPosition resets it, and so
     * does previous when it stays on the first item.
     */
    private var tickElapsedMs = 0L
    private var timerJob: Job? = null
    private var itemViewTimerJob: Job? = null
    /**
     * A token for the pending view event; the delayed job fires only if this still equals the key
     * it was created with.
     */
    private var currentItemViewKey: String? = null

    /**
     * Limits the first open event to one call of start, and keeps resume from starting a timer
     * before start has run.
     */
    private var hasStarted = false
    /**
     * Makes close run once, so the StoryClose event is tracked at most one time.
     */
    private var hasTrackedClose = false
    /**
     * Group ids already reported as completed, so going back and finishing a group again does not
     * send StoryCompleted twice.
     */
    private val completedGroupIds = mutableSetOf<String>()
    /**
     * Item ids whose poll or quiz view event has been sent, so repeat visits to an item stay
     * silent.
     */
    private val trackedWidgetViews = mutableSetOf<String>()

    /**
     * Maps an item id to the chosen option id; as a state map, a change recomposes the readers.
     */
    private val votedOptionIds = mutableStateMapOf<String, String>()
    /**
     * Maps an option id to a count that overrides option.voteCount; activateCurrentPosition clears
     * it on every move.
     */
    private val updatedVoteCounts = mutableStateMapOf<String, Int>()
    var isVotingInProgress by mutableStateOf(false)
        private set

    var showResults by mutableStateOf(false)
        private set

    val voteCounts: Map<String, Int>
        get() = updatedVoteCounts

    /**
     * Work runs on the main dispatcher, so tick and vote callbacks change Compose state on that
     * thread; its jobs are cancelled by stop and cancelItemViewTimer.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * An empty group list asks the UI to dismiss at once and starts no timer.
     */
    fun start() {
        if (groups.isEmpty()) {
            shouldDismiss = true
            return
        }

        if (!hasStarted) {
            hasStarted = true
            activateCurrentPosition(trackGroupOpen = true)
        }

        // An active loop is kept, so calling start again never runs two tick loops at the same
        // time.
        if (timerJob?.isActive == true) {
            return
        }

        timerJob = scope.launch {
            while (true) {
                delay(tickIntervalMs)
                handleTick()
            }
        }
    }

    fun stop() {
        timerJob?.cancel()
        timerJob = null
    }

    fun pause() {
        stop()
    }

    /**
     * Unlike start, this sends no open event and only restarts the tick loop after a stop or
     * pause.
     */
    fun resume() {
        if (timerJob?.isActive == true || !hasStarted) {
            return
        }
        timerJob = scope.launch {
            while (true) {
                delay(tickIntervalMs)
                handleTick()
            }
        }
    }

    /**
     * The view timer is cancelled first, so leaving an item in under a second drops its view
     * event.
     */
    fun next() {
        val group = currentGroup ?: return
        cancelItemViewTimer()

        if (currentItemIndex + 1 < group.items.size) {
            currentItemIndex += 1
            activateCurrentPosition(trackGroupOpen = false)
            return
        }

        // storyCompleted
        if (completedGroupIds.add(group.id)) {
            StorySDK.track(StorySDKEvent.StoryCompleted(group.id))
            placementKey?.let {
                StorySDK.trackBillingEvent(StorySDK.BillingEventType.STORY_COMPLETE, it, group.id)
            }
        }

        // On the last item of the last group, the viewer closes instead of advancing.
        if (currentGroupIndex + 1 < groups.size) {
            currentGroupIndex += 1
            currentItemIndex = 0
            activateCurrentPosition(trackGroupOpen = true)
        } else {
            close()
        }
    }

    fun previous() {
        cancelItemViewTimer()

        if (currentItemIndex > 0) {
            currentItemIndex -= 1
            activateCurrentPosition(trackGroupOpen = false)
            return
        }

        // Moving back a group lands on that group's last item and counts as a group open.
        if (currentGroupIndex > 0) {
            currentGroupIndex -= 1
            currentItemIndex = groups[currentGroupIndex].items.size - 1
            activateCurrentPosition(trackGroupOpen = true)
        } else {
            // Stay on first item and restart progress.
            progress = 0f
            tickElapsedMs = 0L
        }
    }

    fun close() {
        if (hasTrackedClose) return
        hasTrackedClose = true
        stop()
        cancelItemViewTimer()

        currentGroup?.let { group ->
            StorySDK.track(StorySDKEvent.StoryClose(group.id))
        }
        shouldDismiss = true
    }

    /**
     * With no current group, item or placement key, neither the analytics event nor the billing
     * event is sent.
     */
    fun onCtaClicked(url: String) {
        val group = currentGroup ?: return
        val item = currentItem ?: return
        val key = placementKey ?: return
        StorySDK.track(
            StorySDKEvent.CtaClicked(
                groupId = group.id,
                itemId = item.id,
                url = url
            )
        )
        StorySDK.trackBillingEvent(StorySDK.BillingEventType.CTA_CLICK, key, group.id, item.id, url = url)
    }

    /**
     * A vote made in this session takes precedence over the vote carried on the item.
     */
    fun currentVotedOptionId(): String? {
        val item = currentItem ?: return null
        return votedOptionIds[item.id] ?: item.userVote?.optionId
    }

    fun effectiveVoteCount(option: WidgetOption): Int {
        return updatedVoteCounts[option.id] ?: option.voteCount
    }

    /**
     * Example: options with counts 3 and 4, after a local vote that raises the first to 4, give a
     * total of 8.
     */
    fun currentTotalVotes(): Int {
        val item = currentItem ?: return 0
        return item.widgetOptions.sumOf { effectiveVoteCount(it) }
    }

    /**
     * The vote is applied before the server replies: the option is marked, results are shown and
     * its count goes up by one.
     */
    fun submitVote(optionId: String, onSwipeUp: ((String?) -> Unit)? = null) {
        val group = currentGroup ?: return
        val item = currentItem ?: return
        val key = placementKey ?: return

        if (item.widgetType != WidgetType.POLL && item.widgetType != WidgetType.QUIZ) {
            return
        }
        // Only one vote per item is allowed, and none while a request is pending.
        if (isVotingInProgress || currentVotedOptionId() != null) return

        isVotingInProgress = true
        votedOptionIds[item.id] = optionId
        showResults = true

        item.widgetOptions.firstOrNull { it.id == optionId }?.let { option ->
            updatedVoteCounts[optionId] = effectiveVoteCount(option) + 1
        }

        // The ids and type are copied here because the callback may arrive after the viewer has
        // moved to another item.
        val itemId = item.id
        val groupId = group.id
        val widgetType = item.widgetType

        StorySDK.recordVote(itemId, optionId) { result ->
            isVotingInProgress = false
            result.fold(
                onSuccess = { response ->
                    StorySDK.saveWidgetVote(itemId, optionId)
                    response.voteCount?.let { count ->
                        response.optionId?.let { serverOptionId ->
                            updatedVoteCounts[serverOptionId] = count
                        }
                    }
                    if (widgetType == WidgetType.POLL) {
                        StorySDK.track(StorySDKEvent.PollVoted(groupId, itemId))
                        StorySDK.trackBillingEvent(StorySDK.BillingEventType.POLL_VOTE, key, groupId, itemId)
                    } else {
                        StorySDK.track(StorySDKEvent.QuizAnswered(groupId, itemId))
                        StorySDK.trackBillingEvent(StorySDK.BillingEventType.QUIZ_ANSWER, key, groupId, itemId)
                    }
                    refreshAfterVote(itemId, optionId)
                },
                onFailure = {
                    votedOptionIds.remove(itemId)
                    updatedVoteCounts.remove(optionId)
                    if (currentItem?.id == itemId) {
                        // Results are hidden only if the failed item is still on screen.
                        showResults = false
                    }
                }
            )
        }
    }

    /**
     * Acts only on SWIPE items; the callback receives swipeCallbackUrl, and without that URL the
     * viewer advances to the next item.
     */
    fun onSwipeUp(
        onSwipeUpInvoked: ((String?) -> Unit)? = null
    ) {
        val group = currentGroup ?: return
        val item = currentItem ?: return
        val key = placementKey ?: return
        if (item.widgetType != WidgetType.SWIPE) return

        StorySDK.track(StorySDKEvent.SwipeUp(group.id, item.id))
        StorySDK.trackBillingEvent(StorySDK.BillingEventType.SWIPE_UP, key, group.id, item.id)
        onSwipeUpInvoked?.invoke(item.swipeCallbackUrl)

        if (item.swipeCallbackUrl == null) {
            next()
        }
    }

    /**
     * Shared landing step for every move: it resets progress, tracks the impression, restores the
     * vote and sends each widget view event once.
     */
    private fun activateCurrentPosition(trackGroupOpen: Boolean) {
        progress = 0f
        tickElapsedMs = 0L

        val group = currentGroup
        val item = currentItem

        if (trackGroupOpen && group != null) {
            StorySDK.track(StorySDKEvent.StoryOpen(group.id))
            placementKey?.let { key ->
                StorySDK.trackBillingEvent(StorySDK.BillingEventType.STORY_OPEN, key, group.id)
            }
        }

        if (group != null && item != null) {
            StorySDK.track(StorySDKEvent.StoryItemImpression(group.id, item.id))
            scheduleItemViewEvent(group.id, item.id)

            // Restore the server-side or locally saved vote for this item
            // The server's vote takes precedence. The locally saved vote fills in when the item
            // carries none.
            val persistedOptionId = item.userVote?.optionId
                ?: StorySDK.savedWidgetVote(item.id)

            if (persistedOptionId != null) {
                votedOptionIds[item.id] = persistedOptionId
            } else {
                votedOptionIds.remove(item.id)
            }
            showResults = votedOptionIds[item.id] != null

            // Count overrides from the previous item are dropped, so counts fall back to each
            // option's voteCount.
            updatedVoteCounts.clear()

            if (!trackedWidgetViews.contains(item.id)) {
                trackedWidgetViews += item.id
                when (item.widgetType) {
                    WidgetType.POLL -> {
                        StorySDK.track(StorySDKEvent.PollViewed(group.id, item.id))
                        placementKey?.let { key ->
                            StorySDK.trackBillingEvent(StorySDK.BillingEventType.POLL_VIEW, key, group.id, item.id)
                        }
                    }
                    WidgetType.QUIZ -> {
                        StorySDK.track(StorySDKEvent.QuizViewed(group.id, item.id))
                        placementKey?.let { key ->
                            StorySDK.trackBillingEvent(StorySDK.BillingEventType.QUIZ_VIEW, key, group.id, item.id)
                        }
                    }
                    WidgetType.SWIPE, WidgetType.NONE -> Unit
                }
            }
        }
    }

    /**
     * duration is scaled by 1000 to milliseconds with a floor of 100. Example: 5 gives 5000 ms,
     * each 50 ms tick adds 0.01, and next fires after 100 ticks.
     */
    private fun handleTick() {
        val item = currentItem ?: return
        val duration = (item.duration * 1000L).coerceAtLeast(100L)

        tickElapsedMs += tickIntervalMs
        progress = (tickElapsedMs.toFloat() / duration).coerceIn(0f, 1f)

        if (progress >= 1f) {
            progress = 1f
            next()
        }
    }

    /**
     * Sends the item view event only after one second on the same item; without a placement key
     * nothing is scheduled.
     */
    private fun scheduleItemViewEvent(groupId: String, itemId: String) {
        cancelItemViewTimer()

        val key = placementKey ?: return
        val taskKey = "$key-$groupId-$itemId"
        currentItemViewKey = taskKey
        itemViewTimerJob = scope.launch {
            delay(1_000L)
            if (currentItemViewKey == taskKey) {
                StorySDK.track(StorySDKEvent.BillingStoryItemView(groupId, itemId))
                StorySDK.trackBillingEvent(StorySDK.BillingEventType.STORY_ITEM_VIEW, key, groupId, itemId)
                currentItemViewKey = null
            }
        }
    }

    private fun cancelItemViewTimer() {
        itemViewTimerJob?.cancel()
        itemViewTimerJob = null
        currentItemViewKey = null
    }

    /**
     * Fetches the stories again after a vote, clamps both indices to the new lists, and takes the
     * server's counts and vote if the same item is still shown.
     */
    private fun refreshAfterVote(expectedItemId: String, fallbackOptionId: String) {
        val key = placementKey ?: return
        StoryApi().fetchStories(key) { result ->
            result.onSuccess { refreshedGroups ->
                groups = refreshedGroups
                // Example: if the fetched list has two groups and the index was 2, it becomes 1;
                // an empty list gives 0.
                currentGroupIndex = currentGroupIndex.coerceIn(0, (refreshedGroups.size - 1).coerceAtLeast(0))
                val group = groups.getOrNull(currentGroupIndex) ?: return@onSuccess
                currentItemIndex = currentItemIndex.coerceIn(0, (group.items.size - 1).coerceAtLeast(0))
                val item = group.items.getOrNull(currentItemIndex) ?: return@onSuccess
                if (item.id == expectedItemId) {
                    item.widgetOptions.forEach { option ->
                        updatedVoteCounts[option.id] = option.voteCount
                    }
                    val optionId = item.userVote?.optionId ?: fallbackOptionId
                    votedOptionIds[expectedItemId] = optionId
                    showResults = votedOptionIds[expectedItemId] != null
                }
            }
        }
    }

    /**
     * The tick loop and the view timer are cancelled here because the scope is not tied to the
     * ViewModel's lifecycle.
     */
    override fun onCleared() {
        super.onCleared()
        stop()
        cancelItemViewTimer()
    }
}
