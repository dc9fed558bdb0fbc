package com.pririrex.sdk

import android.os.Looper
import com.pririrex.sdk.core.StoryConfiguration
import com.pririrex.sdk.core.StorySDK
import com.pririrex.sdk.core.StorySDKEvent
import com.pririrex.sdk.network.dto.AnalyticsEventPayload
import com.pririrex.sdk.network.dto.SdkBillingEvent
import com.pririrex.sdk.stubs.StoriesBackendStandIn
import com.pririrex.sdk.stubs.StoriesBackendStandIn.Companion.runMainLooperUntil
import com.pririrex.sdk.viewmodel.StoryBarViewModel
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tests of the network jobs against the stand-in backend, with the SDK configured under a key of their own. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    protected val backend = StoriesBackendStandIn(File("stubs/stories.json"))
    protected val sdkKey = "sdk-${UUID.randomUUID()}"
    protected val events = mutableListOf<StorySDKEvent>()
    private val json = Json { ignoreUnknownKeys = true }

    @Before
    fun configureSdk() {
        StorySDK.setEventHandler { events += it }
        configure()
    }

    @After
    fun stopBackend() = backend.close()

    protected fun configure(previewMode: Boolean = false) = StorySDK.configure(
        StoryConfiguration(sdkKey = sdkKey, appKey = "demo-app", isPreviewMode = previewMode),
        RuntimeEnvironment.getApplication()
    )

    /** What this test's SDK sent to a route, in the order the stand-in received it. */
    protected fun requests(path: String) = backend.received.filter {
        it.headers.getFirst("X-StoryOS-SDK-Key") == sdkKey && it.uri.substringBefore('?') == path
    }

    internal fun billed(type: String) = requests("/sdk/v1/events")
        .map { json.decodeFromString<SdkBillingEvent>(it.body) }.filter { it.eventType == type }

    internal fun analytics(type: String) = requests("/sdk/v1/apps/demo-app/events")
        .map { json.decodeFromString<AnalyticsEventPayload>(it.body) }.filter { it.eventType == type }

    /** Waits until [count] billing events of [type] have arrived, and a moment more for any stray one. */
    internal fun awaitBilled(type: String, count: Int): List<SdkBillingEvent> {
        runMainLooperUntil { billed(type).size >= count }
        Thread.sleep(200)
        return billed(type)
    }

    protected fun loadBar(placementKey: String = "home") =
        StoryBarViewModel(placementKey).apply { load(); runMainLooperUntil { !isLoading } }

    protected fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
