/*
 * Holds Compose-observable state for a story bar bound to one placement key. load() fetches groups
 * through StoryApi only once per instance, while reload() always fetches. onGroupVisible reports
 * each group id once, and onGroupSelected and dismissViewer drive which group the viewer shows.
 */
package com.pririrex.sdk.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.core.StorySDKEvent
import com.pririrex.sdk.model.StoryGroup
import com.pririrex.sdk.network.StoryApi

class StoryBarViewModel(
    private val placementKey: String
) : ViewModel() {
    private val api = StoryApi()

    var groups by mutableStateOf<List<StoryGroup>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Set by load, reload and setPreviewGroups, so only the first load() call on an instance can
     * start a fetch.
     */
    private var hasLoaded = false
    /**
     * add returns false for an id already seen, so a group scrolled into view again sends no
     * second impression or billing event for as long as this view model lives.
     */
    private val impressedGroupIds = mutableSetOf<String>()
    private val prefetchedGroupIds = mutableSetOf<String>()
    /**
     * Caps prefetch bookkeeping. After ids a, b and c are recorded, group d stops at the size
     * check.
     */
    private val maxPrefetchedGroups = 3

    fun load() {
        if (hasLoaded) return
        hasLoaded = true
        fetchStories()
    }

    fun reload() {
        // Skips the hasLoaded check, so each call starts a new request.
        hasLoaded = true
        fetchStories()
    }

    fun onGroupVisible(group: StoryGroup) {
        if (!impressedGroupIds.add(group.id)) return
        StorySDK.track(StorySDKEvent.StoryGroupImpression(group.id))
        // Billing is sent only when the SDK maps the group to a placement key, and it uses that
        // key, not this view model's placementKey.
        StorySDK.placementKeyForGroup(group.id)?.let {
            StorySDK.trackBillingEvent(
                eventType = StorySDK.BillingEventType.STORY_GROUP_IMPRESSION,
                placementKey = it,
                groupId = group.id
            )
        }
        preloadGroupAssets(group)
    }

    var selectedGroupIndex by mutableStateOf<Int?>(null)
        private set
    var isViewerPresented by mutableStateOf(false)
        private set

    fun onGroupSelected(index: Int) {
        // The index is not checked against groups.size.
        selectedGroupIndex = index
        isViewerPresented = true
    }

    fun dismissViewer() {
        // selectedGroupIndex is kept, so the last selection stays readable after dismissal.
        isViewerPresented = false
    }

    private fun fetchStories() {
        isLoading = true
        // Cleared before the request. Both result branches also leave it null, so this class never
        // exposes an error.
        errorMessage = null

        api.fetchStories(placementKey) { result ->
            isLoading = false
            result.fold(
                onSuccess = { value ->
                    groups = value
                    errorMessage = null
                },
                onFailure = { error ->
                    // On failure the story bar stays empty and no error is shown.
                    groups = emptyList()
                    errorMessage = null
                    print("[Nimbus] Failed to load stories for placement '$placementKey': ${error.message}")
                }
            )
        }
    }

    private fun preloadGroupAssets(group: StoryGroup) {
        if (prefetchedGroupIds.size >= maxPrefetchedGroups) return
        if (!prefetchedGroupIds.add(group.id)) return
    }

    /**
     * Replaces state directly without calling StoryApi and sets hasLoaded, so a later load() does
     * not overwrite these groups.
     */
    fun setPreviewGroups(groups: List<StoryGroup>) {
        this.groups = groups
        this.errorMessage = null
        this.isLoading = false
        this.hasLoaded = true
    }
}
