/*
 * Holds the SDK's process-wide state in a singleton, and configure() must run first. It stores the
 * configuration, opens the preferences store, loads or creates a lasting anonymous user ID, reads
 * device details and starts a session. Widgets register their groups under a placement key, so
 * track() can tag each analytics event with a placement before giving it to the host's handler and
 * the analytics sender. Billing events are built from the configuration and the current session,
 * and are deduplicated per session by a composite key unless their type bypasses that check. Each
 * new session clears the deduplication and placement-view sets.
 */
package com.pririrex.sdk.core

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.pririrex.sdk.model.StoryGroup
import com.pririrex.sdk.network.StoryAnalyticsApi
import com.pririrex.sdk.network.StoryApi
import com.pririrex.sdk.network.dto.SdkBillingEvent
import com.pririrex.sdk.network.dto.VoteResponse
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * PRIRIREX SDK entry point.
 *
 * Call configure() once, then call recordVote() from widgets.
 * Analytics and billing events are delivered through StoryAnalyticsApi.
 *
 * Usage:
 *   StorySDK.configure(StoryConfiguration(appKey = "pk_..."), context)
 *   StorySDK.recordVote(storyItemId, optionId) { result -> ... }
 */
object StorySDK {
    const val SDK_VERSION = "1.0.0"

    /**
     * Null until configure() runs; every method that begins with `?: return` on this field does
     * nothing before then.
     */
    private var _configuration: StoryConfiguration? = null
    private var _eventHandler: ((StorySDKEvent) -> Unit)? = null
    /**
     * Read from or written to SharedPreferences, so it stays the same across app restarts; it is
     * the fallback when no userId is configured.
     */
    private var _anonymousUserId: String? = null
    /**
     * Scopes both deduplication sets below; a new value is made on configure() and whenever
     * updateSession() changes the identity.
     */
    private var _sessionId: String? = null

    // Device context collected once at configure() time
    private var _packageName: String? = null
    private var _androidId: String? = null
    private var _appVersion: String? = null

    private val analyticsApi = StoryAnalyticsApi()

    // Tracks groupId → placementKey for tagging SDK events in analytics batches
    private val groupPlacementKeys = mutableMapOf<String, String>()
    /**
     * Placement keys already reported as viewed in this session, so each placement is reported
     * once per session.
     */
    private val trackedPlacementViews = mutableSetOf<String>()
    /**
     * Composite keys from buildBillingKey for billing events already sent in this session.
     */
    private val sentBillingEventKeys = mutableSetOf<String>()
    /**
     * Assigned inside loadOrCreateAnonymousUserId during configure(). The vote methods check
     * isInitialized, so early calls return null or do nothing instead of throwing.
     */
    private lateinit var _prefs: SharedPreferences

    private const val PREFS_NAME = "pririrex_sdk_prefs"
    /**
     * Only read, to carry an anonymous ID from the older store into the current one.
     */
    private const val LEGACY_PREFS_NAME = "storyos_sdk_prefs"
    private const val KEY_ANONYMOUS_USER_ID = "anonymous_user_id"
    private const val KEY_WIDGET_VOTE_PREFIX = "widget_vote"

    /**
     * When bypassDeduplication is true, every call sends, so repeated CTA or banner clicks all
     * count. When it is false, each distinct key is sent at most once per session.
     */
    enum class BillingEventType(internal val bypassDeduplication: Boolean) {
        STORY_GROUP_IMPRESSION(false),
        STORY_OPEN(false),
        STORY_ITEM_VIEW(false),
        STORY_COMPLETE(false),
        CTA_CLICK(true),
        // Interactive items
        POLL_VIEW(false),
        POLL_VOTE(false),
        QUIZ_VIEW(false),
        QUIZ_ANSWER(false),
        SWIPE_UP(false),
        BANNER_IMPRESSION(false),
        BANNER_CLICK(true)
    }

    internal val sessionId: String? get() = _sessionId
    internal val androidId: String? get() = _androidId
    internal val appVersion: String? get() = _appVersion
    val configuration: StoryConfiguration? get() = _configuration

    /**
     * Replaces any earlier handler; track() calls it synchronously before the analytics send.
     */
    fun setEventHandler(handler: (StorySDKEvent) -> Unit) {
        _eventHandler = handler
    }

