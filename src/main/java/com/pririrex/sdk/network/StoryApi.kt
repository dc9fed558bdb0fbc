/*
 * Fetches story groups and banners for a placement and records poll votes against the remote SDK
 * API, reporting each outcome to a caller-supplied callback. Each public method reads
 * StorySDK.configuration and fails fast if it is absent. Otherwise it builds a URL, then runs a
 * blocking HttpURLConnection request through doGet or doPostVote on an IO coroutine and decodes
 * the JSON body with a lenient decoder. Every result or failure reaches onResult through
 * postResult, which switches to the main dispatcher. Banner lists are kept in a process-wide
 * cache, so a failed refresh can fall back to the last good list for the same app, placement,
 * environment and identity.
 */
package com.pririrex.sdk.network

import com.pririrex.sdk.core.StoryConfiguration
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.model.Banner
import com.pririrex.sdk.model.StoryGroup
import com.pririrex.sdk.network.dto.SdkBannersPayload
import com.pririrex.sdk.network.dto.SdkStoriesPayload
import com.pririrex.sdk.network.dto.VoteRequestPayload
import com.pririrex.sdk.network.dto.VoteResponse
import com.pririrex.sdk.network.dto.VoteResponsePayload
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class StoryApi {

    companion object {
        /**
         * Lives in the companion, so all StoryApi instances share it. Fetches can run at once on
         * IO threads, so every read and write takes this map's monitor. Entries are replaced on
         * each successful fetch, and nothing here removes them.
         */
        private val bannerCache = mutableMapOf<String, List<Banner>>()
    }

    /**
     * Launched requests run on the IO pool, and this scope is not tied to any caller lifecycle.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding, and isLenient
     * relaxes JSON syntax checks.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── GET stories ─────────────────────────────────────────────────

    fun fetchStories(
        placementKey: String,
        onResult: (Result<List<StoryGroup>>) -> Unit,
    ) {
        // The URL is built from this snapshot, but doGet reads the configuration again to get the
        // SDK key.
        val config = StorySDK.configuration
        if (config == null) {
            postResult(onResult, Result.failure(Exception("StorySDK is not configured")))
            return
        }

        val url = buildStoriesUrl(config, placementKey)

        scope.launch {
            try {
                // Exceptions thrown by the blocking request, such as connection or timeout errors,
                // land in the outer catch.
                val (statusCode, body) = withContext(Dispatchers.IO) { doGet(url) }
                // A non-2xx status reports only the code and drops any body. doGet returns 0 when
                // configuration has vanished, and that surfaces here as "HTTP 0".
                if (statusCode !in 200..299) {
                    postResult(onResult, Result.failure(Exception("HTTP $statusCode")))
                    return@launch
                }

                val payload = try {
                    // A null body becomes an empty string, which fails to decode, so the decode
                    // exception is what gets reported.
                    json.decodeFromString<SdkStoriesPayload>(body ?: "")
                } catch (e: Exception) {
                    postResult(onResult, Result.failure(e))
                    return@launch
                }

                // Groups whose conversion returns null are dropped silently, so the result can be
                // shorter than the payload.
                val groups = payload.groups.mapNotNull { it.toStoryGroup() }

                // Registration happens before the callback is posted, so StorySDK already holds
                // the groups when the caller receives them.
                StorySDK.register(groups, placementKey)

                postResult(onResult, Result.success(groups))
            } catch (e: Exception) {
                postResult(onResult, Result.failure(e))
            }
        }
    }

    // ── GET banners ─────────────────────────────────────────────────

    fun fetchBanners(
        placementKey: String,
        onResult: (Result<List<Banner>>) -> Unit,
    ) {
        val config = StorySDK.configuration
        if (config == null) {
            postResult(onResult, Result.failure(Exception("StorySDK is not configured")))
            return
        }

        val url = buildBannersUrl(config, placementKey)
        // The key is computed on the caller's thread before the request starts, so a fallback
        // reads the same entry a success would have written.
        val cacheKey = buildBannerCacheKey(config, placementKey)

        scope.launch {
            try {
                val (statusCode, body) = withContext(Dispatchers.IO) { doGet(url) }
                if (statusCode !in 200..299) {
                    // A non-2xx status serves the cached list for this key as a success. The HTTP
                    // error surfaces only when no entry exists.
                    postBannersFromCache(cacheKey, Exception("HTTP $statusCode"), onResult)
                    return@launch
                }

                // Unlike fetchStories, a decode failure here goes to the outer catch, so it also
                // falls back to the cache.
                val payload = json.decodeFromString<SdkBannersPayload>(body ?: "")
                val banners = payload.banners.mapNotNull { it.toBanner() }

                // Only a successful decode replaces the entry. An empty list is stored as well and
                // is then served on later failures.
                synchronized(bannerCache) { bannerCache[cacheKey] = banners }

                postResult(onResult, Result.success(banners))
            } catch (e: Exception) {
                postBannersFromCache(cacheKey, e, onResult)
            }
        }
    }

    // ── POST vote ───────────────────────────────────────────────────

    fun recordVote(
        storyItemId: String,
        optionId: String,
        onResult: (Result<VoteResponse>) -> Unit,
    ) {
        val config = StorySDK.configuration
        if (config == null) {
            postResult(onResult, Result.failure(Exception("StorySDK is not configured")))
            return
        }

        // Preview mode: simulate server vote without network
        if (config.isPreviewMode) {
            // The result is still posted from a coroutine, so the callback arrives asynchronously
            // on main just as on the network path. The count is fixed at 1.
            scope.launch {
                postResult(onResult, Result.success(VoteResponse(voted = true, optionId = optionId, voteCount = 1)))
            }
            return
        }

        scope.launch {
            try {
                val (statusCode, body) = withContext(Dispatchers.IO) {
                    doPostVote(config, storyItemId, optionId)
                }

                if (statusCode !in 200..299) {
                    postResult(onResult, Result.failure(Exception("HTTP $statusCode")))
                    return@launch
                }

                // A failure status or unparsable body yields a failure, with no cache fallback for
                // votes.
                val payload = try {
                    json.decodeFromString<VoteResponsePayload>(body ?: "")
                } catch (e: Exception) {
                    postResult(onResult, Result.failure(e))
                    return@launch
                }

                postResult(onResult, Result.success(
                    VoteResponse(payload.voted, payload.optionId, payload.voteCount)
                ))
            } catch (e: Exception) {
                postResult(onResult, Result.failure(e))
            }
        }
    }

    // ── URL builders ────────────────────────────────────────────────

    private fun buildStoriesUrl(config: StoryConfiguration, placementKey: String): URL {
        val base = config.environment.baseUrl
        // appKey and placementKey go into the path as given. Only query values are encoded below.
        val path = "$base/sdk/v1/apps/${config.appKey}/placements/$placementKey/stories"
        val params = mutableListOf<Pair<String, String>>()
        params.add("environment" to config.environment.apiValue)
        params.add("platform" to "ANDROID")
        params.add("sdkVersion" to StorySDK.SDK_VERSION)
        // Locale and country are appended only when normalization yields a value, so either can be
        // absent from the query.
        normalizedLocaleIdentifier()?.let { params.add("locale" to it) }
        normalizedCountryCode()?.let { params.add("country" to it) }
        StorySDK.androidId?.let { params.add("deviceId" to it) }
        StorySDK.appVersion?.let { params.add("appVersion" to it) }

        // URLEncoder form-encodes each value as UTF-8, so a space becomes "+". The keys are fixed
        // literals and are left as they are.
        val queryStr = params.joinToString("&") { "${it.first}=${java.net.URLEncoder.encode(it.second, "UTF-8")}" }
        return URL("$path?$queryStr")
    }

    private fun buildBannersUrl(config: StoryConfiguration, placementKey: String): URL {
        val base = config.environment.baseUrl
        // Apart from this final path segment, the banner URL carries exactly the same parameters
        // as the stories URL.
        val path = "$base/sdk/v1/apps/${config.appKey}/placements/$placementKey/banners"
        val params = mutableListOf<Pair<String, String>>()
        params.add("environment" to config.environment.apiValue)
        params.add("platform" to "ANDROID")
        params.add("sdkVersion" to StorySDK.SDK_VERSION)
        normalizedLocaleIdentifier()?.let { params.add("locale" to it) }
        normalizedCountryCode()?.let { params.add("country" to it) }
        StorySDK.androidId?.let { params.add("deviceId" to it) }
        StorySDK.appVersion?.let { params.add("appVersion" to it) }

        val queryStr = params.joinToString("&") { "${it.first}=${java.net.URLEncoder.encode(it.second, "UTF-8")}" }
        return URL("$path?$queryStr")
    }

    private fun buildBannerCacheKey(config: StoryConfiguration, placementKey: String): String {
        // A missing identity part becomes an empty field, so the key always has six fields. A
        // different resolved user or app id gives a separate cache entry.
        return listOf(
            config.appKey, placementKey, config.environment.apiValue,
            StorySDK.resolvedAppId() ?: "",
            StorySDK.resolvedBundleId() ?: "",
            StorySDK.resolvedUserId() ?: ""
        ).joinToString("|")
    }

    // ── HTTP helpers ────────────────────────────────────────────────

    private fun doGet(url: URL): Pair<Int, String?> {
        // Returns status 0 with no body if configuration was cleared after the caller's check, and
        // callers treat that as a non-2xx failure.
        val config = StorySDK.configuration ?: return Pair(0, null)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("X-StoryOS-SDK-Key", config.sdkKey)

        StorySDK.resolvedAppId()?.let { connection.setRequestProperty("X-StoryOS-AppId", it) }
        StorySDK.resolvedBundleId()?.let { connection.setRequestProperty("X-StoryOS-BundleId", it) }
        StorySDK.resolvedUserId()?.let { connection.setRequestProperty("X-StoryOS-UserId", it) }

        // Reading responseCode performs the request. For error statuses inputStream throws, so
        // body becomes null and the error stream is not read.
        val statusCode = connection.responseCode
        val body = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
        connection.disconnect()
        return Pair(statusCode, body)
    }

    private fun doPostVote(config: StoryConfiguration, storyItemId: String, optionId: String): Pair<Int, String?> {
        // storyItemId is placed in the path unencoded, and no query parameters are sent for votes.
        val url = URL("${config.environment.baseUrl}/sdk/v1/apps/${config.appKey}/story-items/$storyItemId/vote")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-StoryOS-SDK-Key", config.sdkKey)

        StorySDK.resolvedAppId()?.let { connection.setRequestProperty("X-StoryOS-AppId", it) }
        StorySDK.resolvedBundleId()?.let { connection.setRequestProperty("X-StoryOS-BundleId", it) }
        StorySDK.resolvedUserId()?.let { connection.setRequestProperty("X-StoryOS-UserId", it) }

        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000

        // The identity values go both in headers and in the JSON body.
        val voteRequest = VoteRequestPayload(
            optionId = optionId,
            appId = StorySDK.resolvedAppId(),
            bundleId = StorySDK.resolvedBundleId(),
            userId = StorySDK.resolvedUserId(),
        )

        // doOutput must be set before outputStream is requested. The body is fully written and
        // closed before responseCode sends the request and waits for the reply.
        connection.doOutput = true
        connection.outputStream.bufferedWriter().use { writer ->
            writer.write(json.encodeToString(VoteRequestPayload.serializer(), voteRequest))
        }

        val statusCode = connection.responseCode
        val body = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
        connection.disconnect()
        return Pair(statusCode, body)
    }

    // ── Callback helpers ────────────────────────────────────────────

    private fun <T> postResult(onResult: (Result<T>) -> Unit, result: Result<T>) {
        // Each call starts a fresh coroutine on the main dispatcher, so onResult always runs on
        // the main thread. Nothing here catches an exception thrown by onResult.
        CoroutineScope(Dispatchers.Main).launch { onResult(result) }
    }

    private fun postBannersFromCache(
        cacheKey: String,
        fallbackError: Exception,
        onResult: (Result<List<Banner>>) -> Unit,
    ) {
        // The lookup takes the same lock as the writer in fetchBanners.
        val cached = synchronized(bannerCache) { bannerCache[cacheKey] }
        if (cached != null) {
            postResult(onResult, Result.success(cached))
        } else {
            postResult(onResult, Result.failure(fallbackError))
        }
    }

    // ── Locale helpers ──────────────────────────────────────────────

    private fun normalizedLocaleIdentifier(): String? {
        // For example, "en_US" becomes "en-US", then language "en" and region "US", giving
        // "en-US". "zh_CN_#Hans" splits into "zh" and "CN-#HANS", the region fails the check, and
        // the result is "zh". An empty locale fails the language check and returns null.
        val raw = Locale.getDefault().toString()
        val base = raw.split("@").firstOrNull() ?: raw
        val normalized = base.replace("_", "-")
        val parts = normalized.split("-", limit = 2)
        val language = parts.getOrNull(0)?.lowercase() ?: return null
        if (!language.matches(Regex("^[a-z]{2,8}$"))) return null
        val region = parts.getOrNull(1)?.uppercase() ?: ""
        return if (region.matches(Regex("^[A-Z]{2}$"))) "$language-$region" else language
    }

    private fun normalizedCountryCode(): String? {
        val region = Locale.getDefault().country
        // An empty country, as in a language-only locale, or a numeric region such as "419" yields
        // null, so the country parameter is omitted.
        return if (region.matches(Regex("^[A-Z]{2}$"))) region else null
    }
}
