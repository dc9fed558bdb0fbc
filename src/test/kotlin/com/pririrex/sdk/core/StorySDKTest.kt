/*
 * Checks StorySDK's process-wide state. It covers the anonymous user id that is kept across
 * configure calls and its migration from an older preferences file. It also checks that blank keys
 * are refused and that updateSession starts a new session only on a real change. StorySDK keeps
 * this state in statics that outlive a single test, and resetStorySDK clears them by reflection.
 */
package com.pririrex.sdk.core

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorySDKTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val config = StoryConfiguration(sdkKey = "sdk", appKey = "app")

    @Test
    fun configureKeepsOneAnonymousUserId() {
        StorySDK.configure(config, context)
        val first = StorySDK.resolvedUserId()
        StorySDK.configure(config, context)
        assertEquals(first, StorySDK.resolvedUserId())
        // 36 characters is the length of a UUID in its hyphenated text form.
        assertEquals(36, first?.length)
    }

    @Test
    fun configureTakesOverTheLegacyAnonymousUserId() {
        // The test seeds the older preferences file. configure must adopt that id and also copy it
        // into 'pririrex_sdk_prefs'.
        context.getSharedPreferences("storyos_sdk_prefs", Context.MODE_PRIVATE).edit()
            .putString("anonymous_user_id", "legacy-user").commit()
        StorySDK.configure(config, context)
        assertEquals("legacy-user", StorySDK.resolvedUserId())
        assertEquals(
            "legacy-user",
            context.getSharedPreferences("pririrex_sdk_prefs", Context.MODE_PRIVATE).getString("anonymous_user_id", null)
        )
    }

    @Test
    fun blankKeysAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { StoryConfiguration(sdkKey = " ", appKey = "app") }
        assertThrows(IllegalArgumentException::class.java) { StoryConfiguration(sdkKey = "sdk", appKey = "") }
    }

    @Test
    fun updateSessionStartsANewSessionOnlyOnARealChange() {
        StorySDK.configure(config.copy(userId = "u1"), context)
        val first = StorySDK.sessionId
        // Surrounding whitespace is expected to be trimmed, so ' u1 ' is the same user and the
        // session id stays.
        StorySDK.updateSession(userId = " u1 ")
        assertEquals(first, StorySDK.sessionId)
        StorySDK.updateSession(userId = "u2")
        assertNotEquals(first, StorySDK.sessionId)
        assertEquals("u2", StorySDK.resolvedUserId())
    }

    @Test
    fun updateSessionBeforeConfigureDoesNothing() {
        resetStorySDK()
        StorySDK.updateSession(userId = "u1")
        assertNull(StorySDK.configuration)
        assertNull(StorySDK.sessionId)
    }
}

/** Puts StorySDK back to its state in a new process, before configure(). */
internal fun resetStorySDK() {
    // The private static backing fields are set to null through reflection. The names must match
    // StorySDK's fields, or getDeclaredField throws NoSuchFieldException. The stored anonymous
    // user id in preferences is left untouched.
    listOf("_configuration", "_sessionId").forEach { name ->
        StorySDK::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
