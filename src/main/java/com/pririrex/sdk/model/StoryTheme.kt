/*
 * Holds the resolved look of story circles and builds it from an optional API theme response.
 * fromApiResponse sends each string field through its enum's fromApiValue or through the private
 * hex parser. Any value that is missing, blank or not recognized falls back to the matching field
 * of DEFAULT_THEME, so a partial response still gives a full theme. A null response returns
 * DEFAULT_THEME itself.
 */
package com.pririrex.sdk.model

import android.graphics.Color
import java.util.Locale

/**
 * Resolved theme configuration for story circles.
 */
data class StoryTheme(
    val progressStyle: ProgressStyle = ProgressStyle.BAR,
    val bubbleStyle: BubbleStyle = BubbleStyle.CIRCLE,
    val fontFamily: String? = null,
    val primaryColor: Int = Color.parseColor("#FF9500"),
    val secondaryColor: Int = Color.parseColor("#FF2D55"),
    val ctaStyle: CtaStyle = CtaStyle.FILLED
) {
    enum class ProgressStyle {
        BAR, SEGMENTED, NONE;

        companion object {
            /** Maps an API value to a style, falling back to the default theme's style. */
            fun fromApiValue(value: String?): ProgressStyle {
                // Trimming and uppercasing with Locale.ROOT let " segmented " match SEGMENTED
                // whatever the device locale is; null or unknown text takes the else branch.
                return when (value?.trim()?.uppercase(Locale.ROOT)) {
                    "BAR" -> BAR
                    "NONE" -> NONE
                    "SEGMENTED" -> SEGMENTED
                    else -> DEFAULT_THEME.progressStyle
                }
            }
        }
    }

    enum class BubbleStyle {
        CIRCLE, ROUNDED, SQUARE;

        companion object {
            /** Maps an API value to a style, falling back to the default theme's style. */
            fun fromApiValue(value: String?): BubbleStyle {
                return when (value?.trim()?.uppercase(Locale.ROOT)) {
                    "SQUARE" -> SQUARE
                    "CIRCLE" -> CIRCLE
                    "ROUNDED" -> ROUNDED
                    else -> DEFAULT_THEME.bubbleStyle
                }
            }
        }
    }

    enum class CtaStyle {
        FILLED, OUTLINED, TEXT;

        companion object {
            /** Maps an API value to a style, falling back to the default theme's style. */
            fun fromApiValue(value: String?): CtaStyle {
                return when (value?.trim()?.uppercase(Locale.ROOT)) {
                    "TEXT" -> TEXT
                    "OUTLINED" -> OUTLINED
                    "FILLED" -> FILLED
                    else -> DEFAULT_THEME.ctaStyle
                }
            }
        }
    }

    companion object {
        /**
         * Built only from the constructor defaults, and it is the single source of fallbacks for
         * the enum parsers and for parseColor.
         */
        val DEFAULT_THEME = StoryTheme()

        /**
         * Creates a StoryTheme from an API theme response.
         */
        fun fromApiResponse(apiTheme: ApiThemeResponse?): StoryTheme {
            // Returns the shared default instance rather than a new copy.
            if (apiTheme == null) return DEFAULT_THEME

            return StoryTheme(
                progressStyle = ProgressStyle.fromApiValue(apiTheme.progressStyle),
                bubbleStyle = BubbleStyle.fromApiValue(apiTheme.bubbleStyle),
                fontFamily = apiTheme.fontFamily?.takeIf { it.isNotBlank() },
                primaryColor = parseColor(apiTheme.primaryColor, DEFAULT_THEME.primaryColor),
                secondaryColor = parseColor(apiTheme.secondaryColor, DEFAULT_THEME.secondaryColor),
                ctaStyle = CtaStyle.fromApiValue(apiTheme.ctaStyle)
            )
        }

        /**
         * Accepts 3 or 6 hex digits, with or without a leading '#'. Any other length, including
         * 8-digit ARGB, returns the fallback.
         */
        private fun parseColor(hex: String?, fallback: Int): Int {
            if (hex == null) return fallback
            return try {
                val cleanHex = hex.trim().removePrefix("#")
                when (cleanHex.length) {
                    // Each digit is doubled, so "#f0a" becomes "#ff00aa".
                    3 -> { // RGB shorthand
                        val r = cleanHex[0].toString().repeat(2)
                        val g = cleanHex[1].toString().repeat(2)
                        val b = cleanHex[2].toString().repeat(2)
                        Color.parseColor("#$r$g$b")
                    }
                    6 -> Color.parseColor("#$cleanHex")
                    else -> fallback
                }
            } catch (e: Exception) {
                // Color.parseColor throws on non-hex digits such as "zzzzzz", which lands here and
                // yields the fallback.
                fallback
            }
        }
    }
}