    // ── Public API ─────────────────────────────────────────────────────────

    fun configure(configuration: StoryConfiguration, context: Context) {
        _configuration = configuration
        _anonymousUserId = loadOrCreateAnonymousUserId(context)

        // Collect device context once
        _packageName = context.packageName
        // May be null; it is stored as returned.
        _androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Any failure to read the package info leaves the version null instead of failing
        // configure().
        _appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) { null }

        // Runs last, so calling configure() again also resets the session and clears both
        // deduplication sets.
        startNewSession()
    }

    /**
     * Updates only the impression identity dimensions used by analytics.
     * Null arguments keep the current values; a changed identity starts a new session.
     * Pass [userId] to associate events with your authenticated user — it overrides
     * the auto-generated anonymous ID.
     */
    fun updateSession(
        appId: String? = null,
        bundleId: String? = null,
        userId: String? = null
    ) {
        // Does nothing before configure().
        val current = _configuration ?: return
        // Taken before the copy, because the configuration field is replaced below.
        val previousIdentity = sessionIdentity(current)
        val next = current.copy(
            appId = appId ?: current.appId,
            bundleId = bundleId ?: current.bundleId,
            userId = userId ?: current.userId
        )
        _configuration = next

        // Parts are trimmed and null is treated as empty. Changing userId from "u1" to "u2" turns
        // "app|bundle|u1" into "app|bundle|u2" and starts a session. Passing only nulls, or " u1 "
        // in place of "u1", keeps the session. An empty string is not null, so it does replace the
        // stored value.
        if (sessionIdentity(next) != previousIdentity) {
            startNewSession()
        }
    }

    /**
     * A blank or whitespace-only appId falls back to the package name; before configure() both are
     * null, so the result is null.
     */
    internal fun resolvedAppId(): String? =
        _configuration?.appId?.trim()?.takeIf { it.isNotEmpty() } ?: _packageName

    internal fun resolvedBundleId(): String? =
        _configuration?.bundleId?.trim()?.takeIf { it.isNotEmpty() } ?: _packageName

    /**
     * A trimmed, non-blank userId wins; otherwise the anonymous ID is used.
     */
    internal fun resolvedUserId(): String? =
        _configuration?.userId?.trim()?.takeIf { it.isNotEmpty() } ?: _anonymousUserId

    /**
     * Records a vote and reports the outcome through onResult.
     */
    fun recordVote(storyItemId: String, optionId: String, onResult: (Result<VoteResponse>) -> Unit) {
        // Creates a new StoryApi for each vote; the outcome reaches the caller only through
        // onResult.
        StoryApi().recordVote(storyItemId, optionId, onResult)
    }

    /**
     * Returns null before configure() or when no vote was saved under the current app and user
     * key.
     */
    internal fun savedWidgetVote(storyItemId: String): String? {
        if (!::_prefs.isInitialized) return null
        return _prefs.getString(widgetVoteKey(storyItemId), null)
    }

    internal fun saveWidgetVote(storyItemId: String, optionId: String) {
        if (!::_prefs.isInitialized) return
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        _prefs.edit().putString(widgetVoteKey(storyItemId), optionId).apply()
    }

    // ── Widget lifecycle ───────────────────────────────────────────────────

    /** Registers groups of a widget so subsequent events can be tagged with the placement key. */
    internal fun register(groups: List<StoryGroup>, placementKey: String) {
        // If a group is registered again under another placement, the later placement key replaces
        // the earlier one.
        groups.forEach { groupPlacementKeys[it.id] = placementKey }
    }

    /**
     * Returns true only for the first group of a placement checked in a session. With g1 and g2
     * both under "home", g1 gives true and g2 then gives false. Unregistered groups always give
     * false.
     */
    internal fun shouldSendPlacementViewed(groupId: String): Boolean {
        val placementKey = groupPlacementKeys[groupId] ?: return false
        // Set.add returns false when the key is already present, which marks a repeat view.
        if (!trackedPlacementViews.add(placementKey)) return false
        return true
    }

    internal fun placementKeyForGroup(groupId: String): String? = groupPlacementKeys[groupId]

    // ── Internal analytics ─────────────────────────────────────────────────

    internal fun getUiStrings(): StoryUIStrings =
        _configuration?.uiStrings ?: StoryUIStrings.DEFAULT

    /**
     * The handler sees every event, even when its group has no placement key.
     */
    internal fun track(event: StorySDKEvent) {
        _eventHandler?.invoke(event)

        // Route to the placement key associated with this event's group
        val placementKey = placementKeyFor(event)
        // Passes the configuration as it is, which may be null before configure().
        analyticsApi.send(event, _configuration, placementKey)
    }

    fun trackBillingEvent(
        eventType: BillingEventType,
        placementKey: String,
        groupId: String,
        itemId: String? = null,
        url: String? = null
    ) {
        // Billing events are dropped silently until configure() has set a configuration and a
        // session.
        val config = _configuration ?: return
        val currentSessionId = _sessionId ?: return

        val deduplicationKey = buildBillingKey(currentSessionId, eventType, placementKey, groupId, itemId)
        // For non-bypass types, a key already in the set ends the call here, so the same group
        // view is billed once per session.
        if (!eventType.bypassDeduplication && !sentBillingEventKeys.add(deduplicationKey)) return

        // Only STORY_GROUP_IMPRESSION is renamed, to "PLACEMENT_VIEWED"; every other type is sent
        // under its own name.
        val backendEventType = when (eventType) {
            BillingEventType.STORY_GROUP_IMPRESSION -> "PLACEMENT_VIEWED"
            BillingEventType.STORY_OPEN -> "STORY_OPEN"
            BillingEventType.STORY_ITEM_VIEW -> "STORY_ITEM_VIEW"
            BillingEventType.STORY_COMPLETE -> "STORY_COMPLETE"
            BillingEventType.CTA_CLICK -> "CTA_CLICK"
            BillingEventType.POLL_VIEW -> "POLL_VIEW"
            BillingEventType.POLL_VOTE -> "POLL_VOTE"
            BillingEventType.QUIZ_VIEW -> "QUIZ_VIEW"
            BillingEventType.QUIZ_ANSWER -> "QUIZ_ANSWER"
            BillingEventType.SWIPE_UP -> "SWIPE_UP"
            BillingEventType.BANNER_IMPRESSION -> "BANNER_IMPRESSION"
            BillingEventType.BANNER_CLICK -> "BANNER_CLICK"
        }
        // Each send gets a fresh eventId, and occurredAt is Instant.toString(), an ISO-8601 UTC
        // timestamp.
        val payload = SdkBillingEvent(
            appKey = config.appKey,
            placementKey = placementKey,
            eventType = backendEventType,
            storyGroupId = groupId,
            storyItemId = itemId,
            anonymousUserId = _anonymousUserId,
            sessionId = currentSessionId,
            platform = "ANDROID",
            locale = normalizedLocale(),
            occurredAt = Instant.now().toString(),
            eventId = UUID.randomUUID().toString()
        )
        analyticsApi.sendBillingEvent(payload, config)
    }

    /**
     * Banner variant of the method above: it sends the enum name unchanged, leaves the story IDs
     * null and puts bannerId in the group slot of the deduplication key.
     */
    fun trackBannerBillingEvent(
        eventType: BillingEventType,
        placementKey: String,
        bannerId: String,
        bannerItemId: String? = null
    ) {
        val config = _configuration ?: return
        val currentSessionId = _sessionId ?: return

        val deduplicationKey = buildBillingKey(currentSessionId, eventType, placementKey, bannerId, bannerItemId)
        if (!eventType.bypassDeduplication && !sentBillingEventKeys.add(deduplicationKey)) return

        val payload = SdkBillingEvent(
            appKey = config.appKey,
            placementKey = placementKey,
            eventType = eventType.name,
            storyGroupId = null,
            storyItemId = null,
            bannerId = bannerId,
            bannerItemId = bannerItemId,
            anonymousUserId = _anonymousUserId,
            sessionId = currentSessionId,
            platform = "ANDROID",
            locale = normalizedLocale(),
            occurredAt = Instant.now().toString(),
            eventId = UUID.randomUUID().toString()
        )
        analyticsApi.sendBillingEvent(payload, config)
    }

    // ── Internal helpers ────────────────────────────────────────────────────

    private fun loadOrCreateAnonymousUserId(context: Context): String {
        // Assigning _prefs here is what lets the widget-vote methods work.
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _prefs.getString(KEY_ANONYMOUS_USER_ID, null)?.let { return it }

        val legacyPrefs = context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        // Copies the legacy ID into the current store, so later launches find it on the first
        // lookup.
        legacyPrefs.getString(KEY_ANONYMOUS_USER_ID, null)?.let {
            _prefs.edit().putString(KEY_ANONYMOUS_USER_ID, it).apply()
            return it
        }

        // Reached only when neither store has an ID; the new ID is saved for future launches.
        val newId = UUID.randomUUID().toString()
        _prefs.edit().putString(KEY_ANONYMOUS_USER_ID, newId).apply()
        return newId
    }

    private fun widgetVoteKey(storyItemId: String): String {
        // Example key: "widget_vote:pk_x:u1:item9". Because the user identity is part of the key,
        // changing userId hides votes saved under the old identity.
        val appKey = _configuration?.appKey ?: "unknown-app"
        val userIdentity = resolvedUserId() ?: _anonymousUserId ?: "anonymous"
        return "$KEY_WIDGET_VOTE_PREFIX:$appKey:$userIdentity:$storyItemId"
    }

    private fun normalizedLocale(): String? {
        // Removes anything after "@", turns underscores into hyphens and splits at the first
        // hyphen only. For example, "en_US" becomes "en-US", "en_US_POSIX" becomes "en" because
        // "US-POSIX" is not two letters, and "es_419" becomes "es". A language outside 2–8 letters
        // gives null.
        val raw = Locale.getDefault().toString()
        val normalized = (raw.split("@").firstOrNull() ?: raw).replace("_", "-")
        val components = normalized.split("-", limit = 2)
        val language = components.getOrNull(0)?.lowercase(Locale.ROOT)
            ?: return null

        if (!Regex("^[a-z]{2,8}$").matches(language)) return null

        val countrySuffix = components.getOrNull(1)?.uppercase(Locale.ROOT)
        return if (countrySuffix != null && Regex("^[A-Z]{2}$").matches(countrySuffix)) {
            "$language-$countrySuffix"
        } else {
            language
        }
    }

    private fun normalizedCountry(): String? {
        val country = Locale.getDefault().country
        return if (Regex("^[A-Z]{2}$").matches(country)) country else null
    }

    private fun buildBillingKey(
        sessionId: String,
        eventType: BillingEventType,
        placementKey: String,
        groupId: String,
        itemId: String?
    ): String {
        // Example: session "s1", POLL_VIEW, placement "home" and group "g1" give
        // "s1-POLL_VIEW-home-g1", or "s1-POLL_VIEW-home-g1-i2" when itemId is "i2".
        val itemSuffix = if (itemId != null) "-$itemId" else ""
        return "$sessionId-${eventType.name}-$placementKey-$groupId$itemSuffix"
    }

    /**
     * Clearing both sets lets every billing event and placement view be sent again under the new
     * session ID.
     */
    private fun startNewSession() {
        _sessionId = UUID.randomUUID().toString()
        sentBillingEventKeys.clear()
        trackedPlacementViews.clear()
    }

    /**
     * Because null and blank both become "", changing a part from null to "" does not count as an
     * identity change.
     */
    private fun sessionIdentity(configuration: StoryConfiguration): String = listOf(
        normalizedIdentityPart(configuration.appId),
        normalizedIdentityPart(configuration.bundleId),
        normalizedIdentityPart(configuration.userId)
    ).joinToString("|")

    private fun normalizedIdentityPart(value: String?): String = value?.trim().orEmpty()

    /**
     * Banner events carry their own placement key; story events look theirs up by groupId and get
     * null if their group was never registered.
     */
    private fun placementKeyFor(event: StorySDKEvent): String? = when (event) {
        is StorySDKEvent.StoryGroupImpression -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.StoryOpen -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.StoryItemImpression -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.StoryClose -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.StoryCompleted -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.PollViewed -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.PollVoted -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.QuizViewed -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.QuizAnswered -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.SwipeUp -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.CtaClicked -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.BannerImpression -> event.placementKey
        is StorySDKEvent.BannerClick -> event.placementKey
        is StorySDKEvent.BillingStoryOpen -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.BillingStoryItemView -> groupPlacementKeys[event.groupId]
        is StorySDKEvent.BillingStoryComplete -> groupPlacementKeys[event.groupId]
    }
}
