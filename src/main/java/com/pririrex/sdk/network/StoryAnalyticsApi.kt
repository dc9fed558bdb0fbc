/*
 * Turns SDK story events into analytics payloads and posts them as JSON over HTTP on an IO
 * coroutine scope, discarding any failure. send drops an event when the configuration, the
 * placement key or a mapped payload is missing. makePayload maps each event type to an event name
 * and attaches locale, country, device and session values read from StorySDK. Billing events skip
 * the mapping and go to a route without the app key. Each post opens and closes its own
 * connection, so only the scope and the JSON encoder are shared between calls.
 */
package com.pririrex.sdk.network

import com.pririrex.sdk.core.StoryConfiguration
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.core.StorySDKEvent
import com.pririrex.sdk.network.dto.AnalyticsEventPayload
import com.pririrex.sdk.network.dto.SdkBillingEvent
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Best-effort fire-and-forget analytics delivery to the platform. */
internal class StoryAnalyticsApi {

    /**
     * Posts run on IO threads so callers never block on the network; nothing in this class cancels
     * the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun send(event: StorySDKEvent, config: StoryConfiguration?, placementKey: String?) {
        // A missing config or placement key ends the call silently, with no retry or queueing.
        val cfg = config ?: return
        val key = placementKey ?: return
        // A null payload means the event type is not sent here, or an impression was rejected by
        // StorySDK.shouldSendPlacementViewed.
        val payload = makePayload(event, key) ?: return
        scope.launch { doPost(cfg, payload) }
    }

    /** Sends a billing SDK event to the app-independent events route. */
    fun sendBillingEvent(payload: SdkBillingEvent, config: StoryConfiguration) {
        scope.launch { doPost(config, payload) }
    }

    private fun makePayload(event: StorySDKEvent, placementKey: String): AnalyticsEventPayload? {
        // Read once per payload, so every event in a session carries whatever StorySDK holds at
        // mapping time.
        val sessionId = StorySDK.sessionId
        val platform = "ANDROID"
        return when (event) {
            is StorySDKEvent.StoryGroupImpression -> {
                // Only impressions consult StorySDK before being sent. Their payload carries no
                // group or item id, although the group id is used for this check.
                if (!StorySDK.shouldSendPlacementViewed(event.groupId)) return null
                AnalyticsEventPayload(
                    placementKey, null, null, "PLACEMENT_VIEWED",
                    platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                    StorySDK.androidId, sessionId,
                )
            }

            is StorySDKEvent.StoryOpen -> AnalyticsEventPayload(
                placementKey, event.groupId, null, "STORY_GROUP_OPENED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )

            is StorySDKEvent.StoryItemImpression -> AnalyticsEventPayload(
                placementKey, event.groupId, event.itemId, "STORY_ITEM_VIEWED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )

            is StorySDKEvent.StoryClose -> AnalyticsEventPayload(
                placementKey, event.groupId, null, "STORY_DISMISSED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )

            is StorySDKEvent.StoryCompleted -> AnalyticsEventPayload(
                placementKey, event.groupId, null, "STORY_GROUP_COMPLETED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )

            is StorySDKEvent.PollViewed -> AnalyticsEventPayload(
                placementKey, event.groupId, event.itemId, "POLL_VIEWED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )
            is StorySDKEvent.PollVoted -> AnalyticsEventPayload(
                placementKey, event.groupId, event.itemId, "POLL_VOTED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )
            is StorySDKEvent.QuizViewed -> AnalyticsEventPayload(
                placementKey, event.groupId, event.itemId, "QUIZ_VIEWED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )
            is StorySDKEvent.QuizAnswered -> AnalyticsEventPayload(
                placementKey, event.groupId, event.itemId, "QUIZ_ANSWERED",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )
            is StorySDKEvent.SwipeUp -> AnalyticsEventPayload(
                placementKey, event.groupId, event.itemId, "SWIPE_UP",
                platform, normalizedLocaleIdentifier(), normalizedCountryCode(),
                StorySDK.androidId, sessionId,
            )
            // CTA, banner and billing-wrapper events are not sent to this endpoint.
            is StorySDKEvent.CtaClicked,
            is StorySDKEvent.BannerImpression,
            is StorySDKEvent.BannerClick,
            is StorySDKEvent.BillingStoryOpen,
            is StorySDKEvent.BillingStoryItemView,
            is StorySDKEvent.BillingStoryComplete -> null
        }
    }

    private fun doPost(config: StoryConfiguration, payload: AnalyticsEventPayload) {
        // The base URL and app key are interpolated into the path as they are, with no URL
        // encoding.
        val url = URL("${config.environment.baseUrl}/sdk/v1/apps/${config.appKey}/events")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-StoryOS-SDK-Key", config.sdkKey)
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        try {
            conn.doOutput = true
            // use closes the writer, which flushes the body before the response is requested.
            conn.outputStream.bufferedWriter().use { w -> w.write(json.encodeToString(payload)) }
            // Reading responseCode is what completes the exchange. The status is not inspected, so
            // a 4xx or 5xx reply is treated the same as success.
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            // Runs on success and on any caught exception, so no connection outlives one post.
            conn.disconnect()
        }
    }

    private fun doPost(config: StoryConfiguration, payload: SdkBillingEvent) {
        // Billing events are not tied to an app key in the path; only the SDK key header
        // identifies the caller.
        val url = URL("${config.environment.baseUrl}/sdk/v1/events")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-StoryOS-SDK-Key", config.sdkKey)
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        try {
            conn.doOutput = true
            conn.outputStream.bufferedWriter().use { w -> w.write(json.encodeToString(payload)) }
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Example: a default locale of en_US gives "en-US". sr_RS_#Latn becomes "sr-RS-#Latn" and
     * splits into "sr" and "RS-#Latn"; that region fails the check, so the result is "sr".
     */
    private fun normalizedLocaleIdentifier(): String? {
        val rawIdentifier = Locale.getDefault().toString()
        // Drops any @-suffix such as keyword extensions. split always returns at least one
        // element, so the fallback is never taken.
        val beforeExtension = rawIdentifier.split("@").firstOrNull() ?: rawIdentifier
        val normalized = beforeExtension.replace("_", "-")
        val parts = normalized.split("-", limit = 2)
        val language = parts.getOrNull(0)?.lowercase(Locale.ROOT) ?: return null
        // An empty or malformed language, such as from Locale.ROOT, yields null instead of a
        // partial tag.
        if (!language.matches(Regex("^[a-z]{2,8}$"))) return null
        // With no region part this becomes an empty string, and the result is the bare language,
        // e.g. "fr".
        val region = parts.getOrNull(1)?.uppercase(Locale.ROOT) ?: ""
        return if (region.matches(Regex("^[A-Z]{2}$"))) "$language-$region" else language
    }

    private fun normalizedCountryCode(): String? {
        val code = Locale.getDefault().country
        // Only two-letter regions pass, so an empty country or a numeric region such as "419"
        // yields null.
        return if (code.matches(Regex("^[A-Z]{2}$"))) code else null
    }
}
