/*
 * Immutable settings for the SDK, checked when built; only the two keys are required, and every
 * other field has a default.
 */
package com.pririrex.sdk.core

data class StoryConfiguration(
    val sdkKey: String,
    val appKey: String,
    val environment: StoryEnvironment = StoryEnvironment.STAGING,
    val appId: String? = null,
    val bundleId: String? = null,
    val userId: String? = null,
    val uiStrings: StoryUIStrings = StoryUIStrings.DEFAULT,
    val isPreviewMode: Boolean = false
) {
    /**
     * Blank or whitespace-only keys throw IllegalArgumentException, so no instance can exist
     * without both keys.
     */
    init {
        require(sdkKey.isNotBlank()) { "sdkKey must not be blank" }
        require(appKey.isNotBlank()) { "appKey must not be blank" }
    }
}
