// Stand-in for the stories backend (StoryEnvironment.baseUrl), which cannot be had here. It serves
// only the routes that StoryApi and StoryAnalyticsApi call, from a JSON data file (stubs/stories.json),
// counts votes, and keeps every request it receives for the caller to read.
package com.pririrex.sdk.stubs

import android.os.Looper
import com.pririrex.sdk.network.dto.SdkBannerPayload
import com.pririrex.sdk.network.dto.SdkBannersPayload
import com.pririrex.sdk.network.dto.SdkStoriesPayload
import com.pririrex.sdk.network.dto.SdkStoryGroupPayload
import com.pririrex.sdk.network.dto.SdkStoryItemPayload
import com.pririrex.sdk.network.dto.SdkWidgetUserVotePayload
import com.pririrex.sdk.network.dto.VoteRequestPayload
import com.pririrex.sdk.network.dto.VoteResponsePayload
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.robolectric.Shadows.shadowOf

class StoriesBackendStandIn(dataFile: File) : AutoCloseable {

    /** One request as it arrived: method, path with query, headers and body. */
    data class Received(val method: String, val uri: String, val headers: Headers, val body: String)

    @Serializable
    private class Placement(val groups: List<SdkStoryGroupPayload> = emptyList(), val banners: List<SdkBannerPayload> = emptyList())

    @Serializable
    private class Data(val appId: String? = null, val placements: Map<String, Placement>)

    private val data = json.decodeFromString<Data>(dataFile.readText())
    /** Item id to (user id to the option id and time of that user's vote). */
    private val votes = mutableMapOf<String, MutableMap<String, Pair<String, String>>>()
    private val requests = mutableListOf<Received>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val received: List<Received> get() = synchronized(requests) { requests.toList() }

    init {
        server.createContext("/") { handle(it) }
        server.start()
        pointSdkHere(server.address.port)
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        synchronized(requests) { requests += Received(exchange.requestMethod, exchange.requestURI.toString(), exchange.requestHeaders, body) }
        val (status, answer) = synchronized(votes) {
            route(exchange.requestMethod, exchange.requestURI.path, body, exchange.requestHeaders.getFirst("X-StoryOS-UserId"))
        }
        val bytes = answer.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: String, userId: String?): Pair<Int, String> {
        PLACEMENT.matchEntire(path)?.takeIf { method == "GET" }?.let { match ->
            val (placementKey, what) = match.destructured
            val placement = data.placements[placementKey] ?: return NOT_FOUND
            return 200 to if (what == "stories") {
                json.encodeToString(SdkStoriesPayload(data.appId, placement.groups.map { withVotes(it, userId) }))
            } else {
                json.encodeToString(SdkBannersPayload(data.appId, placementKey, placement.banners))
            }
        }
        VOTE.matchEntire(path)?.takeIf { method == "POST" }?.let { match ->
            val request = json.decodeFromString<VoteRequestPayload>(body)
            val item = data.placements.values.flatMap { it.groups }.flatMap { it.items }
                .firstOrNull { it.id.equals(match.groupValues[1], ignoreCase = true) } ?: return NOT_FOUND
            val option = item.widgetOptions.orEmpty().firstOrNull { it.id.equals(request.optionId, ignoreCase = true) }
                ?: return NOT_FOUND
            val itemVotes = votes.getOrPut(item.id) { mutableMapOf() }
            val voter = request.userId ?: userId ?: "anonymous"
            val counted = itemVotes.putIfAbsent(voter, option.id to Instant.now().toString()) == null
            val chosen = itemVotes.getValue(voter).first
            return 200 to json.encodeToString(VoteResponsePayload(counted, chosen, voteCount(item, chosen)))
        }
        if (EVENTS.matches(path) && method == "POST") return 202 to ""
        return NOT_FOUND
    }

    private fun voteCount(item: SdkStoryItemPayload, optionId: String): Int =
        (item.widgetOptions.orEmpty().first { it.id == optionId }.voteCount ?: 0) +
            votes[item.id].orEmpty().values.count { it.first == optionId }

    private fun withVotes(group: SdkStoryGroupPayload, userId: String?) = group.copy(items = group.items.map { item ->
        item.copy(
            widgetOptions = item.widgetOptions?.map { it.copy(voteCount = voteCount(item, it.id)) },
            userVote = votes[item.id]?.get(userId)?.let { (optionId, at) -> SdkWidgetUserVotePayload(optionId, at) } ?: item.userVote,
        )
    })

    companion object {
        const val HOST = "stories-service.example"
        private const val PORT_PROPERTY = "stories.standin.port"
        private val NOT_FOUND = 404 to """{"error":"not found"}"""
        private val PLACEMENT = Regex("/sdk/v1/apps/[^/]+/placements/([^/]+)/(stories|banners)")
        private val VOTE = Regex("/sdk/v1/apps/[^/]+/story-items/([^/]+)/vote")
        private val EVENTS = Regex("/sdk/v1(/apps/[^/]+)?/events")
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Once per JVM, sends https://stories-service.example/... to this machine's stand-in, whose
         * port is kept in a system property; every other URL keeps the JDK's own handler.
         */
        @Synchronized
        private fun pointSdkHere(port: Int) {
            if (System.getProperty(PORT_PROPERTY) == null) {
                val jdkHttps = URL("https://$HOST/")
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(url: URL): URLConnection = if (url.host == HOST) {
                            URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), url.file).openConnection()
                        } else {
                            URL(jdkHttps, url.toExternalForm()).openConnection()
                        }
                    }
                }
            }
            System.setProperty(PORT_PROPERTY, port.toString())
        }

        /** Runs the host's main looper, where the SDK answers, until [done] holds; fails after 10 s. */
        fun runMainLooperUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting for the SDK" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
